/*
 * Shows one event's guest list, which is kept as a single Firestore document,
 * events/event<N>/guests/list, whose "list" field is an array of guest maps. onCreate binds the
 * views and reads the event number from the "profile" preferences. It then either listens to the
 * list document straight away, or first looks for guest documents in the older per-document layout
 * and calls the "updateGuestList" function before listening. Each snapshot replaces guestList with
 * a name-sorted copy, and refreshList turns it into displayedItems (a header row, then guests) for
 * the one GuestsAdapter. updateGuestStatus writes the whole array back, and filterGuests reuses
 * the same guestList.
 */
package com.mivedor.wedding.planner.organizer.Guests;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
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
import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

public class Guests extends AppCompatActivity {
    String tag = "Guests";
    /**
     * Read from the "profile" preferences, with "" as the default, and appended to "event" to form
     * the event document id in every Firestore path here.
     */
    String eventNumber;

    CommonUtils utils = new CommonUtils();

    SharedPreferences prefs;
    int userId = 0;

    FirebaseFirestore firestore;
    /**
     * Holds one registration at a time: first the layout check query, then the list-document
     * listener that replaces it; onDestroy removes whichever is current.
     */
    ListenerRegistration guestListener;

    public FirebaseAnalytics analytics;
    private FirebaseFunctions functions;

    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton addButton;

    RecyclerView listView;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
    GuestsAdapter adapter;
    /**
     * The full list as last read from Firestore (or as edited locally by updateGuestStatus); every
     * snapshot replaces it with a fresh list.
     */
    List<Map<String, Object>> guestList = new ArrayList<>();
    /**
     * What the adapter is showing; when guests exist, index 0 is a {"type": "header"} map and real
     * guests start at index 1.
     */
    List<Map<String, Object>> displayedItems = new ArrayList<>();

    /**
     * Set false in onCreate when the "showConfirmedGuests" preference is false; refreshList then
     * leaves out guests whose status is "confirmed" or "confirmedGuest".
     */
    Boolean showConfirmed = true;
    /**
     * Taken from the "invitation" intent extra, defaulting to false.
     */
    Boolean fromInvitation = false;

    ProgressBar loadingBar;
    ImageView emptyImage;
    TextView emptyLabel;
    Button emptyButton;

