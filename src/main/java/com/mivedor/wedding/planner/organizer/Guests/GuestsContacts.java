/*
 * Lets the user pick phone contacts and add them as new guests to the event's list document.
 * onCreate reads every contact that has a phone row, fills phoneContacts and hands it to
 * GuestsContactsAdapter. At the same time it listens to events/event<N>/guests/list so that
 * guestList holds the stored guests. The add button turns each entry in contactsToAdd into a guest
 * map, appends them to guestList and writes the sorted whole list back with a merge. On success
 * the screen closes.
 */
package com.mivedor.wedding.planner.organizer.Guests;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GuestsContacts extends AppCompatActivity {
    String tag = "GuestsContacts";
    String eventNumber;

    CommonUtils utils = new CommonUtils();

    SharedPreferences prefs;
    int userId = 0;

    FirebaseFirestore firestore;
    ListenerRegistration guestListener;

    private FirebaseAnalytics analytics;

    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;

    TextView headerLabel;
    RecyclerView listView;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
    GuestsContactsAdapter adapter;
    /**
     * The contacts picked for adding; this class only reads it. A non-empty selection makes the
     * back button ask before leaving, and more than 100 entries blocks the add.
     */
    List<Map<String, Object>> contactsToAdd = new ArrayList<>();
    /**
     * The stored list from the latest snapshot; the add step appends to it and writes it back
     * whole.
     */
    List<Map<String, Object>> guestList = new ArrayList<>();
    /**
     * True once a snapshot has arrived without error, even when the document does not exist yet.
     * In that case the merge write creates the document with just the new guests.
     */
    boolean guestListLoaded = false;

    Button addButton;
    ProgressBar progressBar;

    /**
     * Built once in onCreate from the contacts provider. Each entry has a name, status "none" and
     * 0 extra guests, but no id; ids are only given when a contact is added.
     */
    List<Map<String, Object>> phoneContacts = new ArrayList<>();

    /**
     * Creates the adapter on the first call and afterwards only swaps its items, so the
     * RecyclerView keeps one adapter.
     */
    public void showContacts() {
        if (adapter == null) {
            adapter = new GuestsContactsAdapter(GuestsContacts.this, phoneContacts);
            try {
                listView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            adapter.updateItems(phoneContacts);
        }
    }

    public void bindViews() {
        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unsaved selection leads to the exit dialog from CommonUtils instead of
                // closing right away.
                if (contactsToAdd != null && contactsToAdd.size() > 0) {
                    utils.showExitDialog(GuestsContacts.this);
                } else {
                    finish();
                }
            }
        });
        headerLabel = findViewById(R.id.headerLabel);
        addButton = findViewById(R.id.addGuestsButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The limit is inclusive: 100 picked contacts are added, while 101 show the "up to
                // 100 at once" toast.
                if (contactsToAdd.size() <= 100) {
                    if (!guestListLoaded) {
                        utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                        return;
                    }
                    // The button turns into a spinner until the write succeeds or fails.
                    utils.showLoadingButton(addButton, progressBar, 255, 255, 255);
                    for (int i = 0; i < contactsToAdd.size(); i++) {
                        Map<String, Object> newGuest = new HashMap<>();
                        newGuest.put("name", contactsToAdd.get(i).get("name"));
                        newGuest.put("status", "none");
                        newGuest.put("guests", 0);
                        // The id is the first 6 characters of a random UUID string, all
                        // hexadecimal digits, since the first hyphen comes after 8.
                        // Guests.updateGuestStatus finds a guest by this "id".
                        String guestId = UUID.randomUUID().toString().substring(0, 6);
                        newGuest.put("id", guestId);
                        // guestList is filled by the snapshot listener; adding is refused until a
                        // snapshot has been read without error.
                        guestList.add(newGuest);
                    }

                    // Same case-insensitive name order as the Guests screen, so the stored array
                    // stays sorted after new names are added.
                    Collections.sort(guestList, new Comparator<Map<String, Object>>() {
                        public int compare(Map<String, Object> map1, Map<String, Object> map2) {
                            return map1.get("name").toString().compareToIgnoreCase(map2.get("name").toString());
                        }
                    });

                    // Only the "list" field is given. With SetOptions.merge, other fields in the
                    // document stay, while the array itself is replaced by this local copy.
                    Map<String, Object> guestListHolder = new HashMap<>();
                    guestListHolder.put("list", guestList);

                    firestore
                            .collection("events")
                            .document("event" + eventNumber)
                            .collection("guests")
                            .document("list")
                            .set(guestListHolder, SetOptions.merge())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    utils.hideLoadingButton(addButton, progressBar, 255, 255, 255);
                                    utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                    analytics.logEvent("Guests_added", null);
                                    // Closing on success returns to the Guests screen, whose own
                                    // listener picks up the new list.
                                    finish();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    DebugLog.logError(tag, "Error updating document", e);
                                    utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                    // The button comes back on failure so the user can try again.
                                    utils.hideLoadingButton(addButton, progressBar, 255, 255, 255);
                                }
                            });
                } else {
                    utils.showAlertToast(getString(R.string.You_can_add_up_to_100_guests_at_once), getBaseContext());
                }
            }
        });
        progressBar = findViewById(R.id.addGuestsPB);
        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(true);
        listView.setLayoutManager(layoutManager);

        utils.setFont(headerLabel, "regular", getBaseContext());
        utils.setFont(addButton, "demi", getBaseContext());
        // Rounds the add button's corners with a radius value of 15 through CommonUtils.
        utils.setRoundedButton(addButton, 15);

        utils.setupNavBar(navigationBar, navigationTitle, backButton, null, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.From_contacts);
        // Joins the two instruction strings into one sentence pair, each ending with a period.
        headerLabel.setText(getString(R.string.Choose_the_guests_you_want_to_add_to_the_guest_list) + ". " + getString(R.string.You_can_add_up_to_100_guests_at_once) + ".");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guests_contacts);

        bindViews();

        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");
        userId = prefs.getInt("userId", 0);
        firestore = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        utils.setImmersiveUi(getWindow());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ContentResolver contentResolver = getContentResolver();
        // Reads every contact, sorted by display name, so phoneContacts comes out in alphabetical
        // order.
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name ASC");

        // Only contacts that have a phone number are listed
        if(cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
                // For each contact, a second query on the phone table filters by the contact's id.
                // Only its first phone row is read, so a contact with several numbers still
                // appears once.
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                Cursor phoneCursor = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{ contactId }, null);

                if (phoneCursor != null) {
                    if (phoneCursor.moveToNext()) {
                        // The name is taken from the phone row, which carries the contact's
                        // display name. Rows with a null or empty name are skipped.
                        String contactName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        if (contactName != null && contactName.length() > 0) {
                            HashMap<String, Object> contact = new HashMap<>();
                            contact.put("name", contactName);
                            contact.put("status", "none");
                            contact.put("guests", 0);
                            phoneContacts.add(contact);
                        }
                    }
                    phoneCursor.close();
                }
            }
            // The adapter is only created when the device has at least one contact.
            showContacts();
        }
        cursor.close();

        // Starts empty, so an add before any snapshot is blocked by guestListLoaded rather than
        // writing a list that lacks the stored guests.
        guestList = new ArrayList<>();
        guestListener = firestore
                .collection("events")
                .document("event" + eventNumber)
                .collection("guests")
                .document("list")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot value, @Nullable FirebaseFirestoreException error) {
                        // Any error or missing document leaves the list empty; after an error the
                        // add step is refused until a later snapshot is read.
                        guestList = new ArrayList<>();
                        // The flag is set on every snapshot, so a later good snapshot re-enables
                        // adding after an error.
                        guestListLoaded = error == null && value != null;
                        if (error != null) {
                            DebugLog.logError(tag, "Listen failed.", error);
                        } else if (value != null && value.getData() != null) {
                            if (value.get("list") != null) {
                                guestList = (List<Map<String, Object>>) value.get("list");
                                Collections.sort(guestList, new Comparator<Map<String, Object>>() {
                                    public int compare(Map<String, Object> map1, Map<String, Object> map2) {
                                        return map1.get("name").toString().compareToIgnoreCase(map2.get("name").toString());
                                    }
                                });
                            }
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Removing the listener stops snapshots from arriving after the screen is gone.
        super.onDestroy();
        if (guestListener != null) {
            guestListener.remove();
        }
    }
}
