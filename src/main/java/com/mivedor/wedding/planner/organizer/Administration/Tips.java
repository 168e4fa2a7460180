/*
 * Shows a thank-you screen whose button opens an action sheet with up to three amount options plus
 * a rate or review item. An amount choice puts the button into its loading state and passes an id
 * string to billingProcessor.l0; the rate item opens a store link through an intent. The
 * billingProcessor created in onCreate is given a listener whose callbacks clear the loading
 * state, log analytics events and record the "tipped" flag. onResume also clears the loading
 * state, and onDestroy calls n0 on billingProcessor.
 */
package com.mivedor.wedding.planner.organizer.Administration;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import d.a.a.a.a.i;
import d.a.a.a.a.k;
import d.a.a.a.a.n;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

public class Tips extends AppCompatActivity
{
    String logTag = "Tips";
    CommonUtils helper = new CommonUtils();
    /**
     * Created in onCreate with this activity, helper keys and the listener below; used by the
     * sheet's amount options and released in onDestroy.
     */
    private i billingProcessor;

    LinearLayout navigationLayout; TextView navigationTitle;
    TextView thankTitle, thankLabel; Button thankButton; ProgressBar thankProgress;
    ImageButton backButton;
    SharedPreferences profilePrefs;
    private FirebaseAnalytics analytics;
    /**
     * Formats the amounts in the sheet in the app's language locale.
     */
    NumberFormat numberFormat;

    public void bindViews()
    {
        // Fraction digits are fixed at zero, so format(5L) gives "5" and the option reads "5$".
        numberFormat = NumberFormat.getNumberInstance(new Locale(helper.getLanguage(getBaseContext())));
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        navigationLayout = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);

        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        thankTitle = (TextView) findViewById(R.id.thankTitle);
        thankLabel = (TextView) findViewById(R.id.thankLabel);
        thankLabel.setText(getString(R.string.We_hope_that_you_are_doing_well_and_the_preparation_is_going_according_to_plan__If_so__and_you_like_to_use_the_App__you_can_thank_us) + "\uD83E\uDD17");
        thankButton = (Button) findViewById(R.id.thankButton);
        thankProgress = (ProgressBar) findViewById(R.id.thankProgress);
        thankButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Logged on every tap, before the sheet is shown.
                analytics.logEvent("thank_you_start", null);
                ArrayList<String> options = new ArrayList<>();
                // The three amounts are added only when helper.isPlayServicesAvailable is true, so
                // the sheet has either four items or just the rate item.
                if (helper.isPlayServicesAvailable(getBaseContext()))
                {
                    options.add(numberFormat.format(1L) + "$");
                    options.add(numberFormat.format(2L) + "$");
                    options.add(numberFormat.format(5L) + "$");
                }
                // The label depends on the "appPreRated" event int; both labels open the same
                // store link.
                if (helper.getEventInt("appPreRated", getBaseContext()) == 0) options.add(getString(R.string.Rate_the_app));
                else options.add(getString(R.string.Write_a_review));