    /**
     * The sheet only opens while the event has fewer than 500 guests: 499 opens it, 500 shows the
     * "too many guests" toast instead. Item 0 adds from contacts and item 1 adds manually.
     */
    public void showAddGuestOptions() {
        if (guestList != null && guestList.size() < 500) {
            ArrayList<String> items = new ArrayList<>();
            items.add(getString(R.string.From_contacts));
            items.add(getString(R.string.Manually));

            new ActionSheet(Guests.this, items)
                    .setTitle(getString(R.string.Add_guests))
                    .setCancelText(getString(R.string.Cancel))
                    .setTitleColor(Color.argb(255, 170, 170, 170))
                    .setCancelColor(Color.argb(255, 21, 125, 249))
                    .setItemColor(Color.argb(255, 21, 125, 249))
                    .setTitleFont(R.font.regular)
                    .setItemFont(R.font.regular)
                    .setCancelFont(R.font.demi)
                    .show(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(String text, int position) {
                            if (position == 0) {
                                // From API 23 the contacts permission is granted at run time.
                                // Request code 101 is matched in onRequestPermissionsResult, which
                                // reopens this sheet on a grant; older versions get the permission
                                // at install and go straight to the contacts screen.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    int checkPermission = ContextCompat.checkSelfPermission(Guests.this, Manifest.permission.READ_CONTACTS);
                                    if (checkPermission == PackageManager.PERMISSION_GRANTED) {
                                        utils.openActivityByName("Guests", "GuestsContacts", Guests.this);
                                    } else {
                                        ActivityCompat.requestPermissions(Guests.this, new String[]{Manifest.permission.READ_CONTACTS}, 101);
                                    }
                                } else {
                                    utils.openActivityByName("Guests", "GuestsContacts", Guests.this);
                                }
                            } else {
                                utils.openActivityByName("Guests", "Guest", Guests.this);
                            }
                        }
                    });
        } else {
            utils.showAlertToast(getString(R.string.You_have_too_many_guests), getBaseContext());
        }
    }

    /**
     * Changes the status of the first guest whose "id" matches, then stores the whole array. If no
     * id matches, the unchanged list is still written and the screen still refreshes.
     */
    public void updateGuestStatus(String id, String newStatus) {
        if (guestList != null && guestList.size() > 0) {
            for (int i = 0; i < guestList.size(); i++) {
                if (guestList.get(i).get("id").toString().equals(id)) {
                    Map<String, Object> guest = guestList.get(i);
                    guest.put("status", newStatus);
                    guestList.set(i, guest);
                    break;
                }
            }

            // update("list", ...) replaces the stored array with this local copy in one write, so
            // the document always holds the full list rather than a single changed entry.
            firestore
                    .collection("events")
                    .document("event" + eventNumber)
                    .collection("guests")
                    .document("list")
                    .update("list", guestList)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // A failed write is only logged; the local change stays on screen
                            // until the next snapshot brings back the stored list.
                            DebugLog.logError(tag, "Error updating document", e);
                        }
                    });

            // Refreshes at once instead of waiting for the write, so the new status shows right
            // away; the snapshot listener later redraws the same state.
            refreshList();
        }
    }

    /**
     * Setting "newGuestList" to 1 marks this event as using the list layout, so onCreate skips the
     * layout check next time. Removing the old registration first keeps only one listener live.
     */
    public void listenForGuests() {
        utils.putEventInt("newGuestList", 1, getBaseContext());
        if (guestListener != null) {
            guestListener.remove();
        }
        guestListener = firestore
                .collection("events")
                .document("event" + eventNumber)
                .collection("guests")
                .document("list")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot value, @Nullable FirebaseFirestoreException error) {
                        // Reset before each snapshot, so an error, a missing document or a missing
                        // "list" field all end in an empty list and refreshList's empty state.
                        guestList = new ArrayList<>();
                        if (error != null) {
                            DebugLog.logError(tag, "Listen failed.", error);
                            utils.showEmptyState(emptyImage, emptyLabel, emptyButton, "Guests", 0, null, getBaseContext());
                        } else if (value != null && value.getData() != null) {
                            if (value.get("list") != null) {
                                guestList = (List<Map<String, Object>>) value.get("list");
                                // Case-insensitive order by "name", so "bob" sorts before "Carol".
                                // Guests.java and GuestsContacts.java use the same comparator, so
                                // the stored order matches what is shown.
                                Collections.sort(guestList, new Comparator<Map<String, Object>>() {
                                    public int compare(Map<String, Object> map1, Map<String, Object> map2) {
                                        return map1.get("name").toString().compareToIgnoreCase(map2.get("name").toString());
                                    }
                                });
                                // Records the current guest count as the "guests" analytics user
                                // property on every snapshot that has a list.
                                analytics.setUserProperty("guests", String.valueOf(guestList.size()));
                            }
                        }
                        refreshList();
                    }
                });
    }

    /**
     * Builds displayedItems for three cases. Guests present: a header, then either every guest or
     * only the unconfirmed ones; for example, 3 guests with one "confirmed" and showConfirmed
     * false give a header plus 2 rows. Empty list: the empty state and no header. Null list: a
     * header alone.
     */
    public void refreshList() {
        if (guestList != null && guestList.size() > 0) {
            utils.hideEmptyState(emptyImage, emptyLabel, emptyButton);
            ArrayList<Map<String, Object>> adapterList = new ArrayList<>();
            // The first row of the list is the header
            HashMap<String, Object> header = new HashMap<>();
            header.put("type", "header");
            adapterList.add(header);
            if (!showConfirmed) {
                for (int i = 0; i < guestList.size(); i++) {
                    // The empty branch skips both confirmed statuses. If every guest is confirmed,
                    // the screen shows just the header and not the empty state.
                    if (guestList.get(i).get("status").toString().equals("confirmed") || guestList.get(i).get("status").toString().equals("confirmedGuest")) {
                    } else {
                        adapterList.add(guestList.get(i));
                    }
                }
            } else {
                adapterList.addAll(guestList);
            }
            displayedItems = adapterList;
            // Hides the spinner that bindViews made visible; the first snapshot or status change
            // reaching here ends the loading state.
            loadingBar.setVisibility(View.GONE);
        } else if (guestList != null) {
            loadingBar.setVisibility(View.GONE);
            utils.showEmptyState(emptyImage, emptyLabel, emptyButton, "Guests", 0, null, getBaseContext());
            displayedItems = new ArrayList<>();
        } else {
            ArrayList<Map<String, Object>> adapterList = new ArrayList<>();
            HashMap<String, Object> header = new HashMap<>();
            header.put("type", "header");
            adapterList.add(header);
            displayedItems = adapterList;
        }

        // The adapter is created on the first call and then only fed new items, so the
        // RecyclerView keeps a single adapter.
        if (adapter == null) {
            adapter = new GuestsAdapter(Guests.this, displayedItems);
            try {
                listView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            adapter.updateItems(displayedItems);
        }
    }

    /**
     * Matches guests whose name contains the search text, ignoring case; "an" matches both "Anna"
     * and "Brian". Unlike refreshList it does not apply showConfirmed. With no match, only a toast
     * appears and the current rows stay.
     */
    public void filterGuests(String search) {
        List<Map<String, Object>> searchResults = new ArrayList<>();
        for (int i = 0; i < guestList.size(); i++) {
            if (guestList.get(i).get("name").toString().toLowerCase().contains(search.toLowerCase())) {
                searchResults.add((HashMap<String, Object>) guestList.get(i));
            }
        }

        if (searchResults.size() > 0) {
            HashMap<String, Object> header = new HashMap<>();
            header.put("type", "header");
            // The header goes in at index 0 so the rows keep the same layout as refreshList
            // output.
            searchResults.add(0, header);
            displayedItems = searchResults;
            if (adapter == null) {
                adapter = new GuestsAdapter(Guests.this, searchResults);
                try {
                    listView.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                adapter.updateItems(searchResults);
            }
        } else {
            utils.showAlertToast(getString(R.string.No_results), getBaseContext());
        }
    }

    /**
     * Must run right after setContentView and before any listener fires, because refreshList and
     * the empty state use the views found here. The add button and the empty-state button both
     * open the same add options.
     */
    public void bindViews() {
        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddGuestOptions();
            }
        });
        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(true);
        listView.setLayoutManager(layoutManager);

        loadingBar = findViewById(R.id.loadingPB);
        // The spinner is tinted and shown here and stays visible until refreshList or a failed
        // function call hides it.
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 255, 45, 85), PorterDuff.Mode.MULTIPLY);
        loadingBar.setVisibility(View.VISIBLE);
        emptyImage = findViewById(R.id.emptyImageView);
        emptyLabel = findViewById(R.id.emptyLabel);
        emptyButton = findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddGuestOptions();
            }
        });

        utils.setupNavBar(navigationBar, navigationTitle, backButton, addButton, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Guest_list);
    }

    /**
     * Order matters here: views are bound before the profile values are read, and the event number
     * must be read before any Firestore path is built from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guests);

        bindViews();

        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");
        userId = prefs.getInt("userId", 0);
        firestore = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        functions = FirebaseFunctions.getInstance();

        if (!prefs.getBoolean("showConfirmedGuests", true)) {
            showConfirmed = false;
        }

        fromInvitation = getIntent().getBooleanExtra("invitation", false);

        // Shows or hides the add button through CommonUtils, based on the user's saved profile.
        utils.setImageButtonVisibilityForUser(addButton, getBaseContext());

        guestList = new ArrayList<>();
        // A value of 1 means this event was already seen in the list layout, so the layout check
        // is skipped.
        if (utils.getEventInt("newGuestList", getBaseContext()) == 1) {
            listenForGuests();
        } else {
            // Named guest documents in the collection mean the old format; the server moves them into the list
            guestListener = firestore
                    .collection("events")
                    .document("event" + eventNumber)
                    .collection("guests")
                    .orderBy("name")
                    .limit(1)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException error) {
                            // A failed check, or an error, falls back to listening on the list
                            // document, so the screen still loads, and the check runs again next time.
                            if (error != null || documentSnapshots == null) {
                                DebugLog.logError(tag, "Listen failed.", error);
                                listenForGuests();
                                // listenForGuests has just set the flag to 1, so resetting it must
                                // come after that call for the check to run again on the next
                                // open.
                                utils.putEventInt("newGuestList", 0, getBaseContext());
                            } else if (documentSnapshots.getDocuments().size() == 1) {
                                // The call sends the event number to the "updateGuestList"
                                // function. Listening only starts once it reports no error; on
                                // failure or a returned error, the spinner gives way to the empty
                                // view.
                                functions
                                        .getHttpsCallable("updateGuestList")
                                        .call(eventNumber)
                                        .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                                            @Override
                                            public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                                                // If the call failed, getResult throws here; the
                                                // continued task then fails and onComplete takes its
                                                // failure branch.
                                                return (HashMap<String, Object>) task.getResult().getData();
                                            }
                                        })
                                        .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                                            @Override
                                            public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                                                if (!task.isSuccessful()) {
                                                    DebugLog.logInfo(tag, "!task: " + task.getException());
                                                    loadingBar.setVisibility(View.GONE);
                                                    utils.showEmptyState(emptyImage, emptyLabel, emptyButton, "Guests", 0, null, getBaseContext());
                                                    Exception e = task.getException();
                                                    // A function error's details are only logged; the
                                                    // user sees the empty state either way.
                                                    if (e instanceof FirebaseFunctionsException) {
                                                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                                        ffe.getCode();
                                                        Object details = ffe.getDetails();
                                                        DebugLog.logInfo(tag, "exc: " + details);
                                                    }
                                                } else {
                                                    DebugLog.logInfo(tag, "task: " + task.getResult());
                                                    // The result counts as an error only when its map
                                                    // has a non-null "error" key and its text form
                                                    // contains "error"; any other result starts
                                                    // listening.
                                                    if (task.getResult().get("error") != null && task.getResult().toString().contains("error")) {
                                                        loadingBar.setVisibility(View.GONE);
                                                        utils.showEmptyState(emptyImage, emptyLabel, emptyButton, "Guests", 0, null, getBaseContext());
                                                    } else {
                                                        listenForGuests();
                                                        // After a successful conversion, the user is told to
                                                        // update the app so that other installs read the
                                                        // same list layout.
                                                        utils.showAlertToast(getResources().getString(R.string.Make_sure_you_have_the_latest_version_of_the_app_to_sync_your_guest_list), getBaseContext());
                                                    }
                                                }
                                            }
                                        });
                            } else {
                                // No older-style documents were found, so the screen listens to
                                // the list document directly.
                                listenForGuests();
                            }
                        }
                    });
        }
        utils.setImmersiveUi(getWindow());
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        utils.logScreenOpen("Guests", analytics, getBaseContext());
    }

    /**
     * Removing the listener stops snapshots from reaching views of a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (guestListener != null) {
            guestListener.remove();
        }
    }

    /**
     * Handles only request code 101 from showAddGuestOptions. A grant reopens the sheet so the
     * user picks "From contacts" again; a denial offers a dialog that opens this app's system
     * settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showAddGuestOptions();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Guests.this, R.style.AlertDialogCustom));
                    builder.setTitle(R.string.No_access_to_contacts);
                    builder.setMessage(R.string.To_permit_access_press_Settings_button);
                    // The dialog cannot be dismissed by tapping outside, so the user must pick
                    // Settings or Cancel.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.Settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package" URI with this app's package name tells the settings
                            // screen which app's details to open.
                            Uri uri = Uri.fromParts("package", Guests.this.getPackageName(), null);
                            intent.setData(uri);
                            Guests.this.startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
        }
    }
}
