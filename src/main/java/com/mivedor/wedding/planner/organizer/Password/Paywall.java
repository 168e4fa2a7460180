/*
 * Shows a subscription offer screen and carries a purchase through to a server-side record.
 * onCreate fills the views from stored profile data and builds the billing object `i`. That object
 * calls back into the anonymous `i.p` handler, which loads the price and calls checkSubscription.
 * The purchase button starts the flow, and checkSubscription or the purchase callback then calls
 * registerSubscription, which posts the subscription to a Firebase callable function. The purchase
 * controls stay locked and show a spinner from the click until one of these paths restores them.
 * The fields carry state between the callbacks: preferences, orderId, calendar and
 * currencySymbols.
 */
package com.mivedor.wedding.planner.organizer.Password;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.Other.KenBurnsView;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Target;

import d.a.a.a.a.i;
import d.a.a.a.a.k;
import d.a.a.a.a.n;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every callback here runs against fields that onCreate fills first, so the views, preferences,
 * weddingDate and priceFormat must exist before initViews runs.
 */
public class Paywall extends AppCompatActivity {

    private FirebaseFunctions functions;
    private FirebaseAnalytics analytics;
    TextView purchaseButton;
    ProgressBar purchaseProgressBar;
    TextView weddingsTextView;
    TextView trialTextView;
    KenBurnsView backgroundView;
    ImageButton closeButton;
    TextView headerTextView;
    TextView descriptionTextView;
    TextView priceTextView;
    PaywallAdapter adapter;
    Button privacyButton;
    Button termsButton;
    String logTag = "Paywall";
    RecyclerView recyclerView;
    /**
     * Created once in onCreate; the purchase button, checkSubscription and the `i.p` callbacks all
     * use this same instance.
     */
    private i billingProcessor;
    Calendar calendar;
    Date weddingDate;
    Date now;
    Date cutoffDate;
    Date futureDate;
    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat dateFormat;
    SimpleDateFormat localDateFormat;
    CommonUtils uiHelper = new CommonUtils();
    NumberFormat priceFormat;
    float density;
    Handler handler;
    /**
     * Maps a currency code to its native symbol, filled by loadCurrencies and read when the
     * product listing arrives.
     */
    HashMap<String, String> currencySymbols;
    /**
     * Read from the "profile" preferences in onCreate, with an empty string when absent, and sent
     * with every subscription record.
     */
    String eventNumber;
    /**
     * Set only by checkSubscription from the parsed purchase map; when registerSubscription is
     * reached through the purchase callback it may still be null.
     */
    String orderId;
    SharedPreferences preferences;
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getBaseContext(), LinearLayoutManager.HORIZONTAL, false);

    final ArrayList<Target> images = new ArrayList<>();

    /**
     * Creates the handler on the thread that builds the activity.
     */
    public Paywall() {
        handler = new Handler();
    }

    /**
     * Marks the profile as a subscriber and sends the event number, a one-month expiry and, when
     * known, the order id to "addSubscriptionInfo". The screen closes only after the call reports
     * success.
     */
    public void registerSubscription() {
        // The local flag is written before the callable is invoked, independently of the call's
        // result.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("subscriptionHolder", true);
        editor.apply();
        HashMap<String, Object> data = new HashMap();
        data.put("eventNumber", eventNumber);
        // calendar is shared and never reset, so every call moves it a further month ahead. The
        // expiry sent is that calendar's time in epoch milliseconds.
        calendar.add(Calendar.MONTH, 1);
        data.put("expireDate", calendar.getTime().getTime());
        data.put("isTrial", true);
        // The confirmation is sent only for an order id longer than five characters; a null or
        // shorter id leaves the key out of the request.
        if (orderId != null && orderId.length() > 5) {
            data.put("confirmation", orderId);
        }
        functions
                .getHttpsCallable("addSubscriptionInfo")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        // Casts the callable's returned data to a map; a non-map result surfaces
                        // as a failed task in the completion listener.
                        HashMap<String, Object> result = (HashMap<String, Object>) task
                                .getResult()
                                .getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        // Every outcome reaches this listener, so the touches blocked by the
                        // purchase click are released here whatever the result.
                        uiHelper.unblockTouches(getWindow());
                        uiHelper.showContentHideLoading(purchaseButton, purchaseProgressBar);

                        // A failed call keeps the paywall open with the button restored, so the
                        // user can try again.
                        if (!task.isSuccessful()) {
                            DebugLog.logInfo(logTag, "!task: " + task.getException());
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                ffe.getCode();
                                Object details = ffe.getDetails();
                                DebugLog.logInfo(logTag, "exc: " + details);
                            }
                            uiHelper.showErrorToast(getString(R.string.An_error_has_occurred) + task.getException(), getBaseContext());
                        } else {
                            DebugLog.logInfo(logTag, "task: " + task.getResult());
                            // The error toast needs both a non-null "error" entry and the map's
                            // text containing "error". In either success branch the activity then
                            // finishes.
                            if (task.getResult().get("error") != null && task.getResult().toString().contains("error")) {
                                uiHelper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                            } else {
                                uiHelper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                            }
                            finish();
                        }
                    }
                });
    }


    /**
     * bannerIndex is the last position scrolled to; bannerHandler holds the pending rotation steps
     * so a drag can cancel them all at once.
     */
    int bannerIndex = 0;
    Handler bannerHandler = new Handler();

    /**
     * Advances the carousel one page every 5 seconds. Starting from 0, it visits positions 1 to 5
     * and stops when the index reaches 6.
     */
    public void rotateBanner() {
        bannerIndex += 1;
        // The next step is posted only while the index is below 6, so the loop ends by itself.
        // Nothing resets bannerIndex, so the rotation never restarts.
        if (bannerIndex < 6) {
            recyclerView.smoothScrollToPosition(bannerIndex);
            bannerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rotateBanner();
                }
            }, 5000);
        }
    }


    /**
     * Reads the "currencies.json" asset as UTF-8 and fills currencySymbols with each entry's
     * "code" mapped to its "symbol_native". A repeated code keeps the last symbol read.
     */
    public void loadCurrencies() {
        String json = null;
        try {
            InputStream is = getAssets().open("currencies.json");
            // available() sizes the buffer, and a single read() fills it with the whole asset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // currencySymbols is replaced before parsing, so a JSON error leaves whatever entries were
        // added before the failing one.
        try {
            currencySymbols = new HashMap<>();
            JSONArray jr = new JSONArray(json);
            for (int i = 0; i < jr.length(); i++) {
                JSONObject object = jr.getJSONObject(i);
                currencySymbols.put(object.get("code").toString(), object.get("symbol_native").toString());
            }
        } catch (JSONException e) {
            DebugLog.logInfo(logTag, "json exc:" + e);
        }
    }


    /**
     * Asks the billing object for a result with two callbacks. a() decides whether an order can be
     * registered; b() retries the whole check after 5 seconds.
     */
    public void checkSubscription() {
        billingProcessor.j0(new i.q() {
            @Override
            public void a() {
                DebugLog.logInfo(logTag, "Subscription active: " + billingProcessor.a0("wedding.planner.plus"));
                DebugLog.logInfo(logTag, "Active subscriptions: " + billingProcessor.i0());
                // All four checks on the product id must pass before anything is parsed; any
                // failure just restores the purchase controls without a message.
                if (billingProcessor.a0("wedding.planner.plus") && billingProcessor.i0() != null && billingProcessor.i0().size() > 0 && billingProcessor.P("wedding.planner.plus") != null) {
                    analytics.logEvent("purchase_success", null);
                    analytics.setUserProperty("purchase_success", "Yes");
                    Gson gson = new Gson();
                    try {
                        // Gson parses the JSON text held in the o field into a plain map, from
                        // which "orderId" is taken.
                        HashMap<String, Object> newInfo = gson.fromJson(billingProcessor.P("wedding.planner.plus").o, HashMap.class);
                        DebugLog.logInfo(logTag, "Subscription map:" + newInfo);
                        DebugLog.logInfo(logTag, "Subscription info: " + billingProcessor.P("wedding.planner.plus").o);

                        // A found order id is stored in the field before registerSubscription
                        // runs, because that method reads orderId to add the confirmation.
                        if (newInfo.get("orderId") != null) {
                            orderId = newInfo.get("orderId").toString();
                            registerSubscription();
                        } else {
                            uiHelper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                            uiHelper.unblockTouches(getWindow());
                            uiHelper.showContentHideLoading(purchaseButton, purchaseProgressBar);
                        }
                    } catch (NullPointerException e) {
                        DebugLog.logInfo(logTag, "No subscription info: " + e);
                        uiHelper.showErrorToast(getString(R.string.An_error_has_occurred) + " :" + e, getBaseContext());
                        uiHelper.unblockTouches(getWindow());
                        uiHelper.showContentHideLoading(purchaseButton, purchaseProgressBar);
                    }
                } else {
                    uiHelper.unblockTouches(getWindow());
                    uiHelper.showContentHideLoading(purchaseButton, purchaseProgressBar);
                }
            }

            @Override
            public void b() {
                // Each retry builds a new Handler and calls checkSubscription again; the retries
                // stop only when a() is reached.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkSubscription();
                        uiHelper.unblockTouches(getWindow());
                        uiHelper.showContentHideLoading(purchaseButton, purchaseProgressBar);
                    }
                }, 5000);
            }
        });
    }


    /**
     * Opens WebViewer and passes the address in the "url" extra.
     */
    public void openWebPage(String url) {
        Intent intent = new Intent(this, WebViewer.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Builds the price line from the stored price and symbol. productPrice defaults to 1 and the
     * symbol to an empty string, and no fraction digits are shown. For example, 4.99 prints as "5"
     * before the symbol.
     */
    public void updatePriceText() {
        priceTextView.setText(getResources().getString(R.string.then_just_per_month_1) +
                priceFormat.format(preferences.getFloat("productPrice", 1)) +
                preferences.getString("priceLocaleSymbol", "") +
                getResources().getString(R.string.then_just_per_month_2) +
                getResources().getString(R.string.Cancel_anytime_)
        );
    }

    /**
     * Finds and wires every view, then fills the texts. It relies on weddingDate, priceFormat and
     * preferences already being set, which is why onCreate runs it after them.
     */
    public void initViews() {

        backgroundView = (KenBurnsView) findViewById(R.id.kenView);

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The close button starts nearly transparent and fades to full over 10 seconds. It stays
        // clickable throughout, since alpha alone does not disable clicks.
        closeButton.setAlpha(0.01f);
        closeButton.animate().alpha(1.0f).setDuration(10000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        closeButton.setAlpha(1.0f);
                    }
                });

        headerTextView = findViewById(R.id.headerTextView);
        descriptionTextView = findViewById(R.id.descriptionTextView);

        recyclerView = (RecyclerView) findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setHorizontalScrollBarEnabled(true);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(getBaseContext(), LinearLayoutManager.HORIZONTAL, false) {
                    @Override
                    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                        // each page is the list width minus 60dp
                        lp.width = (int) Math.rint(getWidth() - 60 * density);
                        return true;
                    }
                });

        // The first call attaches a new adapter; any later call reuses it and passes null data
        // through updateData.
        if (adapter == null) {
            adapter = new PaywallAdapter(this, null);
            try {
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            adapter.updateData(null);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Once the user drags, every pending rotation step is removed. Since rotateBanner
                // only re-posts itself, auto-rotation stays off for the rest of the screen's life.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    bannerHandler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        weddingsTextView = findViewById(R.id.awardWeddings);
        TextView expertTextView = findViewById(R.id.awardExperts);
        trialTextView = findViewById(R.id.trialTextView);
        priceTextView = findViewById(R.id.priceTextView);
        purchaseButton = findViewById(R.id.purchaseButton);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Touches stay blocked until a billing or server callback restores them; every
                // such path calls unblockTouches together with showContentHideLoading.
                uiHelper.blockTouches(getWindow());
                uiHelper.showLoadingText(purchaseButton, purchaseProgressBar, getBaseContext());
                billingProcessor.y0(Paywall.this, "wedding.planner.plus");
                analytics.logEvent("purchase_start", null);
                analytics.setUserProperty("purchase_start", "Yes");
            }
        });
        purchaseProgressBar = findViewById(R.id.purchasePB);
        // Four gradient frames of 2 seconds each loop forever with 2-second fades, and the
        // drawable starts 1 second after setup.
        final AnimationDrawable drawable = new AnimationDrawable();
        Handler drawableHandler = new Handler();
        drawable.addFrame(getResources().getDrawable(R.drawable.paywallgradient1), 2000);
        drawable.addFrame(getResources().getDrawable(R.drawable.paywallgradient2), 2000);
        drawable.addFrame(getResources().getDrawable(R.drawable.paywallgradient3), 2000);
        drawable.addFrame(getResources().getDrawable(R.drawable.paywallgradient4), 2000);
        drawable.setOneShot(false);
        drawable.setEnterFadeDuration(2000);
        drawable.setExitFadeDuration(2000);
        drawableHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawable.start();
            }
        }, 1000);

        privacyButton = (Button) findViewById(R.id.privacyButton);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebPage("http://www.app-site.example/policy.html");
            }
        });
        Button restoreButton = (Button) findViewById(R.id.restoreButton);
        termsButton = (Button) findViewById(R.id.termsButton);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebPage("http://www.app-site.example/terms.html");
            }
        });
        // Asks the platform for the best "d MMMM" pattern in the app's language, so day and month
        // come out in local order before the text is uppercased.
        String pattern = DateFormat.getBestDateTimePattern(new Locale(uiHelper.getLanguage(getBaseContext())), "d MMMM");
        localDateFormat = new SimpleDateFormat(pattern, new Locale(uiHelper.getLanguage(getBaseContext())));
        headerTextView.setText(getResources().getString(R.string.lets_make_it_special_1) + localDateFormat.format(weddingDate).toUpperCase() + getResources().getString(R.string.lets_make_it_special_2));
        // Both counts use priceFormat, so 150000 gets the locale's grouping with no decimals, for
        // example "150,000" in English.
        descriptionTextView.setText(getResources().getString(R.string.join_over_1) + priceFormat.format(150000) + getResources().getString(R.string.join_over_2) + "Weddi" + getResources().getString(R.string.join_over_3) + "PLUS" + getResources().getString(R.string.join_over_4));
        weddingsTextView.setText(getResources().getString(R.string.weddings_planned_1) + priceFormat.format(150000) + getResources().getString(R.string.weddings_planned_2));
        // The two trial sentences go on separate lines only when their combined length is under 80
        // and neither exceeds 50. For example, 30 and 40 characters give a line break; 45 and 40
        // give a space.
        if (getResources().getString(R.string.First_month_is_on_us__).length() + getResources().getString(R.string.Let_it_be_our_wedding_gift_to_you_).length() < 80 && getResources().getString(R.string.First_month_is_on_us__).length() <= 50 && getResources().getString(R.string.Let_it_be_our_wedding_gift_to_you_).length() <= 50) {
            trialTextView.setText(getResources().getString(R.string.First_month_is_on_us__) + "\n" + getResources().getString(R.string.Let_it_be_our_wedding_gift_to_you_));
        } else {
            trialTextView.setText(getResources().getString(R.string.First_month_is_on_us__) + " " + getResources().getString(R.string.Let_it_be_our_wedding_gift_to_you_));
        }
        purchaseButton.setText(getResources().getString(R.string.Start_free_month));
        updatePriceText();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paywall);

        uiHelper.setImmersiveUi(getWindow());
        // weddingDate must hold a numeric millisecond string; Long.parseLong throws on anything
        // else and stops onCreate.
        preferences = getSharedPreferences("profile", 0);
        eventNumber = preferences.getString("eventNumber", "");
        weddingDate = new Date(Long.parseLong(uiHelper.getEventString("weddingDate", getBaseContext())));
        priceFormat = NumberFormat.getNumberInstance(new Locale(uiHelper.getLanguage(getBaseContext())));
        priceFormat.setMinimumFractionDigits(0);
        priceFormat.setMaximumFractionDigits(0);
        // initViews runs before the billing object exists, but its click handler uses that object
        // only on a tap, after onCreate has finished.
        initViews();

        functions = FirebaseFunctions.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        calendar = new GregorianCalendar();
        now = new Date();
        // cutoffDate is 1000 × 60 × 15 = 900000 ms, that is 15 minutes, before now.
        cutoffDate = new Date(now.getTime() - 1000l * 60 * 15);
        futureDate = new Date(now.getTime() - 1998501888L);
        dateTimeFormat = new SimpleDateFormat("HH:mm, d MMMM YYYY", new Locale(uiHelper.getLanguage(getBaseContext())));
        dateFormat = new SimpleDateFormat("d MMMM yyyy", new Locale(uiHelper.getLanguage(getBaseContext())));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // density is taken from the resources' metrics and later converts the 60dp page margin to
        // pixels.
        density = getResources().getDisplayMetrics().density;
        loadCurrencies();
        // Builds the billing object with the key and client id from CommonUtils; its four
        // callbacks drive the purchase flow below.
        billingProcessor = new i(this, uiHelper.getApiKey(), uiHelper.getClientId(), new i.p() {
            @Override
            public void a() {
                for (String productId : billingProcessor.h0()) {
                    DebugLog.logDebug(logTag, "Owned Managed Product: " + productId);
                }
                for (String subscriptionId : billingProcessor.i0()) {
                    DebugLog.logDebug(logTag, "Owned Subscription: " + subscriptionId);
                }
            }

            @Override
            public void b(String productId, k details) {
                DebugLog.logInfo(logTag, "purchaseInfo:" + details);
                DebugLog.logInfo(logTag, "onProductPurchased");
                registerSubscription();
                uiHelper.unblockTouches(getWindow());
                uiHelper.showContentHideLoading(purchaseButton, purchaseProgressBar);
            }

            @Override
            public void c(int errorCode, Throwable error) {
                DebugLog.logInfo(logTag, "onBillingError: " + errorCode);
                // Error code 115 goes to checkSubscription instead of the error path; every other
                // code restores the controls here.
                if (errorCode == 115) {
                    checkSubscription();
                } else {
                    uiHelper.unblockTouches(getWindow());
                    uiHelper.showContentHideLoading(purchaseButton, purchaseProgressBar);
                    // The toast is posted to the UI thread. A null error is logged as
                    // "purchase_cancelled" with no toast.
                    if (error != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                uiHelper.showErrorToast(getString(R.string.An_error_has_occurred) + "\n" + error.getLocalizedMessage(), getBaseContext());
                            }
                        });
                        analytics.logEvent("purchase_error", null);
                        analytics.setUserProperty("purchase_error", "Yes");
                    } else {
                        analytics.logEvent("purchase_cancelled", null);
                        analytics.setUserProperty("purchase_cancelled", "Yes");
                    }
                }
            }

            @Override
            public void d() {
                DebugLog.logInfo(logTag, "onBillingInitialized: ");
                // Runs once billing reports ready: it requests the product listing, then
                // checkSubscription.
                billingProcessor.O("wedding.planner.plus", new i.r() {
                    @Override
                    public void a(List<n> products) {
                        if (products.size() > 0) {
                            DebugLog.logInfo(logTag, "Subscription listing:" + products);
                            n details = products.get(0);
                            if (details != null) {
                                // Stores the listing's currency code, native symbol and price.
                                // updatePriceText reads them from preferences, so the saved values
                                // also serve later openings.
                                preferences.edit().putString("priceLocale", details.s).apply();
                                // A currency code missing from currencySymbols stores null, which
                                // updatePriceText then reads back as its empty-string default.
                                preferences.edit().putString("priceLocaleSymbol", currencySymbols.get(details.s)).apply();
                                preferences.edit().putFloat("productPrice", details.t.floatValue()).apply();
                                updatePriceText();
                            }
                        } else {
                            DebugLog.logInfo(logTag, "products:" + products);
                        }

                    }

                    @Override
                    public void b(String subscription) {

                    }
                });
                // Called right after the listing request, not inside its callback, so the two
                // results may arrive in either order.
                checkSubscription();
            }
        });

        AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(1500);
        animation1.setFillAfter(true);

        List<Integer> backgroundSourceList = Arrays.asList(
                R.drawable.paywallbackground,
                R.drawable.paywallbackground2,
                R.drawable.paywallbackground3,
                R.drawable.paywallbackground4,
                R.drawable.paywallbackground5,
                R.drawable.paywallbackground6
        );

        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The background cycles through the six images, changing every 8 seconds with a 1-second
        // cross-fade.
        backgroundView.setSwapMs(8000);
        backgroundView.setFadeInOutMs(1000);
        backgroundView.setResourceIds(backgroundSourceList);

        // The carousel waits 10 seconds before rotateBanner takes its first 5-second step.
        bannerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rotateBanner();
            }
        }, 10000);
        // Screen-open analytics are sent once per onCreate, after the views and the billing object
        // are in place.
        uiHelper.logScreenOpen("", analytics, getBaseContext());
        analytics.logEvent("paywall_open", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
