/*
 * Shows the wedding shopping list and the wishlist on two tabs, each with a horizontal list of the
 * newest items and a horizontal list of idea groups, and walks the user through a two-step
 * registry onboarding on the wishlist tab. onCreate reads the event number, user id, country and
 * registry state from preferences; onViewCreated wires the views, builds the two tabs and calls
 * loadShoppingData, which attaches four Firestore snapshot listeners and makes one-off reads and
 * callable-function requests. Every listener callback rebuilds its list field and calls
 * refreshLists, which hands the selected tab's lists to the two adapters and, on the wishlist tab,
 * lets showOnboarding pick an onboarding step or the list from the registryStatus string. The
 * registry, confirm and decline controls change registryStatus, redraw the screen and persist the
 * status through saveRegistryStatus, while item snapshots also drive scheduleNotifications for
 * local reminders.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;
import com.mivedor.wedding.planner.organizer.CommonUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * View fields stay null until onViewCreated runs, and every refresh method reads tabLayout, so
 * refreshLists, showOnboarding and the list refreshers may only run once the view exists; the
 * listeners that call them are attached at the end of onViewCreated.
 */
public class ShoppingFragment extends Fragment {
    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton addButton;
    TabLayout tabLayout;
    TextView titleText;
    Button shareButton;
    RecyclerView shoppingList;
    TextView ideasTitle;
    RecyclerView ideasList;
    RelativeLayout onboardingLayout;
    TextView onboardingHeader;
    ImageView onboardingImage;
    TextView onboardingStepLabel;
    TextView onboardingTitle;
    TextView onboardingLabel;
    Button onboardingButton;
    ProgressBar onboardingProgress;
    Button confirmButton;
    TextView footerLabel;
    SharedPreferences prefs;
    /**
     * Lowercase country code read in onCreate from the "common" preferences, default "us"; it
     * picks the registry domain suffix and is sent to the getRegistryTag function.
     */
    String country = "us";
    /**
     * Carries the delayed onboarding redraw posted by the registry button; onResume clears
     * everything queued on it.
     */
    Handler handler = new Handler();
    /**
     * Onboarding step as a string: showOnboarding handles "", "registryMightBeCreated",
     * "registryCreated", "itemMightBeAdded" and the final values "itemAdded", "registryDeclined"
     * and "registryOff". onCreate turns an empty stored value into "registryOff".
     */
    String registryStatus;
    /**
     * Tag added to the registry URL; replaced by a non-empty value from getRegistryTag and stored
     * per event.
     */
    String registryTag;
    /**
     * Appended to "event" to form the Firestore document id, so "7" reads events/event7; an empty
     * value yields the id "event".
     */
    String eventNumber;
    /**
     * Newest shopping items, at most three, plus one marker map whose "type" is "empty" or "more";
     * each snapshot assigns a new list object instead of editing this one.
     */
    List<Map<String, Object>> shoppingItems = new ArrayList<Map<String, Object>>();
    /**
     * Shared idea groups for the shopping tab, ordered by their "number" field and carrying their
     * document id under "id".
     */
    List<Map<String, Object>> shoppingGroups = new ArrayList<Map<String, Object>>();
    /**
     * Same shape as shoppingItems for the event's registry collection, including the "empty" or
     * "more" marker.
     */
    List<Map<String, Object>> registryItems = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> registryGroups = new ArrayList<Map<String, Object>>();
    /**
     * Read from the "profile" preferences with default 0; the value 3 enables the remote registry
     * calls and saving, and 2 or 3 allows the share button.
     */
    int userId = 0;
    /**
     * Whole-number formatter in the app language, set up in onCreate.
     */
    NumberFormat numberFormat;
    /**
     * Both lists scroll horizontally; these managers are attached to the RecyclerViews in
     * onViewCreated.
     */
    LinearLayoutManager shoppingLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
    ShoppingItemAdapter shoppingListAdapter;
    LinearLayoutManager ideasLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
    IdeaAdapter ideasAdapter;
    /**
     * Linear snap helper whose snap distance scrollIdeasToPosition uses to center an idea item.
     */
    SnapHelper snapHelper;
    String logTag = "Shopping";
    CommonUtils commonPrefs = new CommonUtils();
    FirebaseFirestore firestore;
    private FirebaseFunctions functions;
    private FirebaseAnalytics analytics;
    /**
     * Currency name cached per event; refreshed from the event profile when no currency symbol is
     * stored.
     */
    String currency = "";
    /**
     * Registrations kept so the snapshot listeners can be detached when the view or fragment is
     * destroyed.
     */
    ListenerRegistration shoppingListener;
    ListenerRegistration shoppingGroupsListener;
    ListenerRegistration registryListener;
    ListenerRegistration registryGroupsListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Event number and user id come from the private "profile" preferences; absent values give
        // "" and 0.
        prefs = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");
        userId = prefs.getInt("userId", 0);

        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        analytics = FirebaseAnalytics.getInstance(getActivity());

