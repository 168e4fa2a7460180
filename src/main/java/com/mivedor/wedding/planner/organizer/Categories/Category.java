/*
 * Shows one wedding-planning category for viewing, editing, creating and deleting, stored in
 * Firestore under events/event{eventNumber}/categories. onCreate wires the views, then either
 * subscribes to an existing category document and to the tasks, payments and vendors whose
 * categoryId matches it, or seeds defaults for a new category. Each snapshot replaces categoryMap
 * or one of the three child lists and calls bindCategory or buildItemList, which refresh the
 * title, color, icon row and sectioned list. The editing flag is set by title, color and keyboard
 * actions and cleared by onSaved; it decides whether Done writes to Firestore and whether Back
 * asks before leaving. onDestroy removes whichever of the four listeners were registered.
 */
package com.mivedor.wedding.planner.organizer.Categories;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Category extends AppCompatActivity {

    CommonUtils utils = new CommonUtils();

    String logTag = "Category";
    SharedPreferences profilePrefs;
    private FirebaseAnalytics analytics;
    String eventNumber;
    FirebaseFirestore fs;
    Calendar c;
    /**
     * Working copy of the category: title, icon key, six-digit hex color without a leading '#',
     * and "id" once the category exists in Firestore. The document listener replaces the whole map
     * on every snapshot.
     */
    HashMap<String, Object> categoryMap = new HashMap<>();
    /**
     * Icon keys in display order; bindCategory scrolls the icon row to the index whose key equals
     * categoryMap's "icon".
     */
    List<String> iconNames;
    /**
     * Rows for the lower list. It starts empty and stays empty for a new category, because
     * buildItemList only rebuilds it after a child listener has set at least one of tasks,
     * payments or vendors.
     */
    List<HashMap<String, Object>> items = new ArrayList<>();
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton deleteButton;
    EditText titleEditText;
    TextView titleLabel;
    RecyclerView iconsListView;
    IconAdapter iconAdapter;
    LinearLayoutManager iconsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    TextView iconLabel;
    LinearLayout colorLayout;
    ColorPickerView colorPicker;
    Button colorButton;
    TextView colorLabel;
    RecyclerView listView;
    CategoryAdapter itemAdapter;
    LinearLayoutManager listLayoutManager = new LinearLayoutManager(getBaseContext());
    Button doneButton;
    ProgressBar doneProgress;
    TextView doneTitle;
    ListenerRegistration eventListener;
    ListenerRegistration tasksListener;
    ListenerRegistration vendorsListener;
    ListenerRegistration paymentsListener;
    /**
     * Each of these stays null until its listener fires for the first time, and is replaced by a
     * fresh list on every later snapshot.
     */
    List<Map<String, Object>> tasks;
    List<Map<String, Object>> payments;
    List<Map<String, Object>> vendors;
    /**
     * Read from the event settings in onCreate; numberFormat is configured there to print whole
     * numbers only.
     */
    String currencySymbol;
    NumberFormat numberFormat;

    /**
     * True while the screen holds unsaved changes; Done writes to Firestore only when it is set,
     * and Back asks for confirmation instead of closing.
     */
    Boolean editing = false;

    /**
     * Marks the screen as changed and relabels Done as a save action, clearing the caption under
     * it.
     */
    public void enterEditMode(){
        editing = true;
        doneButton.setText(R.string.Save_the_category);
        doneTitle.setText("");
    }

    /**
     * Runs after a successful write: clears the unsaved flag and raises the per-event "appAction"
     * counter kept through utils by one.
     */
    public void onSaved(){
        editing = false;
        utils.putEventInt("appAction", utils.getEventInt("appAction", getBaseContext()) + 1, getBaseContext());
    }

    /**
     * Flattens the three child lists into one row list of three sections in the fixed order tasks,
     * payments, vendors. Each section is a "title" row, the section's items in their current
     * order, and an "add" row whose title names the kind to add. Example: two tasks with payments
     * and vendors still null gives 1+2+1 task rows plus 2 payment rows plus 2 vendor rows, 8 rows
     * in all.
     */
    public void buildItemList(){
        // Rebuilding waits until at least one listener has delivered; after that, a section whose
        // list is still null or empty shows only its title and add rows.
        if (tasks != null || payments != null || vendors != null) {
            List<HashMap<String, Object>> list = new ArrayList<>();
            HashMap<String, Object> taskTitle = new HashMap<>();
            taskTitle.put("type", "title");
            taskTitle.put("title", getString(R.string.Tasks));
            list.add(taskTitle);
            if (tasks != null && tasks.size() > 0) {
                list.addAll((List) tasks);
            }
            HashMap<String, Object> addTask = new HashMap<>();
            addTask.put("type", "add");
            addTask.put("title", "task");
            list.add(addTask);
            HashMap<String, Object> paymentTitle = new HashMap<>();
            paymentTitle.put("type", "title");
            paymentTitle.put("title", getString(R.string.Payments));
            list.add(paymentTitle);
            if (payments != null && payments.size() > 0) {
                list.addAll((List) payments);
            }
            HashMap<String, Object> addPayment = new HashMap<>();
            addPayment.put("type", "add");
            addPayment.put("title", "payment");
            list.add(addPayment);
            HashMap<String, Object> vendorTitle = new HashMap<>();
            vendorTitle.put("type", "title");
            vendorTitle.put("title", getString(R.string.Vendors));
            list.add(vendorTitle);
            if (vendors != null && vendors.size() > 0) {
                list.addAll((List) vendors);
            }
            HashMap<String, Object> addVendor = new HashMap<>();
            addVendor.put("type", "add");
            addVendor.put("title", "vendor");
            list.add(addVendor);
            items = list;
        }

        // The adapter is created lazily on the first non-empty list and then reused, so later
        // snapshots only swap its items.
        if (items != null && items.size() > 0) {
            if (itemAdapter == null) {
                itemAdapter = new CategoryAdapter(this, items);
                try {
                    listView.setAdapter(itemAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                itemAdapter.setItems(items);
            }
        }

    }

    /**
     * Pushes categoryMap into the views: title, icon row, color picker and item list. Both
     * onCreate and the document listener call it, so it must work for the defaults of a new
     * category as well as for server data.
     */
    public void bindCategory(){
        // Setting the text here does not enter edit mode, because the title watcher only reacts
        // while the field has focus.
        titleEditText.setText(utils.getLocalizedText(categoryMap.get("title"), getBaseContext()));
        loadIcons();
        // The stored color has no '#', so one is prepended for parsing; the default "ffabce"
        // becomes "#ffabce".
        colorPicker.setColor(Color.parseColor("#" + categoryMap.get("color").toString()), true);
        buildItemList();
        // Linear search for the current icon; for "cake" the match is at index 3, so the row
        // scrolls to the fourth icon. If no key matches, the row is left where it is.
        for (int i = 0; i < iconNames.size(); i++) {
            if (categoryMap.get("icon").toString().equals(iconNames.get(i))) {
                iconsListView.scrollToPosition(i);
                break;
            }
        }
    }

    /**
     * Looks up every view and attaches all click, text and editor listeners. onCreate calls it
     * before anything else, since later setup reads these fields.
     */
    public void initViews(){
        navigation = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With unsaved changes, the exit dialog from utils is shown instead of closing the
                // screen directly.
                if (editing) {
                    utils.showExitDialog(Category.this);
                } else {
                    finish();
                }
            }
        });
        deleteButton = (ImageButton) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet holds a single entry, so index 0 is the delete action and the title
                // text carries the warning.
                ArrayList<String> list = new ArrayList<>();
                list.add(getString(R.string.Delete));
                new ActionSheet(Category.this, list).setTitle(getString(R.string.Delete) + "\n\n" +
                        getString(R.string.When_you_delete_categories__all_related_tasks__payments_and_vendors_will_be_deleted_) + "\n" +
                        getString(R.string.Are_you_sure_you_want_to_delete_)).setCancelText(getString(R.string.Cancel))
                        .setTitleColor(Color.argb(255, 170, 170, 170)).setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 251, 0, 73)).setTitleFont(R.font.regular)
                        .setItemFont(R.font.regular).setCancelFont(R.font.demi).show(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(String path, int item) {
                        // Index 0 is the only action, "Delete". Deleting the category document
                        // makes the server delete its tasks, payments and vendors.
                        if (item == 0) {
                            // On success the screen closes; on failure it stays open with an error
                            // toast and a logged warning.
                            fs.collection("events").document("event" + eventNumber).collection("categories").document(categoryMap.get("id").toString()).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                    finish();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                    DebugLog.logWarning(logTag, "Error deleting document", e);
                                }
                            });
                        }
                    }
                });
            }
        });
        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        titleEditText = (EditText) findViewById(R.id.titleEditText);
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only typing by the user updates the map and enters edit mode; programmatic
                // setText calls from bindCategory or onCreate are ignored because the field is not
                // focused then.
                if (titleEditText.hasFocus()) {
                    categoryMap.put("title", titleEditText.getText().toString());
                    // Resets the label from the error color that an empty-title save attempt may
                    // have set.
                    utils.setGrayColor(titleLabel);
                    enterEditMode();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Returning false leaves the editor action unconsumed, so the keyboard's default
                // handling still runs after edit mode is entered.
                enterEditMode();
                return false;
            }
        });
        titleLabel = (TextView) findViewById(R.id.titleLabel);
        iconsListView = (RecyclerView) findViewById(R.id.iconsListView);
        iconsListView.setHasFixedSize(true);
        iconsListView.setVerticalScrollBarEnabled(false);
        iconsListView.setLayoutManager(iconsLayoutManager);
        iconLabel = (TextView) findViewById(R.id.iconLabel);
        colorLayout = (LinearLayout) findViewById(R.id.colorLayout);
        colorPicker = (ColorPickerView) findViewById(R.id.colorPickerView);
        colorButton = (Button) findViewById(R.id.colorButton);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button opens and closes the picker; closing it is what commits the
                // chosen color.
                if (colorLayout.getVisibility() == View.GONE) {
                    colorButton.setText(R.string.Set_the_color);
                    colorLayout.setVisibility(View.VISIBLE);
                } else {
                    colorButton.setText(R.string.Change_the_color);
                    colorLayout.setVisibility(View.GONE);
                    // The selected color is an ARGB int; its hex string starts with two alpha
                    // digits that substring(2) drops. Example: 0xFFFFABCE gives "ffffabce", stored
                    // as "ffabce".
                    categoryMap.put("color", Integer.toHexString(colorPicker.getSelectedColor()).substring(2));
                    loadIcons();
                    // Sets the flag directly, so unlike enterEditMode the Done label is not
                    // changed here.
                    editing = true;
                }
            }
        });
        colorLabel = (TextView) findViewById(R.id.colorLabel);
        listView = (RecyclerView) findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(listLayoutManager);
        doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without unsaved changes, Done only shows the success toast and writes nothing.
                if (editing) {
                    // An empty title blocks saving; the else branch focuses the field and colors
                    // its label as an error.
                    if (titleEditText.getText().toString().length() > 0) {
                        utils.showLoadingButton(doneButton, doneProgress, 255, 255, 255);
                        // A category that already has an id is updated in place with only title,
                        // icon and color, and the screen stays open afterwards.
                        if (categoryMap.get("id") != null) {
                            fs.collection("events").document("event" + eventNumber).collection("categories").document(categoryMap.get("id").toString()).update(
                                    "title", titleEditText.getText().toString(),
                                    "icon", categoryMap.get("icon").toString(),
                                    "color", categoryMap.get("color").toString()
                            ).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    onSaved();
                                    utils.hideLoadingButton(doneButton, doneProgress, 255, 255, 255);
                                    utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                    utils.hideLoadingButton(doneButton, doneProgress, 255, 255, 255);
                                    utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                }
                            });
                        } else {
                            // A category without an id is added as a new document with an id
                            // generated by Firestore; the screen closes once the add succeeds, so
                            // the new id is never stored in categoryMap.
                            final HashMap<String, Object> map = new HashMap<String, Object>() {
                                {
                                    put("title", titleEditText.getText().toString());
                                    put("icon", categoryMap.get("icon").toString());
                                    put("color", categoryMap.get("color").toString());
                                }
                            };
                            fs.collection("events").document("event" + eventNumber).collection("categories").add(map).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                @Override
                                public void onSuccess(DocumentReference documentReference) {
                                    onSaved();
                                    utils.hideLoadingButton(doneButton, doneProgress, 255, 255, 255);
                                    utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                    finish();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                    utils.hideLoadingButton(doneButton, doneProgress, 255, 255, 255);
                                    utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                }
                            });
                        }
                    } else {
                        titleEditText.requestFocus();
                        utils.setErrorColor(titleLabel);
                    }
                } else {
                    utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                }
            }
        });
        doneProgress = (ProgressBar) findViewById(R.id.donePB);
        doneTitle = (TextView) findViewById(R.id.doneTitle);

        utils.setFont(titleEditText, "regular", getBaseContext());
        utils.setFont(titleLabel, "regular", getBaseContext());
        utils.setFont(iconLabel, "regular", getBaseContext());
        utils.setFont(colorButton, "demi", getBaseContext());
        utils.setFont(colorLabel, "regular", getBaseContext());
        utils.setFont(doneButton, "demi", getBaseContext());
        utils.setFont(doneTitle, "regular", getBaseContext());
        utils.setRoundedButton(colorButton, 15);
        utils.setRoundedButton(doneButton, 15);
    }

    /**
     * Builds the icon row's adapter on the first call and afterwards only refreshes its items.
     */
    public void loadIcons(){
        if (iconAdapter == null) {
            iconAdapter = new IconAdapter(this, iconNames);
            try {
                iconsListView.setAdapter(iconAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Later refreshes are posted to the list's message queue, so setItems runs after the
            // current call chain instead of inside it.
            iconsListView.post(new Runnable() {
                @Override
                public void run() {
                    iconAdapter.setItems(iconNames);
                }
            });
        }
    }

    /**
     * Setup order matters: views first, then event settings, then the category source, then
     * iconNames, and only then bindCategory, which needs all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);

        initViews();

        profilePrefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // eventNumber selects the Firestore document "event" + eventNumber that every path on this
        // screen goes through.
        eventNumber = profilePrefs.getString("eventNumber", "");
        fs = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        c = Calendar.getInstance();
        c.setTime(new Date());
        deleteButton.setVisibility(View.GONE);

        currencySymbol = utils.getEventString("currency", getBaseContext());
        utils.getEventString("currencyCode", getBaseContext());
        // With both fraction limits at 0, amounts print as whole numbers in the app's language;
        // 1234.56 becomes 1,235 in an English locale.
        numberFormat = NumberFormat.getNumberInstance(new Locale(utils.getLanguage(getBaseContext())));
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        // The caller passes the category as a serializable map under "categoryMap"; a missing
        // extra or a map without a title means a new category.
        HashMap<String, Object> paramsMap = (HashMap<String, Object>) getIntent().getSerializableExtra("categoryMap");
        categoryMap = paramsMap;
        // Existing categories must carry "id", which every listener below uses to build its path
        // or its categoryId filter.
        if (paramsMap != null && paramsMap.get("title") != null) {
            titleEditText.setText(utils.getLocalizedText(categoryMap.get("title"), getBaseContext()));
            eventListener = fs.collection("events").document("event" + eventNumber).collection("categories").document(
                    categoryMap.get("id").toString()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException error) {
                    if (error != null) {
                        DebugLog.logWarning(logTag, "Listen failed.", error);
                    } else {
                        // A snapshot without data means the document is gone, for example after
                        // the delete action, so the screen closes.
                        if (documentSnapshot != null && documentSnapshot.getData() != null) {
                            // The server copy replaces any local edits in categoryMap; "id" is
                            // added back because it is not among the document's fields.
                            categoryMap = (HashMap<String, Object>) documentSnapshot.getData();
                            categoryMap.put("id", documentSnapshot.getId());
                            bindCategory();
                        } else {
                            finish();
                        }
                    }
                }
            });
            // Each child query keeps every document whose categoryId equals this category's id,
            // tags it with its id and a "type" for the list, and rebuilds the list.
            vendorsListener = fs.collection("events").document("event" + eventNumber).collection("vendors").whereEqualTo("categoryId",
                    categoryMap.get("id")).addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException error) {
                    // The list is reset before the error check, so a failed listen shows the
                    // vendor section with no entries rather than stale ones.
                    vendors = new ArrayList<>();
                    if (error != null) {
                        DebugLog.logWarning(logTag, "Listen failed.", error);
                    } else {
                        for (QueryDocumentSnapshot doc: documentSnapshots) {
                            Map<String, Object> vendorMap = doc.getData();
                            vendorMap.put("id", doc.getId());
                            vendorMap.put("type", "vendor");
                            vendors.add(vendorMap);
                        }
                    }
                    buildItemList();
                }
            });
            paymentsListener = fs.collection("events").document("event" + eventNumber).collection("payments").whereEqualTo("categoryId",
                    categoryMap.get("id")).addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException error) {
                    payments = new ArrayList<>();
                    if (error != null) {
                        DebugLog.logWarning(logTag, "Listen failed.", error);
                    } else {
                        for (QueryDocumentSnapshot doc: documentSnapshots) {
                            Map<String, Object> paymentMap = doc.getData();
                            paymentMap.put("id", doc.getId());
                            paymentMap.put("type", "payment");
                            // Firestore Timestamps are turned into Date objects so the sort below
                            // can compare them; "completed" is converted only when the field is
                            // present.
                            paymentMap.put("date", doc.getTimestamp("date").toDate());
                            if (paymentMap.get("completed") != null) {
                                paymentMap.put("completed", doc.getTimestamp("completed").toDate());
                            }
                            payments.add(paymentMap);
                        }
                    }
                    // Payments are reordered on every snapshot; a payment due at time 200 lands
                    // before one due at 500.
                    if (payments.size() > 0) {
                        Collections.sort(payments, new Comparator<Map<String, Object>>() {
                            @Override
                            public int compare(Map<String, Object> a, Map<String, Object> b) {
                                Date ad = (Date) a.get("date");
                                Date bd = (Date) b.get("date");
                                // Sorting is ascending by date, earliest first.
                                return Long.compare(ad.getTime(), bd.getTime());
                            }
                        });
                    }
                    buildItemList();
                }
            });
            // Tasks follow the same steps as payments: reset, tag, convert dates, sort ascending
            // by date, rebuild.
            tasksListener = fs.collection("events").document("event" + eventNumber).collection("tasks").whereEqualTo("categoryId",
                    categoryMap.get("id")).addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                    tasks = new ArrayList<>();
                    if (e != null) {
                        DebugLog.logWarning(logTag, "Listen failed.", e);
                    } else {
                        for (QueryDocumentSnapshot doc: documentSnapshots) {
                            Map<String, Object> taskMap = doc.getData();
                            taskMap.put("id", doc.getId());
                            taskMap.put("type", "task");
                            taskMap.put("date", doc.getTimestamp("date").toDate());
                            if (taskMap.get("completed") != null) {
                                taskMap.put("completed", doc.getTimestamp("completed").toDate());
                            }
                            tasks.add(taskMap);
                        }
                    }
                    if (tasks.size() > 0) {
                        Collections.sort(tasks, new Comparator<Map<String, Object>>() {
                            @Override
                            public int compare(Map<String, Object> a, Map<String, Object> b) {
                                Date ad = (Date) a.get("date");
                                Date bd = (Date) b.get("date");
                                // Long.compare avoids the overflow that subtracting two
                                // millisecond values could cause.
                                return Long.compare(ad.getTime(), bd.getTime());
                            }
                        });
                    }
                    buildItemList();
                }
            });
            // Delete stays hidden for new categories; for existing ones, utils decides its
            // visibility.
            utils.setAdminVisibility(deleteButton, getBaseContext());
            // Starts clean, so Back closes the screen and Done writes nothing until the user
            // changes something.
            editing = false;
        } else {
            // Defaults for a new category: empty title, the "other" icon and color "ffabce";
            // editing starts true, so Back asks before discarding.
            categoryMap = new HashMap<>();
            categoryMap.put("title", "");
            categoryMap.put("icon", "other");
            categoryMap.put("color", "ffabce");
            editing = true;
            deleteButton.setVisibility(View.GONE);
        }

        // Assigned before the bindCategory call below, which reads it both to fill the icon row
        // and to find the scroll position.
        iconNames = Arrays.asList("other", "artists", "beauty", "cake", "catering", "coordinator",
                "decor", "dress", "event_day", "first_dance", "flowers", "groom_suit", "guests_accommodations",
                "guests_gifts", "guests_transport", "guests", "honeymoon", "host", "invitations", "music",
                "photographer", "planner", "registrar", "rings", "shopping", "stylist", "transport", "venue",
                "videographer", "visagiste", "witnesses");
        bindCategory();

        utils.getLocale(getBaseContext());
        utils.setupNavBar(navigation, navigationTitle,
                backButton, deleteButton, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Category_details);
        utils.setImmersiveUi(getWindow());
        // Keeps the soft keyboard hidden whenever this window gains focus, even though the title
        // field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        utils.logScreenOpen("Category", analytics, getBaseContext());

    }

    /**
     * Removes only the listeners that were registered; for a new category all four are still null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tasksListener != null) {
            tasksListener.remove();
        }
        if (eventListener != null) {
            eventListener.remove();
        }
        if (vendorsListener != null) {
            vendorsListener.remove();
        }
        if (paymentsListener != null) {
            paymentsListener.remove();
        }
    }
}
