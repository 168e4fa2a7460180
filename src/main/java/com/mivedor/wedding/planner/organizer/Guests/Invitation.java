/*
 * Lets the user edit an event's invitation (image, texts, RSVP options and what the shared page
 * offers) and stores it in the Firestore document events/event<id>/details/invitation. Every edit
 * goes into one shared map, invitationData. That map starts with local defaults from
 * initInvitationData, is replaced wholesale whenever the details snapshot listener delivers the
 * invitation document, and is written back by saveInvitation with a merge. Text edits are
 * debounced through scheduleSave, while sheet and picker choices save at once. Button labels are
 * redrawn by populateViews when the listener fires. Cloud functions supply the registry code and
 * invitation URL, which the share and preview actions join into one link.
 */
package com.mivedor.wedding.planner.organizer.Guests;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.Other.ImagePicker;
import com.mivedor.wedding.planner.organizer.R;

import d.a.a.a.a.i;
import d.a.a.a.a.k;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

public class Invitation extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Event number from the profile preferences. Every Firestore path is built as "event" +
     * eventId, and the fallback registry code cuts six characters out of it, so it must be at
     * least seven characters long when no code is cached.
     */
    String eventId;
    SharedPreferences profilePrefs;
    /**
     * Read from the profile preferences; the two invite actions return without doing anything when
     * it equals 1.
     */
    int userId;
    String logTag = "Invitation";
    CommonUtils helper = new CommonUtils();
    FirebaseFirestore firestore;
    /**
     * All three are removed in onDestroy. registryListener is attached lazily by the gift-list
     * choice and only once, because that code checks it for null first.
     */
    ListenerRegistration detailsListener, guestsListener, registryListener;
    StorageReference storageRef;
    FirebaseStorage storage;
    /**
     * The single source for both the screen and the saved document: pickers, text watchers and the
     * billing callback write into it, saveInvitation persists it, and the details listener
     * replaces it with the stored document.
     */
    Map<String, Object> invitationData;
    private FirebaseFunctions functions;
    /**
     * A new Dialog is assigned each time a long step starts (purchase, preview wait, image
     * upload). It is null until the first of those, which is why the billing callbacks,
     * showPreview and onResume check before dismissing.
     */
    Dialog loadingDialog;
    /**
     * Set by the registry listener once the newest-five query returns exactly five gifts; a true
     * value lets the gift-list choice switch status without querying again.
     */
    boolean registryReady = false;
    /**
     * Becomes true only after the invitation document has arrived through the details listener.
     * While false, preview waits and retries, and both invite actions first save the in-memory map
     * so the document exists.
     */
    boolean dataLoaded = false;
    /**
     * Counts the extra two-second waits taken by showPreview. It is only ever incremented, so
     * across the life of this activity showPreview waits at most twice in total, not twice per
     * tap.
     */
    int previewRetries = 0;
    /**
     * Kept apart from saveHandler so that clearing pending preview retries never cancels a pending
     * debounced save, and the reverse.
     */
    Handler previewHandler = new Handler();

    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    /**
     * Day, full month name and year in the app's language. It is used for labels and also to
     * compare the deadline with the wedding date at whole-day granularity.
     */
    SimpleDateFormat dateFormat;
    Calendar calendar;
    DatePickerDialog deadlinePicker;
    /**
     * Parsed from the event string weddingDate as epoch milliseconds. It serves as the default
     * RSVP deadline and as the latest date the deadline picker allows.
     */
    Date weddingDate;
    /**
     * Appended to the invitation base URL to form the shared and previewed link. It is filled from
     * the cached event string, then from the event number, then from the getRegistryStatus result.
     */
    String registryCode = "";;

    TextView headerTitle;
    CardView cardView;
    ImageView invitationImage;
    ImageButton imageButton;
    EditText titleEdit;
    EditText subtitleEdit;
    EditText textEdit;
    ImageView timeIcon;
    EditText timeEdit;
    ImageView placeIcon;
    EditText placeEdit;
    TextView settingTitle;
    Button rsvpButton;
    TextView rsvpTitle;
    Button rsvpDeadlineButton;
    TextView rsvpDeadlineTitle;
    Button rsvpGuestsButton;
    TextView rsvpGuestsTitle;
    Button rsvpKidsButton;
    TextView rsvpKidsTitle;
    Button registryButton;
    TextView registryTitle;
    TextView sendTitle;
    RelativeLayout inviteFromListLayout;
    TextView inviteFromListTitle;
    RelativeLayout inviteNewGuestLayout;
    TextView inviteNewGuestTitle;
    RelativeLayout previewLayout;
    TextView previewTitle;
    TextView footerLabel;
    TextView appTitle;
    Button appButton;
    /**
     * Holds at most one pending save, because scheduleSave and saveInvitation both clear it before
     * anything else.
     */
    Handler saveHandler = new Handler();
    private FirebaseAnalytics analytics;
    /**
     * Created in onCreate with four callbacks (a to d). This screen uses it only through l0 when
     * ads are turned off, F, K and n0.
     */
    private i billingHelper;
    /**
     * Entries from the profile document's colors array, each read for its id and color keys.
     */
    ArrayList<HashMap<String, Object>> colors;

    /**
     * Order matters here. bindViews must run first because populateViews and applyColors
     * dereference the view fields. initInvitationData must fill every key before populateViews,
     * which calls toString() on them, runs at the end of onCreate. The listeners and function
     * calls only deliver results later, on their own callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitation);

        // Finds the views and attaches every click and text listener; nothing below may touch a
        // view field before this call.
        bindViews();

        profilePrefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventId = profilePrefs.getString("eventNumber", "");
        userId = profilePrefs.getInt("userId", 0);

        // A cached non-empty code skips the getRegistryStatus call further down; an empty or null
        // one triggers it.
        registryCode = helper.getEventString("registryCode", getBaseContext());

        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
        analytics = FirebaseAnalytics.getInstance(this);

        // The anonymous i.p supplies callbacks a to d. Only b, c and d carry code here; a is left
        // empty.
        billingHelper = new i(this, helper.getApiKey(), helper.getClientId(), new i.p() {
            @Override
            public void a() {
            }

            // Callback b receives a product id and a k. It passes the id to F, and F's callback a
            // is where this screen records the result: noAdsPurchased true, registryStatus noAds,
            // a save, an analytics event and a success toast.
            @Override
            public void b(String productId, k details) {
                billingHelper.F(productId, new i.q() {

                    @Override
                    public void a() {
                        loadingDialog.dismiss();
                        helper.unblockTouches(getWindow());

                        analytics.logEvent("invitation_no_ads_success", null);
                        // Keeping noAdsPurchased in the document lets a later Turn off ads choice
                        // switch status directly, without starting the billing flow again.
                        invitationData.put("noAdsPurchased", true);
                        invitationData.put("registryStatus", "noAds");
                        saveInvitation();
                        helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());

                    }

                    @Override
                    public void b() {

                    }
                });
                // Runs right after F is called, without waiting for F's callbacks, so the loading
                // dialog closes and touches come back at this point.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                helper.unblockTouches(getWindow());
            }

            // A non-null error shows a toast with its localized message and is logged as
            // invitation_no_ads_error. A null error is logged only as invitation_no_ads_cancelled.
            // Only the toast is posted through runOnUiThread.
            @Override
            public void c(int errorCode, Throwable error) {
                DebugLog.logInfo(logTag, "onBillingError: " + errorCode);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                helper.unblockTouches(getWindow());
                if (error != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            helper.showErrorToast(getString(R.string.An_error_has_occurred) + "\n" + error.getLocalizedMessage(), getBaseContext());
                        }
                    });
                    analytics.logEvent("invitation_no_ads_error", null);
                } else {
                    analytics.logEvent("invitation_no_ads_cancelled", null);

                }
            }

            // Callback d logs, then asks K about one product id. Its callback a stores field s of
            // the first returned entry in the profile preferences under priceLocale; the null
            // check there covers only a null first element.
            @Override
            public void d() {
                DebugLog.logInfo(logTag, "onBillingInitialized: ");
                billingHelper.K("weddi.0.99", new i.r() {
                    @Override
                    public void a(List<d.a.a.a.a.n> details) {

                        d.a.a.a.a.n product = details.get(0);
                        if (product != null) {
                            profilePrefs.edit().putString("priceLocale", product.s).apply();
                        }
                    }

                    @Override
                    public void b(String s) {

                    }

                });
            }
        });

        // A fresh map; the defaults go in through initInvitationData before anything reads it.
        invitationData = new HashMap<String, Object>();
        // The Locale is built from the language code returned by helper.getLanguage, so month
        // names follow the app's language rather than the device's.
        dateFormat = new SimpleDateFormat("d MMMM yyyy", new Locale(helper.getLanguage(getBaseContext())));
        // The stored weddingDate must be a decimal millisecond count. A missing or non-numeric
        // value makes Long.parseLong throw, and onCreate fails at this point.
        weddingDate = new Date(Long.parseLong(helper.getEventString("weddingDate", getBaseContext())));
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, so this picker opens on
        // today. The minimum date then keeps past days out of it.
        deadlinePicker = new DatePickerDialog(this, this, calendar.get(1), calendar.get(2), calendar.get(5));
        deadlinePicker.getDatePicker().setMinDate(calendar.getTimeInMillis());

        // Must come before populateViews at the end of onCreate, because each label method reads
        // keys such as rsvpStatus and registryStatus with toString() and would fail on a missing
        // entry.
        initInvitationData();

        // One listener on the whole details collection handles two documents. The profile
        // document's colors go to the event store and then to applyColors, and the invitation
        // document replaces invitationData and redraws the screen. Query results arrive ordered by
        // document ID, so within one snapshot invitation is handled before profile.
        detailsListener = firestore.collection("events").document("event" + eventId).collection("details").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value,
                          FirebaseFirestoreException e) {
                if (e != null || value == null) {
                    DebugLog.logError(logTag, "Listen failed.", e);
                    return;
                }
                for (QueryDocumentSnapshot doc : value) {
                    // A profile document without a colors field is ignored, which leaves the
                    // colors already stored in the event store in effect.
                    if (doc.getId().equals("profile") && doc.get("colors") != null) {

                        colors = (ArrayList<HashMap<String, Object>>) doc.getData().get("colors");
                        for (int y = 0; y < colors.size(); y++) {

                            // Each color entry is saved as an event string keyed by its id.
                            // applyColors then reads the current values back through
                            // getColorSetting.
                            helper.putEventString(colors.get(y).get("id").toString(), colors.get(y).get("color").toString(), getBaseContext());

                        }
                        applyColors();
                    } else if (doc.getId().equals("invitation")) {

                        // The map is replaced, not merged. Unsaved in-memory values such as the
                        // color keys are gone until applyColors runs again, and the stored
                        // document must hold every key that populateViews and the label methods
                        // read. Because profile sorts after invitation, a profile with colors
                        // restores the color keys in the same snapshot.
                        invitationData = doc.getData();
                        // Firestore returns date fields as Timestamp objects. getDate turns this
                        // one into a java.util.Date, which the deadline button casts to and which
                        // dateFormat can format.
                        if (doc.get("rsvpDeadline") != null) {
                            invitationData.put("rsvpDeadline", doc.getDate("rsvpDeadline"));
                        }
                        populateViews();
                        // Set only after populateViews, so the preview and invite actions treat
                        // the data as loaded only once it is on screen.
                        dataLoaded = true;

                    }
                }
            }
        });

        // The newGuestList flag is read only here, at creation. Once it is 1, later launches skip
        // the guest check entirely.
        if (helper.getEventInt("newGuestList", getBaseContext()) != 1) {

            // Sorting by name with a limit of 1 asks only whether at least one guest document
            // exists; an empty collection produces no function call.
            guestsListener = firestore.collection("events").document("event" + eventId).collection("guests").orderBy("name").limit(1).addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(QuerySnapshot value,
                              FirebaseFirestoreException e) {
                    if (e != null || value == null) {
                        DebugLog.logError(logTag, "Listen failed.", e);
                        return;
                    }
                    if (value.getDocuments().size() == 1) {
                        // The event id is the call's data. task.getResult() inside continueWith
                        // rethrows a failed call, so failures reach onComplete as an unsuccessful
                        // task and the result map is read only on success.
                        functions
                                .getHttpsCallable("updateGuestList")
                                .call(eventId)
                                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                                    @Override
                                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        return result;
                                    }
                                })
                                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                                    @Override
                                    public void onComplete(Task<HashMap<String, Object>> task) {
                                        if (!task.isSuccessful()) {
                                            DebugLog.logInfo(logTag, "!task: " + task.getException());
                                            Exception e = task.getException();

                                            // Failures are only logged; the flag stays unset, so
                                            // the next creation of this screen tries again.
                                            if (e instanceof FirebaseFunctionsException) {
                                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                                ffe.getCode();
                                                Object details = ffe.getDetails();
                                                DebugLog.logInfo(logTag, "exc: " + details);
                                            }

                                        } else {
                                            DebugLog.logInfo(logTag, "task: " + task.getResult());
                                            HashMap<String, Object> items = task.getResult();

                                            // On an accepted result the flag is set and the user
                                            // is told to update the app. The listener stays
                                            // attached, so while this screen is open each later
                                            // snapshot of the guests query calls the function
                                            // again.
                                            if (items.get("error") == null || !task.getResult().toString().contains("error")) {
                                                helper.putEventInt("newGuestList", 1, getBaseContext());
                                                helper.showAlertToast(getResources().getString(R.string.Make_sure_you_have_the_latest_version_of_the_app_to_sync_your_guest_list), getBaseContext());

                                            }
                                        }
                                    }
                                });
                    }
                }
            });

        }


        // Logs the same six-character slice that serves as the fallback registry code below.
        DebugLog.logInfo(logTag, "eventNumber code:" + eventId.substring(eventId.length() - 7).substring(0, 6));
        // Runs only when no code is cached. On success the stored code makes every later launch
        // skip this block.
        if (registryCode == null || registryCode.length() == 0) {
            // until the server answers, the code is taken from the event number
            registryCode = eventId.substring(eventId.length() - 7).substring(0, 6);;

            // Calls getRegistryStatus with the event id and unwraps the result into a map. A
            // result with an error key is only logged. Otherwise, registryStatus and registryUrl
            // are stored only when the status is non-empty, while registryCode and invitationUrl
            // are always stored.
            functions
                    .getHttpsCallable("getRegistryStatus")
                    .call(eventId)
                    .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                        @Override
                        public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                            HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                            return result;
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                        @Override
                        public void onComplete(Task<HashMap<String, Object>> task) {
                            if (!task.isSuccessful()) {
                                DebugLog.logInfo(logTag, "!task: " + task.getException());
                                Exception e = task.getException();

                                if (e instanceof FirebaseFunctionsException) {
                                    FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                    ffe.getCode();
                                    Object details = ffe.getDetails();
                                    DebugLog.logInfo(logTag, "login exc: " + details);
                                }

                            } else {
                                if (task.getResult().get("error") != null) {
                                    DebugLog.logInfo(logTag, "error: " + task.getResult());
                                } else {
                                    DebugLog.logInfo(logTag, "result: " + task.getResult());
                                    if (task.getResult().get("registryStatus") != null && task.getResult().get("registryStatus").toString().length() > 0) {
                                        helper.putEventString("registryStatus", task.getResult().get("registryStatus").toString(), getBaseContext());
                                        helper.putEventString("registryUrl", task.getResult().get("registryUrl").toString(), getBaseContext());
                                    }
                                    // Updating the field matters as well as the event string,
                                    // because share and preview read this field directly. Links
                                    // built after this point use the server's code instead of the
                                    // fallback.
                                    registryCode = task.getResult().get("registryCode").toString();
                                    helper.putEventString("registryCode", registryCode, getBaseContext());
                                    helper.putEventString("invitationUrl", task.getResult().get("invitationUrl").toString(), getBaseContext());
                                    
                                }
                            }
                        }
                    });
        }

        // Renders the local defaults so the screen is filled before the first snapshot arrives.
        // applyColors then colors the card from whatever settings are already stored.
        populateViews();
        applyColors();

        helper.logScreenOpen("Invitation", analytics, getBaseContext());
        helper.setupNavBar(
                navigationBar,
                navigationTitle,
                backButton,
                null,
                null,
                "edit",
                getBaseContext());
        navigationTitle.setText(R.string.Invitation);
        helper.setImmersiveUi(getWindow());
        // Keeps the soft keyboard closed when the screen opens, even though several EditTexts are
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Fills every key the screen reads. The image falls back to the event's main image, RSVP is
     * enabled with no extra guests or kids, and the page may show ads. The language comes from the
     * common preferences, defaulting to "en".
     */
    public void initInvitationData() {

        if (helper.getEventString("mainImage", getBaseContext()) != null && helper.getEventString("mainImage", getBaseContext()).length() != 0) {
            invitationData.put("image", helper.getEventString("mainImage", getBaseContext()));
        } else {
            invitationData.put("image", "");
        }
        invitationData.put("title", "");
        invitationData.put("subtitle", "");
        invitationData.put("text", "");
        invitationData.put("time", "");
        invitationData.put("place", "");
        invitationData.put("rsvpStatus", "enabled");
        // A deadline equal to the wedding date is what updateDeadlineLabel shows as the grey
        // default state, so a new invitation starts without a distinct deadline.
        invitationData.put("rsvpDeadline", weddingDate);
        invitationData.put("rsvpGuests", 0);
        invitationData.put("rsvpKids", 0);
        invitationData.put("registryStatus", "ads");
        SharedPreferences prefs = getSharedPreferences("common", Context.MODE_PRIVATE);
        invitationData.put("language", prefs.getString("language", "en"));

    }

    /**
     * Each color setting is a hex string without the leading '#'; for example "FFFFFF" becomes
     * "#FFFFFF" before Color.parseColor, which throws IllegalArgumentException on a malformed
     * value. Title and subtitle share one color, and both icons take the button color through
     * SRC_ATOP tinting.
     */
    public void applyColors() {

        cardView.setCardBackgroundColor(Color.parseColor("#" + helper.getColorSetting("invitationBackgroundColor", getBaseContext())));
        titleEdit.setTextColor(Color.parseColor("#" + helper.getColorSetting("invitationTitleColor", getBaseContext())));
        subtitleEdit.setTextColor(Color.parseColor("#" + helper.getColorSetting("invitationTitleColor", getBaseContext())));
        textEdit.setTextColor(Color.parseColor("#" + helper.getColorSetting("invitationTextColor", getBaseContext())));
        timeIcon.setColorFilter(Color.parseColor("#" + helper.getColorSetting("invitationButtonColor", getBaseContext())), PorterDuff.Mode.SRC_ATOP);
        timeEdit.setTextColor(Color.parseColor("#" + helper.getColorSetting("invitationTextColor", getBaseContext())));
        placeIcon.setColorFilter(Color.parseColor("#" + helper.getColorSetting("invitationButtonColor", getBaseContext())), PorterDuff.Mode.SRC_ATOP);
        placeEdit.setTextColor(Color.parseColor("#" + helper.getColorSetting("invitationTextColor", getBaseContext())));
        
        // The same four values go into the map so that the next saveInvitation stores them with
        // the invitation. Nothing is written to Firestore here.
        invitationData.put("invitationBackgroundColor", helper.getColorSetting("invitationBackgroundColor", getBaseContext()));
        invitationData.put("invitationTitleColor", helper.getColorSetting("invitationTitleColor", getBaseContext()));
        invitationData.put("invitationTextColor", helper.getColorSetting("invitationTextColor", getBaseContext()));
        invitationData.put("invitationButtonColor", helper.getColorSetting("invitationButtonColor", getBaseContext()));

    }

    /**
     * Copies the map into the form and refreshes every label. setText triggers the text watchers,
     * but they save only while their field has focus, so these programmatic fills do not schedule
     * saves unless the user is editing that field at that moment.
     */
    public void populateViews() {

        titleEdit.setText(invitationData.get("title").toString());
        subtitleEdit.setText(invitationData.get("subtitle").toString());
        textEdit.setText(invitationData.get("text").toString());
        timeEdit.setText(invitationData.get("time").toString());
        placeEdit.setText(invitationData.get("place").toString());
        DebugLog.logInfo(logTag, "invitationImage:" + invitationData.get("image"));

        // When the map has an image, the cached invitationImage string is used only if it is set
        // and equal to the map's image. The middle clauses of that test can never be true inside
        // this branch, so in effect the test is just that equality. In every other case the map's
        // own URL is loaded.
        if (invitationData.get("image") != null && invitationData.get("image").toString().length() != 0) {
            if (helper.getEventString("invitationImage", getBaseContext()) != null && helper.getEventString("invitationImage", getBaseContext()).length() != 0 &&
                    (invitationData.get("image") == null || invitationData.get("image").toString().length() <= 0 ||
                            helper.getEventString("invitationImage", getBaseContext()).equals(invitationData.get("image").toString()))) {
                helper.loadImageWithCallback(helper.getEventString("invitationImage", getBaseContext()), "emptymainimagephoto", invitationImage, null, false, getBaseContext());
            } else {
                helper.loadImageWithCallback(invitationData.get("image").toString(), "emptymainimagephoto", invitationImage, null, false, getBaseContext());
            }
        } else {
            // With no image in the map, the event's main image is shown and written into the map,
            // where it is saved with the next saveInvitation; with neither, the placeholder
            // drawable is shown.
            if (helper.getEventString("mainImage", getBaseContext()) != null && helper.getEventString("mainImage", getBaseContext()).length() != 0) {
                helper.loadImageWithCallback(helper.getEventString("mainImage", getBaseContext()), "emptymainimagephoto", invitationImage, null, false, getBaseContext());
                invitationData.put("image", helper.getEventString("mainImage", getBaseContext()));
            } else {
                invitationImage.setImageDrawable(getResources().getDrawable(R.drawable.emptymainimagephoto));
            }
        }

        // The deadline, guests and kids labels also read rsvpStatus to grey themselves out, so
        // they rely on that key being present.
        updateRsvpLabel();
        updateDeadlineLabel();
        updateGuestsLabel();
        updateKidsLabel();
        updateRegistryLabel();
        refreshAppButton();

        // Put back after every redraw, because the listener may just have replaced the map with a
        // document that lacks the current language or holds an old one.
        SharedPreferences prefs = getSharedPreferences("common", Context.MODE_PRIVATE);
        invitationData.put("language", prefs.getString("language", "en"));

    }

    /**
     * Looks up every view and wires all click and text listeners; the pickers and sheets here
     * write into invitationData and then save.
     */
    public void bindViews() {

        navigationBar = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);

        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView);

        headerTitle = (TextView) findViewById(R.id.headerTitle);
        cardView = (CardView) findViewById(R.id.cardView);
        invitationImage = (ImageView) findViewById(R.id.invitationImageView);
        imageButton = (ImageButton) findViewById(R.id.imageButton);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Permission is asked for only when READ_EXTERNAL_STORAGE is denied and, on API 33
                // and up, READ_MEDIA_IMAGES is denied too. For example, API 34 with
                // READ_MEDIA_IMAGES granted goes straight to the picker, as does API 30 with
                // READ_EXTERNAL_STORAGE granted.
                if (
                        (ContextCompat.checkSelfPermission(Invitation.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                && (Build.VERSION.SDK_INT < 33 || (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(Invitation.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED))) {
                    // The system request is made only on the first try, tracked by the
                    // askedForPhotoPermission event flag; later taps show
                    // helper.showPhotoPermissionDialog instead. Below API 33 the request is for
                    // WRITE_EXTERNAL_STORAGE.
                    if (helper.getEventInt("askedForPhotoPermission", getBaseContext()) == 0) {
                        if (Build.VERSION.SDK_INT < 33) {
                            ActivityCompat.requestPermissions(Invitation.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                            helper.putEventInt("askedForPhotoPermission", 1, getBaseContext());
                        } else {
                            // The flag is set before the request on API 33 and up, so it stays set
                            // even when the request throws and the settings fallback runs.
                            helper.putEventInt("askedForPhotoPermission", 1, getBaseContext());
                            try {
                                ActivityCompat.requestPermissions(Invitation.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 101);
                            } catch (Exception exc) {
                                DebugLog.logInfo(logTag, "media 8 exc:" + exc);
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_REQUEST_MANAGE_MEDIA);
                                startActivityForResult(intent, 101);
                            }
                        }
                    } else {
                        helper.showPhotoPermissionDialog(Invitation.this);
                    }
                } else {
                    try {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(photoPickerIntent, 101);
                    } catch (ActivityNotFoundException e) {
                        DebugLog.logInfo(logTag, "media 4:" + e);
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.Upload_from_the_gallery)), 101);
                    }
                }
            }
        });

        titleEdit = (EditText) findViewById(R.id.titleEditText);
        subtitleEdit = (EditText) findViewById(R.id.subtitleEditText);
        textEdit = (EditText) findViewById(R.id.textEditText);
        timeIcon = (ImageView) findViewById(R.id.timeImageView);
        timeEdit = (EditText) findViewById(R.id.timeEditText);
        placeIcon = (ImageView) findViewById(R.id.placeImageView);
        placeEdit = (EditText) findViewById(R.id.placeEditText);

        settingTitle = (TextView) findViewById(R.id.settingTitle);
        rsvpButton = (Button) findViewById(R.id.rsvpButton);
        rsvpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The sheet lists only the options that differ from the current status. For
                // example, "enabled" offers Off and only-for-list. A status outside the three
                // known values offers all three, and a null status offers none.
                ArrayList<String> items = new ArrayList<String>();
                if (invitationData.get("rsvpStatus") != null && !invitationData.get("rsvpStatus").toString().equals("disabled")) {

                    items.add(getString(R.string.Off));
                }
                if (invitationData.get("rsvpStatus") != null && !invitationData.get("rsvpStatus").toString().equals("onlyForList")) {
                    items.add(getString(R.string.Turn_on_only_for_guests_from_the_list));
                }
                if (invitationData.get("rsvpStatus") != null && !invitationData.get("rsvpStatus").toString().equals("enabled")) {
                    items.add(getString(R.string.On));
                }

                ActionSheet dialog = new ActionSheet(Invitation.this, items);
                dialog
                        .setTitle(getString(R.string.RSVP))
                        .setCancelText(getString(R.string.Cancel))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 21, 125, 249))
                        .setTitleFont(R.font.regular)
                        .setItemFont(R.font.regular)
                        .setCancelFont(R.font.demi)
                        .show(new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(String result, int position) {

                                // The choice is matched by its localized text rather than by
                                // position, because which items appear, and in what order, depends
                                // on the current status.
                                if (result.equals(getString(R.string.Off))) {
                                    invitationData.put("rsvpStatus", "disabled");
                                } else if (result.equals(getString(R.string.Turn_on_only_for_guests_from_the_list))) {
                                    invitationData.put("rsvpStatus", "onlyForList");
                                } else if (result.equals(getString(R.string.On))) {
                                    invitationData.put("rsvpStatus", "enabled");
                                }
                                // The label changes when the listener delivers the updated
                                // document and calls populateViews, not here.
                                saveInvitation();

                            }
                        });
            }
        });
        rsvpTitle = (TextView) findViewById(R.id.rsvpTitle);
        rsvpDeadlineButton = (Button) findViewById(R.id.rsvpDeadlineButton);
        rsvpDeadlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the deadline to be a Date. Both the default from
                // initInvitationData and the listener's getDate conversion guarantee that. A new
                // picker is built on each tap so it opens on the current deadline and cannot go
                // past the wedding date.
                calendar.setTime(((Date) invitationData.get("rsvpDeadline")));
                deadlinePicker = new DatePickerDialog(Invitation.this, Invitation.this, calendar.get(1), calendar.get(2), calendar.get(5));
                deadlinePicker.getDatePicker().setMaxDate(weddingDate.getTime());

                deadlinePicker.show();
            }
        });
        rsvpDeadlineTitle = (TextView) findViewById(R.id.rsvpDeadlineTitle);
        rsvpGuestsButton = (Button) findViewById(R.id.rsvpGuestsButton);
        rsvpGuestsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A fixed set of choices; the selected label is parsed straight back into an int,
                // so every item must stay a plain number.
                ArrayList<String> items = new ArrayList<String>();
                items.add("0");
                items.add("1");
                items.add("2");
                items.add("3");
                items.add("5");
                items.add("9");

                ActionSheet dialog = new ActionSheet(Invitation.this, items);
                dialog
                        .setTitle(getString(R.string.Number_of_additional_guests))
                        .setCancelText(getString(R.string.Cancel))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 21, 125, 249))
                        .setTitleFont(R.font.regular)
                        .setItemFont(R.font.regular)
                        .setCancelFont(R.font.demi)
                        .show(new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(String result, int position) {
                                invitationData.put("rsvpGuests", Integer.parseInt(result));
                                saveInvitation();
                            }
                        });

            }
        });
        rsvpGuestsTitle = (TextView) findViewById(R.id.rsvpGuestsTitle);
        rsvpKidsButton = (Button) findViewById(R.id.rsvpKidsButton);
        rsvpKidsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ArrayList<String> items = new ArrayList<String>();
                items.add("0");
                items.add("1");
                items.add("2");
                items.add("3");
                items.add("5");
                items.add("9");

                ActionSheet dialog = new ActionSheet(Invitation.this, items);
                dialog
                        .setTitle(getString(R.string.Number_of_kids))
                        .setCancelText(getString(R.string.Cancel))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 21, 125, 249))
                        .setTitleFont(R.font.regular)
                        .setItemFont(R.font.regular)
                        .setCancelFont(R.font.demi)
                        .show(new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(String result, int position) {
                                invitationData.put("rsvpKids", Integer.parseInt(result));
                                saveInvitation();
                            }
                        });

            }
        });
        rsvpKidsTitle = (TextView) findViewById(R.id.rsvpKidsTitle);
        registryButton = (Button) findViewById(R.id.registryButton);
        registryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ArrayList<String> items = new ArrayList<String>();

                // The sheet lists only statuses other than the current one. Turn off ads also
                // requires Google Play Services, so without them a user on "ads" sees only the
                // gift-list option.
                if (invitationData.get("registryStatus") != null && !invitationData.get("registryStatus").toString().equals("ads")) {
                    items.add(getString(R.string.Turn_on_ads));
                }
                if (invitationData.get("registryStatus") != null && !invitationData.get("registryStatus").toString().equals("noAds") && CommonUtils.isPlayServicesAvailable(getBaseContext())) {
                    items.add(getString(R.string.Turn_off_ads));
                }
                if (invitationData.get("registryStatus") != null && !invitationData.get("registryStatus").toString().equals("registry")) {
                    items.add(getString(R.string.Show_the_gift_list));
                }

                ActionSheet dialog = new ActionSheet(Invitation.this, items);
                dialog
                        .setTitle(getString(R.string.Wishlist))
                        .setCancelText(getString(R.string.Cancel))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 21, 125, 249))
                        .setTitleFont(R.font.regular)
                        .setItemFont(R.font.regular)
                        .setCancelFont(R.font.demi)
                        .show(new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(String result, int position) {
                                if (result.equals(getString(R.string.Turn_on_ads)))  {
                                    invitationData.put("registryStatus", "ads");
                                    saveInvitation();
                                } else if (result.equals(getString(R.string.Turn_off_ads)))  {

                                    // parseBoolean of toString() accepts the flag whether it is
                                    // stored as a Boolean or as the string "true". A purchase
                                    // already recorded switches the status with no billing step.
                                    if (invitationData.get("noAdsPurchased") != null && Boolean.parseBoolean(invitationData.get("noAdsPurchased").toString())) {
                                        invitationData.put("registryStatus", "noAds");
                                        saveInvitation();
                                    } else {
                                        // The dialog and touch block stay up until billing
                                        // callback b or c, or onResume, removes them. l0 gets this
                                        // activity and the product id.
                                        loadingDialog = new Dialog(Invitation.this);
                                        helper.showLoadingDialog(getResources().getString(R.string.Loading), loadingDialog, getBaseContext());
                                        helper.blockTouches(getWindow());
                                        billingHelper.l0(Invitation.this, "weddi.invitation.noads");
                                        analytics.logEvent("invitation_no_ads_start", null);
                                    }
                                } else if (result.equals(getString(R.string.Show_the_gift_list))) {
                                    
                                    // A true value from an earlier snapshot switches to the gift
                                    // list at once, without re-querying.
                                    if (registryReady) {
                                        invitationData.put("registryStatus", "registry");
                                        saveInvitation();
                                    } else {
                                        // The newest five gifts by addedDate are requested, so
                                        // exactly five documents means at least five gifts exist.
                                        // The listener stays attached, so if gifts are added later
                                        // while this screen is open, reaching five switches the
                                        // status and saves without another tap.
                                        if (registryListener == null) {
                                            registryListener = firestore.collection("events").document("event" + eventId).collection("registry")
                                                    .orderBy("addedDate", Query.Direction.DESCENDING).limit(5).addSnapshotListener(new EventListener<QuerySnapshot>() {
                                                @Override
                                                public void onEvent(QuerySnapshot value,
                                                              FirebaseFirestoreException e) {
                                                    if (e != null || value == null) {
                                                        //no value
                                                        helper.showAlertToast(getString(R.string.Please_add_at_least_5_gifts_to_your_gift_list_in_the_Purchases_tab), getBaseContext());
                                                        DebugLog.logError(logTag, "Listen failed.", e);
                                                        return;
                                                    }
                                                    if (value.getDocuments().size() == 5) {
                                                        registryReady = true;
                                                        invitationData.put("registryStatus", "registry");
                                                        saveInvitation();
                                                    } else {
                                                        registryReady = false;
                                                        helper.showAlertToast(getString(R.string.Please_add_at_least_5_gifts_to_your_gift_list_in_the_Purchases_tab), getBaseContext());
                                                    }
                                                }
                                            });
                                        } else {
                                            // The listener is already attached but has not seen
                                            // five gifts, so only the reminder is shown.
                                            helper.showAlertToast(getString(R.string.Please_add_at_least_5_gifts_to_your_gift_list_in_the_Purchases_tab), getBaseContext());
                                        }
                                    }

                                }
                            }
                        });
            }
        });
        registryTitle = (TextView) findViewById(R.id.registryTitle);
        sendTitle = (TextView) findViewById(R.id.sendTitle);
        inviteFromListLayout = (RelativeLayout) findViewById(R.id.inviteFromListLayout);
        inviteFromListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (userId == 1) {
                    return;
                }

                // If the document has not arrived yet, the current map is merged into Firestore
                // first, so the invitation document exists before the guest list is opened.
                if (!dataLoaded) {
                    saveInvitation();
                }
                Intent intent = new Intent(Invitation.this, Guests.class);
                intent.putExtra("invitation", true);
                startActivity(intent);

            }
        });
        inviteFromListTitle = (TextView) findViewById(R.id.inviteFromListTitle);
        inviteNewGuestLayout = (RelativeLayout) findViewById(R.id.inviteNewGuestLayout);
        inviteNewGuestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (userId == 1) {
                    return;
                }

                if (!dataLoaded) {
                    saveInvitation();
                }

                // A stored invitationUrl wins; otherwise a built-in base is used. The shared text
                // is that base followed directly by registryCode, so the base must end where the
                // code should begin.
                String invitationUrl = helper.getEventString("invitationUrl", getBaseContext());
                if (invitationUrl == null || invitationUrl.length() == 0) {
                    invitationUrl = "https://invitations.example/invitation/";
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, invitationUrl + registryCode);
                sendIntent.setType("text/plain");
                // The chooser gets an empty title. The invitedGuest flag below is set as soon as
                // the chooser opens, whether or not anything is actually sent.
                startActivity(Intent.createChooser(sendIntent, ""));

                analytics.logEvent("Invitation_shared", null);
                analytics.setUserProperty("invitation_shared", "Yes");

                helper.putEventInt("invitedGuest", 1, getBaseContext());
            }
        });
        inviteNewGuestTitle = (TextView) findViewById(R.id.inviteNewGuestTitle);
        previewLayout = (RelativeLayout) findViewById(R.id.previewLayout);
        previewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the data is loaded, the link opens at once. The same link is built again in
                // showPreview for the waiting path.
                if (dataLoaded) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String invitationUrl = helper.getEventString("invitationUrl", getBaseContext());
                    if (invitationUrl == null || invitationUrl.length() == 0) {
                        invitationUrl = "https://invitations.example/invitation/";
                    }
                    intent.setData(Uri.parse(invitationUrl + registryCode));
                    startActivity(intent);
                } else {
                    //wait for dataLoaded to become true
                    previewHandler.removeCallbacksAndMessages(null);
                    saveInvitation();
                    loadingDialog = new Dialog(Invitation.this);
                    helper.showLoadingDialog(getResources().getString(R.string.Loading), loadingDialog, getBaseContext());
                    helper.blockTouches(getWindow());

                    previewHandler.postDelayed(new Runnable() {
                        public void run() {
                            showPreview();
                        }
                    }, 2000);
                }
            }
        });
        previewTitle = (TextView) findViewById(R.id.previewTitle);
        footerLabel = (TextView) findViewById(R.id.footerLabel);
        ImageView appImage = (ImageView) findViewById(R.id.appImageView);
        appTitle = (TextView) findViewById(R.id.appTitle);
        appButton = (Button) findViewById(R.id.appButton);
        appButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getPackageInfo throws NameNotFoundException when the companion package is
                // missing, and that case opens its store page in a viewer instead of launching it.
                PackageManager pkManager = getPackageManager();
                try {
                    pkManager.getPackageInfo("com.mivedor.wedding", 0);
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.mivedor.wedding");
                    startActivity(launchIntent);
                } catch (PackageManager.NameNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mivedor.wedding")));
                    DebugLog.logInfo(logTag, "PackageManager exc:" + e);
                }
            }
        });

        // Fonts are set by name through the helper; the button rounding uses a radius of 15.
        helper.setFont(headerTitle, "regular", getBaseContext());
        helper.setFont(titleEdit, "recoleta-sb", getBaseContext());
        helper.setFont(subtitleEdit, "bold", getBaseContext());
        helper.setFont(textEdit, "regular", getBaseContext());
        helper.setFont(timeEdit, "bold", getBaseContext());
        helper.setFont(placeEdit, "bold", getBaseContext());
        helper.setFont(settingTitle, "recoleta-m", getBaseContext());
        helper.setFont(rsvpButton, "demi", getBaseContext());
        helper.setFont(rsvpTitle, "regular", getBaseContext());
        helper.setFont(rsvpDeadlineButton, "demi", getBaseContext());
        helper.setFont(rsvpDeadlineTitle, "regular", getBaseContext());
        helper.setFont(rsvpGuestsButton, "demi", getBaseContext());
        helper.setFont(rsvpGuestsTitle, "regular", getBaseContext());
        helper.setFont(rsvpKidsButton, "demi", getBaseContext());
        helper.setFont(rsvpKidsTitle, "regular", getBaseContext());
        helper.setFont(registryButton, "demi", getBaseContext());
        helper.setFont(registryTitle, "regular", getBaseContext());
        helper.setFont(sendTitle, "recoleta-m", getBaseContext());
        helper.setFont(inviteFromListTitle, "demi", getBaseContext());
        helper.setFont(inviteNewGuestTitle, "demi", getBaseContext());
        helper.setFont(previewTitle, "demi", getBaseContext());
        helper.setFont(footerLabel, "regular", getBaseContext());
        helper.setFont(appTitle, "demi", getBaseContext());
        helper.setFont(appButton, "demi", getBaseContext());
        helper.setRoundedButton(appButton, 15);

        // The five text watchers all follow the same rule. Only while their field has focus do
        // they copy the full text into the map and restart the debounce, which keeps
        // populateViews' setText calls from causing saves.
        titleEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (titleEdit.hasFocus()) {
                    invitationData.put("title", titleEdit.getText().toString());
                    scheduleSave();
                }
            }
        });
        subtitleEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (subtitleEdit.hasFocus()) {
                    invitationData.put("subtitle", subtitleEdit.getText().toString());
                    scheduleSave();
                }
            }
        });

        textEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (textEdit.hasFocus()) {
                    invitationData.put("text", textEdit.getText().toString());
                    scheduleSave();
                }
            }
        });

        timeEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (timeEdit.hasFocus()) {
                    invitationData.put("time", timeEdit.getText().toString());
                    scheduleSave();
                }
            }
        });

        placeEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (placeEdit.hasFocus()) {
                    invitationData.put("place", placeEdit.getText().toString());
                    scheduleSave();
                }
            }
        });

    }

    /**
     * Switches the label to an uppercase Open when the companion package is installed; otherwise
     * it keeps the layout's text. A missing package is only logged.
     */
    public void refreshAppButton() {
        try {
            getPackageManager().getPackageInfo("com.mivedor.wedding", 0);
            appButton.setText(getString(R.string.Open).toUpperCase());

        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logInfo(logTag, "PackageManager exc:" + e);
        }
    }

    /**
     * Debounces saves to one every 3000 ms of quiet. For example, keystrokes at 0 s, 1 s and 2 s
     * leave a single save at 5 s, because each call removes the previous pending save.
     */
    public void scheduleSave() {
        saveHandler.removeCallbacksAndMessages(null);
        saveHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveInvitation();
            }
        }, 3000);
    }

    /**
     * Pending debounced saves are cancelled because this write already carries the latest map.
     * SetOptions.merge keeps fields in the stored document that the map lacks. A failed write
     * shows an error toast, and the map keeps the unsaved values for the next save.
     */
    public void saveInvitation() {

        saveHandler.removeCallbacksAndMessages(null);
        firestore.collection("events").document("event" + eventId).collection("details").document("invitation")
                .set(invitationData, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        analytics.logEvent("invitation_changed", null);
                        analytics.setUserProperty("invitation_changed", "Yes");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                        DebugLog.logError(logTag, "Error updating document", e);
                    }
                });

    }

    /**
     * Request code 101 covers every image route (pick, get-content and the media settings screen).
     * Any other code and a null bitmap from ImagePicker.getImageFromResult are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {

        super.onActivityResult(requestCode, resultCode, returnIntent);
        DebugLog.logInfo(logTag, "on result:" + resultCode + " " + returnIntent);

        if (requestCode == 101) {
            Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, returnIntent);
            if (bitmap != null) {

                // The picked bitmap is shown right away, before scaling and upload, and the
                // loading dialog covers the upload that follows.
                invitationImage.setImageBitmap(bitmap);
                loadingDialog = new Dialog(Invitation.this);
                helper.showLoadingDialog(getResources().getString(R.string.Loading), loadingDialog, getBaseContext());
                helper.blockTouches(getWindow());

                // A fixed storage path per event, so each new picture replaces the previous
                // invitation image in storage.
                String locImgFilePath = "events/event" + eventId + "/images/invitation.jpg";
                StorageReference imageRef = storageRef.child(locImgFilePath);
                bitmap = helper.scaleBitmap(bitmap, 800, 800);
                ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
                File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
                // The local temporary file also has a fixed name, so every pick overwrites it. It
                // is written at JPEG quality 85 before the upload reads it.
                File mypath = new File(directory, "invitation.jpg");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(mypath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The content type is set explicitly because the uploaded file is a plain local
                // JPEG.
                StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
                metadataBuilder.setContentType("image/jpg");
                StorageMetadata metadata = metadataBuilder.build();

                // Uploads the temporary file, then chains a request for its download URL. The
                // failure branch rethrows the upload's exception, so the chained task fails and no
                // download URL is requested.
                imageRef.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metadata)
                        .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                                if (!task.isSuccessful()) {
                                    loadingDialog.dismiss();
                                    helper.unblockTouches(getWindow());
                                    helper.showImageUploadError(getBaseContext());
                                    DebugLog.logError(logTag, "Error updating document", task.getException());

                                    throw task.getException();
                                }

                                return imageRef.getDownloadUrl();
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(Task<Uri> task) {
                                if (task.isSuccessful()) {
                                    DebugLog.logInfo(logTag, "metadata: " + (task.getResult()));
                                    String image = task.getResult().toString();
                                    // The download URL becomes the map's image and is saved before
                                    // the dialog closes; the listener then redraws the view from
                                    // the stored document.
                                    invitationData.put("image", image);
                                    saveInvitation();
                                    loadingDialog.dismiss();
                                    helper.unblockTouches(getWindow());
                                } else {
                                    loadingDialog.dismiss();
                                    helper.unblockTouches(getWindow());
                                    helper.showImageUploadError(getBaseContext());
                                    DebugLog.logError(logTag, "Error updating document", task.getException());
                                }
                            }
                        });

            }
        }

    }

    /**
     * Only onlyForList and enabled count as on, both shown in green; any other value, including
     * disabled, shows the grey off label.
     */
    public void updateRsvpLabel() {
        if (invitationData.get("rsvpStatus").toString().equals("onlyForList")) {
            rsvpButton.setText(getString(R.string.RSVP_is_only_for_guests_from_the_list));
            rsvpButton.setTextColor(getResources().getColor(R.color.green));
        } else if (invitationData.get("rsvpStatus").toString().equals("enabled")) {
            rsvpButton.setText(getString(R.string.RSVP_is_on));
            rsvpButton.setTextColor(getResources().getColor(R.color.green));
        } else {
            rsvpButton.setText(getString(R.string.RSVP_is_off));
            rsvpButton.setTextColor(getResources().getColor(R.color.lightGray));
        }
    }

    /**
     * The deadline and wedding date are compared as formatted strings, so the same calendar day
     * counts as equal even when the times differ. Equal shows the wedding date in grey. A
     * different day shows the deadline in green, or grey while RSVP is off.
     */
    public void updateDeadlineLabel() {

        if (invitationData.get("rsvpDeadline") != null && invitationData.get("rsvpDeadline").toString().length() != 0 &&
                !dateFormat.format(invitationData.get("rsvpDeadline")).equals(dateFormat.format(weddingDate))) {
            rsvpDeadlineButton.setText(getString(R.string.deadline1) +
                    dateFormat.format(invitationData.get("rsvpDeadline")) +
                    getString(R.string.deadline2));
            rsvpDeadlineButton.setTextColor(getResources().getColor(R.color.green));

            if (!invitationData.get("rsvpStatus").toString().equals("onlyForList") &&
                    !invitationData.get("rsvpStatus").toString().equals("enabled")) {
                rsvpDeadlineButton.setTextColor(getResources().getColor(R.color.lightGray));
            }
        } else {

            DebugLog.logInfo(logTag, "equal");
            rsvpDeadlineButton.setText(getString(R.string.deadline1) +
                    dateFormat.format(weddingDate) +
                    getString(R.string.deadline2));
            rsvpDeadlineButton.setTextColor(getResources().getColor(R.color.lightGray));
        }

    }

    /**
     * Firestore hands numbers back as Long, so the value goes through toString() and
     * Integer.parseInt; for example 3L becomes "3" and then 3. Zero or a missing value shows the
     * grey No guests label.
     */
    public void updateGuestsLabel() {
        if (invitationData.get("rsvpGuests") != null && Integer.parseInt(invitationData.get("rsvpGuests").toString()) != 0) {
            rsvpGuestsButton.setText(getString(R.string.extraguests1) +
                    invitationData.get("rsvpGuests").toString() +
                    getString(R.string.extraguests2));
            rsvpGuestsButton.setTextColor(getResources().getColor(R.color.green));

            if (!invitationData.get("rsvpStatus").toString().equals("onlyForList") &&
                    !invitationData.get("rsvpStatus").toString().equals("enabled")) {
                rsvpGuestsButton.setTextColor(getResources().getColor(R.color.lightGray));
            }
        } else {
            rsvpGuestsButton.setText(getString(R.string.No_guests));
            rsvpGuestsButton.setTextColor(getResources().getColor(R.color.lightGray));
        }

    }

    /**
     * Same rules as the guests label: zero or missing gives grey No kids, any other count is green
     * unless RSVP is off.
     */
    public void updateKidsLabel() {
        if (invitationData.get("rsvpKids") != null && Integer.parseInt(invitationData.get("rsvpKids").toString()) != 0) {
            rsvpKidsButton.setText(getString(R.string.kidsplus1) +
                    invitationData.get("rsvpKids").toString() +
                    getString(R.string.kidsplus2));
            rsvpKidsButton.setTextColor(getResources().getColor(R.color.green));

            if (!invitationData.get("rsvpStatus").toString().equals("onlyForList") &&
                    !invitationData.get("rsvpStatus").toString().equals("enabled")) {
                rsvpKidsButton.setTextColor(getResources().getColor(R.color.lightGray));
            }
        } else {
            rsvpKidsButton.setText(getString(R.string.No_kids));
            rsvpKidsButton.setTextColor(getResources().getColor(R.color.lightGray));
        }

    }

    /**
     * registry and noAds are shown in green; any other value, including the default ads, shows the
     * neutral dark label.
     */
    public void updateRegistryLabel() {
        if (invitationData.get("registryStatus").toString().equals("registry")) {
            registryButton.setText(getString(R.string.The_gift_list_is_shown));
            registryButton.setTextColor(getResources().getColor(R.color.green));
        } else if (invitationData.get("registryStatus").toString().equals("noAds")) {
            registryButton.setText(getString(R.string.Ads_off));
            registryButton.setTextColor(getResources().getColor(R.color.green));
        } else {
            registryButton.setText(getString(R.string.Ads_can_be_displayed));
            registryButton.setTextColor(getResources().getColor(R.color.darkText));
        }
    }

    /**
     * The month from DatePicker is zero-based, like Calendar's. Only the date is changed, so the
     * time of day left in calendar by the deadline button's setTime is kept in the stored
     * deadline.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        calendar.set(year, month, day);
        Date date = calendar.getTime();
        invitationData.put("rsvpDeadline", date);
        saveInvitation();
    }

    /**
     * Retries only while the data is not loaded and fewer than two retries have been used. After
     * that, it opens the link whatever the state, using the code and URL cached at that moment.
     */
    public void showPreview() {
        //wait for dataLoaded to become true

        if (!dataLoaded && previewRetries < 2) {
            previewRetries++;
            previewHandler.postDelayed(new Runnable() {
                public void run() {
                    showPreview();
                }
            }, 2000);

            return;
        }

        // The dialog and touch block are removed before the viewer starts, so a missing viewer
        // leaves only the error toast on screen.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        helper.unblockTouches(getWindow());
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String invitationUrl = helper.getEventString("invitationUrl", getBaseContext());
            if (invitationUrl == null || invitationUrl.length() == 0) {
                invitationUrl = "https://invitations.example/invitation/";
            }
            intent.setData(Uri.parse(invitationUrl + registryCode));
            startActivity(intent);
            analytics.logEvent("Invitation_previewed", null);
            analytics.setUserProperty("invitation_previewed", "Yes");

        } catch (ActivityNotFoundException exc) {
            DebugLog.logInfo(logTag, "preview exc:" + exc);
            helper.showErrorToast(getResources().getString(R.string.An_error_has_occurred), getBaseContext());
        }

    }

    /**
     * n0 runs before super.onDestroy. The three snapshot listeners are removed, so no further
     * Firestore callbacks reach this activity's views.
     */
    @Override
    public void onDestroy() {
        if (billingHelper != null) {
            billingHelper.n0();
        }
        super.onDestroy();

        if (detailsListener != null) {
            detailsListener.remove();
        }
        if (guestsListener != null) {
            guestsListener.remove();
        }
        if (registryListener != null) {
            registryListener.remove();
        }

    }

    /**
     * Every return to the foreground closes any loading dialog and restores touches. This covers
     * coming back from the billing screen, the share chooser, the preview viewer or the image
     * picker.
     */
    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logInfo(logTag, "on Resume");
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        helper.unblockTouches(getWindow());
    }

}
