/*
 * Edits one entry of an event's guest list, then writes the whole list back to Firestore. onCreate
 * builds guestMap and fills the form. guestMap is either the passed row or a fresh entry with a
 * short random id. The status menu and saveGuest both write into that same map. Save and delete
 * both go through changeList, which reads the stored list, merges or drops the entry by id, and
 * hands the result to storeList. The save button's loading state is cleared when the write
 * succeeds, just before the screen closes, or by onSaveFailed on any read or write error.
 */
package com.mivedor.wedding.planner.organizer.Guests;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

/**
 * Adds one guest to the guest list or edits one. An existing guest arrives as the "guestMap" extra
 * (a row of the list); without it a new guest is made. The list is the "list" array of the single
 * document guests/list and is written back whole, as the other guest screens do. The owner can
 * delete an existing guest, as with the event's other items (tables, tasks, payments).
 */
public class Guest extends AppCompatActivity {
    /**
     * Log tag passed to DebugLog when a read or write fails.
     */
    String tag = "Guest";
    /**
     * Read from the "profile" preferences in onCreate; every read and write on this screen goes to
     * the document "event" + eventNumber.
     */
    String eventNumber;

    CommonUtils utils = new CommonUtils();

    SharedPreferences prefs;

    FirebaseFirestore firestore;
    /**
     * Used only to log that this screen was opened.
     */
    private FirebaseAnalytics analytics;

    /**
     * Working copy of the guest. The status menu and saveGuest write into it, and changeList
     * copies its fields into the stored entry with the same "id", or appends this map itself.
     */
    HashMap<String, Object> guestMap;
    // Stored status values, in the order of the status menu.
    List<String> statuses = Arrays.asList("none", "invited", "declined", "confirmed");

    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton deleteButton;
    TextView nameLabel;
    EditText nameEditText;
    TextView guestsLabel;
    EditText guestsEditText;
    TextView kidsLabel;
    EditText kidsEditText;
    TextView statusLabel;
    Button statusButton;
    Button saveButton;
    ProgressBar saveProgress;

    /**
     * Shows the status under its menu label; the "...Guest" variants set by the guest show as the
     * plain status.
     */
    public void showStatus() {
        // Needs a "status" entry: new guests get "none" in onCreate, and the menu only ever stores
        // a value from statuses. Matching by prefix means a value such as "confirmedGuest" still
        // matches "confirmed"; anything unmatched, "none" included, shows Not invited.
        String status = guestMap.get("status").toString();
        if (status.startsWith("invited")) {
            statusButton.setText(R.string.Invited);
        } else if (status.startsWith("declined")) {
            statusButton.setText(R.string.Won_t_come);
        } else if (status.startsWith("confirmed")) {
            statusButton.setText(R.string.Confirmed_participation);
        } else {
            statusButton.setText(R.string.Not_invited);
        }
    }

