/*
 * Shows a screen for creating or editing one seating table of the current event, and lists the
 * guests already assigned to it. Every table of the event lives in the "list" array of the
 * Firestore document events/event<eventNumber>/guests/tables. A snapshot listener keeps a local,
 * number-sorted copy of that array, and save or delete edits the copy and writes the whole array
 * back. A second listener watches the event's guest list and filters it down to this table for the
 * RecyclerView. The intent extra "tableMap" chooses the mode: a map with an "id" means editing,
 * and anything else starts a new table with defaults.
 */
package com.mivedor.wedding.planner.organizer.Guests;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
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

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SeatingTable extends AppCompatActivity {

    /**
     * Tag passed to DebugLog when a listener or a write fails.
     */
    String logTag = "SeatingTable";
    /**
     * Shared helper used for toasts, fonts, colours, dialogs, the navigation bar and the stored
     * "appAction" counter.
     */
    CommonUtils uiHelper = new CommonUtils();

    /**
     * Filled in onCreate from the "profile" preferences; eventNumber forms every Firestore
     * document path used here.
     */
    SharedPreferences preferences;
    String eventNumber;
    int userId;
    FirebaseFirestore firestore;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());

    /**
     * The table on screen, with keys title, shape and size, plus id and number for a stored table.
     * onCreate replaces this map, so loadTableFields and updateShapeIcon rely on title, shape and
     * size being present.
     */
    HashMap<String,Object> tableData = new HashMap<String,Object>();

    /**
     * Every guest of the event, as last delivered by the guests listener, sorted by name.
     */
    List<Map<String, Object>> guestList = new ArrayList<Map<String, Object>>();
    /**
     * Local copy of the whole stored tables array, sorted by "number". Save and delete change it
     * in place and then write it back as a whole, so it must reflect the latest snapshot.
     */
    List<Map<String, Object>> tables = new ArrayList<Map<String, Object>>();
    /**
     * Rows handed to the adapter; when non-empty, the first row is a header map of type
     * "guestsTitle".
     */
    List<Map<String, Object>> tableGuests = new ArrayList<Map<String, Object>>();

    /**
     * Unsaved-edit flag; the back button and the save button both check it.
     */
    Boolean hasChanges = false;
    /**
     * Set only when a new table is appended, so the screen closes after its first successful save
     * but stays open after an edit.
     */
    Boolean finishOnSave = false;
    /**
     * One more than the highest stored table number; stays at its earlier value when the snapshot
     * list is empty.
     */
    int nextTableNumber = 0;
    /**
     * True only while the most recent tables snapshot arrived without an error; save refuses to
     * write otherwise.
     */
    Boolean tablesLoaded = false;

    LinearLayout navigationLayout;
    TextView navigationTitleView;
    ImageButton backButton;
    ImageButton deleteButton;

    EditText titleEditText;
    TextView titleLabel;

    RelativeLayout typeLayout;
    ImageButton typeButton;
    TextView typeTitle;
    TextView typeLabel;
    EditText sizeEditText;
    TextView sizeLabel;

    Button saveButton;
    ProgressBar saveProgressBar;

    RecyclerView listView;
    com.mivedor.wedding.planner.organizer.Guests.SeatingTableAdapter guestsAdapter;

    ListenerRegistration tablesListener;
    ListenerRegistration guestsListener;
    private FirebaseAnalytics analytics;

    public void markChanged() {
        hasChanges = true;
    }
    /**
     * Clears the unsaved flag and bumps the stored "appAction" counter by one, for example from 4
     * to 5.
     */
    public void markSaved() {
        hasChanges = false;
        int appUpdateNumber = uiHelper.getEventInt("appAction", getBaseContext());
        uiHelper.putEventInt("appAction", appUpdateNumber + 1, getBaseContext());
    }

    /**
     * Keeps guests whose "table" value, as a string, equals this table's id. A new table has no
     * id, so nothing matches and the list is empty. For example, five guests with two on this
     * table give three rows: the header, then those two guests in name order.
     */
    public void updateGuestList() {
        ArrayList<Map<String,Object>> tempGuests = new ArrayList<Map<String,Object>>();

        if (guestList != null && guestList.size() > 0) {
            for (int i = 0; i < guestList.size(); i++) {
                if (guestList.get(i).get("table") != null) {
                    if (guestList.get(i).get("table").toString().equals(tableData.get("id"))) {
                        tempGuests.add(guestList.get(i));
                    }
                }
            }
            if (tempGuests.size() > 0) {
                Map<String, Object> titleObject = new HashMap<String, Object>();
                titleObject.put("type", "guestsTitle");
                tempGuests.add(0, titleObject);
            }
            tableGuests = tempGuests;
        } else {
            tableGuests = new ArrayList<Map<String, Object>>();
        }

        // The adapter is created once; later snapshots only hand it the new list.
        if (guestsAdapter == null) {
            guestsAdapter = new com.mivedor.wedding.planner.organizer.Guests.SeatingTableAdapter(SeatingTable.this, tableGuests);
            // A failure to attach the adapter is printed and otherwise ignored.
            try {
                listView.setAdapter(guestsAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            guestsAdapter.updateGuests(tableGuests);
        }
    }

    /**
     * Writes tableData into the inputs. The text watchers ignore these programmatic changes
     * because the fields do not have focus, so loading does not mark the table as changed.
     */
    public void loadTableFields() {
        titleEditText.setText(tableData.get("title").toString());
        updateShapeIcon();
        sizeEditText.setText(tableData.get("size").toString());
    }
    /**
     * Any other shape value, such as "none", leaves the icon and caption as they were.
     */
    public void updateShapeIcon() {
        if (tableData.get("shape").toString().equals("circle")) {
            typeButton.setImageDrawable(getResources().getDrawable(R.drawable.tablecircle));
            typeTitle.setText(getString(R.string.Round_table));
        } else if (tableData.get("shape").toString().equals("square")) {
            typeButton.setImageDrawable(getResources().getDrawable(R.drawable.tablesquare));
            typeTitle.setText(getString(R.string.Square_table));
        } else if (tableData.get("shape").toString().equals("rectangle")) {
            typeButton.setImageDrawable(getResources().getDrawable(R.drawable.tablerectangle));
            typeTitle.setText(getString(R.string.Rectangular_table));
        } else if (tableData.get("shape").toString().equals("oneside")) {
            typeButton.setImageDrawable(getResources().getDrawable(R.drawable.tableoneside));
            typeTitle.setText(getString(R.string.One_sided_table));
        }
    }

    /**
     * Binds every view and wires its listeners. The listeners use firestore and eventNumber, which
     * onCreate sets after this call, and they only run on later user actions.
     */
    public void bindViews() {
        navigationLayout = findViewById(R.id.navigation);
        navigationTitleView = findViewById(R.id.navigationTitle);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unsaved edits route through the helper's exit dialog instead of closing at once.
                if (hasChanges) {
                    uiHelper.showExitDialog(SeatingTable.this);
                } else {
                    finish();
                }
            }
        });

        deleteButton = findViewById(R.id.deleteButton);
        // Asks for confirmation in an action sheet whose only item, at position 0, is Delete.
        deleteButton.setOnClickListener(v -> {
            ArrayList<String> menuItems = new ArrayList<>();
            menuItems.add(getString(R.string.Delete));
            new ActionSheet(SeatingTable.this,menuItems)
                    .setTitle(getString(R.string.Delete)+"\n\n"+getString(R.string.Are_you_sure_you_want_to_delete_))
                    .setCancelText(getString(R.string.Cancel))
                    .setTitleColor(Color.argb(255, 170, 170, 170))
                    .setCancelColor(Color.argb(255, 21, 125, 249))
                    .setItemColor(Color.argb(255, 251, 0, 73))
                    .setTitleFont(R.font.regular)
                    .setItemFont(R.font.regular)
                    .setCancelFont(R.font.demi)
                    .show(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(String filename, final int position) {
                            if (position == 0) {
                                // Drops the first stored entry with this table's id, then writes
                                // the shortened array back in place of the stored one.
                                for (int i = 0; i<tables.size(); i++) {
                                    if (tables.get(i).get("id").toString().equals(tableData.get("id"))) {
                                        tables.remove(i);
                                        break;
                                    }
                                }
                                Map<String, Object> dataItem = new HashMap<>();
                                dataItem.put("list", tables);
                                firestore.collection("events").document("event" + eventNumber).collection("guests").document("tables")
                                        .set(dataItem, SetOptions.merge())
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                // The screen closes only after the write succeeds;
                                                // on failure it stays open with an error toast.
                                                markSaved();
                                                uiHelper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                                finish();
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                DebugLog.logWarning(logTag, "Error updating document", e);
                                                uiHelper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                            }
                                        });
                            }
                        }
                    });
        });

        NestedScrollView scrollView = findViewById(R.id.scrollView);

        titleEditText = findViewById(R.id.titleEditText);
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The focus check separates typing from setText calls made by loadTableFields.
                if (titleEditText.hasFocus()) {
                    tableData.put("title", titleEditText.getText().toString());
                    // Typing clears any error colour that save put on the label.
                    uiHelper.setGrayColor(titleLabel);
                    markChanged();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the keyboard's default action still run.
                markChanged();
                return false;
            }
        });
        titleLabel = findViewById(R.id.titleLabel);

        typeLayout = findViewById(R.id.typeLayout);
        typeLayout.setOnClickListener(view -> {
            ArrayList<String> menuItems = new ArrayList<>();

            // The menu offers only the three shapes other than the current one.
            if (!tableData.get("shape").toString().equals("circle")) {
                menuItems.add(getString(R.string.Round_table));
            }
            if (!tableData.get("shape").toString().equals("square")) {
                menuItems.add(getString(R.string.Square_table));
            }
            if (!tableData.get("shape").toString().equals("rectangle")) {
                menuItems.add(getString(R.string.Rectangular_table));
            }
            if (!tableData.get("shape").toString().equals("oneside")) {
                menuItems.add(getString(R.string.One_sided_table));
            }
            new ActionSheet(SeatingTable.this, menuItems)
                    .setTitle(getString(R.string.Change_the_shape_of_the_table))
                    .setCancelText(getString(R.string.Cancel))
                    .setTitleColor(Color.argb(255, 170, 170, 170))
                    .setCancelColor(Color.argb(255, 21, 125, 249))
                    .setItemColor(Color.argb(255, 21, 125, 249))
                    .setTitleFont(R.font.regular)
                    .setItemFont(R.font.regular)
                    .setCancelFont(R.font.demi)
                    .show(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(String name, int num) {
                            hasChanges = true;
                            String shape = "none";
                            // The chosen label is matched back to a shape key by comparing it with
                            // the same localized strings; no match stores "none".
                            if (name.equals(getString(R.string.Round_table))) {
                                shape = "circle";
                            } else if (name.equals(getString(R.string.Square_table))) {
                                shape = "square";
                            } else if (name.equals(getString(R.string.Rectangular_table))) {
                                shape = "rectangle";
                            } else if (name.equals(getString(R.string.One_sided_table))) {
                                shape = "oneside";
                            }
                            tableData.put("shape",shape);
                            // Reloads all three fields so the icon and caption follow the new
                            // shape.
                            loadTableFields();
                        }
                    });
        });
        typeButton = findViewById(R.id.typeButton);
        typeTitle = findViewById(R.id.typeTitle);
        typeLabel = findViewById(R.id.typeLabel);

        sizeEditText = findViewById(R.id.sizeEditText);
        sizeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text leaves the last parsed size in tableData; only focused typing updates
                // it, for example typing "12" stores the integer 12.
                if (sizeEditText.getText().length() > 0) {
                    if (sizeEditText.hasFocus()) {
                        tableData.put("size", Integer.parseInt(sizeEditText.getText().toString()));
                        hasChanges = true;
                    }
                }
                // Runs on every change, including programmatic ones, so an error colour is cleared
                // as soon as the text changes.
                uiHelper.setGrayColor(sizeLabel);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        sizeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // On Done or Go with some text, hides the keyboard and rewrites the text as its
                // parsed integer, so "007" becomes "7". Returning true consumes the action; with
                // empty text the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    if(sizeEditText.getText().toString().length() > 0) {
                        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(sizeEditText.getWindowToken(), 0);

                        sizeEditText.setText(String.valueOf(Integer.parseInt(sizeEditText.getText().toString())));
                        handled = true;
                    }
                }
                return handled;
            }
        });
        sizeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The same normalization is applied when the field loses focus.
                if (!hasFocus) {
                    if(sizeEditText.getText().toString().length() > 0) {
                        sizeEditText.setText(String.valueOf(Integer.parseInt(sizeEditText.getText().toString())));
                    }
                }
            }
        });
        sizeLabel = findViewById(R.id.sizeLabel);

        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With nothing changed, saving just reports success without writing.
                if (hasChanges) {
                    // A save needs a non-empty title and a size above zero; the new-table default
                    // of 0 fails this until a size is typed.
                    if (titleEditText.getText().toString().length() > 0 && sizeEditText.getText().toString().length() > 0 && Integer.parseInt(sizeEditText.getText().toString()) > 0) {
                        // The whole list is rewritten, so nothing is written until a tables
                        // snapshot has been read.
                        if (!tablesLoaded) {
                            uiHelper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                            return;
                        }
                        // The button shows a spinner until the write succeeds or fails.
                        uiHelper.showLoadingButton(saveButton,saveProgressBar,255,255,255);

                        finishOnSave = false;
                        // An existing table updates its matching entry in place and keeps its id
                        // and number. Size is stored as a string in both branches.
                        if (tableData.get("id") != null) {
                            for (int i = 0; i < tables.size(); i++) {
                                if (tables.get(i).get("id").toString().equals(tableData.get("id"))) {
                                    Map<String, Object> dataItem = tables.get(i);
                                    dataItem.put("title", titleEditText.getText().toString());
                                    dataItem.put("shape", tableData.get("shape"));
                                    dataItem.put("size", tableData.get("size").toString());
                                    tables.set(i, dataItem);
                                    break;
                                }
                            }
                        } else {
                            Map<String, Object> tableObj = new HashMap<>();
                            tableObj.put("title", titleEditText.getText().toString());
                            tableObj.put("shape", tableData.get("shape"));
                            tableObj.put("size", tableData.get("size").toString());
                            // A new table gets the first six characters of a random UUID as its id
                            // and the next free number. For example, stored numbers 1, 2 and 5
                            // give number 6.
                            tableObj.put("id", UUID.randomUUID().toString().substring(0,6));
                            tableObj.put("number", nextTableNumber);
                            tables.add(tableObj);
                            finishOnSave = true;
                        }

                        // The whole local array replaces the stored "list" field; the merge option
                        // keeps the document's other fields.
                        Map<String, Object> dataItem = new HashMap<>();
                        dataItem.put("list", tables);
                        firestore.collection("events").document("event" + eventNumber).collection("guests").document("tables")
                                .set(dataItem, SetOptions.merge())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        markSaved();
                                        uiHelper.hideLoadingButton(saveButton,saveProgressBar,255,255,255);
                                        uiHelper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                        // Logged after every successful write that reaches this
                                        // handler.
                                        analytics.logEvent("Table_added", null);
                                        if (finishOnSave) {
                                            finish();
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        DebugLog.logWarning(logTag, "Error updating document", e);
                                        uiHelper.hideLoadingButton(saveButton,saveProgressBar,255,255,255);
                                        uiHelper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                    }
                                });
                    } else {
                        // Both invalid fields are coloured, but the title is checked last, so it
                        // keeps the focus when both are wrong.
                        if (sizeEditText.getText().toString().length() == 0 || Integer.parseInt(sizeEditText.getText().toString()) <= 0) {
                            sizeEditText.requestFocus();
                            uiHelper.setErrorColor(sizeLabel);
                        }
                        if (titleEditText.getText().toString().length() == 0) {
                            titleEditText.requestFocus();
                            uiHelper.setErrorColor(titleLabel);
                        }
                    }
                } else {
                    uiHelper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                }
            }
        });
        // Bound after the save listener is set; the listener only reads it when clicked.
        saveProgressBar = findViewById(R.id.savePB);

        listView = findViewById(R.id.listView);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(true);
        listView.setLayoutManager(layoutManager);

        uiHelper.setFont(titleEditText,"regular",getBaseContext());
        uiHelper.setFont(titleLabel,"regular",getBaseContext());
        uiHelper.setFont(typeTitle,"regular",getBaseContext());
        uiHelper.setFont(typeLabel,"regular",getBaseContext());
        uiHelper.setFont(sizeEditText,"demi",getBaseContext());
        uiHelper.setFont(sizeLabel,"regular",getBaseContext());
        uiHelper.setFont(saveButton,"demi",getBaseContext());

        // Rounds the save button's corners with a radius of 15.
        uiHelper.setRoundedButton(saveButton, 15);
        typeButton.setColorFilter(getResources().getColor(R.color.darkText), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seating_table);

        // Views must exist before the table fields are loaded into them below.
        bindViews();

        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber","");
        userId = preferences.getInt("userId",0);

        firestore = FirebaseFirestore.getInstance();

        analytics = FirebaseAnalytics.getInstance(this);

        // Hidden for new tables; for an existing one the helper decides visibility from the admin
        // setting.
        deleteButton.setVisibility(View.GONE);

        // Unchecked cast of the caller's map; without the extra this is null and the new-table
        // branch runs.
        HashMap<String,Object> tempSettings = (HashMap<String,Object>)getIntent().getSerializableExtra("tableMap");
        tableData = tempSettings;
        if ((tableData != null) && tableData.get("id") != null) {
            loadTableFields();
            // loadTableFields does not mark changes, and this reset makes the untouched state
            // explicit.
            hasChanges = false;

            uiHelper.setAdminVisibility(deleteButton, getBaseContext());
        } else {
            tableData = new HashMap<String,Object>();
            tableData.put("title","");
            tableData.put("shape","rectangle");
            tableData.put("size",0);

            loadTableFields();
            // A new table counts as changed at once, so save validates and writes instead of just
            // reporting success.
            hasChanges = true;
        }

        tablesListener = firestore.collection("events").document("event" + eventNumber).collection("guests").document("tables")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        // Each event starts from an empty list, so an error or a missing "list"
                        // field leaves tables empty and blocks nothing but stale data.
                        tables = new ArrayList<Map<String, Object>>();
                        // Any listener error blocks saving until a good snapshot arrives.
                        tablesLoaded = e == null;
                        if (e != null) {
                            DebugLog.logWarning(logTag, "Listen failed.", e);
                        } else if (snapshot != null && snapshot.getData() != null && snapshot.get("list") != null) {
                            tables = (List<Map<String, Object>>) snapshot.get("list");
                            Collections.sort(tables, new Comparator<Map<String,Object>>() {
                                public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                                    // Numbers are parsed before comparing, so they sort
                                    // numerically whether stored as numbers or strings; "9" comes
                                    // before "10".
                                    return (Integer.valueOf(Integer.parseInt(lhs.get("number").toString())).compareTo(Integer.valueOf(Integer.parseInt(rhs.get("number").toString()))));
                                }
                            });
                            if (tables.size() > 0) {
                                // After sorting, the last entry holds the highest number; numbers
                                // 1, 3 and 4 give nextTableNumber 5.
                                nextTableNumber = Integer.parseInt(tables.get(tables.size()-1).get("number").toString()) + 1;
                            }
                        }
                        // An existing table whose list has vanished was deleted elsewhere
                        if (tableData != null && tableData.get("id") != null) {
                            // Also true after a listener error, because tables is then empty, so
                            // an existing-table screen closes in that case too.
                            if (tables.size() == 0)
                                finish();
                        }
                    }
                });
        guestsListener = firestore.collection("events").document("event" + eventNumber).collection("guests").document("list")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        // Reset per event, so an error leaves the assigned-guest list empty.
                        guestList = new ArrayList<Map<String, Object>>();
                        if (e != null) {
                            DebugLog.logWarning(logTag, "Listen failed.", e);
                        } else if (snapshot != null && snapshot.getData() != null && snapshot.get("list") != null) {
                            guestList = (List<Map<String, Object>>) snapshot.get("list");
                            Collections.sort(guestList, new Comparator<Map<String,Object>>() {
                                public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                                    // Case-insensitive name order, so "anna" and "Bob" sort as
                                    // anna, Bob.
                                    return lhs.get("name").toString().compareToIgnoreCase(rhs.get("name").toString());
                                }
                            });
                        }
                        // Runs for every event, including errors, to refresh the rows.
                        updateGuestList();
                    }
                });

        uiHelper.setupNavBar(navigationLayout, navigationTitleView, backButton, deleteButton, null, "edit", getBaseContext());

        navigationTitleView.setText(getString(R.string.Table));

        uiHelper.setImmersiveUi(getWindow());


        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing both registrations stops snapshot callbacks, which can call finish and touch
        // views, after the activity is destroyed.
        if (guestsListener != null) guestsListener.remove();
        if (tablesListener != null) tablesListener.remove();
    }
}
