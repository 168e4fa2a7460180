/*
 * Displays an event's seating plan as one scrolling list: the tables, each with its seated guests
 * and a head count, then the guests not matched to any table. Two Firestore snapshot listeners
 * feed it, one on the tables document and one on the guest list document. Each callback replaces
 * its own list and calls refreshList, which rebuilds a flat list of typed row maps for
 * SeatingAdapter. Before the guest list listener is attached, a per-event flag decides whether a
 * one-document query must first ask a server function to build that list document. filterGuests
 * narrows the rows to tables holding a matching guest, and onDestroy removes both listeners.
 */
package com.mivedor.wedding.planner.organizer.Guests;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Seating extends AppCompatActivity {
    String tag = "Seating";

    CommonUtils helper = new CommonUtils();

    RecyclerView listView;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
    com.mivedor.wedding.planner.organizer.Guests.SeatingAdapter guestAdapter;
    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton addButton;
    ImageButton backButton;
    ImageButton sortingButton;
    SharedPreferences profilePrefs;
    String eventNumber;
    int userId;
    FirebaseFirestore firestore;
    /**
     * guests holds the guest maps sorted by name, and tables holds the table maps sorted by
     * number. After each tables snapshot, tablesList refers to the same list object as tables.
     * displayItems holds the rows last handed to the adapter, and each row map carries a "type"
     * key.
     */
    List<Map<String, Object>> guests = new ArrayList<>();
    List<Map<String, Object>> tablesList = new ArrayList<>();
    List<Map<String, Object>> tables = new ArrayList<>();
    List<Map<String, Object>> displayItems = new ArrayList<>();
    ProgressBar loadingProgressBar;
    ImageView emptyImageView;
    TextView emptyLabel;
    Button emptyButton;
    /**
     * Kids of seated guests who are not counted at their table's total; refreshList resets it to
     * zero on every rebuild.
     */
    int kidsCount = 0;
    /**
     * Flipped by the sorting button, which then redraws its icon and calls refreshList.
     */
    Boolean sortEnabled = false;
    /**
     * guestsListener first watches the guests collection query and is then replaced by the
     * list-document listener in loadGuests; both registrations are released in onDestroy.
     */
    ListenerRegistration guestsListener;
    ListenerRegistration tablesListener;
    private FirebaseFunctions functions;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seating);
        // initViews must run before any listener is attached, because every callback writes to
        // these views.
        initViews();

        profilePrefs = getSharedPreferences("profile", MODE_PRIVATE);
        // eventNumber is read once here and picks the "event" document that every query below
        // uses.
        eventNumber = profilePrefs.getString("eventNumber", "");
        userId = profilePrefs.getInt("userId", 0);

        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        guests = new ArrayList<>();

        tablesListener = firestore.collection("events")
                .document("event" + eventNumber)
                .collection("guests")
                .document("tables")
                .addSnapshotListener((value, e) -> {
                    // Both lists are reset before the result is checked, so a failed read or a
                    // missing "list" field leaves them empty rather than stale.
                    tables = new ArrayList<>();
                    tablesList = new ArrayList<>();
                    if (e != null) {
                        DebugLog.logWarning(tag, "Listen failed.", e);
                        helper.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Seating", 0, null, getBaseContext());
                    } else if (value != null && value.getData() != null && value.get("list") != null) {
                        tables = (List<Map<String, Object>>) value.get("list");

                        // Tables are ordered by the integer value of "number", so table 2 comes
                        // before table 10, unlike plain string order. A missing or non-numeric
                        // number throws inside this callback.
                        Collections.sort(tables, new Comparator<Map<String, Object>>() {
                            public int compare(Map<String, Object> a, Map<String, Object> b) {
                                return Integer.valueOf(Integer.parseInt(a.get("number").toString())).compareTo(Integer.parseInt(b.get("number").toString()));
                            }
                        });
                        tablesList = tables;
                        // The sorting button is offered only when there are at least two tables,
                        // and its visibility is further subject to the helper's per-user rule.
                        if (tablesList.size() > 1) {
                            helper.setImageButtonVisibilityForUser(sortingButton, getBaseContext());
                        } else sortingButton.setVisibility(View.GONE);

                        analytics.setUserProperty("tables", (String.valueOf(tables.size())));
                    } else {
                        // A document without a "list" field shows empty-state variant 1. The
                        // refreshList call below then finds tables empty and calls showEmptyState
                        // again with variant 0.
                        helper.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Seating", 1, null, getBaseContext());
                    }
                    // Runs on every snapshot, including failures, so the rows always match
                    // whatever tables now holds.
                    refreshList();
                });
        // A flag value of 1 means the guest list document has already been adopted for this event,
        // so the listener goes straight to it.
        if (helper.getEventInt("newGuestList", getBaseContext()) == 1) {
            loadGuests();
        } else {
            // Only whether any document exists matters here, so the query is limited to a single
            // document ordered by name.
            guestsListener = firestore.collection("events")
                    .document("event" + eventNumber)
                    .collection("guests")
                    .orderBy("name")
                    .limit(1)
                    .addSnapshotListener((value, e) -> {
                        if (e == null && value != null) {
                            if (value.getDocuments().size() == 1) {
                                // Old guest documents still exist: ask the server to build the new guest list
                                functions.getHttpsCallable("updateGuestList")
                                        .call(eventNumber)
                                        .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                                            @Override
                                            public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                                                return (HashMap<String, Object>) task.getResult().getData();
                                            }
                                        }).addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                                    @Override
                                    public void onComplete(Task<HashMap<String, Object>> task) {
                                        // On failure the error is only logged. loadGuests is not
                                        // called, so the flag stays 0 and this query listener
                                        // stays attached, and a later snapshot of the query calls
                                        // the function again.
                                        if (!task.isSuccessful()) {
                                            DebugLog.logInfo(tag, "!task: " + task.getException());
                                            Exception e = task.getException();
                                            if (e instanceof FirebaseFunctionsException) {
                                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                                FirebaseFunctionsException.Code code = ffe.getCode();
                                                Object details = ffe.getDetails();

                                                DebugLog.logInfo(tag, "exc: " + details);
                                            }
                                        } else {
                                            DebugLog.logInfo(tag, "task: " + task.getResult());
                                            // A result that has an "error" entry and whose text
                                            // contains "error" counts as a server-side failure, so
                                            // nothing is loaded.
                                            if (task.getResult().get("error") != null && task.getResult().toString().contains("error")) {
                                                // do nothing
                                            } else {
                                                // On success the guest list listener replaces this
                                                // query, and the toast tells the user about keeping
                                                // the app up to date to sync.
                                                loadGuests();
                                                helper.showAlertToast(getResources().getString(R.string.Make_sure_you_have_the_latest_version_of_the_app_to_sync_your_guest_list), getBaseContext());
                                            }
                                        }
                                    }
                                });
                            } else {
                                // An empty query result means no old per-guest documents remain,
                                // so the list document is read directly.
                                loadGuests();
                            }
                        } else {
                            DebugLog.logWarning(tag, "Listen failed.", e);
                            // On a query failure the list document is still loaded, so the screen
                            // is not left without guests, and the check runs again next time.
                            loadGuests();
                            // This must come after loadGuests, because loadGuests sets the flag to
                            // 1 and this line sets it back to 0.
                            helper.putEventInt("newGuestList", 0, getBaseContext());
                        }

                    });
        }

        helper.setImageButtonVisibilityForUser(addButton, getBaseContext());
        helper.setImmersiveUi(getWindow());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        helper.logScreenOpen("Seating", analytics, getBaseContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listeners stops snapshot callbacks from reaching views after the activity
        // is gone.
        if (guestsListener != null) guestsListener.remove();
        if (tablesListener != null) tablesListener.remove();
    }

    public void loadGuests() {
        // The flag is set first so later screen openings skip the collection query.
        helper.putEventInt("newGuestList", 1, getBaseContext());
        // Removing the previous registration, which may be the collection query, keeps a single
        // guest listener active and stops the query from firing again.
        if (guestsListener != null) guestsListener.remove();
        guestsListener = firestore.collection("events")
                .document("event" + eventNumber)
                .collection("guests")
                .document("list")
                .addSnapshotListener((value, e) -> {
                    // On an error or a missing "list" field, guests stays empty, and refreshList
                    // still runs so tables show with no seated guests.
                    guests = new ArrayList<>();
                    if (e != null) {
                        DebugLog.logWarning(tag, "Listen failed.", e);
                        helper.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Guests", 0, null, getBaseContext());
                    } else if (value != null && value.getData() != null && value.get("list") != null) {
                        guests = (List<Map<String, Object>>) value.get("list");

                        // The name comparison ignores case; a guest without "name" throws inside
                        // the callback.
                        Collections.sort(guests, new Comparator<Map<String, Object>>() {
                            public int compare(Map<String, Object> a, Map<String, Object> b) {
                                return a.get("name").toString().compareToIgnoreCase(b.get("name").toString());
                            }
                        });

                        analytics.setUserProperty("guests", (String.valueOf(guests.size())));
                    }
                    refreshList();
                });
    }

    /**
     * Either listener may call this first, so it works with whatever has arrived. Until guests
     * arrive, every table shows an empty guest list and a count of zero.
     */
    public void refreshList() {
        List<Map<String, Object>> mainList = new ArrayList<>();
        if (tables != null && tables.size() > 0) {
            helper.hideEmptyState(emptyImageView, emptyLabel, emptyButton);

            // The header row always comes first when there are tables.
            Map<String, Object> header = new HashMap<>();
            header.put("type", "header");
            mainList.add(header);

            // Starts from a copy of every guest and removes each seated one. What remains is
            // guests with no "table" value or with a table id that matches no table.
            List<Map<String, Object>> unassignedGuestsList = new ArrayList<>();
            unassignedGuestsList.addAll(guests);

            kidsCount = 0;

            for (int i = 0; i < tables.size(); i++) {
                Map<String, Object> table = tables.get(i);
                // The table map in tables is changed in place. filterGuests later reads the
                // "guests" list written onto it here.
                table.put("type", "table");
                List<Map<String, Object>> tableGuests = new ArrayList<>();
                int guestsCount = 0;
                for (int j = 0; j < guests.size(); j++) {
                    if (guests.get(j).get("table") == null) {
                        // no table set
                    } else if (guests.get(j).get("table").toString().equals(tables.get(i).get("id").toString())) {
                        tableGuests.add(guests.get(j));

                        // The guest counts as one, plus their "guests" extras, plus their kids
                        // only when kidsSameTable is true. For example, guests=2, kids=1 and
                        // kidsSameTable=true give 4; with kidsSameTable=false the count is 3 and
                        // kidsCount rises by 1.
                        guestsCount++;
                        if (guests.get(j).get("guests") != null)
                            guestsCount = guestsCount + Integer.parseInt(guests.get(j).get("guests").toString());

                        if (guests.get(j).get("kids") != null && guests.get(j).get("kidsSameTable") != null && Boolean.parseBoolean(guests.get(j).get("kidsSameTable").toString())) {
                            guestsCount = guestsCount + Integer.parseInt(guests.get(j).get("kids").toString());
                        } else if (guests.get(j).get("kids") != null)
                            kidsCount = kidsCount + Integer.parseInt(guests.get(j).get("kids").toString());

                        // remove deletes the first map equal to this guest, so each matching entry
                        // takes out one equal copy from the unassigned list.
                        unassignedGuestsList.remove(guests.get(j));
                    }
                }
                table.put("guests", tableGuests);
                table.put("guestsCount", guestsCount);
                mainList.add(table);

                tables.set(i, table);
            }

            // Unassigned guests follow all tables, under a title row.
            if (unassignedGuestsList.size() > 0) {
                Map<String, Object> guestsTitle = new HashMap<>();
                guestsTitle.put("type", "guestsTitle");

                mainList.add(guestsTitle);

                mainList.addAll(unassignedGuestsList);
            }

            // The kids title row carries no count of its own; the total is in the kidsCount field.
            if (kidsCount > 0) {
                Map<String, Object> kidsTitle = new HashMap<>();
                kidsTitle.put("type", "kidsTitle");

                mainList.add(kidsTitle);
            }

            // This row is added only when the event has no guests at all.
            if ((guests == null || guests.size() == 0) && unassignedGuestsList.size() == 0 && kidsCount == 0) {
                Map<String, Object> emptyGuestList = new HashMap<>();
                emptyGuestList.put("type", "emptyGuestList");

                mainList.add(emptyGuestList);
            }

            displayItems = mainList;

            loadingProgressBar.setVisibility(View.GONE);
        } else if (tables != null) {
            loadingProgressBar.setVisibility(View.INVISIBLE);
            helper.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Seating", 0, null, getBaseContext());
            displayItems = new ArrayList<>();
        } else {
            Map<String, Object> header = new HashMap<>();
            header.put("type", "header");
            mainList.add(header);

            displayItems = mainList;
        }

        // The adapter is created once, on the first call; later calls only swap in the new rows.
        if (guestAdapter == null) {
            guestAdapter = new com.mivedor.wedding.planner.organizer.Guests.SeatingAdapter(Seating.this, displayItems);
            try {
                listView.setAdapter(guestAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            guestAdapter.setItems(displayItems);
        }
    }

    /**
     * Requires refreshList to have stored a "guests" list on every table. Only seated guests are
     * searched, and names are matched case-insensitively by substring, so an empty query keeps
     * every table that has at least one guest.
     */
    public void filterGuests(String query) {

        List<Map<String, Object>> mainList = new ArrayList<>();
        for (int i = 0; i < tables.size(); i++) {
            List<Map<String, Object>> tableGuests = (List<Map<String, Object>>) tables.get(i).get("guests");
            for (int j = 0; j < tableGuests.size(); j++) {
                if (tableGuests.get(j).get("name").toString().toLowerCase().contains(query.toLowerCase())) {
                    // This check stops a table from being added twice when several of its guests
                    // match.
                    if (!mainList.contains(tables.get(i)))
                        mainList.add((HashMap<String, Object>) tables.get(i));
                }
            }
        }

        // The result holds the header and the matching table rows only, with no unassigned or kids
        // sections.
        if (mainList.size() > 0) {
            Map<String, Object> header = new HashMap<>();
            header.put("type", "header");
            mainList.add(0, header);

            displayItems = mainList;

            if (guestAdapter == null) {
                guestAdapter = new com.mivedor.wedding.planner.organizer.Guests.SeatingAdapter(Seating.this, mainList);
                try {
                    listView.setAdapter(guestAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                guestAdapter.setItems(mainList);
            }
        } else {
            // When nothing matches, only a toast is shown and the current rows stay on screen.
            helper.showAlertToast(getString(R.string.No_results), getBaseContext());
        }
    }

    public void initViews() {
        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Seating.this.finish();
            }
        });
        sortingButton = findViewById(R.id.sortingButton);
        // Each tap flips sortEnabled, swaps the icon between the outline and filled sort
        // drawables, and rebuilds the rows.
        sortingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sorting
                if (sortEnabled) {
                    sortEnabled = false;
                    sortingButton.setImageDrawable(getResources().getDrawable(R.drawable.sort));
                } else {
                    sortEnabled = true;
                    sortingButton.setImageDrawable(getResources().getDrawable(R.drawable.sortfilled));
                }
                refreshList();
            }
        });

        addButton = findViewById(R.id.addButton);
        // The add button and the empty-state button open the same SeatingTable screen through the
        // helper.
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                helper.openActivityByName("Guests", "SeatingTable", Seating.this);
            }
        });
        listView = findViewById(R.id.listView);
        // setHasFixedSize lets the list skip a relayout of its own size when the adapter's items
        // change.
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(true);
        listView.setLayoutManager(layoutManager);

        loadingProgressBar = findViewById(R.id.loadingPB);
        loadingProgressBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 255, 45, 85), PorterDuff.Mode.MULTIPLY);
        loadingProgressBar.setVisibility(View.VISIBLE);

        emptyImageView = findViewById(R.id.emptyImageView);
        emptyLabel = findViewById(R.id.emptyLabel);
        emptyButton = findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                helper.openActivityByName("Guests", "SeatingTable", Seating.this);
            }
        });

        // The helper styles the bar and its buttons. The sorting button is then tinted with the
        // stored "navbarTextColor" setting, which is kept without its leading "#".
        helper.setupNavBar(navigationBar, navigationTitle, backButton, addButton, sortingButton,"edit", getBaseContext());
        sortingButton.setColorFilter(Color.parseColor("#" + helper.getColorSetting("navbarTextColor", getBaseContext())), PorterDuff.Mode.SRC_ATOP);
        navigationTitle.setText(R.string.Seating_plan);
    }

}