        commonPrefs.getEventString("amazonCountry", getActivity());
        commonPrefs.getEventString("marketCountry", getActivity());
        // A missing registry status becomes "registryOff", which both stops loadShoppingData from
        // calling the remote registry functions and makes showOnboarding show the plain wishlist.
        registryStatus = commonPrefs.getEventString("registryStatus", getActivity());
        registryTag = commonPrefs.getEventString("registryTag", getActivity());
        if (registryStatus == null || registryStatus.length() == 0) {
            registryStatus = "";
            registryStatus = "registryOff";
        }
        // Without a stored tag, a fixed default string goes into the registry URL until
        // getRegistryTag returns one.
        if (registryTag == null || registryTag.length() == 0)
            registryTag = "YOUR_ASSOCIATE_TAG";
        SharedPreferences commonPreferences = getActivity().getSharedPreferences("common", Context.MODE_PRIVATE);
        // Lowercased so the comparisons with "gb", "de" and the other codes in the registry button
        // match whatever case was stored.
        country = commonPreferences.getString("country", "us").toLowerCase();
        currency = commonPrefs.getEventString("currency", getActivity());
        Calendar.getInstance();
        // Zero fraction digits make numbers print whole: 1234.6 formats as 1,235 in an English
        // locale.
        numberFormat = NumberFormat.getNumberInstance(new Locale(commonPrefs.getLanguage(getActivity())));
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        snapHelper = new androidx.recyclerview.widget.LinearSnapHelper();
        snapHelper.attachToRecyclerView(ideasList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false, so the returned view is added to parent by the
        // fragment machinery, not here.
        return inflater.inflate(com.mivedor.wedding.planner.organizer.R.layout.shopping, parent, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        navigationBar = (LinearLayout) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.navigation);
        navigationTitle = (TextView) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.navigationTitle);

