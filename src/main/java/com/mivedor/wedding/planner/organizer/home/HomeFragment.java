/*
 * Drives the home screen of a wedding planner. On creation it reads the event number and user id
 * from the "profile" preferences, sets up the Firebase clients, bumps its session counters and
 * opens the paywall when no subscription is active. After the view exists, loadEventData attaches
 * Firestore snapshot listeners for images, categories, unpaid payments, undone tasks,
 * administration entries and the event profile. Each listener replaces its own list field and
 * calls refreshDashboard, which rebuilds the whole adapter list from those fields. The profile
 * listener also sets weddingDate, which feeds the one-second countdown loop and the background
 * scheduling of countdown notifications. Consent, rating and notification prompts hang off
 * onResume and the billing callbacks, and onDestroy removes every listener.
 */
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
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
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
    private FirebaseFunctions functionsClient;
    /**
     * Helper through which this fragment reads and writes every counter and flag it uses, such as
     * session, appAction, adsOff, consentAsked and subscriptionIsActive. It also styles views and
     * opens other screens.
     */
    com.mivedor.wedding.planner.organizer.CommonUtils settings = new com.mivedor.wedding.planner.organizer.CommonUtils();
    SharedPreferences preferences;
    ImageView mainImageView;
    RecyclerView itemsRecycler;
    Button photoButton;
    CardView countdownCard;
    TextView daysValue, daysLabel, hoursValue, hoursLabel, minutesValue, minutesLabel, secondsValue, secondsLabel;
    /**
     * Each list stays null until its listener delivers a first snapshot, and is then replaced
     * wholesale on every snapshot. refreshDashboard treats null as "not loaded yet" and needs a
     * non-empty categories list before it builds anything.
     */
    List<Map<String, Object>> tasks, categories, payments, administrationItems, dashboardItems;
    com.mivedor.wedding.planner.organizer.home.HomeAdapter dashboardAdapter;
    /**
     * Attached to itemsRecycler in onViewCreated; the dashboard list scrolls vertically through
     * it.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

    private ConsentForm consentForm;

    Dialog progressDialog;

    /**
     * Each registration is kept so that onDestroy can remove it. Without that, snapshots would
     * keep calling back into a destroyed fragment.
     */
    ListenerRegistration administrationListener, categoriesListener, imagesListener, paymentsListener, tasksListener, detailsListener;

    /**
     * eventNumber builds the "event" + eventNumber document path for every event collection. It is
     * also the messaging topic suffix and part of the key of the stored notification set.
     */
    String eventNumber, currency = "", currencyCode = "", orderId;
    FirebaseStorage storage;
    NumberFormat numberFormat;
    Calendar subscriptionCalendar;
    boolean adsPersonalized;
    /**
     * Guards that are local to this fragment instance, so onResume starts the rating and
     * notification prompts at most once per instance. When sectionsHidden is true,
     * refreshDashboard leaves out the notification section.
     */
    Boolean ratingPrompted = false, notificationsPrompted = false, sectionsHidden = false;
    Date weddingDate, subscriptionExpireDate;
    int userId = 0, budget = 0, guestCount = 0;
    /**
     * Carries the self-rescheduling updateCountdown ticks. removeCallbacksAndMessages(null) on it
     * stops the loop.
     */
    Handler handler = new Handler();
    FirebaseAnalytics analytics;
    private i billingClient;

    /**
     * paywallShown keeps the profile listener from reopening the paywall on every later snapshot
     * once showPaywall has opened it.
     */
    boolean subscriptionActive = false, paywallShown = false;

    /**
     * Maps a currency code to its native symbol as read from currencies.json. The billing details
     * callback uses it to look up the symbol stored as priceLocaleSymbol.
     */
    HashMap<String, String> currencySymbols;

    /**
     * Loads and shows the ad consent form offering personalized, non-personalized and ad-free
     * choices. It is reached only from requestConsentUpdate when the status is UNKNOWN inside the
     * EEA or an unknown location.
     */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://app-site.example/privacy-policy");
        } catch (MalformedURLException e) {
            com.mivedor.wedding.planner.organizer.DebugLog.logError(logTag, "Error url:" + e);
        }
        // The builder needs an activity, and this runs from an asynchronous consent callback, so
        // nothing is built when the fragment is no longer attached.
        if (getActivity() != null) {
            ConsentForm.Builder consenForm = new ConsentForm.Builder(getActivity(), privacyUrl);
            consenForm.withListener(new ConsentFormListener() {
                @Override
                public void onConsentFormClosed(ConsentStatus consentStatus, Boolean b) {
                    // When the Boolean flag is true, a loading dialog is shown and touches are
                    // blocked before "weddi.adsoff" is passed to billingClient.l0. The billing
                    // callbacks, turnOffAds or the next onResume later dismiss that dialog and
                    // unblock touches.
                    if (b) {
                        progressDialog = new Dialog(getActivity());
                        settings.showLoadingDialog(getResources().getString(R.string.Loading), progressDialog, getActivity());
                        settings.blockTouches(getActivity().getWindow());

                        billingClient.l0(getActivity(), "weddi.adsoff");
                    } else {
                        // Any status other than PERSONALIZED, including UNKNOWN, leaves
                        // adsPersonalized false and stores nothing for it. consentAsked is set to
                        // 1 in both cases, so later resumes call showConsentStatus instead of
                        // asking again.
                        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                            adsPersonalized = true;
                            settings.putEventInt("adsPersonalized", 1, getActivity());
                        } else {
                            adsPersonalized = false;
                        }
                        settings.putEventInt("consentAsked", 1, getActivity());
                    }
                }

                @Override
                public void onConsentFormError(String s) {
                    com.mivedor.wedding.planner.organizer.DebugLog.logError(logTag, "Error loading consent form: " + s);
                }

                @Override
                public void onConsentFormLoaded() {
                    // load() below triggers this callback, which is why consentForm is assigned
                    // from build() before load() is called.
                    consentForm.show();
                }

                @Override
                public void onConsentFormOpened() {

                }
            });
            consenForm.withPersonalizedAdsOption();
            consenForm.withNonPersonalizedAdsOption();
            consenForm.withAdFreeOption();
            consentForm = consenForm.build();
            consentForm.load();
        }

    }

    /**
     * Asks the consent SDK for the current status. Inside the EEA or an unknown location, an
     * UNKNOWN status opens the form, while a known status is recorded and marked as asked. Outside
     * it, ads are treated as personalized and marked as asked. The failure callback does nothing,
     * so consentAsked stays 0 and a later resume that meets the onResume thresholds asks again.
     */
    private void requestConsentUpdate() {
        String[] publisherIds = {"pub-0000000000000000"};
        ConsentInformation.getInstance(getActivity()).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                com.mivedor.wedding.planner.organizer.DebugLog.logDebug(logTag, "Consent status is " + consentStatus.toString());

                if (ConsentInformation.getInstance(getActivity()).isRequestLocationInEeaOrUnknown()) {
                    switch (consentStatus) {
                        case UNKNOWN:
                            showConsentForm();
                            break;
                        case PERSONALIZED:
                            adsPersonalized = true;
                            settings.putEventInt("consentAsked", 1, getActivity());
                            break;
                        case NON_PERSONALIZED:
                            adsPersonalized = false;
                            settings.putEventInt("consentAsked", 1, getActivity());
                            break;

                    }
                } else {
                    //not in eu
                    com.mivedor.wedding.planner.organizer.DebugLog.logDebug(logTag, "Not in EU, displaying personalized ads");
                    settings.putEventInt("consentAsked", 1, getActivity());
                    adsPersonalized = true;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown loop while the fragment is not visible; onResume clears the queue
        // again and restarts the loop with updateCountdown.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "on Resume");
        // Turns Firestore network access back on at each resume; the completion result is not
        // inspected.
        firestore.enableNetwork().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

            }
        });
        // The rating prompt needs at least 5 sessions and 10 app actions and no earlier prompt.
        // For example, session 5 and appAction 10 qualify, while session 4 does not.
        // requestAppRating resets "session" to 0 when the review flow cannot start, so the
        // 5-session count must build up again before the next try.
        if (settings.getEventInt("session", getContext()) >= 5 && settings.getEventInt("appAction", getContext()) >= 10 && !ratingPrompted && settings.getEventInt("askedForRating", getContext()) == 0) {
            ratingPrompted = true;
            requestAppRating();
        }

        // The notification prompt runs from the second session on, unless it has already been
        // answered. It is posted on a fresh Handler rather than the countdown handler, so the
        // removeCallbacksAndMessages calls in onPause and below do not cancel this 2000 ms delay.
        if (settings.getEventInt("session", getContext()) >= 2 && settings.getEventInt("askedForNotifications", getContext()) != 1 && !notificationsPrompted) {
            notificationsPrompted = true;
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    settings.askForNotifications(getActivity());
                }
            }, 2000);
        }

        // Clears any pending tick before starting a new one, so resuming several times never
        // leaves two countdown loops updating the same views.
        handler.removeCallbacksAndMessages(null);
        updateCountdown();

        if ((Tabs) getActivity() != null) {
            settings.styleBottomNav(((Tabs) getActivity()).bottomNavigation, getContext());
        }
        applyCountdownColors();

        settings.updateCountdownWidget(getActivity().getApplication(), getActivity());

        // Copies a set "adsoff" flag (lowercase o) into "adsOff", the key that every other ads
        // check in this fragment reads.
        if (settings.getEventInt("adsoff", getActivity()) == 1) {
            settings.putEventInt("adsOff", 1, getActivity());
        }
        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "ads:" + settings.getEventInt("adsOff", getActivity()) + " sess:" + settings.getEventInt("Analytics_sessions", getActivity()) + " cons:" + settings.getEventInt("consentAsked", getActivity()));
        // Consent handling starts only while ads are on and after at least 12 analytics sessions.
        // Once consentAsked is 1 the SDK is not queried again; showConsentStatus is called
        // instead.
        if(settings.getEventInt("adsOff", getActivity()) !=1  && settings.getEventInt("Analytics_sessions", getActivity()) >= 12) {
            if (settings.getEventInt("consentAsked", getActivity()) == 1) {
                showConsentStatus();
            } else {
                requestConsentUpdate();
            }
        }
        // Releases a loading dialog or touch block left over from the consent ad-free choice or a
        // billing flow, for example when the user comes back from the purchase screen without a
        // billing callback having run.
        if(progressDialog!= null){
            progressDialog.dismiss();
        }
        settings.unblockTouches(getActivity().getWindow());

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainImageView = (ImageView) view.findViewById(R.id.mainImage);
        photoButton = (Button) view.findViewById(R.id.photoButton);
        // Both the photo button and, when no image is stored, the main image open the Design
        // screen of Administration and log the same analytics event.
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                analytics.logEvent("upload_photo_open", null);
                settings.openActivityByName("Administration", "Design", getActivity());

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
        settings.setFont(photoButton, "demi", getActivity());
        settings.setFont(daysValue, "demi", getActivity());
        settings.setFont(daysLabel, "regular", getActivity());
        settings.setFont(hoursValue, "demi", getActivity());
        settings.setFont(hoursLabel, "regular", getActivity());
        settings.setFont(minutesValue, "demi", getActivity());
        settings.setFont(minutesLabel, "regular", getActivity());
        settings.setFont(secondsValue, "demi", getActivity());
        settings.setFont(secondsLabel, "regular", getActivity());
        // The upload button is hidden by default and shown only when no "mainImage" value is
        // stored. The images listener hides it again once a main image document with an "image"
        // field arrives.
        photoButton.setVisibility(View.GONE);
        // Both branches load the stored image with the same arguments. The empty case also shows
        // the upload button and makes the image itself clickable.
        if (settings.getEventString("mainImage", getContext()) == null || settings.getEventString("mainImage", getContext()).length() == 0) {
            settings.loadImageWithCallback(settings.getEventString("mainImage", getActivity()), "emptymainimagephoto", mainImageView, null,
                    true, getActivity());
            photoButton.setVisibility(View.VISIBLE);
            mainImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    analytics.logEvent("upload_photo_open", null);
                    settings.openActivityByName("Administration", "Design", getContext());
                }
            });
        }else  {
            settings.loadImageWithCallback(settings.getEventString("mainImage", getActivity()), "emptymainimagephoto", mainImageView, null,
                    true, getActivity());

        }

        // Called last because the snapshot callbacks write into the views looked up above and into
        // itemsRecycler, whose layout manager must already be set.
        loadEventData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings.setImmersiveUi(getActivity().getWindow());

        // The "profile" preferences supply the event number used in every Firestore path and the
        // user id that gates dashboard entries. They default to "" and 0 when absent.
        preferences = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        userId = preferences.getInt("userId", 0);
        // Restores the last known wedding date from its stored millisecond string, so the
        // countdown can run before the profile snapshot arrives. The same string is compared in
        // scheduleCountdownNotifications to decide whether to reschedule.
        if (settings.getEventString("weddingDate", getActivity()) != null && settings.getEventString("weddingDate", getActivity()).length() > 0) {
            weddingDate = new Date(Long.parseLong(settings.getEventString("weddingDate", getActivity())));
        }

        firestore = FirebaseFirestore.getInstance();
        FirebaseAuth.getInstance();
        functionsClient = FirebaseFunctions.getInstance();

        storage = FirebaseStorage.getInstance();
        storage.getReference();

        analytics = FirebaseAnalytics.getInstance(getActivity());

        // Starts at the current time; the subscription callback below shifts it to build the
        // expiry date it reports.
        subscriptionCalendar = new GregorianCalendar();
        // The stored flag decides the subscription state only for users whose
        // "newUserForSubscription" is 1; everyone else is treated as active. For example, a stored
        // flag of 0 with newUserForSubscription 1 gives false and the paywall at the end of
        // onCreate.
        subscriptionActive = settings.getEventInt("subscriptionIsActive", getContext()) != 0;
        if (settings.getEventInt("newUserForSubscription", getContext()) != 1) {
            subscriptionActive = true;
        }

        // Must run before the billing client is built, because its details callback looks up
        // currencySymbols.
        loadCurrencySymbols();

        billingClient = new i(getActivity(), settings.getApiKey(), settings.getClientId(), new i.p() {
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
                settings.unblockTouches(getActivity().getWindow());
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
                if (getActivity() != null) {
                    settings.unblockTouches(getActivity().getWindow());
                }
                if (error != null) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                settings.showErrorToast(getString(R.string.An_error_has_occurred) + "\n" +
                                        error.getLocalizedMessage(), getActivity());
                            }
                        });
                    }
                    analytics.logEvent("turn_off_ads_error", null);
                } else {
                    analytics.logEvent("turn_off_ads_cancelled", null);
                }

            }

            @Override
            public void d() {
                com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "onBillingInitialized: ");
                billingClient.K("wedding.planner.plus", new i.r() {
                    @Override
                    public void a(List<d.a.a.a.a.n> skuDetails) {
                        // Only the first details entry is used. Its s field is stored as
                        // priceLocale and used as the currencySymbols key for priceLocaleSymbol,
                        // which is null when the code is not in the map. Its t field is stored as
                        // productPrice.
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

                // The o field is a JSON string parsed into a map only to pull out "orderId". When
                // there is nothing to read, the resulting NullPointerException is caught, and
                // orderId keeps whatever it held before.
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
                        // Both branches set the same result, so validSubscription is true exactly
                        // when a0 reports the product and i0 returns a non-empty list.
                        if (billingClient.a0("wedding.planner.plus") && billingClient.i0() != null && billingClient.i0().size() > 0 && billingClient.P("wedding.planner.plus") != null) {
                            validSubscription = true;
                            com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "Subscription info: " + billingClient.P("wedding.planner.plus").o);
                        } else if (billingClient.a0("wedding.planner.plus") && billingClient.i0() != null && billingClient.i0().size() > 0) {
                            validSubscription = true;
                        }


                        // Only users whose "subscriptionHolder" preference is true report their
                        // subscription state to the backend; for everyone else the check ends
                        // here.
                        if (preferences.getBoolean("subscriptionHolder", false) == false) {
                            return;
                        }
                        HashMap<String, Object> subscriptionInfo = new HashMap<>();
                        subscriptionInfo.put("eventNumber", eventNumber);

                        // A valid subscription gets an expiry one month from the calendar's time.
                        // An invalid one ends one day before it, and subscriptionIsActive is
                        // cleared. For example, starting at 10 March, valid gives 10 April and
                        // invalid gives 9 March.
                        subscriptionCalendar.add(Calendar.MONTH, 1);

                        if (!validSubscription) {
                            subscriptionCalendar.add(Calendar.MONTH, -1);
                            subscriptionCalendar.add(Calendar.DAY_OF_YEAR, -1);
                            settings.putEventInt("subscriptionIsActive", 0, getContext());
                        }
                        subscriptionInfo.put("expireDate", subscriptionCalendar.getTime().getTime());

                        // Every report marks isTrial as true. An order id is attached as
                        // "confirmation" only when it is longer than 5 characters.
                        subscriptionInfo.put("isTrial", true);
                        if (orderId != null && orderId.length() > 5) {
                            subscriptionInfo.put("confirmation", orderId);
                        }

                        // Sends the map to the "addSubscriptionInfo" callable function. The result
                        // is only logged: failures log the function's error details, and a
                        // successful result changes no state here.
                        functionsClient.getHttpsCallable("addSubscriptionInfo").call(subscriptionInfo).continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                            @Override public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                                return (HashMap<String, Object>) task.getResult().getData();
                            }
                        }).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<HashMap<String, Object>>() {
                            @Override public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                                if (!task.isSuccessful()) {
                                    com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "!task: " + task.getException());
                                    Exception e = task.getException();
                                    if (e instanceof FirebaseFunctionsException) {
                                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                        ffe.getCode();
                                        Object details = ffe.getDetails();
                                        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "exc: " + details);
                                    }
                                } else {
                                    com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "task: " + task.getResult());
                                    if (task.getResult().get("error") != null && task.getResult().toString().contains("error")) {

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

        currency = settings.getEventString("currency", getActivity());

        // Formats countdown numbers in the app language with no fraction digits, so each unit
        // shows as a whole number with locale digits and grouping.
        numberFormat = NumberFormat.getNumberInstance(new Locale(settings.getLanguage(getActivity())));
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        // Each fragment creation adds one to these three counters. They feed the rating,
        // notification and consent thresholds in onResume and the notification-section choice in
        // refreshDashboard.
        settings.putEventInt("appAction", settings.getEventInt("appAction", getActivity()) + 1, getActivity());
        settings.putEventInt("session", settings.getEventInt("session", getActivity()) + 1, getActivity());
        settings.putEventInt("Analytics_sessions", settings.getEventInt("Analytics_sessions", getContext()) + 1, getContext());

        // Event numbers longer than 16 characters are reported without their last 15 characters.
        // For example, a 20-character number yields its first 5.
        if (eventNumber != null && eventNumber.length() > 16) {
            analytics.setUserProperty("event", eventNumber.substring(0, eventNumber.length() - 15));
        }
        analytics.setUserProperty("sessions", String.valueOf(settings.getEventInt("Analytics_sessions", getContext())));
        // Only when both stored coordinates are 0 is a MapView created, resumed and destroyed on a
        // separate thread. Any exception there is logged and ignored.
        if (settings.getEventFloat("latitude", getContext()) == 0 && settings.getEventFloat("longitude", getContext()) == 0) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "map load");
                        com.google.android.gms.maps.MapView mapView = new com.google.android.gms.maps.MapView(getContext());
                        mapView.onCreate(null);
                        mapView.onResume();
                        mapView.onDestroy();
                    } catch (Exception e) {
                        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "map load exc:" + e);
                    }
                }
            });
            thread.start();
        }
        // Subscribes to the "event" + eventNumber messaging topic; the outcome is only logged.
        FirebaseMessaging.getInstance().subscribeToTopic("event" + eventNumber).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    com.mivedor.wedding.planner.organizer.DebugLog.logDebug(logTag, "not subscribed");
                } else {
                    com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "push subscribed");
                }
            }
        });

        // showPaywall returns early while weddingDate is unknown. In that case the profile
        // listener opens the paywall once the date arrives.
        if (!subscriptionActive) {
            showPaywall();
        }


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home, container, false);
    }

    @Override
    public void onDestroy() {
        // The billing client is released before the fragment's own teardown. The Firestore
        // registrations are removed afterwards so that no snapshot reaches this fragment again.
        if(billingClient != null) {
            billingClient.n0();
        }

        super.onDestroy();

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

    /**
     * Returns the "other" icon and color "93A1FF" unless a loaded category's "id" equals the
     * argument, in which case that category's icon and color are copied. With categories still
     * null, or no match, the defaults come back.
     */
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

        // Only the document with id "main" matters. When it has an "image" field, the upload
        // button is hidden and the image is loaded and kept under "mainImage".
        imagesListener = firestore.collection("events").document("event" + eventNumber).collection("images").
                addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots,
                                  @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logWarning(logTag, "Listen failed.", e);
                            return;
                        }
                        for (QueryDocumentSnapshot doc : snapshots) {
                            DocumentSnapshot document = doc;
                            if (document.getId().equals("main")) {
                                if (document.get("image") != null) {
                                    photoButton.setVisibility(View.GONE);
                                    settings.loadImage(document.get("image").toString(), "mainImage",
                                            "emptymainimage", mainImageView, getActivity());
                                }
                            }
                        }
                    }
                });

        categoriesListener = firestore.collection("events").document("event" + eventNumber).collection("categories").
                addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots,
                                  @Nullable FirebaseFirestoreException e) {
                        // The list is reset before the error check, so a failed listen leaves it
                        // empty, and refreshDashboard then keeps the previous dashboard. On
                        // success the list is also saved as "categoriesList".
                        categories = new ArrayList<>();
                        if (e != null) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logWarning(logTag, "Listen failed.", e);
                        } else {
                            for (QueryDocumentSnapshot doc : snapshots) {

                                Map<String, Object> dataMap = doc.getData();
                                dataMap.put("id", doc.getId());

                                categories.add(dataMap);
                            }
                            settings.saveMapList("categoriesList", categories, getActivity());
                        }
                        refreshDashboard();
                    }
                });

        // Only undone tasks are listened to. Each map gains its id, the type "task" and its
        // Timestamp converted to a Date, which both the comparator and refreshDashboard cast to.
        tasksListener = firestore.collection("events").document("event" + eventNumber).collection("tasks").whereEqualTo("status", "undone").
                addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots,
                                  @Nullable FirebaseFirestoreException e) {
                        tasks = new ArrayList<>();
                        com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "tasks listener");
                        if (e != null) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logWarning(logTag, "Listen failed.", e);
                            if (e.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                                com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "Tasks permission denied");
                            }
                        } else {
                            for (QueryDocumentSnapshot doc : snapshots) {
                                Map<String, Object> dataMap = doc.getData();
                                dataMap.put("id", doc.getId());
                                dataMap.put("type", "task");
                                dataMap.put("date", doc.getTimestamp("date").toDate());
                                tasks.add(dataMap);
                            }
                        }
                        // Sorting by ascending date puts the earliest task at index 0.
                        // refreshDashboard relies on that when it picks the tasks sharing the
                        // first task's day.
                        if (tasks.size() > 0) {
                            Collections.sort(tasks, new Comparator<Map<String, Object>>() {
                                @Override
                                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                                    Date date1 = (Date) o1.get("date");
                                    Date date2 = (Date) o2.get("date");
                                    return Long.compare(date1.getTime(), date2.getTime());
                                }
                            });
                        }
                        refreshDashboard();
                    }
                });

        // Mirrors the tasks listener for unpaid payments, tagging each map with type "payment" and
        // sorting by ascending date so index 0 is the next payment due.
        paymentsListener = firestore.collection("events").document("event" + eventNumber).collection("payments").whereEqualTo("wasPaid", false).
                addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent( @Nullable QuerySnapshot snapshots,
                                   @Nullable FirebaseFirestoreException e) {
                        payments = new ArrayList<>();
                        if (e != null) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logWarning(logTag, "Listen failed.", e);
                            if (e.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                                com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "Payments permission denied");
                            }
                        } else {

                            for (QueryDocumentSnapshot doc : snapshots) {
                                Map<String, Object> dataMap = doc.getData();
                                dataMap.put("id", doc.getId());
                                dataMap.put("type", "payment");
                                dataMap.put("date", doc.getTimestamp("date").toDate());
                                payments.add(dataMap);
                            }
                        }
                        if (payments.size() > 0) {
                            Collections.sort(payments, new Comparator<Map<String, Object>>() {
                                @Override
                                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                                    Date date1 = (Date) o1.get("date");
                                    Date date2 = (Date) o2.get("date");
                                    return Long.compare(date1.getTime(), date2.getTime());
                                }
                            });
                        }
                        refreshDashboard();
                    }
                });

        // Lists the administration documents by their "number" field and tags each one as type
        // "administration".
        administrationListener = firestore.collection("administration").orderBy("number").
                addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots,
                                  @Nullable FirebaseFirestoreException e) {
                        administrationItems = new ArrayList<>();
                        if (e != null) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logWarning(logTag, "Listen failed.", e);
                        } else {
                            Boolean exportPresent = false;
                            for (QueryDocumentSnapshot doc : snapshots) {
                                Map<String, Object> dataMap = doc.getData();
                                dataMap.put("id", doc.getId());
                                dataMap.put("type", "administration");
                                administrationItems.add(dataMap);

                                if (doc.getId().equals("Export")) {
                                    exportPresent = true;
                                }
                            }
                            // When no "Export" document exists and the list is not empty, a
                            // built-in Export entry is inserted at index 1. For example, documents
                            // A and B become A, Export, B.
                            if(!exportPresent && administrationItems.size() > 0) {
                                Map<String, Object> export = new HashMap<>();
                                export.put("storyboard", "Administration");
                                export.put("storyboardId", "Export");
                                export.put("title", getActivity().getResources().getString(R.string.Export_data));
                                export.put("icon", "export");
                                export.put("type", "administration");
                                administrationItems.add(1, export);
                            }

                        }
                        // The Turn off ads entry appears only while the adsOff flag is not 1 and
                        // Play Services are available.
                        if(settings.getEventInt("adsOff", getActivity()) != 1 && com.mivedor.wedding.planner.organizer.CommonUtils.isPlayServicesAvailable(getContext())){
                            Map<String, Object> turnOffAds = new HashMap<>();
                            turnOffAds.put("storyboard", "AdsOff");
                            turnOffAds.put("storyboardId", "AdsOff");
                            turnOffAds.put("title", getActivity().getString(R.string.Turn_off_ads));
                            turnOffAds.put("icon", "turnoffads");
                            turnOffAds.put("type", "administration");
                            administrationItems.add(turnOffAds);
                        }
                        // The log-out entry is appended even when the listen failed, so once this
                        // listener has fired, the administration section always has at least one
                        // entry.
                        Map<String, Object> logout = new HashMap<>();
                        logout.put("storyboard", "Password");
                        logout.put("storyboardId", "Password");
                        logout.put("title", getActivity().getString(R.string.Log_out));
                        logout.put("icon", "logout");
                        logout.put("type", "administration");
                        administrationItems.add(logout);
                        refreshDashboard();
                    }
                });
        detailsListener = firestore.collection("events").document("event" + eventNumber).collection("details").document("profile").
                addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot,
                                  @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logWarning(logTag, "Listen failed.", e);
                        } else if (snapshot != null && snapshot.getData() != null) {
                            // Each profile snapshot refreshes weddingDate, retries the paywall if
                            // it has not been shown and the subscription is inactive, refreshes
                            // the countdown and may reschedule notifications.
                            weddingDate = snapshot.getTimestamp("date").toDate();
                            if (!paywallShown && !subscriptionActive) {
                                showPaywall();
                            }
                            updateCountdown();
                            scheduleCountdownNotifications();
                            com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "snapshot" + snapshot.getData().toString());

                            settings.setCountryCode(snapshot.getData().get("country").toString(), getContext());
                            // Each entry of "colors" is a map whose "id" becomes an event string
                            // key holding its "color". The bottom navigation and the countdown are
                            // then restyled from the saved values.
                            if (snapshot.getData().get("colors") != null) {
                                List<HashMap<String, String>> CGcolor = (List) snapshot.getData().get("colors");
                                for (int i = 0; i < CGcolor.size(); i++) {
                                    settings.putEventString(CGcolor.get(i).get("id").toString(), CGcolor.get(i).get("color").toString(), getContext());
                                }
                                settings.styleBottomNav(((Tabs) getActivity()).bottomNavigation, getContext());
                                applyCountdownColors();
                            }

                            // Budget and guest count are parsed as doubles and rounded, so a
                            // stored "12500.6" becomes 12501.
                            budget = (int) Math.round(Double.parseDouble(snapshot.getData().get("budget").toString()));
                            guestCount = (int) Math.round(Double.parseDouble(snapshot.getData().get("guests").toString()));
                            // The currency field has the form code;name:symbol. For example,
                            // "EUR;Euro:€" stores currencyCode "EUR", currency "Euro" and
                            // currencySymbol "€".
                            currencyCode = snapshot.getData().get("currency").toString().split("\\;")[0];

                            settings.putEventString("currencyCode", currencyCode, getContext());
                            currency = snapshot.getData().get("currency").toString().split("\\;")[1].split("\\:")[0];

                            settings.putEventString("currency", currency, getContext());

                            settings.putEventString("currencySymbol", snapshot.getData().get("currency").toString().split("\\;")[1].split("\\:")[1], getContext());

                            // The profile can only switch the local adsOff flag on; a false or
                            // missing value leaves it as it was.
                            if(snapshot.getData().get("adsOff") != null && Boolean.parseBoolean(snapshot.getData().get("adsOff").toString())){
                                settings.putEventInt("adsOff", 1, getContext());
                            }

                            // An expiry in the future makes the subscription active, and the
                            // result is stored as subscriptionIsActive. Users whose
                            // newUserForSubscription is not 1 are then still treated as active, as
                            // in onCreate.
                            if (snapshot.getData().get("subscriptionExpire") != null) {
                                subscriptionExpireDate = snapshot.getTimestamp("subscriptionExpire").toDate();
                                Date currentDate = new Date();

                                if (subscriptionExpireDate.getTime() > currentDate.getTime()) {
                                    subscriptionActive = true;
                                } else {
                                    subscriptionActive = false;
                                }
                                settings.putEventInt("subscriptionIsActive", subscriptionActive ? 1 : 0, getContext());

                                if (settings.getEventInt("newUserForSubscription", getContext()) != 1) {
                                    subscriptionActive = true;
                                }
                            }

                            com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "currencyCode:" + currencyCode + " currency:" + currency);
                        }
                        // The dashboard is rebuilt after every profile snapshot, including failed
                        // ones, so currency and date changes reach the adapter.
                        refreshDashboard();
                    }
                });

        if ((Tabs) getActivity() != null) {
            settings.styleBottomNav(((Tabs) getActivity()).bottomNavigation, getActivity());
        }
    }
    /**
     * Reads the whole currencies.json asset into a buffer sized by available(). It then maps each
     * object's "code" to its "symbol_native". The map is created before parsing, so a JSON error
     * leaves it holding the entries read up to that point.
     */
    public void loadCurrencySymbols() {
        String json = null;
        try {
            InputStream is = getActivity().getAssets().open("currencies.json");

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

    /**
     * Starts the same ads-off flow as the consent form's ad-free choice, but without a loading
     * dialog or touch block.
     */
    public void openAdsOffPurchase() {
        billingClient.l0(getActivity(), "weddi.adsoff");
    }

    /**
     * Runs only while attached and while neither appRated nor askedForRating is set, and only with
     * Play Services available. Any exception is logged and dropped.
     */
    public void requestAppRating() {
        if (getContext() != null && getActivity() != null && settings.getEventInt("appRated", getContext()) == 0 && settings.getEventInt("askedForRating", getContext()) == 0) {
            try {
                if (com.mivedor.wedding.planner.organizer.CommonUtils.isPlayServicesAvailable(getContext())) {
                    com.google.android.play.core.review.ReviewManager reviewManager = com.google.android.play.core.review.ReviewManagerFactory.create(getContext());
                    Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                    request.addOnCompleteListener(task -> {
                        // appRated is set as soon as the in-app review flow is launched, and
                        // app_rated is logged with a fixed rating value of "10".
                        if (task.isSuccessful()) {
                            // We got the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();
                            reviewManager.launchReviewFlow(getActivity(), reviewInfo);
                            settings.putEventInt("appRated", 1, getContext());

                            Bundle bundle = new Bundle();
                            bundle.putString("rating", String.valueOf(10));
                            analytics.logEvent("app_rated", bundle);
                            analytics.setUserProperty("rating", "Yes");
                        } else {
                            // When the review flow cannot start, the session counter goes back to
                            // 0 and a non-cancelable dialog offers Rate and Next time through
                            // RateListener and RateLaterListener.
                            settings.putEventInt("session", 0, getContext());

                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                            builder.setTitle(getActivity().getString(R.string.Rate))
                                    .setMessage(getActivity().getString(R.string.If_you_like_the_app__we_will_be_glad_if_you_rate_it_in_Google_Play))
                                    .setCancelable(false)
                                    .setNegativeButton(getActivity().getString(R.string.Next_time), new RateLaterListener(this))
                                    .setPositiveButton(getActivity().getString(R.string.Rate), new RateListener(this));
                            Dialog dialog = builder.create();
                            dialog.show();
                        }
                    });

                }
            } catch (Exception e) {
                com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "rate exc:" + e);
            }
        }
    }

    /**
     * Rebuilds the dashboard only once at least one of tasks, payments or administration items has
     * loaded and the categories list is non-empty. Otherwise dashboardItems keeps its previous
     * value, which may be null, and that is what reaches the adapter.
     */
    public void refreshDashboard() {
        if (tasks != null || payments != null || administrationItems != null) {
            if (categories != null && categories.size() > 0) {
                List<Map<String, Object>> displayItems = new ArrayList<>();

                if (!sectionsHidden && getActivity() != null) {
                    // At most one notification section is chosen. Sessions divisible by 7 give the
                    // invite section, and sessions divisible by 9 give the guest-invite section.
                    // Both also need more than 5 app actions, fewer than 2 earlier showings and a
                    // user id other than 1. At 63 sessions, divisible by both, invite wins when
                    // its conditions hold.
                    if (settings.getEventInt("Analytics_sessions", getActivity()) % 7 == 0 && settings.getEventInt("appAction", getActivity()) > 5 && settings.getEventInt("invited", getActivity()) == 0
                            && settings.getEventInt("notificationSectionInvited", getActivity()) < 2 && userId != 1) {
                        Map<String, Object> notification = new HashMap<>();
                        notification.put("type", "notificationSection");
                        notification.put("notificationType", "invite");
                        displayItems.add(notification);
                    } else if (settings.getEventInt("Analytics_sessions", getActivity()) % 9 == 0 && settings.getEventInt("appAction", getActivity()) > 5 && settings.getEventInt("invitedGuest", getActivity()) == 0
                            && settings.getEventInt("notificationSectionInvitedGuest", getActivity()) < 2 && userId != 1) {
                        Map<String, Object> notification = new HashMap<>();
                        notification.put("type", "notificationSection");
                        notification.put("notificationType", "inviteGuest");
                        displayItems.add(notification);
                    } else {
                        // The tips section shows only when no tip has been recorded and the stored
                        // wedding date is already in the past.
                        if (settings.getEventInt("tipped", getActivity()) != 1 && settings.getEventString("weddingDate", getActivity()).length() > 0) {

                            Long date = Long.parseLong(settings.getEventString("weddingDate", getActivity()));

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
                // Collects every task on the same calendar day as tasks[0], the earliest after
                // sorting. For example, tasks due 3 June at 9:00, 3 June at 18:00 and 5 June give
                // the first two. Category icon and color are written into the task maps
                // themselves, and the title turns plural when more than one task matches.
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
                    tasksTitle.put("title", getActivity().getString(R.string.Next_task));
                    if (nextTasks.size() > 1) {
                        tasksTitle.put("title", getActivity().getString(R.string.Next_tasks));
                    }
                    displayItems.add(tasksTitle);
                    displayItems.addAll(nextTasks);
                }
                // Same day grouping as for tasks: only payments on the day of the earliest unpaid
                // payment are shown, each styled from its category, with a plural title for
                // several.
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
                    nextPaymentsTitle.put("title", getActivity().getString(R.string.Next_payment));
                    if (nextPayments.size() > 1) {
                        nextPaymentsTitle.put("title", getActivity().getString(R.string.Next_payments));
                    }
                    displayItems.add(nextPaymentsTitle);
                    displayItems.addAll(nextPayments);
                }
                // The Guests, Wedding day and Guides sections are always added once the dashboard
                // is built. The invitation entry appears only for user ids 2 and 3.
                Map<String, Object> categoriesTitle = new HashMap<>();
                categoriesTitle.put("type", "title");
                categoriesTitle.put("title", getActivity().getString(R.string.Guests));
                displayItems.add(categoriesTitle);
                Map<String, Object> guestsItem = new HashMap<>();
                guestsItem.put("storyboard", "Guests");
                guestsItem.put("storyboardId", "Guests");
                guestsItem.put("title", getActivity().getString(R.string.Guest_list));
                guestsItem.put("icon", "guests");
                guestsItem.put("type", "administration");
                displayItems.add(guestsItem);
                Map<String, Object> seatingItem = new HashMap<>();
                seatingItem.put("storyboard", "Guests");
                seatingItem.put("storyboardId", "Seating");
                seatingItem.put("title", getActivity().getString(R.string.Seating_plan));
                seatingItem.put("icon", "seating");
                seatingItem.put("type", "administration");
                displayItems.add(seatingItem);
                if(userId == 2 || userId == 3) {
                    Map<String, Object> invitationItem = new HashMap<>();
                    invitationItem.put("storyboard", "Guests");
                    invitationItem.put("storyboardId", "Invitation");
                    invitationItem.put("title", getActivity().getString(R.string.Invitation));
                    invitationItem.put("icon", "invitation");
                    invitationItem.put("type", "administration");
                    displayItems.add(invitationItem);
                }
                Map<String, Object> weddingTitle = new HashMap<>();
                weddingTitle.put("type", "title");
                weddingTitle.put("title", getActivity().getResources().getString(R.string.Wedding_day));
                displayItems.add(weddingTitle);
                Map<String, Object> timelineWeatherItem = new HashMap<>();
                timelineWeatherItem.put("storyboard", "Day");
                timelineWeatherItem.put("storyboardId", "Timeline");
                timelineWeatherItem.put("title", getActivity().getResources().getString(R.string.Timeline_and_weather));
                timelineWeatherItem.put("icon", "timeline");
                timelineWeatherItem.put("type", "administration");
                displayItems.add(timelineWeatherItem);
                Map<String, Object> playlistItem = new HashMap<>();
                playlistItem.put("storyboard", "Day");
                playlistItem.put("storyboardId", "Playlist");
                playlistItem.put("title", getActivity().getResources().getString(R.string.Playlist));
                playlistItem.put("icon", "playlist");
                playlistItem.put("type", "administration");
                displayItems.add(playlistItem);

                Map<String, Object> guidesTitle = new HashMap<>();
                guidesTitle.put("type", "title");
                guidesTitle.put("title", getActivity().getResources().getString(R.string.Guides___Inspiration));
                guidesTitle.put("specialTag", "new");
                // The guides title carries the "new" tag. On every rebuild it passes 1 to
                // addEventInt under a key made of the localized title plus "new".
                settings.addEventInt(guidesTitle.get("title").toString() + "new", 1, getActivity());
                displayItems.add(guidesTitle);
                Map<String, Object> moodBoardItem = new HashMap<>();
                moodBoardItem.put("storyboard", "Inspiration");
                moodBoardItem.put("storyboardId", "Inspiration");
                moodBoardItem.put("title", getActivity().getResources().getString(R.string.Inspiration___Mood_Board));
                moodBoardItem.put("icon", "inspiration");
                moodBoardItem.put("type", "administration");
                displayItems.add(moodBoardItem);
                Map<String, Object> notesItem = new HashMap<>();
                notesItem.put("storyboard", "Inspiration");
                notesItem.put("storyboardId", "Notes");
                notesItem.put("title", getActivity().getResources().getString(R.string.Notes2));
                notesItem.put("icon", "notes");
                notesItem.put("type", "administration");
                displayItems.add(notesItem);
                // Administrative tools come last, including the entries the administration
                // listener adds itself.
                if (administrationItems != null && administrationItems.size() > 0) {
                    Map<String, Object> administrationTitle = new HashMap<>();
                    administrationTitle.put("type", "title");
                    administrationTitle.put("title", getActivity().getString(R.string.Administrative_tools));
                    displayItems.add(administrationTitle);

                    displayItems.addAll(administrationItems);

                }
                dashboardItems = displayItems;
            }
        }
        // The adapter is created once with this fragment and the current list. Later rebuilds only
        // hand it the new list through setItems. An exception from setAdapter is printed and
        // ignored.
        if (dashboardAdapter == null) {
            dashboardAdapter = new com.mivedor.wedding.planner.organizer.home.HomeAdapter(this, getActivity(), dashboardItems);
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
        // Runs on a background executor thread, so weddingDate and the activity are read from
        // there.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The stored set for this event is copied into a list so its entries can be walked
                // by index while notifications are cancelled.
                Set<String> scheduledNotificationStorage = preferences.getStringSet("scheduledNotifications" + eventNumber, new HashSet<>());
                List<String> scheduledNotification = new ArrayList<>();
                scheduledNotification.addAll(scheduledNotificationStorage);

                // Rescheduling happens only when no date is stored yet or the stored millisecond
                // value differs from weddingDate. Repeated profile snapshots with an unchanged
                // date therefore schedule nothing.
                if (getActivity() != null && weddingDate != null && (settings.getEventString("weddingDate", getActivity()).toString().length() == 0 || weddingDate.getTime() != Long.parseLong(settings.getEventString("weddingDate", getActivity())))) {

                    for (int i = 0; i < scheduledNotification.size(); i++) {

                        // Every stored entry containing "countdownNotification" is cancelled
                        // before the new date is stored and new ones are scheduled.
                        if (scheduledNotification.get(i).contains("countdownNotification")) {
                            settings.cancelNotification(scheduledNotification.get(i), getActivity());
                        }
                    }

                    settings.putEventString("weddingDate", Long.toString(weddingDate.getTime()), getActivity());

                    Date date = new Date();
                    Long diff = weddingDate.getTime() - date.getTime();


                    int daysToWedding = (int) TimeUnit.MILLISECONDS.toDays(diff);

                    // For each day i before the wedding, a notification is scheduled i days ahead
                    // when the days then remaining are a multiple of 5. For example, with 12 days
                    // left, i is 2 (10 left) and 7 (5 left). Today, i = 0, is never scheduled.
                    for (int i = 0; i < daysToWedding; i++) {
                        int daysToWeddingTemp = daysToWedding - i;
                        if (daysToWeddingTemp % 5 == 0) {

                            // Remaining days that are a multiple of 10 get the second icon, and
                            // other multiples of 15 get the third. For example, 30 takes the
                            // second and 15 or 45 the third, while the rest keep the first.
                            String icon = "\uD83D\uDC8D";
                            if (daysToWeddingTemp % 10 == 0) {
                                icon = "\uD83E\uDD42";
                            } else if (daysToWeddingTemp % 15 == 0) {
                                icon = "\uD83C\uDF89";
                            }


                            if (i != 0) {
                                int days = i;
                                // The delay is i whole days in seconds, and the notification id
                                // ends in i, so a later reschedule can find and cancel it.
                                int secondsToNotification = Math.round(days * 86400);
                                try {
                                    settings.scheduleNotification(getActivity().getString(R.string.Countdown), getActivity().getString(R.string.days_to_wedding_1) + daysToWeddingTemp + getActivity().getString(R.string.days_to_wedding_2) + " " + icon, secondsToNotification, null, "countdownNotification" + i, getActivity());
                                } catch (Exception e) {
                                    com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "schedule exc:" + e);
                                }

                            }
                        }
                    }

                    if (getActivity() != null) {
                        settings.updateCountdownWidget(getActivity().getApplicationContext(), getActivity());
                    }


                }
            }
        });

    }

    /**
     * Splits the time left into days plus remaining hours, minutes and seconds. For example,
     * 90,061,000 ms gives 1 day, 25 - 24 = 1 hour, 1501 - 1500 = 1 minute and 90061 - 90060 = 1
     * second. A date already passed gives negative parts, since TimeUnit conversion truncates
     * toward zero.
     */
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

            // Reposts itself every second on the shared handler for as long as weddingDate is set.
            // onPause and onResume cancel it with removeCallbacksAndMessages.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCountdown();
                }
            }, 1000);
        }
    }

    /**
     * Color settings are stored without the leading '#', which is added here. A value that is not
     * 6 or 8 hex digits makes Color.parseColor throw IllegalArgumentException.
     */
    public void applyCountdownColors() {
        countdownCard.setCardBackgroundColor(Color.parseColor("#" + settings.getColorSetting("countdownBackgroundColor", getActivity())));
        daysValue.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTextColor", getActivity())));
        daysLabel.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTitleColor", getActivity())));
        hoursValue.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTextColor", getActivity())));
        hoursLabel.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTitleColor", getActivity())));
        minutesValue.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTextColor", getActivity())));
        minutesLabel.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTitleColor", getActivity())));
        secondsValue.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTextColor", getActivity())));
        secondsLabel.setTextColor(Color.parseColor("#" + settings.getColorSetting("countdownTitleColor", getActivity())));
    }

    public void showPaywall() {
        // A missing or zero wedding date keeps the paywall closed, and paywallShown stays false so
        // that the profile listener can try again.
        if (weddingDate == null || weddingDate.getTime() == 0) {
            return;
        }
        settings.openActivityByName("Password", "Paywall", getActivity());
        paywallShown = true;
    }
    /**
     * Sends the event number to the "turnOffAds" callable function. In every outcome the loading
     * dialog and touch block are released first.
     */
    public void turnOffAds(){
        functionsClient.getHttpsCallable("turnOffAds")
                .call(eventNumber)
                .continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {

                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        settings.unblockTouches(getActivity().getWindow());
                        if (!task.isSuccessful()) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "!task: " + task.getException());
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                ffe.getCode();
                                Object details = ffe.getDetails();
                                com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "exc: " + details);
                            }

                            settings.showErrorToast(getString(R.string.An_error_has_occurred) + task.getException(), getActivity());

                        } else {
                            com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "task: " + task.getResult());

                            // The call counts as failed only when the result has an "error" key
                            // and its text contains "error". Otherwise adsOff is set to 1, but the
                            // Turn off ads entry stays on the dashboard until the administration
                            // listener fires again.
                            if (task.getResult().get("error") != null && task.getResult().toString().contains("error")) {
                                settings.showErrorToast(getString(R.string.An_error_has_occurred), getActivity());
                            } else {
                                //success
                                settings.showSuccessToast(getString(R.string.Successfully), getActivity());
                                analytics.logEvent("turn_off_ads_success", null);
                                analytics.setUserProperty("adsOff", "Yes");

                                settings.putEventInt("adsOff", 1, getActivity());
                            }
                        }
                    }
                });

    }
    /**
     * Called from onResume instead of a new consent request once consentAsked is 1 and ads are
     * still on.
     */
    public void showConsentStatus(){

    }
}
