package com.mivedor.wedding.planner.organizer.home;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.tasks.j;
import com.google.android.play.core.review.a;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.a0;
import com.google.firebase.firestore.b0;
import com.google.firebase.firestore.m;
import com.google.firebase.firestore.n;
import com.google.firebase.firestore.w;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.o;
import com.google.firebase.functions.t;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.u;
import com.google.gson.Gson;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import d.a.a.a.a.i;
import d.a.a.a.a.k;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    String logTag = "Home";
    FirebaseFirestore firestore;
    private o functionsClient;
    com.mivedor.wedding.planner.organizer.CommonUtils settings = new com.mivedor.wedding.planner.organizer.CommonUtils();
    SharedPreferences preferences;
    ImageView mainImageView;
    RecyclerView itemsRecycler;
    Button photoButton;
    CardView countdownCard;
    TextView daysValue, daysLabel, hoursValue, hoursLabel, minutesValue, minutesLabel, secondsValue, secondsLabel;
    List<Map<String, Object>> tasks, categories, payments, administrationItems, dashboardItems;
    com.mivedor.wedding.planner.organizer.home.HomeAdapter dashboardAdapter;
    LinearLayoutManager layoutManager = new LinearLayoutManager(l());

    private ConsentForm consentForm;

    Dialog progressDialog;

    w administrationListener, categoriesListener, imagesListener, paymentsListener, tasksListener, detailsListener;

    String eventNumber, currency = "", currencyCode = "", orderId;
    u storage;
    NumberFormat numberFormat;
    Calendar subscriptionCalendar;
    boolean adsPersonalized;
    Boolean ratingPrompted = false, notificationsPrompted = false, sectionsHidden = false;
    Date weddingDate, subscriptionExpireDate;
    int userId = 0, budget = 0, guestCount = 0;
    Handler handler = new Handler();
    FirebaseAnalytics analytics;
    private i billingClient;

    boolean subscriptionActive = false, paywallShown = false;

    HashMap<String, String> currencySymbols;

    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://app-site.example/privacy-policy");
        } catch (MalformedURLException e) {
            com.mivedor.wedding.planner.organizer.DebugLog.logError(logTag, "Error url:" + e);
        }
        if (l() != null) {
            ConsentForm.Builder consenForm = new ConsentForm.Builder(l(), privacyUrl);
            consenForm.i(new ConsentFormListener() {
                @Override
                public void a(ConsentStatus consentStatus, Boolean b) {
                    if (b) {
                        progressDialog = new Dialog(l());
                        settings.showLoadingDialog(M().getString(R.string.Loading), progressDialog, l());
                        settings.setKeepScreenOn(l().getWindow());

                        billingClient.l0(l(), "weddi.adsoff");
                    } else {
                        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                            adsPersonalized = true;
                            settings.putEventInt("adsPersonalized", 1, l());
                        } else {
                            adsPersonalized = false;
                        }
                        settings.putEventInt("consentAsked", 1, l());
                    }
                }

                @Override
                public void b(String s) {
                    com.mivedor.wedding.planner.organizer.DebugLog.logError(logTag, "Error loading consent form: " + s);
                }

                @Override
                public void c() {
                    consentForm.n();
                }

                @Override
                public void d() {

                }
            });
            consenForm.k();
            consenForm.j();
            consenForm.h();
            consentForm = consenForm.g();
            consentForm.m();
        }

    }

    private void requestConsentUpdate() {
        String[] publisherIds = {"pub-0000000000000000"};
        ConsentInformation.e(l()).m(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void b(ConsentStatus consentStatus) {
                com.mivedor.wedding.planner.organizer.DebugLog.logDebug(logTag, "Consent status is " + consentStatus.toString());

                showConsentForm();

                if (ConsentInformation.e(l()).h()) {
                    switch (consentStatus) {
                        case UNKNOWN:
                            showConsentForm();
                            break;
                        case PERSONALIZED:
                            adsPersonalized = true;
                            settings.putEventInt("consentAsked", 1, l());
                            break;
                        case NON_PERSONALIZED:
                            adsPersonalized = false;
                            settings.putEventInt("consentAsked", 1, l());
                            break;

                    }
                } else {
                    //not in eu
                    com.mivedor.wedding.planner.organizer.DebugLog.logDebug(logTag, "Not in EU, displaying personalized ads");
                    settings.putEventInt("consentAsked", 1, l());
                    adsPersonalized = true;
                }
            }

            @Override
            public void a(String s) {

            }
        });
    }

    @Override
    public void D0() {
        super.D0();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void I0() {
        super.I0();
        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "on Resume");
        firestore.c().d(new com.google.android.gms.tasks.e_2<Void>() {
            @Override
            public void a(@NonNull j<Void> task) {

            }
        });
        if (settings.getEventInt("session", t()) >= 5 && settings.getEventInt("appAction", t()) >= 10 && !ratingPrompted && settings.getEventInt("askedForRating", t()) == 0) {
            ratingPrompted = true;
            requestAppRating();
        }

        if (settings.getEventInt("session", t()) >= 2 && settings.getEventInt("askedForNotifications", t()) != 1 && !notificationsPrompted) {
            notificationsPrompted = true;
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    settings.askForNotifications(l());
                }
            }, 2000);
        }

        handler.removeCallbacksAndMessages(null);
        updateCountdown();

        if ((Tabs) l() != null) {
            settings.styleBottomNav(((Tabs) l()).bottomNavigation, t());
        }
        applyCountdownColors();

        settings.updateCountdownWidget(l().getApplication(), l());

        if (settings.getEventInt("adsoff", l()) == 1) {
            settings.putEventInt("adsOff", 1, l());
        }
        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "ads:" + settings.getEventInt("adsOff", l()) + " sess:" + settings.getEventInt("Analytics_sessions", l()) + " cons:" + settings.getEventInt("consentAsked", l()));
        if(settings.getEventInt("adsOff", l()) !=1  && settings.getEventInt("Analytics_sessions", l()) >= 12) {
            if (settings.getEventInt("consentAsked", l()) == 1) {
                showConsentStatus();
            } else {
                requestConsentUpdate();
            }
        }
        if(progressDialog!= null){
            progressDialog.dismiss();
        }
        settings.clearKeepScreenOn(l().getWindow());

    }

    @Override
    public void M0(View view, Bundle savedInstanceState) {
        super.M0(view, savedInstanceState);
        mainImageView = (ImageView) view.findViewById(R.id.mainImage);
        photoButton = (Button) view.findViewById(R.id.photoButton);
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                analytics.a("upload_photo_open", null);
                settings.openActivityByName("Administration", "Design", l());

            }
        });
        countdownCard = (CardView) view.findViewById(R.id.countdownView);
        daysValue =  (TextView) view.findViewById(R.id.daysTitle);
        daysLabel =  (TextView) view.findViewById(R.id.daysLabel);
        hoursValue =  (TextView) view.findViewById(R.id.hoursTitle);
        hoursLabel =  (TextView) view.findViewById(R.id.hoursLabel);
        minutesValue =  (TextView) view.findViewById(R.id.minutesTitle);
        minutesLabel =  (TextView) view.findViewById(R.id.minutesLabel);
        secondsValue =  (TextView) view.findViewById(R.id.secondsTitle);
        secondsLabel =  (TextView) view.findViewById(R.id.secondsLabel);
        itemsRecycler = view.findViewById(R.id.listView);
        itemsRecycler.setHasFixedSize(true);
        itemsRecycler.setVerticalScrollBarEnabled(false);
        itemsRecycler.setLayoutManager(layoutManager);
        settings.setFont(photoButton, "demi", l());
        settings.setFont(daysValue, "demi", l());
        settings.setFont(daysLabel, "regular", l());
        settings.setFont(hoursValue, "demi", l());
        settings.setFont(hoursLabel, "regular", l());
        settings.setFont(minutesValue, "demi", l());
        settings.setFont(minutesLabel, "regular", l());
        settings.setFont(secondsValue, "demi", l());
        settings.setFont(secondsLabel, "regular", l());
        photoButton.setVisibility(View.GONE);
        if (settings.getEventString("mainImage", t()) == null || settings.getEventString("mainImage", t()).length() == 0) {
            settings.loadImageWithCallback(settings.getEventString("mainImage", l()), "emptymainimagephoto", mainImageView, null,
                    true, l());
            photoButton.setVisibility(View.VISIBLE);
            mainImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    analytics.a("upload_photo_open", null);
                    settings.openActivityByName("Administration", "Design", t());
                }
            });
        }else  {
            settings.loadImageWithCallback(settings.getEventString("mainImage", l()), "emptymainimagephoto", mainImageView, null,
                    true, l());

        }

        loadEventData();
    }

    @Override
    public void n0(@Nullable Bundle savedInstanceState) {
        super.n0(savedInstanceState);

        settings.setImmersiveUi(l().getWindow());

        preferences = l().getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        userId = preferences.getInt("userId", 0);
        if (settings.getEventString("weddingDate", l()) != null && settings.getEventString("weddingDate", l()).length() > 0) {
            weddingDate = new Date(Long.parseLong(settings.getEventString("weddingDate", l())));
        }

        firestore = FirebaseFirestore.g();
        FirebaseAuth.getInstance();
        functionsClient = o.g();

        storage = u.f();
        storage.l();

        analytics = FirebaseAnalytics.getInstance(l());

        subscriptionCalendar = new GregorianCalendar();
        subscriptionActive = settings.getEventInt("subscriptionIsActive", t()) != 0;
        if (settings.getEventInt("newUserForSubscription", t()) != 1) {
            subscriptionActive = true;
        }

        loadCurrencySymbols();

        billingClient = new i(l(), settings.getApiKey(), settings.getClientId(), new i.p() {
            @Override
            public void b(String productId, k details) {
                billingClient.F(productId, new i.q() {
                    @Override
                    public void a() {
                        //Success
                        turnOffAds();
                    }

                    @Override
                    public void b() {

                    }
                });
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                settings.clearKeepScreenOn(l().getWindow());
            }

            @Override
            public void a() {

            }

            @Override
            public void c(int errorCode, Throwable error) {
                //Error
                com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "onBillingError: " + errorCode);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (l() != null) {
                    settings.clearKeepScreenOn(l().getWindow());
                }
                if (error != null) {
                    if (l() != null) {
                        l().runOnUiThread(new Runnable() {
                            public void run() {
                                settings.showErrorToast(S(R.string.An_error_has_occurred) + "\n" +
                                        error.getLocalizedMessage(), l());
                            }
                        });
                    }
                    analytics.a("turn_off_ads_error", null);
                } else {
                    analytics.a("turn_off_ads_cancelled", null);
                }

            }

            @Override
            public void d() {
                com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "onBillingInitialized: ");
                billingClient.K("wedding.planner.plus", new i.r() {
                    @Override
                    public void a(List<d.a.a.a.a.n> skuDetails) {
                        if (skuDetails != null && skuDetails.size() > 0) {
                            d.a.a.a.a.n productDetails = skuDetails.get(0);
                            if (productDetails != null) {
                                preferences.edit().putString("priceLocale", productDetails.s).apply();
                                preferences.edit().putString("priceLocaleSymbol", currencySymbols.get(productDetails.s)).apply();
                                preferences.edit().putFloat("productPrice", productDetails.t.floatValue()).apply();
                            }
                        }
                    }

                    @Override
                    public void b(String error) {

                    }

                });

                try {
                    Gson gson = new Gson();
                    HashMap mapF = gson.fromJson(billingClient.P("wedding.planner.plus").o, HashMap.class);
                    com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "Subscription map:" + mapF);
                    com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "Subscription info22: " + billingClient.P("wedding.planner.plus").o);

                    if (mapF.get("orderId") != null) {
                        orderId = mapF.get("orderId").toString();
                    }

                } catch (NullPointerException npe) {
                    com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "No subscription info: " + npe);
                }

                billingClient.j0(new i.q() {
                    @Override
                    public void a() {
                        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "Subscription active: " + billingClient.a0("wedding.planner.plus"));
                        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "Active subscriptions: " + billingClient.i0());
                        Boolean validSubscription = false;
                        if (billingClient.a0("wedding.planner.plus") && billingClient.i0() != null && billingClient.i0().size() > 0 && billingClient.P("wedding.planner.plus") != null) {
                            validSubscription = true;
                            com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "Subscription info: " + billingClient.P("wedding.planner.plus").o);
                        } else if (billingClient.a0("wedding.planner.plus") && billingClient.i0() != null && billingClient.i0().size() > 0) {
                            validSubscription = true;
                        }


                        if (preferences.getBoolean("subscriptionHolder", false) == false) {
                            return;
                        }
                        HashMap<String, Object> subscriptionInfo = new HashMap<>();
                        subscriptionInfo.put("eventNumber", eventNumber);

                        subscriptionCalendar.add(Calendar.MONTH, 1);

                        if (!validSubscription) {
                            subscriptionCalendar.add(Calendar.MONTH, -1);
                            subscriptionCalendar.add(Calendar.DAY_OF_YEAR, -1);
                            settings.putEventInt("subscriptionIsActive", 0, t());
                        }
                        subscriptionInfo.put("expireDate", subscriptionCalendar.getTime().getTime());

                        subscriptionInfo.put("isTrial", true);
                        if (orderId != null && orderId.length() > 5) {
                            subscriptionInfo.put("confirmation", orderId);
                        }

                        functionsClient.f("addSubscriptionInfo").a(subscriptionInfo).j(new com.google.android.gms.tasks.c_2<t, HashMap<String, Object>>() {
                            @Override public HashMap<String, Object> a(@NonNull j<t> task) {
                                return (HashMap<String, Object>) task.o().a();
                            }
                        }).d(new com.google.android.gms.tasks.e_2<HashMap<String, Object>>() {
                            @Override public void a(@NonNull j<HashMap<String, Object>> task) {
                                if (!task.s()) {
                                    com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "!task: " + task.n());
                                    Exception e = task.n();
                                    if (e instanceof FirebaseFunctionsException) {
                                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                        ffe.b();
                                        Object details = ffe.c();
                                        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "exc: " + details);
                                    }
                                } else {
                                    com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "task: " + task.o());
                                    if (task.o().get("error") != null && task.o().toString().contains("error")) {

                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void b() {

                    }
                });
            }
        });

        currency = settings.getEventString("currency", l());

        numberFormat = NumberFormat.getNumberInstance(new Locale(settings.getLanguage2(l())));
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        settings.putEventInt("appAction", settings.getEventInt("appAction", l()) + 1, l());
        settings.putEventInt("session", settings.getEventInt("session", l()) + 1, l());
        settings.putEventInt("Analytics_sessions", settings.getEventInt("Analytics_sessions", t()) + 1, t());

        if (eventNumber != null && eventNumber.length() > 16) {
            analytics.b("event", eventNumber.substring(0, eventNumber.length() - 15));
        }
        analytics.b("sessions", String.valueOf(settings.getEventInt("Analytics_sessions", t())));
        if (settings.getEventFloat("latitude", t()) == 0 && settings.getEventFloat("longitude", t()) == 0) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "map load");
                        com.google.android.gms.maps.d_2 mapView = new com.google.android.gms.maps.d_2(t());
                        mapView.a(null);
                        mapView.c();
                        mapView.b();
                    } catch (Exception e) {
                        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "map load exc:" + e);
                    }
                }
            });
            thread.start();
        }
        FirebaseMessaging.f().x("event" + eventNumber).d(new com.google.android.gms.tasks.e_2<Void>() {
            @Override
            public void a(@NonNull j<Void> task) {
                if (!task.s()) {
                    com.mivedor.wedding.planner.organizer.DebugLog.logDebug(logTag, "not subscribed");
                } else {
                    com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "push subscribed");
                }
            }
        });

        if (!subscriptionActive) {
            showPaywall();
        }


    }

    @Nullable
    @Override
    public View r0(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home, container, false);
    }

    @Override
    public void s0() {
        if(billingClient != null) {
            billingClient.n0();
        }

        super.s0();

        if(administrationListener!= null){
            administrationListener.remove();
        }
        if(categoriesListener!= null){
            categoriesListener.remove();
        }
        if(imagesListener!= null){
            imagesListener.remove();
        }
        if(paymentsListener!= null){
            paymentsListener.remove();
        }
        if(detailsListener!= null){
            detailsListener.remove();
        }
        if(tasksListener!= null){
            tasksListener.remove();
        }
    }

    public Map<String, Object> getCategoryStyle(String category) {
        Map<String, Object> categoryStyle = new HashMap<>();
        categoryStyle.put("icon", "other");
        categoryStyle.put("color", "93A1FF");
        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).get("id").equals(category)) {
                    categoryStyle.put("icon", categories.get(i).get("icon"));
                    categoryStyle.put("color", categories.get(i).get("color"));
                    return categoryStyle;
                }
            }
        }
        return categoryStyle;
    }

    public void loadEventData() {
        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "init home");

        imagesListener = firestore.a("events").K("event" + eventNumber).f("images").
                a(new n<b0>() {
                    @Override
                    public void a(@Nullable b0 snapshots,
                                  @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logWarning(logTag, "Listen failed.", e);
                            return;
                        }
                        for (a0 doc : snapshots) {
                            m document = doc;
                            if (document.m().equals("main")) {
                                if (document.f("image") != null) {
                                    photoButton.setVisibility(View.GONE);
                                    settings.loadImage(document.f("image").toString(), "mainImage",
                                            "emptymainimage", mainImageView, l());
                                }
                            }
                        }
                    }
                });

        categoriesListener = firestore.a("events").K("event" + eventNumber).f("categories").
                a(new n<b0>() {
                    @Override
                    public void a(@Nullable b0 snapshots,
                                  @Nullable FirebaseFirestoreException e) {
                        categories = new ArrayList<>();
                        if (e != null) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logWarning(logTag, "Listen failed.", e);
                        } else {
                            for (a0 doc : snapshots) {

                                Map<String, Object> dataMap = doc.h();
                                dataMap.put("id", doc.m());

                                categories.add(dataMap);
                            }
                            settings.saveMapList("categoriesList", categories, l());
                        }
                        refreshDashboard();
                    }
                });

        tasksListener = firestore.a("events").K("event" + eventNumber).f("tasks").F("status", "undone").
                a(new n<b0>() {
                    @Override
                    public void a(@Nullable b0 snapshots,
                                  @Nullable FirebaseFirestoreException e) {
                        tasks = new ArrayList<>();
                        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "tasks listener");
                        if (e != null) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logWarning(logTag, "Listen failed.", e);
                            if (e.a() == FirebaseFirestoreException.a.PERMISSION_DENIED) {
                                com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "Tasks permission denied");
                            }
                        } else {
                            for (a0 doc : snapshots) {
                                Map<String, Object> dataMap = doc.h();
                                dataMap.put("id", doc.m());
                                dataMap.put("type", "task");
                                dataMap.put("date", doc.p("date").l());
                                tasks.add(dataMap);
                            }
                        }
                        if (tasks.size() > 0) {
                            Collections.sort(tasks, new Comparator<Map<String, Object>>() {
                                @Override
                                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                                    Date date1 = (Date) o1.get("date");
                                    Date date2 = (Date) o2.get("date");
                                    return date1.getTime() < date2.getTime() ? -1 : 1;
                                }
                            });
                        }
                        refreshDashboard();
                    }
                });

        paymentsListener = firestore.a("events").K("event" + eventNumber).f("payments").F("wasPaid", false).
                a(new n<b0>() {
                    @Override
                    public void a( @Nullable b0 snapshots,
                                   @Nullable FirebaseFirestoreException e) {
                        payments = new ArrayList<>();
                        if (e != null) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logWarning(logTag, "Listen failed.", e);
                            if (e.a() == FirebaseFirestoreException.a.PERMISSION_DENIED) {
                                com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "Payments permission denied");
                            }
                        } else {

                            for (a0 doc : snapshots) {
                                Map<String, Object> dataMap = doc.h();
                                dataMap.put("id", doc.m());
                                dataMap.put("type", "payment");
                                dataMap.put("date", doc.p("date").l());
                                payments.add(dataMap);
                            }
                        }
                        if (payments.size() > 0) {
                            Collections.sort(payments, new Comparator<Map<String, Object>>() {
                                @Override
                                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                                    Date date1 = (Date) o1.get("date");
                                    Date date2 = (Date) o2.get("date");
                                    return date1.getTime() < date2.getTime() ? -1 : 1;
                                }
                            });
                        }
                        refreshDashboard();
                    }
                });

        administrationListener = firestore.a("administration").r("number").
                a(new n<b0>() {
                    @Override
                    public void a(@Nullable b0 snapshots,
                                  @Nullable FirebaseFirestoreException e) {
                        administrationItems = new ArrayList<>();
                        if (e != null) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logWarning(logTag, "Listen failed.", e);
                        } else {
                            Boolean exportPresent = false;
                            for (a0 doc : snapshots) {
                                Map<String, Object> dataMap = doc.h();
                                dataMap.put("id", doc.m());
                                dataMap.put("type", "administration");
                                administrationItems.add(dataMap);

                                if (doc.m().equals("Export")) {
                                    exportPresent = true;
                                }
                            }
                            if(!exportPresent && administrationItems.size() > 0) {
                                Map<String, Object> export = new HashMap<>();
                                export.put("storyboard", "Administration");
                                export.put("storyboardId", "Export");
                                export.put("title", l().getResources().getString(R.string.Export_data));
                                export.put("icon", "export");
                                export.put("type", "administration");
                                administrationItems.add(1, export);
                            }

                        }
                        if(settings.getEventInt("adsOff", l()) != 1 && com.mivedor.wedding.planner.organizer.CommonUtils.isPlayServicesAvailable(t())){
                            Map<String, Object> turnOffAds = new HashMap<>();
                            turnOffAds.put("storyboard", "AdsOff");
                            turnOffAds.put("storyboardId", "AdsOff");
                            turnOffAds.put("title", l().getString(R.string.Turn_off_ads));
                            turnOffAds.put("icon", "turnoffads");
                            turnOffAds.put("type", "administration");
                            administrationItems.add(turnOffAds);
                        }
                        Map<String, Object> logout = new HashMap<>();
                        logout.put("storyboard", "Password");
                        logout.put("storyboardId", "Password");
                        logout.put("title", l().getString(R.string.Log_out));
                        logout.put("icon", "logout");
                        logout.put("type", "administration");
                        administrationItems.add(logout);
                        refreshDashboard();
                    }
                });
        detailsListener = firestore.a("events").K("event" + eventNumber).f("details").K("profile").
                a(new n<m>() {
                    @Override
                    public void a(@Nullable m snapshot,
                                  @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logWarning(logTag, "Listen failed.", e);
                        } else if (snapshot != null && snapshot.h() != null) {
                            weddingDate = snapshot.p("date").l();
                            if (!paywallShown && !subscriptionActive) {
                                showPaywall();
                            }
                            updateCountdown();
                            scheduleCountdownNotifications();
                            com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "snapshot" + snapshot.h().toString());

                            settings.setCountryCode(snapshot.h().get("country").toString(), t());
                            if (snapshot.h().get("colors") != null) {
                                List<HashMap<String, String>> CGcolor = (List) snapshot.h().get("colors");
                                for (int i = 0; i < CGcolor.size(); i++) {
                                    settings.putEventString(CGcolor.get(i).get("id").toString(), CGcolor.get(i).get("color").toString(), t());
                                }
                                settings.styleBottomNav(((Tabs) l()).bottomNavigation, t());
                                applyCountdownColors();
                            }

                            budget = (int) Math.round(Double.parseDouble(snapshot.h().get("budget").toString()));
                            guestCount = (int) Math.round(Double.parseDouble(snapshot.h().get("guests").toString()));
                            currencyCode = snapshot.h().get("currency").toString().split("\\;")[0];

                            settings.putEventString("currencyCode", currencyCode, t());
                            currency = snapshot.h().get("currency").toString().split("\\;")[1].split("\\:")[0];

                            settings.putEventString("currency", currency, t());

                            settings.putEventString("currencySymbol", snapshot.h().get("currency").toString().split("\\;")[1].split("\\:")[1], t());

                            if(snapshot.h().get("adsOff") != null && Boolean.parseBoolean(snapshot.h().get("adsOff").toString())){
                                settings.putEventInt("adsOff", 1, t());
                            }

                            if (snapshot.h().get("subscriptionExpire") != null) {
                                subscriptionExpireDate = snapshot.p("subscriptionExpire").l();
                                Date currentDate = new Date();

                                if (subscriptionExpireDate.getTime() > currentDate.getTime()) {
                                    subscriptionActive = true;
                                } else {
                                    subscriptionActive = false;
                                }
                                settings.putEventInt("subscriptionIsActive", subscriptionActive ? 1 : 0, t());

                                if (settings.getEventInt("newUserForSubscription", t()) != 1) {
                                    subscriptionActive = true;
                                }
                            }

                            com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "currencyCode:" + currencyCode + " currency:" + currency);
                        }
                        refreshDashboard();
                    }
                });

        if ((Tabs) l() != null) {
            settings.styleBottomNav(((Tabs) l()).bottomNavigation, l());
        }
    }
    public void loadCurrencySymbols() {
        String json = null;
        try {
            InputStream is = l().getAssets().open("currencies.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            currencySymbols = new HashMap<>();
            JSONArray m_jArry = new JSONArray(json);

            for (int i = 0; i < m_jArry.length(); i++) {
                JSONObject jo_inside = m_jArry.getJSONObject(i);

                currencySymbols.put(jo_inside.get("code").toString(), jo_inside.get("symbol_native").toString());

            }
        } catch (JSONException e) {
            com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "json exc:" + e);
        }
    }

    public void openAdsOffPurchase() {
        billingClient.l0(l(), "weddi.adsoff");
    }

    public void requestAppRating() {
        if (t() != null && l() != null && settings.getEventInt("appRated", t()) == 0 && settings.getEventInt("askedForRating", t()) == 0) {
            try {
                if (com.mivedor.wedding.planner.organizer.CommonUtils.isPlayServicesAvailable(t())) {
                    j<a> request = com.google.android.play.core.review.c_2.a(t()).a();
                    request.d(task -> {
                        if (task.s()) {
                            // We got the ReviewInfo object
                            a reviewInfo = task.o();
                            settings.putEventInt("appRated", 1, t());

                            Bundle bundle = new Bundle();
                            bundle.putString("rating", String.valueOf(10));
                            analytics.a("app_rated", bundle);
                            analytics.b("rating", "Yes");
                        } else {
                            settings.putEventInt("session", 0, t());

                            androidx.appcompat.app.b_2.a builder = new androidx.appcompat.app.b_2.a(new c.a.n.d_2(l(), R.style.AlertDialogCustom));
                            builder.p(l().getString(R.string.Rate))
                                    .h(l().getString(R.string.If_you_like_the_app__we_will_be_glad_if_you_rate_it_in_Google_Play))
                                    .d(false)
                                    .j(l().getString(R.string.Next_time), new RateLaterListener(this))
                                    .m(l().getString(R.string.Rate), new RateListener(this));
                            Dialog dialog = builder.a();
                            dialog.show();
                        }
                    });

                }
            } catch (Exception e) {
                com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "rate exc:" + e);
            }
        }
    }

    public void refreshDashboard() {
        if (tasks != null || payments != null || administrationItems != null) {
            if (categories != null && categories.size() > 0) {
                List<Map<String, Object>> displayItems = new ArrayList<>();

                if (!sectionsHidden && l() != null) {
                    if (settings.getEventInt("Analytics_sessions", l()) % 7 == 0 && settings.getEventInt("appAction", l()) > 5 && settings.getEventInt("invited", l()) == 0
                            && settings.getEventInt("notificationSectionInvited", l()) < 2 && userId != 1) {
                        Map<String, Object> notification = new HashMap<>();
                        notification.put("type", "notificationSection");
                        notification.put("notificationType", "invite");
                        displayItems.add(notification);
                    } else if (settings.getEventInt("Analytics_sessions", l()) % 9 == 0 && settings.getEventInt("appAction", l()) > 5 && settings.getEventInt("invitedGuest", l()) == 0
                            && settings.getEventInt("notificationSectionInvitedGuest", l()) < 2 && userId != 1) {
                        Map<String, Object> notification = new HashMap<>();
                        notification.put("type", "notificationSection");
                        notification.put("notificationType", "inviteGuest");
                        displayItems.add(notification);
                    } else {
                        if (settings.getEventInt("tipped", l()) != 1 && settings.getEventString("weddingDate", l()).length() > 0) {

                            Long date = Long.parseLong(settings.getEventString("weddingDate", l()));

                            if (date != null && date > 0) {
                                Date currentDate = new Date();
                                if (currentDate.getTime() > date) {
                                    Map<String, Object> notification = new HashMap<>();
                                    notification.put("type", "notificationSection");
                                    notification.put("notificationType", "tips");
                                    displayItems.add(notification);
                                }
                            }
                        }
                    }
                }
                if (tasks != null && tasks.size() > 0) {
                    List<Map<String, Object>> nextTasks = new ArrayList<>();
                    Map<String, Object> tasksTitle = new HashMap<>();
                    for (int i = 0; i < tasks.size(); i++) {
                        Date date1 = (Date) tasks.get(0).get("date");
                        Date date2 = (Date) tasks.get(i).get("date");
                        Calendar calendar1 = Calendar.getInstance();
                        Calendar calendar2 = Calendar.getInstance();
                        calendar1.setTime(date1);
                        calendar2.setTime(date2);
                        if (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) &&
                                calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
                            Map<String, Object> task = tasks.get(i);
                            Map<String, Object> categoryStyle = getCategoryStyle(task.get("categoryId").toString());
                            task.put("icon", categoryStyle.get("icon"));
                            task.put("color", categoryStyle.get("color"));
                            nextTasks.add(task);
                        }
                    }
                    tasksTitle.put("type", "title");
                    tasksTitle.put("title", l().getString(R.string.Next_task));
                    if (nextTasks.size() > 1) {
                        tasksTitle.put("title", l().getString(R.string.Next_tasks));
                    }
                    displayItems.add(tasksTitle);
                    displayItems.addAll(nextTasks);
                }
                if (payments != null && payments.size() > 0) {
                    List<Map<String, Object>> nextPayments = new ArrayList<>();
                    Map<String, Object> nextPaymentsTitle = new HashMap<>();
                    for (int i = 0; i < payments.size(); i++) {
                        Date date1 = (Date) payments.get(0).get("date");
                        Date date2 = (Date) payments.get(i).get("date");
                        Calendar calendar1 = Calendar.getInstance();
                        Calendar calendar2 = Calendar.getInstance();
                        calendar1.setTime(date1);
                        calendar2.setTime(date2);
                        if (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) &&
                                calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
                            Map<String, Object> payment = payments.get(i);
                            Map<String, Object> categoryStyle = getCategoryStyle(payment.get("categoryId").toString());
                            payment.put("icon", categoryStyle.get("icon"));
                            payment.put("color", categoryStyle.get("color"));
                            nextPayments.add(payment);
                        }
                    }
                    nextPaymentsTitle.put("type", "title");
                    nextPaymentsTitle.put("title", l().getString(R.string.Next_payment));
                    if (nextPayments.size() > 1) {
                        nextPaymentsTitle.put("title", l().getString(R.string.Next_payments));
                    }
                    displayItems.add(nextPaymentsTitle);
                    displayItems.addAll(nextPayments);
                }
                Map<String, Object> categoriesTitle = new HashMap<>();
                categoriesTitle.put("type", "title");
                categoriesTitle.put("title", l().getString(R.string.Guests));
                displayItems.add(categoriesTitle);
                Map<String, Object> guestsItem = new HashMap<>();
                guestsItem.put("storyboard", "Guests");
                guestsItem.put("storyboardId", "Guests");
                guestsItem.put("title", l().getString(R.string.Guest_list));
                guestsItem.put("icon", "guests");
                guestsItem.put("type", "administration");
                displayItems.add(guestsItem);
                Map<String, Object> seatingItem = new HashMap<>();
                seatingItem.put("storyboard", "Guests");
                seatingItem.put("storyboardId", "Seating");
                seatingItem.put("title", l().getString(R.string.Seating_plan));
                seatingItem.put("icon", "seating");
                seatingItem.put("type", "administration");
                displayItems.add(seatingItem);
                if(userId == 2 || userId == 3) {
                    Map<String, Object> invitationItem = new HashMap<>();
                    invitationItem.put("storyboard", "Guests");
                    invitationItem.put("storyboardId", "Invitation");
                    invitationItem.put("title", l().getString(R.string.Invitation));
                    invitationItem.put("icon", "invitation");
                    invitationItem.put("type", "administration");
                    displayItems.add(invitationItem);
                }
                Map<String, Object> weddingTitle = new HashMap<>();
                weddingTitle.put("type", "title");
                weddingTitle.put("title", l().getResources().getString(R.string.Wedding_day));
                displayItems.add(weddingTitle);
                Map<String, Object> timelineWeatherItem = new HashMap<>();
                timelineWeatherItem.put("storyboard", "Day");
                timelineWeatherItem.put("storyboardId", "Timeline");
                timelineWeatherItem.put("title", l().getResources().getString(R.string.Timeline_and_weather));
                timelineWeatherItem.put("icon", "timeline");
                timelineWeatherItem.put("type", "administration");
                displayItems.add(timelineWeatherItem);
                Map<String, Object> playlistItem = new HashMap<>();
                playlistItem.put("storyboard", "Day");
                playlistItem.put("storyboardId", "Playlist");
                playlistItem.put("title", l().getResources().getString(R.string.Playlist));
                playlistItem.put("icon", "playlist");
                playlistItem.put("type", "administration");
                displayItems.add(playlistItem);

                Map<String, Object> guidesTitle = new HashMap<>();
                guidesTitle.put("type", "title");
                guidesTitle.put("title", l().getResources().getString(R.string.Guides___Inspiration));
                guidesTitle.put("specialTag", "new");
                settings.addEventInt(guidesTitle.get("title").toString() + "new", 1, l());
                displayItems.add(guidesTitle);
                Map<String, Object> moodBoardItem = new HashMap<>();
                moodBoardItem.put("storyboard", "Inspiration");
                moodBoardItem.put("storyboardId", "Inspiration");
                moodBoardItem.put("title", l().getResources().getString(R.string.Inspiration___Mood_Board));
                moodBoardItem.put("icon", "inspiration");
                moodBoardItem.put("type", "administration");
                displayItems.add(moodBoardItem);
                Map<String, Object> notesItem = new HashMap<>();
                notesItem.put("storyboard", "Inspiration");
                notesItem.put("storyboardId", "Notes");
                notesItem.put("title", l().getResources().getString(R.string.Notes2));
                notesItem.put("icon", "notes");
                notesItem.put("type", "administration");
                displayItems.add(notesItem);
                if (administrationItems != null && administrationItems.size() > 0) {
                    Map<String, Object> administrationTitle = new HashMap<>();
                    administrationTitle.put("type", "title");
                    administrationTitle.put("title", l().getString(R.string.Administrative_tools));
                    displayItems.add(administrationTitle);

                    displayItems.addAll(administrationItems);

                }
                dashboardItems = displayItems;
            }
        }
        if (dashboardAdapter == null) {
            dashboardAdapter = new com.mivedor.wedding.planner.organizer.home.HomeAdapter(this, l(), dashboardItems);
            try {
                itemsRecycler.setAdapter(dashboardAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dashboardAdapter.setItems(dashboardItems);
        }
    }

    public void scheduleCountdownNotifications() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Set<String> scheduledNotificationStorage = preferences.getStringSet("scheduledNotifications", new HashSet<>());
                List<String> scheduledNotification = new ArrayList<>();
                scheduledNotification.addAll(scheduledNotificationStorage);

                if (l() != null && weddingDate != null && (settings.getEventString("weddingDate", l()).toString().length() == 0 || weddingDate.getTime() != Long.parseLong(settings.getEventString("weddingDate", l())))) {

                    for (int i = 0; i < scheduledNotification.size(); i++) {

                        if (scheduledNotification.contains("countdownNotification")) {
                            settings.cancelNotification(scheduledNotification.get(i), l());
                        }
                    }

                    settings.putEventString("weddingDate", Long.toString(weddingDate.getTime()), l());

                    Date date = new Date();
                    Long diff = weddingDate.getTime() - date.getTime();


                    int daysToWedding = (int) TimeUnit.MILLISECONDS.toDays(diff);

                    for (int i = 0; i < daysToWedding; i++) {
                        int daysToWeddingTemp = daysToWedding - i;
                        if (daysToWeddingTemp % 5 == 0) {

                            String icon = "\uD83D\uDC8D";
                            if (daysToWeddingTemp % 10 == 0) {
                                icon = "\uD83E\uDD42";
                            } else if (daysToWeddingTemp % 15 == 0) {
                                icon = "\uD83C\uDF89";
                            }


                            if (i != 0) {
                                int days = i;
                                int secondsToNotification = Math.round(days * 86400);
                                try {
                                    settings.scheduleNotification(l().getString(R.string.Countdown), l().getString(R.string.days_to_wedding_1) + daysToWeddingTemp + l().getString(R.string.days_to_wedding_2) + " " + icon, secondsToNotification, null, "countdownNotification" + i, l());
                                } catch (Exception e) {
                                    com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "schedule exc:" + e);
                                }

                            }
                        }
                    }

                    if (l() != null) {
                        settings.updateCountdownWidget(l().getApplicationContext(), l());
                    }


                }
            }
        });

    }

    public void updateCountdown() {
        if (weddingDate != null) {
            Date date = new Date();
            Long diff = weddingDate.getTime() - date.getTime();


            int daysToWedding = (int) TimeUnit.MILLISECONDS.toDays(diff);

            int hoursToWedding = (int) (TimeUnit.MILLISECONDS.toHours(diff) - TimeUnit.DAYS.toHours(daysToWedding));

            int minutesToWedding = (int) (TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.
                    toMinutes(TimeUnit.MILLISECONDS.toHours(diff)));

            int secondsToWedding = (int) (TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.
                    toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff)));

            daysValue.setText(numberFormat.format(daysToWedding));
            hoursValue.setText(numberFormat.format(hoursToWedding));
            minutesValue.setText(numberFormat.format(minutesToWedding));
            secondsValue.setText(numberFormat.format(secondsToWedding));

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCountdown();
                }
            }, 1000);
        }
    }

    public void applyCountdownColors() {
        countdownCard.setCardBackgroundColor(Color.parseColor("#" + settings.getColorSetting("countdownBackgroundColor", l())));
        daysValue.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTextColor", l())));
        daysLabel.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTitleColor", l())));
        hoursValue.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTextColor", l())));
        hoursLabel.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTitleColor", l())));
        minutesValue.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTextColor", l())));
        minutesLabel.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTitleColor", l())));
        secondsValue.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTextColor", l())));
        secondsLabel.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTitleColor", l())));
    }

    public void showPaywall() {
        if (weddingDate == null || weddingDate.getTime() == 0) {
            return;
        }
        settings.openActivityByName("Password", "Paywall", l());
        paywallShown = true;
    }
    public void turnOffAds(){
        functionsClient.f("turnOffAds")
                .a(eventNumber)
                .j(new com.google.android.gms.tasks.c_2<t, HashMap<String, Object>>() {
                    @Override public HashMap<String, Object> a(@NonNull j<t> task) {

                        return (HashMap<String, Object>) task.o().a();
                    }
                })
                .d(new com.google.android.gms.tasks.e_2<HashMap<String, Object>>() {
                    @Override
                    public void a(@NonNull j<HashMap<String, Object>> task) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        settings.clearKeepScreenOn(l().getWindow());
                        if (!task.s()) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "!task: " + task.n());
                            Exception e = task.n();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                ffe.b();
                                Object details = ffe.c();
                                com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "exc: " + details);
                            }

                            settings.showErrorToast(S(R.string.An_error_has_occurred) + task.n(), l());

                        } else {
                            com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "task: " + task.o());

                            if (task.o().get("error") != null && task.o().toString().contains("error")) {
                                settings.showErrorToast(S(R.string.An_error_has_occurred), l());
                            } else {
                                //success
                                settings.showSuccessToast(S(R.string.Successfully), l());
                                analytics.a("turn_off_ads_success", null);
                                analytics.b("adsOff", "Yes");

                                settings.putEventInt("adsOff", 1, l());
                            }
                        }
                    }
                });

    }
    public void showConsentStatus(){

    }
}