        addButton = (ImageButton) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent shoppingItemIntent = new Intent(getActivity(), ItemAdd.class);
                // The "type" follows the selected tab: position 0 sends "shopping", position 1
                // "registry". The cast to HashMap is what lets putExtra store the map as a
                // Serializable.
                Map<String, Object> itemMap = new HashMap<String, Object>();
                if (tabLayout.getSelectedTabPosition() == 0) {
                    itemMap.put("type", "shopping");
                } else if (tabLayout.getSelectedTabPosition() == 1) {
                    itemMap.put("type", "registry");
                }
                shoppingItemIntent.putExtra("itemMap", (HashMap) itemMap);
                getActivity().startActivity(shoppingItemIntent);
            }
        });

        // Assigned after the add button listener is set; that listener reads tabLayout only on
        // click, when it is already assigned.
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);

        titleText = (TextView) v.findViewById(R.id.myTitle);

        shareButton = (Button) v.findViewById(R.id.shareButton);
        // Opens the Share screen; refreshLists and showOnboarding decide when this button is
        // visible.
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent shareIntent = new Intent(getActivity(), Share.class);
                getActivity().startActivity(shareIntent);
            }
        });
        commonPrefs.setRoundedButton(shareButton, 10);

        shoppingList = (RecyclerView) v.findViewById(R.id.myListView);
        // Fixed size lets the RecyclerView skip resizing itself when the adapter contents change.
        shoppingList.setHasFixedSize(true);
        shoppingList.setVerticalScrollBarEnabled(false);
        shoppingList.setLayoutManager(shoppingLayoutManager);

        ideasTitle = (TextView) v.findViewById(R.id.ideasTitle);

        ideasList = (RecyclerView) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.ideasListView);
        ideasList.setHasFixedSize(true);
        ideasList.setVerticalScrollBarEnabled(false);
        ideasList.setLayoutManager(ideasLayoutManager);

        onboardingLayout = (RelativeLayout) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.onboardingLayout);
        onboardingHeader = (TextView) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.onboardingHeaderTitle);

        onboardingImage = (ImageView) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.onboardingImageView);
        onboardingStepLabel = (TextView) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.onboardingStepLabel);
        onboardingTitle = (TextView) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.onboardingTitle);
        onboardingLabel = (TextView) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.onboardingLabel);
        onboardingButton = (Button) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.onboardingButton);
        // Advances the registry onboarding: opens the registry web page for the user's country,
        // moves the status one "might be" step forward, schedules a redraw after 10 seconds and
        // saves the status.
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Launch registry
                commonPrefs.showLoadingButton(onboardingButton, onboardingProgress, 255, 255, 255);
                // Country to domain suffix: unlisted countries keep "com"; "cz", "nl", "pl" and
                // "tr" share "de" and add a language parameter, so "nl" gives the suffix "de" with
                // "&language=nl_NL".
                String amazonDomain = "com";
                String languageUrl = "";
                if (country.equals("gb")) {
                    amazonDomain = "co.uk";
                } else if (country.equals("de")) {
                    amazonDomain = "de";
                } else if (country.equals("fr")) {
                    amazonDomain = "fr";
                } else if (country.equals("es")) {
                    amazonDomain = "es";
                } else if (country.equals("it")) {
                    amazonDomain = "it";
                } else if (country.equals("cz")) {
                    amazonDomain = "de";
                    languageUrl = "&language=cs_CZ";
                } else if (country.equals("nl")) {
                    amazonDomain = "de";
                    languageUrl = "&language=nl_NL";
                } else if (country.equals("pl")) {
                    amazonDomain = "de";
                    languageUrl = "&language=pl_PL";
                } else if (country.equals("tr")) {
                    amazonDomain = "de";
                    languageUrl = "&language=tr_TR";
                } else if (country.equals("ca")) {
                    amazonDomain = "ca";
                } else if (country.equals("mx")) {
                    amazonDomain = "com.mx";
                }
                Intent myRegistryIntent = new Intent(Intent.ACTION_VIEW);
                // The tag goes into the "tag" query parameter, and the optional language parameter
                // is appended after it.
                myRegistryIntent.setData(Uri.parse("https://www.amazon." + amazonDomain + "/wedding?tag=" + registryTag + languageUrl));
                startActivity(myRegistryIntent);
                // Moves forward only from the points where an action is pending: "" becomes
                // "registryMightBeCreated" and "registryCreated" becomes "itemMightBeAdded"; a
                // status already in a "might be" step is kept, so a second tap does not skip a
                // step.
                if (registryStatus == null || registryStatus.length() == 0) {
                    registryStatus = "registryMightBeCreated";
                }
                if (registryStatus.equals("registryCreated")) {
                    registryStatus = "itemMightBeAdded";
                }

                // Redraws the onboarding after 10000 ms, which reveals the confirm button for the
                // new "might be" status; onResume drops this callback when the user returns sooner
                // and redraws itself on the wishlist tab.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showOnboarding();
                    }
                }, 10000L);

                // Saved after the status change so the new value reaches the preferences and, for
                // userId 3, the server.
                saveRegistryStatus();
            }
        });
        onboardingProgress = (ProgressBar) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.onboardingPB);

        confirmButton = (Button) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            // Confirms the pending step. The two checks run in order, but the first one's target
            // is not the second one's source, so one tap moves "registryMightBeCreated" to
            // "registryCreated" or "itemMightBeAdded" to "itemAdded", never both.
            public void onClick(View view) {
                commonPrefs.hideLoadingButton(onboardingButton, onboardingProgress, 255, 255, 255);
                if (registryStatus.equals("registryMightBeCreated")) {
                    registryStatus = "registryCreated";
                }
                if (registryStatus.equals("itemMightBeAdded")) {
                    registryStatus = "itemAdded";
                }
                showOnboarding();
                saveRegistryStatus();
            }
        });

        footerLabel = (TextView) v.findViewById(com.mivedor.wedding.planner.organizer.R.id.footerLabel);
        footerLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Decline this offer
                registryStatus = "registryDeclined";
                showOnboarding();
                saveRegistryStatus();
            }
        });

        commonPrefs.setFont(titleText, "recoleta-m", getActivity());
        commonPrefs.setFont(shareButton, "demi", getActivity());
        commonPrefs.setFont(ideasTitle, "recoleta-m", getActivity());
        commonPrefs.setFont(onboardingHeader, "demi", getActivity());
        commonPrefs.setFont(onboardingStepLabel, "demi", getActivity());
        commonPrefs.setFont(onboardingTitle, "demi", getActivity());
        commonPrefs.setFont(onboardingLabel, "regular", getActivity());
        commonPrefs.setFont(onboardingButton, "demi", getActivity());
        commonPrefs.setFont(confirmButton, "demi", getActivity());
        commonPrefs.setFont(footerLabel, "regular", getActivity());
        commonPrefs.setRoundedButton(onboardingButton, 20);

        commonPrefs.setTabFonts(tabLayout, getActivity());
        commonPrefs.setTabColors(tabLayout, getActivity());
        commonPrefs.setupNavBar(navigationBar, navigationTitle, null, addButton, null, "edit", getActivity());

        navigationTitle.setText(R.string.Purchases);

        // Starts from an empty set and adds exactly two tabs; every position test in this class
        // assumes 0 is the shopping list and 1 the wishlist.
        tabLayout.removeAllTabs();
        TabLayout.Tab shoppingTab = tabLayout.newTab();
        shoppingTab.setText(R.string.Shopping_list);
        tabLayout.addTab(shoppingTab);
        TabLayout.Tab wishlistTab = tabLayout.newTab();
        wishlistTab.setText(R.string.Wishlist);
        tabLayout.addTab(wishlistTab);
        tabLayout.getTabAt(0).select();
        // Gives each tab its own TextView, inflated from the selected-style layout for the
        // selected tab and from the other layout for the rest; the selection listener later only
        // recolors these views.
        for (int index = 0; index < tabLayout.getTabCount(); index++) {
            TextView tabTextView;
            if (tabLayout.getSelectedTabPosition() == index) {
                tabTextView = (TextView) LayoutInflater.from(getActivity()).inflate(com.mivedor.wedding.planner.organizer.R.layout.tab_textview_selected, null);
            } else {
                tabTextView = (TextView) LayoutInflater.from(getActivity()).inflate(com.mivedor.wedding.planner.organizer.R.layout.tab_textview_notselected, null);
            }
            commonPrefs.setFont(tabTextView, "demi", getActivity());
            tabLayout.getTabAt(index).setCustomView(tabTextView);
        }
        // Registered after the first tab is selected, so only later selection changes recolor the
        // tabs and call refreshLists.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab's text gets darkText and every other tab's text gets lightGray;
                // a tab without a custom view is skipped.
                for (int index = 0; index < tabLayout.getTabCount(); index++) {
                    if (tabLayout.getTabAt(index).getCustomView() != null) {
                        TextView tabTextView = (TextView) tabLayout.getTabAt(index).getCustomView();
                        if (tabTextView != null) {
                            if (tabLayout.getSelectedTabPosition() == index) {
                                tabTextView.setTextColor(getActivity().getResources().getColor(com.mivedor.wedding.planner.organizer.R.color.darkText));
                            } else {
                                tabTextView.setTextColor(getActivity().getResources().getColor(com.mivedor.wedding.planner.organizer.R.color.lightGray));
                            }
                        }
                    }
                }
                // Swaps both lists to the newly selected tab's data and updates the title, the
                // share button and the onboarding.
                refreshLists();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Called last, so the listeners' refreshLists calls find every view and both tabs already
        // in place.
        loadShoppingData();
    }

    /**
     * Starts the data flow: two callable functions for registry status and tag when allowed, four
     * snapshot listeners that rebuild the lists, a one-off read of the shopping parameters and,
     * while no currency symbol is stored, a read of the event profile. It also hides the share
     * button and the onboarding until the first refresh.
     */
    public void loadShoppingData() {
        // The remote registry calls run only for userId 3 while the status is not final;
        // "registryCreated" with userId 3 makes both calls, while "itemAdded" makes none.
        if (!registryStatus.equals("registryDeclined") && !registryStatus.equals("itemAdded") && userId == 3 && !registryStatus.equals("registryOff")) {
            // Get registry status
            functions.getHttpsCallable("getRegistryStatus")
                    .call(eventNumber)
                    .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                        @Override
                        public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                            // getResult rethrows a failed call's error, which fails this
                            // continuation task, so the completion listener below receives an
                            // unsuccessful task instead of a result.
                            HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                            return result;
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                        @Override
                        public void onComplete(Task<HashMap<String, Object>> task) {
                            // Failures are only logged; the status kept from preferences stays in
                            // effect.
                            if (!task.isSuccessful()) {
                                DebugLog.logInfo(logTag, "!task: " + task.getException());
                                Exception e = task.getException();
                                if (e instanceof FirebaseFunctionsException) {
                                    FirebaseFunctionsException fe = (FirebaseFunctionsException) e;
                                    fe.getCode();
                                    Object details = fe.getDetails();
                                    DebugLog.logInfo(logTag, "login exc: " + details);
                                }
                                return;
                            }
                            // A result map carrying "errorCode" is a server-reported error and
                            // changes nothing.
                            if (task.getResult().get("errorCode") != null) {
                                DebugLog.logInfo(logTag, "error: " + task.getResult());
                            } else {
                                DebugLog.logInfo(logTag, "result: " + task.getResult());
                                // A non-empty status replaces the local one and is stored together
                                // with "registryCode" and "registryUrl"; those two are read with
                                // toString, so the result must carry them whenever it carries a
                                // status.
                                if (task.getResult().get("registryStatus") != null && task.getResult().get("registryStatus").toString().length() > 0) {
                                    registryStatus = task.getResult().get("registryStatus").toString();
                                    commonPrefs.putEventString("registryStatus", registryStatus, getActivity());
                                    commonPrefs.putEventString("registryCode", task.getResult().get("registryCode").toString(), getActivity());
                                    commonPrefs.putEventString("registryUrl", task.getResult().get("registryUrl").toString(), getActivity());

                                    // Redraws only when the wishlist tab is showing; on the
                                    // shopping tab the onboarding stays hidden until the user
                                    // switches.
                                    if (tabLayout.getSelectedTabPosition() == 1) {
                                        showOnboarding();
                                    }
                                }
                            }
                        }
                    });

            // Get registry tag
            functions.getHttpsCallable("getRegistryTag")
                    .call(country)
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
                                    FirebaseFunctionsException fe = (FirebaseFunctionsException) e;
                                    fe.getCode();
                                    Object details = fe.getDetails();
                                    DebugLog.logInfo(logTag, "login exc: " + details);
                                }
                                return;
                            }
                            if (task.getResult().get("errorCode") != null) {
                                DebugLog.logInfo(logTag, "error: " + task.getResult());
                            } else {
                                DebugLog.logInfo(logTag, "result: " + task.getResult());
                                // Only a non-empty tag replaces the current one and is stored per
                                // event; the registry button reads the field, so later taps use
                                // the new tag.
                                if (task.getResult().get("registryTag") != null && task.getResult().get("registryTag").toString().length() > 0) {
                                    registryTag = task.getResult().get("registryTag").toString();
                                    commonPrefs.putEventString("registryTag", registryTag, getActivity());
                                }
                            }
                        }
                    });
        }

        // Listens to the three newest items of events/event<number>/shopping by "addedDate",
        // newest first; each change rebuilds shoppingItems from scratch.
        shoppingListener = firestore.collection("events").document("event" + eventNumber).collection("shopping").orderBy("addedDate", Query.Direction.DESCENDING).limit(3L).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                // The list is replaced before the error check, so a failed snapshot leaves an
                // empty list that gets the "empty" marker below.
                shoppingItems = new ArrayList<Map<String, Object>>();
                if (e != null) {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                } else {
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        Map<String, Object> dataMap = document.getData();
                        // The document id is stored under "id" and the Timestamp becomes a Date;
                        // scheduleNotifications builds its notification keys from that id.
                        dataMap.put("id", document.getId());
                        if (document.get("addedDate") != null) {
                            dataMap.put("addedDate", document.getTimestamp("addedDate").toDate());
                        }
                        shoppingItems.add(dataMap);
                    }
                    // Records the real item count, 0 to 3, before any marker is added.
                    analytics.setUserProperty("shopping", String.valueOf(shoppingItems.size()));
                }
                // No items gives one "empty" map; exactly 3 items, the query limit, gives a
                // trailing "more" map, so the list holds 1 to 4 entries, while 1 or 2 items get no
                // marker.
                if (shoppingItems.size() == 0) {
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("type", "empty");
                    shoppingItems.add(dataMap);
                } else if (shoppingItems.size() == 3) {
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("type", "more");
                    shoppingItems.add(dataMap);
                }

                // Reminders are scheduled first, then the lists are refreshed, both on the list
                // that now includes the marker.
                scheduleNotifications();
                refreshLists();
            }
        });

        // Reads the shared shopping/groups/list collection ordered by "number"; it is not tied to
        // the event, gets no markers, and a failed snapshot leaves the group list empty.
        shoppingGroupsListener = firestore.collection("shopping").document("groups").collection("list").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                shoppingGroups = new ArrayList<Map<String, Object>>();
                if (e != null) {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                } else {
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        Map<String, Object> dataMap = document.getData();
                        dataMap.put("id", document.getId());
                        shoppingGroups.add(dataMap);
                    }
                }

                refreshLists();
            }
        });

        // Same flow as the shopping listener for the event's registry collection, with the same
        // markers; the share button rules rely on the "empty" marker carrying a "type" key.
        registryListener = firestore.collection("events").document("event" + eventNumber).collection("registry").orderBy("addedDate", Query.Direction.DESCENDING).limit(3L).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                registryItems = new ArrayList<Map<String, Object>>();
                if (e != null) {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                } else {
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        Map<String, Object> dataMap = document.getData();
                        dataMap.put("id", document.getId());
                        if (document.get("addedDate") != null) {
                            dataMap.put("addedDate", document.getTimestamp("addedDate").toDate());
                        }
                        registryItems.add(dataMap);
                    }
                    // Records the real registry item count before any marker is added.
                    analytics.setUserProperty("registry", String.valueOf(registryItems.size()));
                }
                if (registryItems.size() == 0) {
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("type", "empty");
                    registryItems.add(dataMap);
                } else if (registryItems.size() == 3) {
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("type", "more");
                    registryItems.add(dataMap);
                }

                scheduleNotifications();
                refreshLists();
            }
        });

        // Same flow as the shopping groups listener for the shared registry groups.
        registryGroupsListener = firestore.collection("registry").document("groups").collection("list").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                registryGroups = new ArrayList<Map<String, Object>>();
                if (e != null) {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                } else {
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        Map<String, Object> dataMap = document.getData();
                        dataMap.put("id", document.getId());
                        registryGroups.add(dataMap);
                    }
                }

                refreshLists();
            }
        });

        // One-off read of shopping/parameters that caches colors, currency rates, per-group update
        // times and popularChoice in the event preferences; a missing document or a failed read is
        // only logged.
        firestore.collection("shopping").document("parameters").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        commonPrefs.putEventObject("colorsParameters", document.getData().get("colors"), getActivity());
                        commonPrefs.putEventObject("currenciesRates", document.getData().get("rates"), getActivity());

                        // Each Timestamp in "updates" is stored as its milliseconds in a decimal
                        // string, so 5 seconds becomes "5000"; nanoseconds are dropped.
                        Map<String, Timestamp> updates = (Map<String, Timestamp>) document.getData().get("updates");
                        if (updates != null) {
                            Map<String, String> updatesTimestamps = new HashMap<String, String>();
                            Set<String> keys = updates.keySet();
                            for (String key: keys) {
                                Timestamp date = updates.get(key);
                                DebugLog.logInfo(logTag, "date" + date.toDate());
                                updatesTimestamps.put(key, String.valueOf(BigDecimal.valueOf(date.getSeconds() * 1000L)));
                            }
                            commonPrefs.putEventObject("groupUpdates", updatesTimestamps, getActivity());
                        }

                        // popularChoice must be present and hold integer text; parseInt of
                        // anything else throws inside this callback.
                        commonPrefs.putEventInt("popularChoice", Integer.parseInt(document.getData().get("popularChoice").toString()), getActivity());
                    } else {
                        DebugLog.logDebug(logTag, "No such document");
                    }
                } else {
                    DebugLog.logDebug(logTag, "get failed with " + task.getException());
                }
            }
        });

        // The event profile is fetched only while no currency symbol is cached.
        if (commonPrefs.getEventString("currencySymbol", getActivity()).length() == 0) {
            firestore.collection("events").document("event" + eventNumber).collection("details").document("profile").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // The profile's "currency" field is split at ';' and then at ':', so
                            // "EUR;Euro:€" stores the code "EUR", the currency "Euro" and the
                            // symbol "€"; the field needs a ';' with a ':' after it.
                            String currencyCode = document.getData().get("currency").toString().split("\\;")[0];
                            commonPrefs.putEventString("currencyCode", currencyCode, getContext());
                            currency = document.getData().get("currency").toString().split("\\;")[1].split("\\:")[0];
                            commonPrefs.putEventString("currency", currency, getContext());
                            String currencySymbol = document.getData().get("currency").toString().split("\\;")[1].split("\\:")[1];
                            commonPrefs.putEventString("currencySymbol", currencySymbol, getContext());
                        }
                    }
                }
            });
        }

        // Hidden until refreshLists or showOnboarding decides; the listeners above call
        // refreshLists once their first snapshot arrives.
        shareButton.setVisibility(View.GONE);
        onboardingLayout.setVisibility(View.GONE);
        commonPrefs.setImageButtonVisibilityForUser(addButton, getActivity());
        commonPrefs.logScreenOpen("Shopping", analytics, getActivity());
    }

    /**
     * Runs after every snapshot and tab change: fills both lists with the selected tab's data,
     * then sets the share button and the title or onboarding for that tab.
     */
    public void refreshLists() {
        refreshShoppingList();
        refreshIdeasList();

        // The share button appears only on the wishlist tab when the first registry entry has no
        // "type" key, so a real item rather than the "empty" marker, and userId is 2 or 3.
        if (tabLayout.getSelectedTabPosition() == 1 && registryItems != null && registryItems.size() > 0 && registryItems.get(0).get("type") == null) {
            if (userId == 2 || userId == 3) {
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.GONE);
            }
        } else {
            shareButton.setVisibility(View.GONE);
        }

        // On the wishlist tab showOnboarding chooses between an onboarding step and the list; the
        // shopping tab always shows the list and hides the onboarding.
        if (tabLayout.getSelectedTabPosition() == 1) {
            titleText.setText(R.string.My_wishlist);
            showOnboarding();
        } else {
            titleText.setText(R.string.My_shopping_list);
            onboardingLayout.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            shoppingList.setVisibility(View.VISIBLE);
            ideasTitle.setVisibility(View.VISIBLE);
            ideasList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first call creates the adapter with the selected tab's list and returns; later calls
     * pass the current list through setItems, which is needed because each snapshot assigns a new
     * list object the adapter would not otherwise receive.
     */
    public void refreshShoppingList() {
        if (shoppingListAdapter == null) {
            if (tabLayout.getSelectedTabPosition() == 0) {
                shoppingListAdapter = new ShoppingItemAdapter(this, getActivity(), shoppingItems);
            } else if (tabLayout.getSelectedTabPosition() == 1) {
                shoppingListAdapter = new ShoppingItemAdapter(this, getActivity(), registryItems);
            }
            // Any exception from setAdapter is printed and not rethrown; the adapter field is
            // already set, so later calls go to setItems.
            try {
                shoppingList.setAdapter(shoppingListAdapter);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            return;
        }

        if (tabLayout.getSelectedTabPosition() == 0) {
            shoppingListAdapter.setItems(shoppingItems);
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            shoppingListAdapter.setItems(registryItems);
        }
    }

    /**
     * Same create-once-then-setItems pattern as refreshShoppingList, with shoppingGroups for tab 0
     * and registryGroups for tab 1.
     */
    public void refreshIdeasList() {
        if (ideasAdapter == null) {
            if (tabLayout.getSelectedTabPosition() == 0) {
                ideasAdapter = new IdeaAdapter(this, getActivity(), shoppingGroups);
            } else if (tabLayout.getSelectedTabPosition() == 1) {
                ideasAdapter = new IdeaAdapter(this, getActivity(), registryGroups);
            }
            try {
                ideasList.setAdapter(ideasAdapter);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            return;
        }
        if (tabLayout.getSelectedTabPosition() == 0) {
            ideasAdapter.setItems(shoppingGroups);
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            ideasAdapter.setItems(registryGroups);
        }
    }

    /**
     * Schedules local reminders from the wedding date, stored as epoch milliseconds: one per
     * unpurchased shopping item at two-week steps, and up to three wishlist-sharing reminders
     * before the wedding. Nothing happens without a stored wedding date.
     */
    public void scheduleNotifications() {
        if (commonPrefs.getEventString("weddingDate", getContext()) != null && commonPrefs.getEventString("weddingDate", getContext()).length() > 0) {
            Date nowDate = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(commonPrefs.getEventString("weddingDate", getContext())));
            Date weddingDate = calendar.getTime();

            // The break at index 3 limits the loop to the three real items, so a trailing "more"
            // marker at index 3 is never processed.
            for (int index = 0; index < shoppingItems.size(); index++) {
                if (index == 3) {
                    break;
                }
                // A "purchased" value of "purchased" cancels any reminder keyed "shopping" plus
                // the item id, so the id "abc" gives the key "shoppingabc".
                if (shoppingItems.get(index).get("purchased") != null && shoppingItems.get(index).get("purchased").toString().equals("purchased")) {
                    // Don't schedule notifications about items that have been purchased
                    commonPrefs.cancelNotification("shopping" + shoppingItems.get(index).get("id"), getActivity());
                    continue;
                }
                // A stored 1 under "shoppingNotification" plus the id marks the item as already
                // handled; the "empty" marker has no id and is skipped here.
                if (commonPrefs.getEventInt("shoppingNotification" + shoppingItems.get(index).get("id"), getActivity()) == 1 || shoppingItems.get(index).get("id") == null) {
                    // Already scheduled, or the item has no id
                    continue;
                }

                // The item at index i is checked (i + 1) * 2 weeks from now: 2, 4 and 6 weeks for
                // indexes 0, 1 and 2. A reminder is set only if that moment falls before the
                // wedding, so with the wedding 5 weeks away indexes 0 and 1 get one and index 2
                // gets none.
                Calendar checkDateCalendar = Calendar.getInstance();
                checkDateCalendar.add(Calendar.WEEK_OF_YEAR, (index + 1) * 2);
                Date checkDate = checkDateCalendar.getTime();
                if (checkDate.getTime() - weddingDate.getTime() < 0) {
                    // Schedule notification
                    int secondsTillSend = (int) Math.round((checkDate.getTime() - nowDate.getTime()) / 1000.0); // number of seconds from now on
                    String notificationText = "🛍 " + getContext().getString(R.string.You_still_have_some_unpurchased_items_in_your_shopping_list) + ": " + commonPrefs.getLocalizedText(shoppingItems.get(index).get("title"), getContext());
                    commonPrefs.scheduleNotification(getContext().getString(R.string.Shopping_list), notificationText, secondsTillSend, null, "shopping" + shoppingItems.get(index).get("id"), getContext());
                }
                // The flag is written whether or not a reminder was scheduled, so an item whose
                // check date fell after the wedding is not checked again on later snapshots.
                commonPrefs.putEventInt("shoppingNotification" + shoppingItems.get(index).get("id"), 1, getContext());
            }

            // Sharing reminders are set once per wedding date, only while the wishlist is not
            // marked "shared" and registryItems holds more than one entry; a list holding only the
            // "empty" marker, or one item without a marker, does not qualify.
            if (!commonPrefs.getEventString("registryNotificationDate", getContext()).equals(commonPrefs.getEventString("weddingDate", getContext())) && !commonPrefs.getEventString("registryListShared", getContext()).equals("shared") && registryItems != null && registryItems.size() > 1) {
                // Registry has items but is not shared and the reminders were not set for this wedding date
                calendar.add(Calendar.WEEK_OF_YEAR, -8);
                Date modifiedSemiAnnual = calendar.getTime();
                // Each of the three is scheduled only if its moment is still in the future; with
                // the wedding 6 weeks away, only the 4-week and 2-week reminders are set.
                if (modifiedSemiAnnual.getTime() - nowDate.getTime() > 0) {
                    // Schedule notification
                    int secondsTillSend = (int) Math.round((modifiedSemiAnnual.getTime() - nowDate.getTime()) / 1000.0); // number of seconds from now on
                    String notificationText = "🎁 " + getContext().getString(R.string.You_haven_t_shared_your_wishlist_yet__Do_it_now_);
                    commonPrefs.scheduleNotification(getContext().getString(R.string.Wishlist), notificationText, secondsTillSend, null, "registryListNotShared1", getContext());
                }

                calendar.add(Calendar.WEEK_OF_YEAR, 4);
                modifiedSemiAnnual = calendar.getTime();
                if (modifiedSemiAnnual.getTime() - nowDate.getTime() > 0) {
                    // Schedule notification
                    int secondsTillSend = (int) Math.round((modifiedSemiAnnual.getTime() - nowDate.getTime()) / 1000.0); // number of seconds from now on
                    String notificationText = "🎁 " + getContext().getString(R.string.You_haven_t_shared_your_wishlist_yet__Do_it_now_);
                    commonPrefs.scheduleNotification(getContext().getString(R.string.Wishlist), notificationText, secondsTillSend, null, "registryListNotShared", getContext());
                }

                calendar.add(Calendar.WEEK_OF_YEAR, 2);
                modifiedSemiAnnual = calendar.getTime();
                if (modifiedSemiAnnual.getTime() - nowDate.getTime() > 0) {
                    // Schedule notification
                    int secondsTillSend = (int) Math.round((modifiedSemiAnnual.getTime() - nowDate.getTime()) / 1000.0); // number of seconds from now on
                    String notificationText = "🎁 " + getContext().getString(R.string.You_haven_t_shared_your_wishlist_yet__Do_it_now_);
                    commonPrefs.scheduleNotification(getContext().getString(R.string.Wishlist), notificationText, secondsTillSend, null, "registryListNotShared", getContext());
                }

                // Storing the wedding date used makes later snapshots skip this block until the
                // wedding date changes.
                commonPrefs.putEventString("registryNotificationDate", commonPrefs.getEventString("weddingDate", getContext()), getContext());
            }
        }
    }

    /**
     * Restyles the bottom navigation of the host, which must be a Tabs activity for the cast to
     * succeed. Clearing the handler drops the pending 10-second redraw, the registry button leaves
     * its loading state, and the wishlist tab redraws the onboarding at once for the status set
     * before leaving.
     */
    @Override
    public void onResume() {
        super.onResume();
        commonPrefs.styleBottomNav(((Tabs) getActivity()).bottomNavigation, getActivity());
        handler.removeCallbacksAndMessages(null);
        commonPrefs.hideLoadingButton(onboardingButton, onboardingProgress, 255, 255, 255);
        if (tabLayout.getSelectedTabPosition() == 1) {
            showOnboarding();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listeners are registered again in onViewCreated, so the old ones are removed here.
        if (shoppingListener != null) {
            shoppingListener.remove();
        }
        if (shoppingGroupsListener != null) {
            shoppingGroupsListener.remove();
        }
        if (registryListener != null) {
            registryListener.remove();
        }
        if (registryGroupsListener != null) {
            registryGroupsListener.remove();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (shoppingListener != null) {
            shoppingListener.remove();
        }
        if (shoppingGroupsListener != null) {
            shoppingGroupsListener.remove();
        }
        if (registryListener != null) {
            registryListener.remove();
        }
        if (registryGroupsListener != null) {
            registryGroupsListener.remove();
        }
    }

    /**
     * Smoothly scrolls the ideas list so the item at index lands where the snap helper would snap
     * it. findViewByPosition returns null for an item not currently laid out, and then nothing
     * scrolls; a zero distance on both axes also skips the scroll.
     */
    public void scrollIdeasToPosition(int index) {
        View selectedView = ideasList.getLayoutManager().findViewByPosition(index);
        if (selectedView == null) {
            return;
        }
        // The distance comes back as [x, y] in pixels; [120, 0] scrolls the horizontal list 120
        // pixels along x.
        int[] snapDistance = snapHelper.calculateDistanceToFinalSnap(ideasList.getLayoutManager(), selectedView);
        if (snapDistance != null && snapDistance.length == 2 && (snapDistance[0] != 0 || snapDistance[1] != 0)) {
            ideasList.smoothScrollBy(snapDistance[0], snapDistance[1]);
        }
    }

    /**
     * Maps registryStatus to the wishlist tab's content. It first shows the onboarding panel and
     * hides the list views; then "" and "registryMightBeCreated" show step 1, "registryCreated"
     * and "itemMightBeAdded" show step 2, and the three final statuses hide the panel again. Only
     * the "might be" statuses show the confirm button, and any other value keeps the panel with
     * the step content it last had.
     */
    public void showOnboarding() {
        DebugLog.logInfo(logTag, "registryStatus:" + registryStatus);

        onboardingLayout.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.GONE);
        shoppingList.setVisibility(View.GONE);
        ideasTitle.setVisibility(View.GONE);
        ideasList.setVisibility(View.GONE);

        confirmButton.setVisibility(View.GONE);
        onboardingHeader.setText(R.string.Only_2_steps_to_start);

        if (registryStatus.equals("")) {
            onboardingImage.setImageResource(com.mivedor.wedding.planner.organizer.R.drawable.amazonregistrystep1);
            // The step label joins the step_1 string, the step number and the step_2 string.
            onboardingStepLabel.setText(getActivity().getString(R.string.step_1) + "1" + getActivity().getString(R.string.step_2));
            onboardingTitle.setText(R.string.Create_an_online_wishlist);
            onboardingLabel.setText(R.string.Create_an_online_wishlist_with_the_largest_selection__discounts_up_to_20___simple_returns_and_exchanges_);
            onboardingButton.setText(R.string.Create_your_registry);
            confirmButton.setVisibility(View.GONE);
        } else if (registryStatus.equals("registryMightBeCreated")) {
            onboardingImage.setImageResource(com.mivedor.wedding.planner.organizer.R.drawable.amazonregistrystep1);
            onboardingStepLabel.setText(getActivity().getString(R.string.step_1) + "1" + getActivity().getString(R.string.step_2));
            onboardingTitle.setText(R.string.Create_an_online_wishlist);
            onboardingLabel.setText(R.string.Create_an_online_wishlist_with_the_largest_selection__discounts_up_to_20___simple_returns_and_exchanges_);
            onboardingButton.setText(R.string.Create_your_registry);
            confirmButton.setText(R.string.I_have_created_a_wishlist_now);
            confirmButton.setVisibility(View.VISIBLE);
        } else if (registryStatus.equals("registryCreated")) {
            onboardingImage.setImageResource(com.mivedor.wedding.planner.organizer.R.drawable.amazonregistrystep2);
            onboardingStepLabel.setText(getActivity().getString(R.string.step_1) + "2" + getActivity().getString(R.string.step_2));
            onboardingTitle.setText(R.string.Add_the_first_gift);
            onboardingLabel.setText(getActivity().getString(R.string.Add_your_first_gift_to_the_created_wishlist_) + "\n" + getActivity().getString(R.string.You_can_add_any_gift__Then_you_can_delete_it_at_any_time_));
            onboardingButton.setText(R.string.Add_to_the_wishlist);
            // Step 2 changes the registry button's colors, and the rounded style is applied again
            // after the color change.
            onboardingButton.setBackgroundColor(Color.argb(255, 255, 255, 255));
            onboardingButton.setTextColor(Color.argb(255, 242, 99, 63));
            confirmButton.setVisibility(View.GONE);
            commonPrefs.setRoundedButton(onboardingButton, 20);
        } else if (registryStatus.equals("itemMightBeAdded")) {
            onboardingImage.setImageResource(com.mivedor.wedding.planner.organizer.R.drawable.amazonregistrystep2);
            onboardingStepLabel.setText(getActivity().getString(R.string.step_1) + "2" + getActivity().getString(R.string.step_2));
            onboardingTitle.setText(R.string.Add_the_first_gift);
            onboardingLabel.setText(getActivity().getString(R.string.Add_your_first_gift_to_the_created_wishlist_) + "\n" + getActivity().getString(R.string.You_can_add_any_gift__Then_you_can_delete_it_at_any_time_));
            onboardingButton.setText(R.string.Add_to_the_wishlist);
            onboardingButton.setBackgroundColor(Color.argb(255, 255, 255, 255));
            onboardingButton.setTextColor(Color.argb(255, 242, 99, 63));
            confirmButton.setText(R.string.I_have_added_the_gift_to_the_wishlist);
            confirmButton.setTextColor(Color.argb(255, 242, 99, 63));
            confirmButton.setVisibility(View.VISIBLE);
            commonPrefs.setRoundedButton(onboardingButton, 20);
        } else if (registryStatus.equals("itemAdded") || registryStatus.equals("registryDeclined") || registryStatus.equals("registryOff")) {
            onboardingLayout.setVisibility(View.GONE);
            titleText.setText(R.string.My_wishlist);
            titleText.setVisibility(View.VISIBLE);
            shoppingList.setVisibility(View.VISIBLE);
            ideasTitle.setVisibility(View.VISIBLE);
            ideasList.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);
            if (registryItems != null && registryItems.size() > 0 && registryItems.get(0).get("type") == null) {
                if (userId == 2 || userId == 3) {
                    shareButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Stores registryStatus in the event preferences and, only for userId 3, sends it with
     * eventNumber to the saveRegistryStatus function; a remote failure is only logged and the
     * local value stays.
     */
    public void saveRegistryStatus() {
        commonPrefs.putEventString("registryStatus", this.registryStatus, getActivity());
        if (userId == 3) {
            // The double-brace map is an anonymous HashMap subclass filled when it is built, so it
            // carries the status as it is at this call.
            HashMap<String, Object> dataMap = new HashMap<String, Object>() {{
                put("eventNumber", eventNumber);
                put("registryStatus", registryStatus);
            }};
            functions.getHttpsCallable("saveRegistryStatus")
                    .call(dataMap)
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
                                    FirebaseFunctionsException fe = (FirebaseFunctionsException) e;
                                    fe.getCode();
                                    Object details = fe.getDetails();
                                    DebugLog.logInfo(logTag, "exc: " + details);
                                }
                                return;
                            }
                            DebugLog.logInfo(logTag, "task: " + task.getResult());
                        }
                    });
        }
    }
}
