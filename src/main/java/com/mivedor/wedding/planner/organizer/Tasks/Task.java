/*
 * Shows and edits one wedding-planning task stored in Firestore under
 * events/event<eventNumber>/tasks. onCreate reads the "taskMap" and "categoryMap" intent extras
 * and picks one of three modes: editing an existing task (taskMap has an "id"), which attaches a
 * live listener to the task document and loads its category, vendor and suggestions; a prefilled
 * new task (taskMap without an id); or a blank new task. Snapshot listeners fill the shared fields
 * taskMap, categoryMap, categories, vendors and suggestions, and each then calls refreshUi,
 * refreshList or both to redraw from those maps. Edits set the dirty flag through markDirty, and
 * the done button then saves the task by update or add; when nothing is dirty it toggles the
 * status between "done" and "undone" instead. Registered listeners are removed in onDestroy.
 */
package com.mivedor.wedding.planner.organizer.Tasks;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.Timestamp;
import com.mivedor.wedding.planner.organizer.Categories.Category;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Vendors.Vendor;
import com.squareup.picasso.Target;
import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnDateSetListener so that the activity itself receives the date from every
 * DatePickerDialog it builds, and onDateSet decides which task field the date goes into.
 */
public class Task extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Tag passed to every DebugLog call in this class.
     */
    String logTag = "Task";

    private FirebaseAnalytics analytics;
    /**
     * Shared helper used for text localisation, date formatting, fonts, toasts and the loading
     * spinner on the done button.
     */
    com.mivedor.wedding.planner.organizer.CommonUtils utils = new com.mivedor.wedding.planner.organizer.CommonUtils();
    FirebaseFirestore firestore;
    SharedPreferences preferences;
    /**
     * Read from the "profile" preferences in onCreate; every Firestore path here is built as
     * "event" + eventNumber under the "events" collection.
     */
    String eventNumber;
    /**
     * Created on the first non-empty list in refreshList, then reused through setItems on later
     * refreshes.
     */
    CategoryAdapter adapter;

    /**
     * Working copy of the task. Keys read here are id, title, date and completed (java.util.Date),
     * status ("done" or "undone"), categoryId, vendorId ("none" means no vendor), notes,
     * referencedShoppingItem and suggestions. It is replaced by the intent extra in onCreate and
     * again by each snapshot of the task document.
     */
    HashMap<String, Object> taskMap = new HashMap<String, Object>();
    /**
     * Category shown in the category row. Besides the document fields it can carry "id",
     * "vendorId" and "vendorTitle", which this class adds; refreshUi draws the row only when
     * "title" is non-null.
     */
    HashMap<String, Object> categoryMap = new HashMap<String, Object>();

    /**
     * Rows shown in the list for an existing task: suggestion documents plus an optional
     * shopping-item row.
     */
    ArrayList<HashMap<String, Object>> suggestions;
    /**
     * Whatever refreshList last handed to the adapter.
     */
    List<HashMap<String, Object>> listItems = new ArrayList<>();
    /**
     * vendors and categories stay null until their first snapshot; refreshList builds the
     * category/vendor picker only once both are non-null.
     */
    List<Map<String, Object>> vendors;
    List<Map<String, Object>> categories;

    /**
     * True while there are unsaved edits. It switches the done button between saving and toggling
     * the status, and makes the back button ask before leaving.
     */
    Boolean dirty = false;
    /**
     * True when a new task was opened from a category; a tap on the category row then does not pop
     * up the picker list.
     */
    Boolean categoryPreset = false;

    /**
     * Each non-null registration is removed in onDestroy.
     */
    ListenerRegistration taskListener;
    ListenerRegistration categoryListener;
    ListenerRegistration vendorListener;
    ListenerRegistration suggestionsListener;

    /**
     * Rebuilt on every tap of the date text so that it opens on the task's current date.
     */
    DatePickerDialog dateDialog;
    /**
     * Shared by the date tap and onDateSet. onDateSet changes only year, month and day, so the
     * time of day comes from whatever date the calendar last held.
     */
    Calendar calendar;
    /**
     * Posts the delayed hiding of taskList; a drag on the list clears every pending callback on
     * it.
     */
    Handler handler = new Handler();

    /**
     * Given to taskList in bindViews.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
    final ArrayList<Target> targets = new ArrayList<Target>();

    //UI elements
    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton deleteButton;
    EditText titleEditText;
    TextView titleLabel;
    TextView dateText;
    TextView dateTitle;
    RelativeLayout categoryLayout;
    ImageButton categoryButton;
    TextView categoryTitle;
    androidx.recyclerview.widget.RecyclerView taskList;
    ImageButton forwardButton;
    TextView categoryLabel;
    EditText notesEditText;
    Button doneButton;
    ProgressBar doneProgress;
    TextView doneTitle;

    /**
     * Besides setting the flag, it relabels the button to save and clears the hint under it,
     * because a tap while dirty saves rather than toggling completion.
     */
    public void markDirty() {
        dirty = true;
        doneButton.setText(R.string.Save_the_task);
        doneTitle.setText("");
    }

    /**
     * Clears the flag and adds one to the "appAction" event counter kept by utils. The button
     * label is not reset here; refreshUi sets it on its next call.
     */
    public void markSaved() {
        dirty = false;
        utils.putEventInt("appAction", utils.getEventInt("appAction", getBaseContext()) + 1, getBaseContext());
    }

    /**
     * Listens to the whole categories collection of the event. On each snapshot it rebuilds
     * categories, tags each item with type "category" and its document id, picks a fallback
     * category when none is known yet, and redraws both the row and the picker list.
     */
    public void loadCategories() {
        categoryListener = firestore.collection("events")
                .document("event" + eventNumber)
                .collection("categories")
                .addSnapshotListener(new EventListener<com.google.firebase.firestore.QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable com.google.firebase.firestore.QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                        // Reset before the error check, so after a failed snapshot categories is
                        // an empty list rather than null.
                        categories = new ArrayList<Map<String, Object>>();

                        if (e != null) {
                            DebugLog.logWarning(logTag, "Listen failed.", e);
                            return;
                        } else {
                            int counter = 0;
                            for (QueryDocumentSnapshot document : documentSnapshots) {
                                Map<String, Object> categoryItem = document.getData();
                                categoryItem.put("type", "category");
                                categoryItem.put("id", document.getId());

                                //Category map fallback
                                if (categoryMap == null || categoryMap.get("title") == null) {
                                    // Only runs while no category title is known. At counter 0 the
                                    // first document is always taken; a later one whose localized
                                    // title is "other" replaces it only if the chosen map still
                                    // has no "title". For example, with documents A (titled) and
                                    // then "other", A is kept. The pick also points the task at
                                    // that category and clears its vendor.
                                    if (utils.getLocalizedText(document.get("title"), getBaseContext()).equals("other") || counter == 0) {
                                        categoryMap = (HashMap<String, Object>) document.getData();

                                        taskMap.put("categoryId", document.getId());
                                        taskMap.put("vendorId", "none");
                                    }
                                }

                                categories.add(categoryItem);
                                counter++;
                            }

                            // Redraws the category row from the fallback, then rebuilds the
                            // picker, which also needs vendors.
                            refreshUi();
                            refreshList();
                        }
                    }
                });
    }

    /**
     * Listens to the single category document named by taskMap's categoryId, which must be
     * non-null because toString is called on it. Each snapshot replaces categoryMap, and if the
     * task has a vendor it starts loadVendor again to fetch the vendor's title.
     */
    public void loadCategory() {
        categoryListener = firestore.collection("events")
                .document("event" + eventNumber)
                .collection("categories")
                .document(taskMap.get("categoryId").toString())
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot doc, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            DebugLog.logWarning(logTag, "Listen failed.", e);
                            return;
                        }

                        // A missing or deleted category closes the screen.
                        if (doc == null || doc.getData() == null) {
                            finish();
                            return;
                        }

                        categoryMap = (HashMap<String, Object>) doc.getData();
                        // A fresh snapshot replaces categoryMap, so vendorId starts as "none".
                        // refreshUi copies the task's vendorId back once vendorTitle has arrived,
                        // and only then does a tap on the row open the vendor screen.
                        categoryMap.put("vendorId", "none");
                        categoryMap.put("id", doc.getId());

                        // Runs on every category snapshot, because vendorTitle lives in
                        // categoryMap and is lost each time categoryMap is replaced.
                        if (taskMap.get("vendorId") != null && !taskMap.get("vendorId").toString().equals("none")) {
                            loadVendor();
                        }

                        refreshUi();
                    }
                });
    }

    /**
     * Listens to the vendor document named by taskMap's vendorId. It stores only the vendor's
     * localized title as "vendorTitle" in categoryMap, so categoryMap must already be non-null
     * when this is called. A missing vendor document closes the screen.
     */
    public void loadVendor() {
        vendorListener = firestore.collection("events")
                .document("event" + eventNumber)
                .collection("vendors")
                .document(taskMap.get("vendorId").toString())
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot doc, @Nullable com.google.firebase.firestore.FirebaseFirestoreException e) {
                        if (e != null) {
                            DebugLog.logWarning(logTag, "Listen failed.", e);
                            return;
                        }

                        if (doc == null || doc.getData() == null) {
                            finish();
                            return;
                        }

                        categoryMap.put("vendorTitle", utils.getLocalizedText(doc.get("title"), getBaseContext()));

                        refreshUi();
                    }
                });
    }

    /**
     * Listens to the whole vendors collection. On each snapshot it rebuilds vendors with every
     * item tagged type "vendor" plus its document id, then rebuilds the picker list.
     */
    public void loadVendors() {
        vendorListener = firestore.collection("events")
                .document("event" + eventNumber)
                .collection("vendors")
                .addSnapshotListener(new EventListener<com.google.firebase.firestore.QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable com.google.firebase.firestore.QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                        // Reset before the error check, as in loadCategories, so a failed snapshot
                        // leaves an empty list rather than null.
                        vendors = new ArrayList<Map<String, Object>>();

                        if (e != null) {
                            DebugLog.logWarning(logTag, "Listen failed.", e);
                            return;
                        } else {
                            for (QueryDocumentSnapshot document : documentSnapshots) {
                                Map<String, Object> vendorMap = document.getData();
                                vendorMap.put("type", "vendor");
                                vendorMap.put("id", document.getId());
                                vendors.add(vendorMap);
                            }

                            refreshList();
                        }
                    }
                });
    }

    /**
     * Chooses the rows for taskList. For an existing task (taskMap has an id) it shows the
     * suggestions list and lets it wrap its content. Otherwise it builds the category/vendor
     * picker once both collections have loaded. The adapter is created on the first non-empty
     * result and updated after that.
     */
    public void refreshList() {
        if (taskMap.get("id") != null) {
            // The list shares the suggestions object itself, so rows added to suggestions later
            // show up on the next setItems call.
            listItems = suggestions;

            taskList.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            taskList.setLayoutParams(params);
        } else {
            if (vendors != null && categories != null) {
                listItems = new ArrayList<HashMap<String, Object>>();

                // The cast does not copy, so the sort below reorders the categories field in
                // place.
                ArrayList<Map<String, Object>> arrayList = (ArrayList) categories;

                //Category sorting
                Collections.sort(arrayList, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> obj1, Map<String, Object> obj2) {
                        // Case-insensitive order by localized title. For example, "venue",
                        // "Flowers" and "cake" sort as cake, Flowers, venue.
                        return utils.getLocalizedText(obj1.get("title"), getBaseContext()).compareToIgnoreCase(utils.getLocalizedText(obj2.get("title"), getBaseContext()));
                    }
                });

                // Each category is followed by its own vendors. For example, categories Venue (id
                // a) and Flowers (id b) plus vendor V with categoryId a give the rows Flowers,
                // Venue, V, then the add row.
                for (int i = 0; i < arrayList.size(); i++) {
                    listItems.add((HashMap<String, Object>) arrayList.get(i));

                    if (arrayList.get(i).get("id") != null) {
                        for (int j = 0; j < vendors.size(); j++) {
                            // Every vendor must have a non-null categoryId, because toString is
                            // called on it.
                            if (vendors.get(j).get("categoryId").toString().equals(arrayList.get(i).get("id").toString())) {
                                HashMap<String, Object> vendorMap = (HashMap<String, Object>) vendors.get(j);

                                // The vendor row borrows the category's icon and color.
                                // vendorTitle is copied from the map's current title before title
                                // is replaced by the category's localized title.
                                vendorMap.put("icon", arrayList.get(i).get("icon"));
                                vendorMap.put("color", arrayList.get(i).get("color"));

                                vendorMap.put("vendorTitle", vendorMap.get("title"));
                                vendorMap.put("title", utils.getLocalizedText(arrayList.get(i).get("title"), getBaseContext()));

                                listItems.add(vendorMap);
                            }
                        }
                    }
                }

                // The trailing "add" row is appended only when at least one category or vendor row
                // exists.
                if (listItems.size() > 0) {
                    HashMap<String, Object> addItemMap = new HashMap<String, Object>();
                    addItemMap.put("type", "add");
                    listItems.add(addItemMap);
                }
            }
        }

        // An empty or null list leaves the adapter and its current rows untouched.
        if (listItems != null && listItems.size() > 0) {
            if (adapter == null) {
                adapter = new CategoryAdapter(this, listItems);

                try {
                    taskList.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                adapter.setItems(listItems);
            }
        }
    }

    /**
     * Redraws every field from taskMap and categoryMap. It expects taskMap's "notes" and "status"
     * to be non-null, and "date" to hold a java.util.Date when the status is not "done". It also
     * resets the done button label from the task state, so callers that want the Save label must
     * call markDirty afterwards.
     */
    public void refreshUi() {
        DebugLog.logInfo(logTag, "taskMap:" + taskMap + " categoryMap:" + categoryMap);

        // setText fires the text watchers, but they only record changes while their field has
        // focus, so redrawing an unfocused field does not mark the task dirty.
        titleEditText.setText(utils.getLocalizedText(taskMap.get("title"), getBaseContext()));
        dateText.setTextColor(getBaseContext().getResources().getColor(R.color.darkText));

        notesEditText.setText(taskMap.get("notes").toString());

        // A done task shows "Completed", with the lower-cased relative completion date appended
        // when one is known. Any other status shows the capitalised relative due date.
        if (taskMap.get("status").toString().equals("done")) {
            dateText.setText(getString(R.string.Completed));

            if (taskMap.get("completed") != null) {
                dateText.setText(getString(R.string.Completed__) + utils.formatRelativeDate((java.util.Date) taskMap.get("completed"), getBaseContext()).toLowerCase());
            }
        } else {
            dateText.setText(utils.capitalize(utils.formatRelativeDate((java.util.Date) taskMap.get("date"), getBaseContext())));
        }

        // The category row is drawn only once a category title is known, whether it came from the
        // intent, a snapshot or the fallback.
        if (categoryMap != null && categoryMap.get("title") != null) {
            categoryTitle.setText(utils.getLocalizedText(categoryMap.get("title"), getBaseContext()));

            // The "Category - Vendor" form appears only after loadVendor has stored vendorTitle.
            // Copying vendorId into categoryMap here makes a tap on the row open the vendor screen
            // instead of the category screen.
            if (taskMap.get("vendorId") != null && !taskMap.get("vendorId").toString().equals("none") && categoryMap.get("vendorTitle") != null) {
                categoryMap.put("vendorId", taskMap.get("vendorId"));

                categoryTitle.setText(utils.getLocalizedText(categoryMap.get("title"), getBaseContext()) + " - " + categoryMap.get("vendorTitle").toString());
            }

            if (categoryMap.get("color") != null) {
                // The color is stored as bare hex, so "#" is prefixed for parseColor; for example
                // "ff8800" becomes "#ff8800". The icon is set only when a color exists.
                categoryButton.setBackgroundColor(Color.parseColor("#" + categoryMap.get("color")));
                categoryButton.setImageResource(utils.getIconResId((categoryMap.get("icon")).toString(), getBaseContext()));
            }

            // Hint texts stay until the matching preference holds 1; the category row's click
            // handler sets "categoryOpenedForDetails" to 1.
            if (taskMap.get("id") != null) {
                if (preferences.getInt("categoryOpenedForDetails", 0) != 1) {
                    categoryLabel.setText(R.string.Click_to_open_the_category_details);
                }
            } else {
                if (preferences.getInt("categoryChanged", 0) != 1) {
                    categoryLabel.setText(R.string.Click_to_change_the_category);
                }
            }

            categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        }

        // Label rules: an existing done task shows "Mark as uncompleted", an existing undone task
        // shows "Mark as completed", and a new task shows "Save the task". Each completion label
        // comes with a hint that stays until its preference flag is 1.
        doneButton.setText("");

        if (taskMap.get("id") != null) {
            if (taskMap.get("status").toString().equals("done")) {
                doneButton.setText(R.string.Mark_as_uncompleted);

                if (preferences.getInt("taskMarkedUndone", 0) != 1) {
                    doneTitle.setText(R.string.You_can_also_mark_tasks_as_uncompleted_in_the_general_list_by_clicking_on_a_round_category_icon);
                }
            } else {
                doneButton.setText(R.string.Mark_as_completed);

                if (preferences.getInt("taskMarkedDone", 0) != 1) {
                    doneTitle.setText(R.string.You_can_also_mark_tasks_as_completed_in_the_general_list_by_clicking_on_a_round_category_icon);
                }
            }
        } else {
            doneButton.setText(R.string.Save_the_task);
        }
    }

    /**
     * Finds the views and wires their listeners. It must run right after setContentView and before
     * anything else touches a view field. The listeners read taskMap, categoryMap and dirty at
     * click time, so they always act on the current state.
     */
    public void bindViews() {
        //Find all the UI elements
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving with unsaved edits goes through the exit dialog instead of closing at
                // once.
                if (dirty) {
                    utils.showExitDialog(Task.this);
                } else {
                    finish();
                }
            }
        });

        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A one-item action sheet, so position 0 is the Delete choice.
                ArrayList<String> menuItems = new ArrayList<String>();
                menuItems.add(getString(R.string.Delete));

                ActionSheet menu = new ActionSheet(Task.this, menuItems);
                menu.setTitle(getString(R.string.Delete) +
                        "\n\n" +
                        getString(R.string.Are_you_sure_you_want_to_delete_))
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
                                if (position == 0) {
                                    //Delete the document
                                    firestore.collection("events").document("event" + eventNumber).collection("tasks").document(taskMap.get("id").toString())
                                            .delete()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());

                                                    finish();
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                                    DebugLog.logWarning(logTag, "Error deleting document", e);
                                                }
                                            });
                                }
                            }
                        });
            }
        });

        //Scroll view
        NestedScrollView scrollView = findViewById(R.id.scrollView);

        //Task's title
        titleEditText = findViewById(R.id.titleEditText);
        // Copies the title into taskMap on every keystroke, but only while the field has focus, so
        // the setText calls in refreshUi are not treated as user edits.
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (titleEditText.hasFocus()) {
                    taskMap.put("title", titleEditText.getText().toString());

                    // Clears the error color that the done button sets when the title is empty.
                    utils.setGrayColor(titleLabel);

                    markDirty();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Returning false lets the keyboard's default editor action still run after the task is
        // marked dirty.
        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                markDirty();

                return false;
            }
        });

        titleLabel = findViewById(R.id.titleLabel);

        dateText = findViewById(R.id.dateTextView);
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A completed task with a completion date edits that date, capped at now; any
                // other task edits its due date, or today when none is set. onDateSet checks the
                // same condition, so the picked date goes back into the field that was shown.
                if (taskMap.get("completed") != null && taskMap.get("status").toString().equals("done")) {
                    calendar.setTime((java.util.Date) taskMap.get("completed"));

                    dateDialog = new DatePickerDialog(Task.this, Task.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    dateDialog.getDatePicker().setMaxDate(new java.util.Date().getTime());
                } else {
                    if (taskMap.get("date") != null) {
                        calendar.setTime((java.util.Date) taskMap.get("date"));

                        dateDialog = new DatePickerDialog(Task.this, Task.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    } else {
                        calendar.setTime(new java.util.Date());

                        dateDialog = new DatePickerDialog(Task.this, Task.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    }

                }


                dateDialog.show();
            }
        });

        dateTitle = findViewById(R.id.dateTitle);

        categoryLayout = findViewById(R.id.categoryLayout);
        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For an existing task the row opens details: the Vendor screen when categoryMap
                // holds a real vendorId, otherwise the Category screen. The row also records that
                // the details hint has been used.
                if (taskMap.get("id") != null) {
                    preferences.edit().putInt("categoryOpenedForDetails", 1).apply();
                    if (categoryMap.get("vendorId") != null && !categoryMap.get("vendorId").toString().equals("none")) {
                        Intent intent = new Intent(Task.this, Vendor.class);
                        intent.putExtra("categoryMap", categoryMap);

                        // The Vendor screen receives a map that holds only the vendor id.
                        Map<String, Object> vendorMap = new HashMap<String, Object>();
                        vendorMap.put("id", categoryMap.get("vendorId").toString());
                        intent.putExtra("vendorMap", (HashMap) vendorMap);

                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Task.this, Category.class);
                        intent.putExtra("categoryMap", categoryMap);

                        startActivity(intent);
                    }
                } else {
                    // For a new task the row reveals the picker list for 3000 ms, unless the
                    // category was preset from the intent.
                    if (!categoryPreset) {
                        taskList.setVisibility(View.VISIBLE);

                        handler.postDelayed(new Runnable() {
                            public void run() {
                                taskList.setVisibility(View.GONE);
                            }
                        }, 3000);
                    }
                }
            }
        });

        categoryButton = findViewById(R.id.categoryButton);

        categoryTitle = findViewById(R.id.categoryTitle);

        //Tasks list
        taskList = findViewById(R.id.listView);
        // Rows are laid out vertically by the shared layoutManager.
        taskList.setHasFixedSize(true);
        taskList.setVerticalScrollBarEnabled(true);

        taskList.setLayoutManager(layoutManager);

        //Adding on scroll listener
        taskList.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                // When the list stops scrolling it hides after 3000 ms; starting a drag removes
                // all pending callbacks on the handler, including the hide posted by a category
                // tap, so the list stays up while the user drags it.
                switch (newState) {
                    case androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE:
                        System.out.println("The RecyclerView is not scrolling");

                        handler.postDelayed(new Runnable() {
                            public void run() {
                                taskList.setVisibility(View.GONE);
                            }
                        }, 3000);

                        break;
                    case androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING:
                        handler.removeCallbacksAndMessages(null);
                        System.out.println("Scrolling now");
                        break;
                    case androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_SETTLING:
                        System.out.println("Scroll Settling");

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        forwardButton = findViewById(R.id.forward);
        categoryLabel = findViewById(R.id.categoryLabel);
        notesEditText = findViewById(R.id.notesEditText);
        notesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Notes follow the same focus rule as the title, so redraws do not mark the task
                // dirty.
                if (notesEditText.hasFocus()) {
                    taskMap.put("notes", notesEditText.getText().toString());
                    markDirty();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        notesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                markDirty();

                return false;
            }
        });

        doneButton = findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three paths: dirty with a non-empty title saves; dirty with an empty title flags
                // the title field; clean toggles completion. In the shown flow, dirty is false
                // only for an existing task, so the toggle path always has a task id.
                if (dirty) {
                    if (titleEditText.getText().toString().length() > 0) {
                        utils.showLoadingButton(doneButton, doneProgress, 255, 255, 255);

                        if (taskMap.get("id") != null) {
                            // An existing task writes either its due date or, when it is done, its
                            // completion date under the matching field name. For example, with
                            // status "done" the "completed" field is written from taskMap's
                            // completed value. Both values must be java.util.Date.
                            Timestamp dateField = new Timestamp((java.util.Date) taskMap.get("date"));
                            String field = "date";

                            if (taskMap.get("status").toString().equals("done")) {
                                dateField = new Timestamp((java.util.Date) taskMap.get("completed"));
                                field = "completed";
                            }

                            //Updating an existing document
                            firestore.collection("events").document("event" + eventNumber).collection("tasks").document(taskMap.get("id").toString())
                                    .update("title", titleEditText.getText().toString(),
                                    field, dateField,
                                    "categoryId", taskMap.get("categoryId").toString(),
                                    "vendorId", taskMap.get("vendorId").toString(),
                                    "notes", notesEditText.getText().toString())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            // After an update the screen stays open; the task
                                            // listener's next snapshot redraws it.
                                            markSaved();

                                            utils.hideLoadingButton(doneButton, doneProgress, 255, 255, 255);
                                            utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            DebugLog.logWarning(logTag, "Error updating document", e);
                                            utils.hideLoadingButton(doneButton, doneProgress, 255, 255, 255);

                                            utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                        }
                                    });
                        } else {
                            //Creating a new one
                            Map<String, Object> saveMap = new HashMap<String, Object>() {{
                                put("title", titleEditText.getText().toString());
                                put("date", new Timestamp((java.util.Date) taskMap.get("date")));
                                put("categoryId", taskMap.get("categoryId"));
                                put("vendorId", taskMap.get("vendorId"));
                                put("referencedShoppingItem", taskMap.get("referencedShoppingItem"));
                                put("status", "undone");
                                put("notes", notesEditText.getText().toString());
                            }};

                            firestore.collection("events").document("event" + eventNumber).collection("tasks").add(saveMap).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                @Override
                                public void onSuccess(DocumentReference documentReference) {
                                    markSaved();

                                    utils.hideLoadingButton(doneButton, doneProgress, 255, 255, 255);
                                    utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());

                                    finish();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                    utils.hideLoadingButton(doneButton, doneProgress, 255, 255, 255);

                                    utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                }
                            });
                        }
                    } else {
                        // An empty title blocks the save, moves focus to the title and colors its
                        // label as an error.
                        titleEditText.requestFocus();

                        utils.setErrorColor(titleLabel);
                    }
                } else {
                    // Flips "done" to "undone" and any other status to "done". The completion time
                    // is set by the server in both directions. The button label changes when the
                    // task listener's snapshot reaches refreshUi.
                    String status = "done";
                    if (taskMap.get("status").toString().equals("done")) {
                        status = "undone";
                    }

                    utils.showLoadingButton(doneButton, doneProgress, 255, 255, 255);

                    firestore.collection("events").document("event" + eventNumber).collection("tasks").document(taskMap.get("id").toString())
                            .update("status", status, "completed", FieldValue.serverTimestamp())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    utils.hideLoadingButton(doneButton, doneProgress, 255, 255, 255);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    utils.hideLoadingButton(doneButton, doneProgress, 255, 255, 255);

                                    utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());

                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                }
                            });
                }
            }
        });

        // Bound after the done listener, which is fine because the listener reads doneProgress
        // only when clicked.
        doneProgress = findViewById(R.id.donePB);
        doneTitle = findViewById(R.id.doneTitle);

        utils.setFont(titleEditText, "regular", getBaseContext());
        utils.setFont(titleLabel, "regular", getBaseContext());
        utils.setFont(dateText, "regular", getBaseContext());
        utils.setFont(dateTitle, "regular", getBaseContext());
        utils.setFont(categoryTitle, "regular", getBaseContext());
        utils.setFont(categoryLabel, "regular", getBaseContext());
        utils.setFont(notesEditText, "regular", getBaseContext());
        utils.setFont(doneButton, "demi", getBaseContext());
        utils.setFont(doneTitle, "regular", getBaseContext());

        // Rounds the done button's corners with a radius of 15.
        utils.setRoundedButton(doneButton, 15);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must exist before bindViews, and preferences, eventNumber
        // and firestore must be set before any load method or listener builds a Firestore path.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task);

        bindViews();

        //Getting the event number
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");

        firestore = FirebaseFirestore.getInstance();

        analytics = FirebaseAnalytics.getInstance(this);

        //Calendar
        calendar = Calendar.getInstance();
        calendar.setTime(new java.util.Date());

        // Initial date dialog, built with today as both its start date and its minimum date.
        dateDialog = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

        //Suggestions list
        suggestions = new ArrayList<HashMap<String, Object>>();
        utils.getEventString("suggestionsEnabled", getBaseContext());

        deleteButton.setVisibility(View.GONE);

        // Both extras may be absent. A null taskMap means a blank new task, and a null categoryMap
        // means no preset category.
        taskMap = (HashMap<String, Object>) getIntent().getSerializableExtra("taskMap");
        categoryMap = (HashMap<String, Object>) getIntent().getSerializableExtra("categoryMap");
        forwardButton.setVisibility(View.GONE);

        // Editing an existing task.
        if (taskMap != null && taskMap.get("id") != null) {
            //Editing existing task
            if (taskMap.get("title") != null) {
                // Draws straight away from the passed map when it already has a title, before the
                // first snapshot arrives. refreshUi then needs the map's notes and status.
                refreshUi();
            }

            //Begin a listener
            taskListener = firestore.collection("events").document("event" + eventNumber)
                    .collection("tasks")
                    .document(taskMap.get("id").toString())
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable DocumentSnapshot doneu, @Nullable FirebaseFirestoreException e) {
                            if (e != null) {
                                DebugLog.logWarning(logTag, "Listen failed.", e);
                                return;
                            }

                            if (doneu == null || doneu.getData() == null) {
                                finish();

                                return;
                            }

                            // Checked against the map before it is replaced, so loadCategory is
                            // started from the first snapshot when the intent's map had no
                            // categoryId; otherwise it starts below without waiting.
                            Boolean categoryLoad = false;
                            if (taskMap.get("categoryId") == null) {
                                categoryLoad = true;
                            }

                            // The snapshot replaces the whole map. Timestamps are turned into
                            // java.util.Date because refreshUi, the date dialog and the save path
                            // all cast these fields to Date.
                            taskMap = (HashMap<String, Object>) doneu.getData();
                            taskMap.put("id", doneu.getId());
                            taskMap.put("date", doneu.getTimestamp("date").toDate());

                            if (taskMap.get("completed") != null) {
                                taskMap.put("completed", doneu.getTimestamp("completed").toDate());
                            }

                            if (categoryLoad) {
                                loadCategory();
                            }

                            refreshUi();
                        }
                    });

            if (taskMap.get("categoryId") != null) {
                loadCategory();
            }

            // Each suggestion id gets its own query on the top-level "suggestions" collection,
            // matched on the field "id" and limited to one document. A missing or empty "type"
            // defaults to "app", and results are appended to the shared suggestions list.
            if (taskMap.get("suggestions") != null) {
                suggestions = new ArrayList<HashMap<String, Object>>();
                ArrayList<String> suggestionArray = (ArrayList<String>) taskMap.get("suggestions");

                for (int i = 0; i < suggestionArray.size(); i++) {
                    firestore.collection("suggestions")
                            .whereEqualTo("id", suggestionArray.get(i))
                            .limit(1)
                            .addSnapshotListener(new EventListener<com.google.firebase.firestore.QuerySnapshot>() {
                                @Override
                                public void onEvent(@Nullable com.google.firebase.firestore.QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                                    if (e != null) {
                                        DebugLog.logWarning(logTag, "Listen failed.", e);
                                    } else {
                                        if (documentSnapshots != null) {
                                            for (QueryDocumentSnapshot document : documentSnapshots) {
                                                HashMap<String, Object> suggestionItem = (HashMap<String, Object>) document.getData();
                                                if (suggestionItem.get("type") == null || suggestionItem.get("type").toString().length() == 0) {
                                                    suggestionItem.put("type", "app");
                                                }

                                                suggestions.add(suggestionItem);
                                            }
                                        }
                                    }

                                    // Every answer refreshes the list, as the queries answer
                                    // in any order and some find nothing.
                                    refreshList();
                                }
                            });
                }
            }

            // A non-empty shopping-item reference adds one row of type "referencedShoppingItem" to
            // the list.
            if (taskMap.get("referencedShoppingItem") != null && taskMap.get("referencedShoppingItem").toString().length() > 0) {
                HashMap<String, Object> suggestionItem = new HashMap<String, Object>();
                suggestionItem.put("type", "referencedShoppingItem");

                suggestions.add(suggestionItem);
            }

            // Draws the rows known locally right away; the suggestion query listeners refresh the
            // list again as their results arrive.
            if (suggestions.size() > 0) {
                refreshList();
            }

            utils.setAdminVisibility(deleteButton, getBaseContext());

            // The forward button is shown only when editing an existing task.
            forwardButton.setVisibility(View.VISIBLE);

            // An existing task starts clean, so a tap on the done button toggles completion until
            // something is edited.
            dirty = false;
        } else {
            if (taskMap != null) {
                // A placeholder with a non-null title keeps the fallback in loadCategories from
                // replacing the preselected category. Either the vendor or the category document
                // is then loaded to fill in the row.
                if (taskMap.get("categoryId") != null && taskMap.get("categoryId").toString().length() > 0) {
                    categoryMap = new HashMap<String, Object>();
                    categoryMap.put("title", "");

                    if (taskMap.get("vendorId") != null && !taskMap.get("vendorId").toString().equals("none")) {
                        loadVendor();
                    } else {
                        loadCategory();
                    }
                }

                // Loads both collections so that the picker list can be built.
                loadCategories();
                loadVendors();

                // refreshUi needs "notes", "status" and "date" in the passed map.
                refreshUi();
                // Marked dirty so that the first tap on the done button saves the task.
                dirty = true;
            } else {
                //Creating a new task
                taskMap = new HashMap<String, Object>();
                taskMap.put("title", "");
                taskMap.put("date", calendar.getTime());
                taskMap.put("categoryId", "other");
                taskMap.put("vendorId", "none");
                taskMap.put("referencedShoppingItem", "");
                taskMap.put("status", "undone");
                taskMap.put("notes", "");

                // A category passed in the intent becomes the task's category, along with its
                // vendor when the map has one, and turns off the picker popup. Without one, both
                // collections are loaded to build the picker.
                if (categoryMap != null && categoryMap.get("id") != null) {
                    categoryPreset = true;

                    taskMap.put("categoryId", categoryMap.get("id"));
                    if (categoryMap.get("vendorId") != null) {
                        taskMap.put("vendorId", categoryMap.get("vendorId"));
                    }
                } else {
                    loadCategories();
                    loadVendors();
                }

                refreshUi();
                dirty = true;
            }
        }

        utils.getLocale(getBaseContext());

        utils.setupNavBar(navigationLayout, navigationTitle, backButton, deleteButton, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Task_details);

        utils.setImmersiveUi(getWindow());
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Records the screen opening under the name "Task" through utils and Firebase Analytics.
        utils.logScreenOpen("Task", analytics, getBaseContext());
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Only the date part is changed. For example, if the calendar last held 14:30 on some day,
        // picking 3 May gives 3 May at 14:30.
        calendar.set(year, month, dayOfMonth);
        java.util.Date selectedDate = calendar.getTime();

        // Uses the same condition as the date tap: a completed task with a completion date gets a
        // new completion date, and any other task gets a new due date.
        if (taskMap.get("completed") != null && taskMap.get("status").toString().equals("done")) {
            taskMap.put("completed", selectedDate);
        } else {
            taskMap.put("date", selectedDate);
        }

        refreshUi();

        // Called after refreshUi, because refreshUi resets the button label from the task state
        // and markDirty must then set the Save label and clear the hint.
        markDirty();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the snapshot listeners, so that their callbacks do not redraw views or call finish
        // after the activity is gone.
        if (taskListener != null) {
            taskListener.remove();
        }

        if (categoryListener != null) {
            categoryListener.remove();
        }

        if (vendorListener != null) {
            vendorListener.remove();
        }

        if (suggestionsListener != null) {
            suggestionsListener.remove();
        }
    }
}