    public void showStatusOptions() {
        // The labels must stay in the same order as statuses, because the picked position indexes
        // that list.
        ArrayList<String> choices = new ArrayList<>();
        choices.add(getString(R.string.Not_invited));
        choices.add(getString(R.string.Invited));
        choices.add(getString(R.string.Won_t_come));
        choices.add(getString(R.string.Confirmed_participation));
        new ActionSheet(Guest.this, choices)
                .setTitle(getString(R.string.Change_the_status))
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
                        // The position maps straight to the stored value: picking Won't come
                        // (position 2) stores "declined". Only the map changes here; nothing is
                        // written until Save.
                        guestMap.put("status", statuses.get(position));
                        showStatus();
                    }
                });
    }

    /**
     * Takes the name (required), the guests and the kids from the form and saves the guest into the
     * stored list.
     */
    public void saveGuest() {
        // A name of only spaces counts as empty: the label turns to the error colour, focus moves
        // to the field and nothing is stored. The label goes back to gray on the next focus change
        // (see bindViews).
        if (nameEditText.getText().toString().trim().length() == 0) {
            nameEditText.requestFocus();
            utils.setErrorColor(nameLabel);
            return;
        }
        // The button stays in its progress state for the whole read, merge and write; storeList or
        // onSaveFailed hides it again.
        utils.showLoadingButton(saveButton, saveProgress, 255, 255, 255);
        guestMap.put("name", nameEditText.getText().toString().trim());
        // An empty field stores 0; otherwise the text is parsed, so "3" is stored as the int 3,
        // not as text.
        guestMap.put("guests", guestsEditText.getText().length() > 0 ? Integer.parseInt(guestsEditText.getText().toString()) : 0);
        guestMap.put("kids", kidsEditText.getText().length() > 0 ? Integer.parseInt(kidsEditText.getText().toString()) : 0);
        changeList(false);
    }

    /**
     * Reads the stored list and finds the entry with this guest's id: deleting drops it; saving
     * replaces its fields (other keys such as "table" stay as stored), or adds the guest when it is
     * not there, and sorts the list by name. The whole list is then written back.
     */
    private void changeList(final boolean delete) {
        firestore
                .collection("events")
                .document("event" + eventNumber)
                .collection("guests")
                .document("list")
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot value) {
                        // A missing document, or one without "list", starts from an empty list, so
                        // saving the event's first guest creates it.
                        List<Map<String, Object>> guestList = new ArrayList<>();
                        if (value != null && value.get("list") != null) {
                            guestList = (List<Map<String, Object>>) value.get("list");
                        }
                        boolean found = false;
                        for (int i = 0; i < guestList.size(); i++) {
                            // Ids are compared as strings, so the match does not depend on the
                            // type the stored id came back as.
                            if (guestList.get(i).get("id").toString().equals(guestMap.get("id").toString())) {
                                if (delete) {
                                    // Breaking right after the removal keeps the loop off the
                                    // shifted entries; only the first entry with this id is
                                    // affected.
                                    guestList.remove(i);
                                } else {
                                    // Only these four keys are overwritten, so keys held only by
                                    // the stored entry, such as its table, survive an edit.
                                    guestList.get(i).put("name", guestMap.get("name"));
                                    guestList.get(i).put("guests", guestMap.get("guests"));
                                    guestList.get(i).put("kids", guestMap.get("kids"));
                                    guestList.get(i).put("status", guestMap.get("status"));
                                }
                                found = true;
                                break;
                            }
                        }
                        // A delete keeps the remaining order, so only a save needs to add and
                        // re-sort.
                        if (!delete) {
                            if (!found) {
                                // The map itself is appended, so a new guest is stored with every
                                // key it holds, its id included.
                                guestList.add(guestMap);
                            }
                            Collections.sort(guestList, new Comparator<Map<String, Object>>() {
                                public int compare(Map<String, Object> map1, Map<String, Object> map2) {
                                    // Case is ignored, so "anna" sorts before "Bob"; a plain
                                    // compareTo would put "Bob" first because upper-case letters
                                    // sort before lower-case ones.
                                    return map1.get("name").toString().compareToIgnoreCase(map2.get("name").toString());
                                }
                            });
                        }
                        // Both branches end with a single write of the full list.
                        storeList(guestList);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed read writes nothing and leaves the form open.
                        onSaveFailed(e);
                    }
                });
    }

    /**
     * Writes the whole list back; on success the screen closes.
     */
    private void storeList(List<Map<String, Object>> guestList) {
        // The list goes under the same "list" key that changeList reads.
        Map<String, Object> guestListHolder = new HashMap<>();
        guestListHolder.put("list", guestList);
        // With merge, the "list" field is replaced as a whole while any other fields of
        // guests/list are kept.
        firestore
                .collection("events")
                .document("event" + eventNumber)
                .collection("guests")
                .document("list")
                .set(guestListHolder, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        utils.hideLoadingButton(saveButton, saveProgress, 255, 255, 255);
                        utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                        // Raises the per-event "appAction" counter by one after each stored
                        // change, e.g. 4 becomes 5.
                        utils.putEventInt("appAction", utils.getEventInt("appAction", getBaseContext()) + 1, getBaseContext());
                        // The screen closes only on success, so after a failed write the form and
                        // its typed values stay.
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        onSaveFailed(e);
                    }
                });
    }

    /**
     * Shared by the read in changeList and the write in storeList: it logs, shows the generic
     * error toast and restores the save button so the user can try again.
     */
    public void onSaveFailed(Exception e) {
        DebugLog.logError(tag, "Error updating document", e);
        utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
        utils.hideLoadingButton(saveButton, saveProgress, 255, 255, 255);
    }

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
        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> menuItems = new ArrayList<>();
                menuItems.add(getString(R.string.Delete));
                // A one-item sheet serves as the confirmation: choosing its only item, Delete,
                // runs changeList(true), and Cancel does nothing.
                new ActionSheet(Guest.this, menuItems)
                        .setTitle(getString(R.string.Delete) + "\n\n" + getString(R.string.Are_you_sure_you_want_to_delete_))
                        .setCancelText(getString(R.string.Cancel))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 251, 0, 73))
                        .setTitleFont(R.font.regular)
                        .setItemFont(R.font.regular)
                        .setCancelFont(R.font.demi)
                        .show(new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(String text, int position) {
                                changeList(true);
                            }
                        });
            }
        });
        nameLabel = findViewById(R.id.nameLabel);
        nameEditText = findViewById(R.id.nameEditText);
        // Any focus change, gained or lost, resets the label to gray, clearing the error colour
        // that saveGuest sets for an empty name.
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                utils.setGrayColor(nameLabel);
            }
        });
        guestsLabel = findViewById(R.id.guestsLabel);
        guestsEditText = findViewById(R.id.guestsEditText);
        kidsLabel = findViewById(R.id.kidsLabel);
        kidsEditText = findViewById(R.id.kidsEditText);
        statusLabel = findViewById(R.id.statusLabel);
        statusButton = findViewById(R.id.statusButton);
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStatusOptions();
            }
        });
        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveGuest();
            }
        });
        saveProgress = findViewById(R.id.savePB);

        utils.setFont(nameLabel, "regular", getBaseContext());
        utils.setFont(nameEditText, "regular", getBaseContext());
        utils.setFont(guestsLabel, "regular", getBaseContext());
        utils.setFont(guestsEditText, "regular", getBaseContext());
        utils.setFont(kidsLabel, "regular", getBaseContext());
        utils.setFont(kidsEditText, "regular", getBaseContext());
        utils.setFont(statusLabel, "regular", getBaseContext());
        utils.setFont(statusButton, "demi", getBaseContext());
        utils.setFont(saveButton, "demi", getBaseContext());
        utils.setRoundedButton(statusButton, 15);
        utils.setRoundedButton(saveButton, 15);
        // Sets up the bar in its "edit" form with the delete button; onCreate later hides that
        // button for a new guest.
        utils.setupNavBar(navigationBar, navigationTitle, backButton, deleteButton, null, "edit", getBaseContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews looks up its views.
        setContentView(R.layout.guest);

        // Views are bound before the extra is read, because the code below fills them in.
        bindViews();

        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");
        firestore = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        // Without the extra a new guest starts with the same defaults and id format as the guests
        // added from contacts.
        guestMap = (HashMap<String, Object>) getIntent().getSerializableExtra("guestMap");
        // A map without an "id" is treated like no extra and replaced by a new guest. An existing
        // guest must carry "name" and "guests"; "kids" is optional and leaves its field empty when
        // absent.
        if (guestMap != null && guestMap.get("id") != null) {
            nameEditText.setText(guestMap.get("name").toString());
            guestsEditText.setText(guestMap.get("guests").toString());
            if (guestMap.get("kids") != null) {
                kidsEditText.setText(guestMap.get("kids").toString());
            }
            navigationTitle.setText(R.string.Edit_the_guest);
            utils.setAdminVisibility(deleteButton, getBaseContext());
        } else {
            guestMap = new HashMap<>();
            // The first six characters of a random UUID's string form, all from its first group of
            // hex digits.
            guestMap.put("id", UUID.randomUUID().toString().substring(0, 6));
            guestMap.put("status", "none");
            guestMap.put("guests", 0);
            navigationTitle.setText(R.string.Add_guests);
            // A guest that is not yet stored has nothing to delete.
            deleteButton.setVisibility(View.GONE);
        }
        // Runs after either branch, so the button label matches guestMap's status.
        showStatus();

        // Viewers (userId 1) see the guest but cannot change it.
        utils.setButtonVisibilityForUser(saveButton, getBaseContext());
        utils.setButtonVisibilityForUser(statusButton, getBaseContext());

        utils.setImmersiveUi(getWindow());
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        utils.logScreenOpen("Guest", analytics, getBaseContext());
    }
}
