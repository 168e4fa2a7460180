/*
 * Welcome screen that sends a returning user straight to Tabs and otherwise shows an animated
 * intro with buttons to Create or Enter. onCreate reads the "profile" preferences, prepares
 * Firebase (App Check, Firestore, an anonymous user if none exists), builds the views with the
 * intro hidden and creates the notification channel. On the intro path it also loads a currency
 * symbol map and starts billingClient, whose callbacks store the price of one product in the same
 * preferences. onResume re-reads the profile, fades the intro in when no user or event is stored
 * and restarts both frame animations. onStart and onStop register and unregister a broadcast
 * receiver, and onRestart closes the activity on a return from Tabs that left the intro hidden.
 */
package com.mivedor.wedding.planner.organizer.Password;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.MyNotificationPublisher;
import com.mivedor.wedding.planner.organizer.Other.KenBurnsView;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import d.a.a.a.a.i;
import d.a.a.a.a.k;
import d.a.a.a.a.n;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Password extends AppCompatActivity {

    /**
     * Tag passed to every DebugLog call in this activity.
     */
    String logTag = "Password";
    /**
     * Null until initViews runs in onCreate; onResume, onStop and onDestroy all use it without a
     * null check, so initViews must stay in onCreate.
     */
    AnimationDrawable photoAnimation;
    AnimationDrawable backgroundAnimation;
    ImageView backgroundImageView;
    ImageView photoImageView;
    ImageView animationImageView;
    KenBurnsView kenBurnsView;
    TextView startButton;
    Button enterButton;
    TextView titleView;
    TextView subtitleView;
    CommonUtils helper = new CommonUtils();
    private FirebaseAuth auth;

    // store data in local storage area of the device
    String eventNumber;
    SharedPreferences preferences;
    /**
     * Created only on the intro path of onCreate; it stays null when a returning user is sent to
     * Tabs.
     */
    private i billingClient;

    /**
     * Zero means no user is stored in the preferences.
     */
    int userId = 0;
    /**
     * While true, showIntroIfNeeded leaves the intro hidden even when no user or event is stored.
     */
    Boolean introSkipped = false;

    /**
     * Created in onCreate, registered in each onStart and unregistered in the matching onStop.
     */
    BroadcastReceiver notificationReceiver;

    /**
     * Currency code to native symbol, filled from the asset by loadCurrencySymbols and read when
     * the product price is stored.
     */
    HashMap<String, String> currencySymbols;
    /**
     * The intro shows when either value is missing, so userId 5 with eventNumber "" still shows
     * it; each resume replays the fade-in.
     */
    public void showIntroIfNeeded() {
        if (userId == 0 || eventNumber.length() <= 0) {

            if (!introSkipped) {
                fadeInViews();
            }
        }
    }

    /**
     * Parses currencies.json as an array of objects, each with a "code" and a "symbol_native"
     * field, into currencySymbols.
     */
    public void loadCurrencySymbols(){
        String json1 = null;
        try {
            InputStream is = getAssets().open("currencies.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The asset bytes are decoded as UTF-8 text.
            json1 = new String(buffer, "UTF-8");
        }
        catch (IOException ex) {
            ex.printStackTrace();

        }
  try {
      // The map is replaced before parsing, so a JSONException on, say, the third element leaves
      // the first two entries in place.
      currencySymbols = new HashMap<>();
      JSONArray obj = new JSONArray(json1);
      for (int i = 0; i < obj.length(); i++) {
          JSONObject currency = obj.getJSONObject(i);
          // A repeated code overwrites the earlier symbol.
          currencySymbols.put(currency.get("code").toString(),currency.get("symbol_native").toString());
      }

  }  catch (JSONException e) {
      // Parse errors are only logged, leaving the map partly filled or empty.
      DebugLog.logInfo(logTag, "json exc:" + e);
        }
    }

    /**
     * Tabs is started on top and this activity is not finished, so it stays beneath Tabs.
     */
    public void openTabs() {
        Intent loginActivity = new Intent(this, Tabs.class);
        startActivity(loginActivity);
    }

    public void initViews() {

        photoImageView = findViewById(R.id.photoImageView);
        backgroundImageView = findViewById(R.id.backgroundImageView);
        animationImageView = findViewById(R.id.animationImageView);
        kenBurnsView = findViewById(R.id.kenView);
        titleView = findViewById(R.id.weddiTitle);
        subtitleView = findViewById(R.id.weddiSubtitle);
        startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Password.this, Create.class);
                startActivity(intent);
            }
        });

        enterButton = findViewById(R.id.enterButton);
        enterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Password.this, Enter.class);
                startActivity(intent);
            }
        });

        // Kept hidden until fadeInViews; onRestart reads the start button's visibility to tell
        // whether the intro was ever shown.
        titleView.setVisibility(View.INVISIBLE);
        subtitleView.setVisibility(View.INVISIBLE);
        startButton.setVisibility(View.INVISIBLE);
        enterButton.setVisibility(View.INVISIBLE);

        helper.setFont(titleView, "recoleta-sb", getBaseContext());
        helper.setFont(subtitleView, "regular", getBaseContext());
        helper.setFont(startButton, "demi", getBaseContext());
        helper.setFont(enterButton, "demi", getBaseContext());

        // Six photos at 4000 ms each make a 24000 ms loop, with a 1000 ms cross-fade in and out;
        // setOneShot(false) repeats it.
        photoAnimation = new AnimationDrawable();
        photoAnimation.addFrame(this.getResources().getDrawable(R.drawable.passwordphoto1), 4000);
        photoAnimation.addFrame(this.getResources().getDrawable(R.drawable.passwordphoto2), 4000);
        photoAnimation.addFrame(this.getResources().getDrawable(R.drawable.passwordphoto3), 4000);
        photoAnimation.addFrame(this.getResources().getDrawable(R.drawable.passwordphoto4), 4000);
        photoAnimation.addFrame(this.getResources().getDrawable(R.drawable.passwordphoto5), 4000);
        photoAnimation.addFrame(this.getResources().getDrawable(R.drawable.passwordphoto6), 4000);
        photoAnimation.setExitFadeDuration(1000);
        photoAnimation.setEnterFadeDuration(1000);
        photoAnimation.setOneShot(false);

        photoImageView.setImageDrawable(photoAnimation);


        // Six backgrounds at 6000 ms each make a 36000 ms loop, with a 6000 ms exit fade and a
        // 2000 ms enter fade.
        backgroundAnimation = new AnimationDrawable();
        backgroundAnimation.addFrame(this.getResources().getDrawable(R.drawable.paywallbackground), 6000);
        backgroundAnimation.addFrame(this.getResources().getDrawable(R.drawable.paywallbackground2), 6000);
        backgroundAnimation.addFrame(this.getResources().getDrawable(R.drawable.paywallbackground3), 6000);
        backgroundAnimation.addFrame(this.getResources().getDrawable(R.drawable.paywallbackground4), 6000);
        backgroundAnimation.addFrame(this.getResources().getDrawable(R.drawable.paywallbackground5), 6000);
        backgroundAnimation.addFrame(this.getResources().getDrawable(R.drawable.paywallbackground6), 6000);
        backgroundAnimation.setExitFadeDuration(6000);
        backgroundAnimation.setEnterFadeDuration(2000);
        backgroundAnimation.setOneShot(false);

        // The drawables are only attached here; onResume starts them.
        animationImageView.setImageDrawable(backgroundAnimation);

    }

    /**
     * The views are made visible first and then faded from alpha 0 to 1 over 1000 ms; fillAfter
     * keeps the final alpha after the animation ends.
     */
    public void fadeInViews() {
        titleView.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        enterButton.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setFillAfter(true);

        titleView.startAnimation(alphaAnimation);
        subtitleView.startAnimation(alphaAnimation);
        startButton.startAnimation(alphaAnimation);
        enterButton.startAnimation(alphaAnimation);
        backgroundImageView.startAnimation(alphaAnimation);

        AlphaAnimation alphaAnimation2 = new AlphaAnimation(.85f, .1f);
        alphaAnimation2.setDuration(1000);
        alphaAnimation2.setFillAfter(true);
        // startAnimation replaces the view's current animation, so backgroundImageView runs this
        // .85 to .1 fade and fillAfter holds it at .1.
        backgroundImageView.startAnimation(alphaAnimation2);
    }
    /**
     * Asynchronous; the result is only logged. The listener is bound to this activity, so it is
     * dropped once the activity stops.
     */
    public void signInAnonymously() {

        auth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull final Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, log the signed-in user's id
                            final FirebaseUser user = (auth.getCurrentUser());

                            DebugLog.logDebug(logTag, "userid: " + user.getUid());
                        } else {
                            // If sign in fails, log it and report the error to Crashlytics.
                            DebugLog.logWarning(logTag, "signInAnonymously:failure", task.getException());
                            // A failed sign-in is also sent to Crashlytics.
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
// load initial data from storage
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        String eventTitle = preferences.getString("eventTitle", "");
        userId = preferences.getInt("userId", 0);


        // App Check is installed with the Play Integrity provider right after Firebase starts,
        // before Firestore and Auth are used below.
        FirebaseApp.initializeApp(this);
        FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
        firebaseAppCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());


        helper.initLanguage(getBaseContext());
        // A returning user is sent to Tabs. This activity stays beneath it with the intro hidden,
        // so that a log out comes back to the intro; onRestart closes it on a return without one.
        if (userId != 0 && eventNumber.length() > 0) {

            openTabs();

        }else {

            helper.initLanguage(getBaseContext());
            // The currency map must be loaded before billingClient is built, because its callback
            // looks up the symbol for the stored code.
            loadCurrencySymbols();
            // Key and client id come from helper. The d callback logs and calls K with the id
            // "wedding.planner.plus"; that listener's a receives a list of n.
            billingClient = new i(Password.this, helper.getApiKey(), helper.getClientId(), new i.p() {
                @Override
                public void d() {
                    DebugLog.logInfo(logTag, "onBillingInitialized: ");
                    billingClient.K("wedding.planner.plus", new i.r() {
                        @Override
                        public void a(List<n> skuDetails) {
                            // A null or empty list stores nothing, and only the first element is
                            // used.
                            if (skuDetails != null) {
                                if (skuDetails.size() > 0) {

                                    n skuDetails1 = skuDetails.get(0);
                                    if (skuDetails1 != null) {
                                        preferences.edit().putString("priceLocale", skuDetails1.s).apply();
                                        // Field s of the first element is the lookup key; if the
                                        // map lacks that code the lookup gives null, and putString
                                        // with null removes the "priceLocaleSymbol" key.
                                        preferences.edit().putString("priceLocaleSymbol", currencySymbols.get(skuDetails1.s)).apply();
                                        preferences.edit().putFloat("productPrice", skuDetails1.t.floatValue()).apply();

                                    }

                                }}}

                        @Override
                        public void b(String error) {
                        }
                    });

                }

                @Override
                public void b(String productId, k details) {

                }

                @Override
                public void a() {

                }

                @Override
                public void c(int errorCode, Throwable error) {

                }
            });

        }

        // The layout must be set before initViews, because findViewById needs it.
        setContentView(R.layout.password);
        // Creates the Firestore instance early; the returned object is not kept.
        FirebaseFirestore.getInstance();

    // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance();

        // An existing Firebase user is reused; only when none exists is a new anonymous one
        // created, so one user persists across launches.
        final FirebaseUser currentUser = auth.getCurrentUser();
        if (currentUser != null){
            DebugLog.logInfo(logTag, "user:" + currentUser.getUid());
        } else
        signInAnonymously();

        initViews();

        // Created here so that onStart, which runs after onCreate, has a receiver to register.
        notificationReceiver = new MyNotificationPublisher();

        helper.setImmersiveUi(getWindow());

        Context context = getBaseContext();
        Notification.Builder builder = new Notification.Builder(context);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8; creating the channel with the same id again
        // on a later launch is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "com.mivedor.wedding.planner.organizer.channelId";
            builder.setChannelId(CHANNEL_ID);
            CharSequence name = "Important notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        final List<Integer> images = Arrays.asList(R.drawable.paywallbackground,R.drawable.paywallbackground2, R.drawable.paywallbackground3, R.drawable.paywallbackground4, R.drawable.paywallbackground5, R.drawable.paywallbackground6);

        kenBurnsView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        kenBurnsView.setSwapMs(6000);
        kenBurnsView.setFadeInOutMs(1000);



        int width = startButton.getMeasuredWidth();

        // sin and cos of 45 degrees are both about 0.7071, so a width of 200 gives an end point of
        // (141, 141), a diagonal gradient; the null positions spread the three colours evenly.
        Shader textShader = new LinearGradient(0, 0, (int)(width*Math.sin(45*Math.PI/180)), (int)(width * Math.cos(45*Math.PI/180)),
                new int[]{
                        Color.parseColor("#d867d0"),
                        Color.parseColor("#e57ade"),
                        Color.parseColor("#f995c2")
                },null, Shader.TileMode.CLAMP);
        startButton.getPaint().setShader(textShader);

    }


    /**
     * Stops both frame animations before the activity goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (photoAnimation.isRunning())
            photoAnimation.stop();
        if (backgroundAnimation.isRunning())
            backgroundAnimation.stop();
    }

    /**
     * The profile is read again on every resume, so changes written while other activities were in
     * front take effect here.
     */
    @Override
    public void onResume() {
        super.onResume();
// load initial data from storage
        eventNumber = preferences.getString("eventNumber", "");
        String eventTitle = preferences.getString("eventTitle", "");
        userId = preferences.getInt("userId", 0);
        showIntroIfNeeded();


        // Already on the UI thread here, so the runnable runs at once. setVisible(true, true)
        // resets each drawable to its first frame between stop and start.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                photoAnimation.stop();
                photoAnimation.setVisible(true, true);
                photoAnimation.start();
                backgroundAnimation.stop();
                backgroundAnimation.setVisible(true, true);
                backgroundAnimation.start();

            }
        });
    }

    /**
     * Reads the preferences directly rather than the fields, because onResume, which refreshes the
     * fields, runs after onRestart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from Tabs with the event still stored and the intro never shown: nothing is left
        // to show here, so the app closes as Tabs did.
        if (startButton.getVisibility() != View.VISIBLE && preferences.getInt("userId", 0) != 0 && preferences.getString("eventNumber", "").length() > 0) {
            finish();
        }
    }

    /**
     * Listens for the "localnotifation" action with the default category. From Android 13 the
     * exported flag is required, and RECEIVER_EXPORTED also accepts broadcasts sent by other apps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter("localnotifation");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(notificationReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(notificationReceiver, filter);
        }
    }

    /**
     * Pairs with onStart: each registration is undone here, so a later onStart can register the
     * same receiver again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (photoAnimation.isRunning())
            photoAnimation.stop();
        if (backgroundAnimation.isRunning())
            backgroundAnimation.stop();

        this.unregisterReceiver(notificationReceiver);
    }
}