                new ActionSheet(Tips.this, options)
                        .setTitle(getString(R.string.Say_thank_you) + "\n\n" + getString(R.string.Choose_how_you_want_to_thank_us))
                        .setCancelText(getString(R.string.Next_time))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255,21,125,249))
                        .setTitleFont(R.font.regular)
                        .setItemFont(R.font.regular)
                        .setCancelFont(R.font.demi)
                        .show(new OnItemSelectedListener()
                        {
                            @Override
                            public void onItemSelected(final String str, final int position)
                            {
                                // Positions 0 to 2 exist only in the four-item sheet and map in
                                // order to the three id strings; the button shows its loading
                                // state before l0 is called with this activity.
                                if (options.size() > 3 && position == 0)
                                {
                                    helper.showLoadingButton(thankButton, thankProgress, 255, 255, 255);
                                    billingProcessor.l0(Tips.this, "weddi.0.99");
                                }
                                else if (options.size() > 3 && position == 1)
                                {
                                    helper.showLoadingButton(thankButton, thankProgress, 255, 255, 255);
                                    billingProcessor.l0(Tips.this, "weddi.1.99");
                                }
                                else if (options.size() > 3 && position == 2)
                                {
                                    helper.showLoadingButton(thankButton, thankProgress, 255, 255, 255);
                                    billingProcessor.l0(Tips.this, "weddi.4.99");
                                }
                                else if (options.size() > 3 && position == 3 || options.size() == 1 && position == 0)
                                {
                                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                    // Without Play services the appmarket scheme is used instead
                                    // of market.
                                    if (!helper.isPlayServicesAvailable(getBaseContext())) uri = Uri.parse("appmarket://details?id=" + getPackageName());
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    try
                                    {
                                        // The rating is recorded in analytics only when an
                                        // activity handled the link.
                                        startActivity(goToMarket);
                                        analytics.logEvent("thank_you_rating", null);
                                        analytics.setUserProperty("rating", "Yes");
                                    }
                                    catch (ActivityNotFoundException e)
                                    {
                                        DebugLog.logInfo(logTag, "rate exc:" + e);
                                        // The web link is opened only when Play services are
                                        // unavailable; otherwise the failure is only logged.
                                        if (!helper.isPlayServicesAvailable(getBaseContext()))
                                        {
                                            Intent goToMarket2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://appgallery.cloud.huawei.com/marketshare/app/APPGALLERY_APP_ID"));
                                            startActivity(goToMarket2);
                                        }
                                    }
                                }
                                // Logged for positions 0 to 2 whatever the sheet size, including
                                // position 0 of the one-item sheet.
                                if (position < 3) analytics.logEvent("thank_you_tips_start", null);
                            }
                        });
            }
        });

        helper.setFont(thankTitle, "recoleta-m", getBaseContext());
        helper.setFont(thankLabel, "regular", getBaseContext());
        helper.setFont(thankButton, "demi", getBaseContext());

        helper.setRoundedButton(thankButton, 15);
    }

    /**
     * Only logs the returned intent; no result is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logInfo(logTag, "act result:" + data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tips);

        // bind views
        bindViews();

        profilePrefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        profilePrefs.getString("eventNumber", "");
        helper.getLanguage(getBaseContext());

        FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        // The toast is shown when i.W(this) returns false, and setup continues either way.
        if (!i.W(this)) helper.showAlertToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16", getBaseContext());
        // Of the listener's callbacks, b and c clear the button's loading state; a has an empty
        // body and d only logs and requests details.
        billingProcessor = new i(this, helper.getApiKey(), helper.getClientId(), new i.p()
        {
            @Override
            public void a() { }

            @Override
            public void b(final String productId, k details)
            {
                // The id string received by b is handed back to billingProcessor.F, and that
                // listener's a shows the thank-you toast.
                billingProcessor.F(productId, new i.q()
                {
                    @Override
                    public void a()
                    {
                        helper.showSuccessToast(getString(R.string.Thank_you_for_your_gratitude_), getBaseContext());
                    }

                    @Override
                    public void b() { }
                });

                // b also logs the success event and sets the "tipped" event int to 1.
                helper.hideLoadingButton(thankButton, thankProgress, 255, 255, 255);
                analytics.logEvent("thank_you_tips_success", null);
                helper.putEventInt("tipped", 1, getBaseContext());
            }

            @Override
            public void c(final int errorCode, final Throwable e)
            {
                DebugLog.logInfo(logTag, "onBillingError: " + errorCode);
                helper.hideLoadingButton(thankButton, thankProgress, 255, 255, 255);
                // A null throwable counts as a cancel and shows no toast. Otherwise the error
                // toast is posted through runOnUiThread with the throwable's localized message.
                if (e != null)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            helper.showErrorToast(getString(R.string.An_error_has_occurred) + "\n" + e.getLocalizedMessage(), getBaseContext());
                        }
                    });
                    analytics.logEvent("thank_you_tips_error", null);
                }
                else analytics.logEvent("thank_you_tips_cancelled", null);
            }

            @Override
            public void d()
            {
                DebugLog.logInfo(logTag, "onBillingInitialized: ");
                // Requests details for the first of the three id strings; the s field of the first
                // returned item is saved as "priceLocale" in the profile preferences.
                billingProcessor.K("weddi.0.99", new i.r()
                {
                    @Override
                    public void a(List<n> list)
                    {
                        n skuDetails = list.get(0);
                        if (skuDetails != null) profilePrefs.edit().putString("priceLocale", skuDetails.s).apply();
                    }

                    @Override
                    public void b(String s)
                    {

                    }
                });
            }
        });

        helper.setupNavBar(navigationLayout, navigationTitle, backButton, null, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Say_thank_you);
        helper.setImmersiveUi(getWindow());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onDestroy()
    {
        // n0 is called only when billingProcessor exists, and before super.onDestroy.
        if (billingProcessor != null) billingProcessor.n0();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        DebugLog.logInfo(logTag, "on Resume");
        // Clears the loading state whenever the activity returns to the foreground, so the button
        // is not left spinning when no callback arrived.
        helper.hideLoadingButton(thankButton, thankProgress, 255, 255, 255);
    }
}
