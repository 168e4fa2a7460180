/*
 * Shows one vendor of the current event and lets the user create, edit or delete it in Firestore
 * under the event's vendors collection. The screen is opened with optional serialized "vendorMap"
 * and "categoryMap" intent extras. With a vendor, snapshot listeners on the vendor document, its
 * category and the tasks and payments whose vendorId matches keep the fields current by calling
 * populateViews or refreshDetailsList. Without one, a blank vendor is built and the screen starts
 * in editing mode. A listener on all categories feeds the picker, and the editing flag decides
 * what the back and done buttons do; onDestroy removes the listener registrations.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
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
import com.mivedor.wedding.planner.organizer.Categories.Category;

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Vendor extends AppCompatActivity {

    /**
     * Log tag passed to every DebugLog call in this activity.
     */
    String tag = "Vendor";

    CommonUtils utils = new CommonUtils();

    LinearLayout navigationLayout;

    TextView navigationTitle;
    ImageButton backButton;
    ImageButton deleteButton;
    ImageButton categoryButton;

    EditText titleEditText;
    TextView titleLabel;

    RelativeLayout categoryLayout;
    TextView categoryLabel;
    TextView categoryTitle;
    RecyclerView categoriesListView;

    EditText notesEditText;

    RecyclerView contactsListView;
    RecyclerView detailsListView;

    ImageButton forwardButton;

    Button doneButton;
    ProgressBar doneProgressBar;
    TextView doneTitle;

    SharedPreferences preferences;
    String eventNumber;
    FirebaseFirestore firestore;

    Calendar calendar;

    /**
     * Working copy of the vendor document; the "id" key holds the Firestore document id once the
     * vendor exists, and snapshot data replaces the whole map.
     */
    HashMap<String, Object> vendorMap = new HashMap<>();
    /**
     * Category shown in the header row; replaced by the single-category listener, or by the
     * all-categories listener when no category has been chosen yet.
     */
    HashMap<String, Object> categoryMap = new HashMap<>();
    /**
     * Rows for the details list in a fixed order: Tasks title, tasks, add-task row, Payments
     * title, payments, add-payment row.
     */
    List<HashMap<String, Object>> displayItems = new ArrayList<>();
    /**
     * Every category of the event plus a trailing "add" row; a new vendor starts with an empty
     * list, and each snapshot rebuilds it.
     */
    List<Map<String, Object>> categories;
    /**
     * Contact rows ending with a marker row whose only key is type "add"; rebuilt by
     * populateViews.
     */
    List<HashMap<String, Object>> contacts;
    /**
     * Null until the first tasks snapshot arrives; each entry then carries type "task", its id and
     * java.util.Date values.
     */
    List<Map<String, Object>> tasks;
    /**
     * Null until the first payments snapshot arrives; entries follow the same shape as tasks with
     * type "payment".
     */
    List<Map<String, Object>> payments;

    String currency;
    /**
     * Number format in the app language with zero fraction digits, so amounts show as whole
     * numbers.
     */
    NumberFormat numberFormat;

    /**
     * True while the screen holds unsaved changes; set by enableEditing and cleared only by
     * onSaveSucceeded or the existing-vendor setup in onCreate.
     */
    Boolean editing = false;
    /**
     * Runs the delayed hide of the category picker; the scroll listener cancels everything pending
     * on it while the user drags.
     */
    Handler handler = new Handler();

    LinearLayoutManager categoriesLayoutManager = new LinearLayoutManager(getBaseContext());
    LinearLayoutManager contactsLayoutManager = new LinearLayoutManager(getBaseContext());
    LinearLayoutManager detailsLayoutManager = new LinearLayoutManager(getBaseContext());

    ContactsAdapter contactAdapter;
    VendorItemAdapter detailsAdapter;
    CategoryAdapter categoryAdapter;

    /**
     * True for a new vendor opened with a category already given, which keeps tapping the category
     * area from showing the picker.
     */
    Boolean categoryPreset = false;
    /**
     * Listener registrations kept so onDestroy can remove them; for a new vendor only the
     * categories listener is ever set.
     */
    ListenerRegistration categoriesListener;
    ListenerRegistration categoryListener;
    ListenerRegistration tasksListener;
    ListenerRegistration paymentsListener;
    ListenerRegistration vendorListener;

    /**
     * Adds an empty contact row of the chosen kind: 0 phone, 1 mail, 2 website, 3 facebook, 4
     * instagram, 5 address. Only phone and mail get an empty "person" field, and any other code
     * yields a row with just an empty "contact". The list must already hold the add row, so
     * populateViews has to run first; an empty list would give index -1 and throw. Example:
     * [phone, add] of size 2 inserts at index 1 and becomes [phone, new, add].
     */
    public void addContact(int type){
        HashMap<String, Object> contactMap = new HashMap<>();
        if(type == 0){
            contactMap.put("type", "phone");
            contactMap.put("person", "");
        } else if(type == 1){
            contactMap.put("type", "mail");
            contactMap.put("person", "");
        } else if(type == 2){
            contactMap.put("type", "website");
        } else if(type == 3){
            contactMap.put("type", "facebook");
        } else if(type == 4){
            contactMap.put("type", "instagram");
        } else if(type == 5){
            contactMap.put("type", "address");
        }
        contactMap.put("contact", "");
        // The trailing "add" row stays last
        contacts.add(contacts.size()-1, contactMap);
        refreshContacts();
    }

    /**
     * Marks the screen as changed: the done button now reads as save and the status text under it
     * is cleared.
     */
    public void enableEditing(){
        editing = true;
        doneButton.setText(R.string.Save_the_vendor);
        doneTitle.setText("");
    }

    /**
     * Ends editing and bumps the per-event "appAction" counter kept by CommonUtils, so a stored 4
     * becomes 5.
     */
    public void onSaveSucceeded(){
        editing = false;
        CommonUtils commonUtils = utils;
        Integer appAction = commonUtils.getEventInt("appAction", getBaseContext()) + 1;
        commonUtils.putEventInt("appAction", appAction, getBaseContext());
    }

    /**
     * Rebuilds the details rows only when tasks or payments have loaded and the category list is
     * non-empty; otherwise the previous displayItems stay as they are. Both listeners call this,
     * so the rows reflect whichever lists are loaded at the time. Example: two tasks and no
     * payments give six rows: Tasks title, task, task, add task, Payments title, add payment. The
     * adapter is created on the first non-empty call and later calls only hand it the new rows.
     */
    public void refreshDetailsList(){
        if(tasks != null || payments != null){
            if(categories != null && categories.size() > 0){
                List<HashMap<String, Object>> tasksAndPayments = new ArrayList<>();

                HashMap<String, Object> tasksItem = new HashMap<>();
                tasksItem.put("type", "title");
                tasksItem.put("title", getString(R.string.Tasks));
                tasksAndPayments.add(tasksItem);

                if(tasks != null && tasks.size() > 0){
                    // The raw List cast lets the Map entries go into a list typed to HashMap; the
                    // entries themselves are not converted.
                    tasksAndPayments.addAll((List) tasks);
                }

                HashMap<String, Object> addTask = new HashMap<>();
                addTask.put("type", "add");
                // The "title" of an add row names which kind of item it adds, "task" or "payment".
                addTask.put("title", "task");
                tasksAndPayments.add(addTask);

                HashMap<String, Object> paymentsItem = new HashMap<>();
                paymentsItem.put("type", "title");
                paymentsItem.put("title", getString(R.string.Payments));
                tasksAndPayments.add(paymentsItem);

                if(payments != null && payments.size() > 0){
                    tasksAndPayments.addAll((List) payments);
                }
                HashMap<String, Object> addPayment = new HashMap<>();
                addPayment.put("type", "add");
                addPayment.put("title", "payment");
                tasksAndPayments.add(addPayment);

                displayItems = tasksAndPayments;
            }
        }
        // A new vendor never gets a tasks or payments snapshot, so its rows stay empty and no
        // adapter is attached.
        if(displayItems !=  null && displayItems.size() > 0){
            if(detailsAdapter == null){
                detailsAdapter = new VendorItemAdapter(Vendor.this, displayItems);
                try {
                    detailsListView.setAdapter(detailsAdapter);
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                detailsAdapter.setItems(displayItems);
            }
        }
    }

    /**
     * Copies vendorMap and categoryMap into the views and rebuilds the contacts list. It runs at
     * start and again on every vendor, category or categories snapshot, so it must tolerate being
     * called repeatedly. Setting text here fires the text watchers, but they record a change only
     * when the field has focus.
     */
    public void populateViews(){
        // A present title is the signal that the vendor fields are filled in; notes are then read
        // with toString, so the map needs a "notes" value alongside the title.
        if(vendorMap.get("title") != null){
            titleEditText.setText(utils.getLocalizedText(vendorMap.get("title"), getBaseContext()));
            notesEditText.setText(vendorMap.get("notes").toString());
        }
        if(categoryMap != null){
            categoryTitle.setText(utils.getLocalizedText(categoryMap.get("title"), getBaseContext()));
            // The stored color has no leading hash, so a value such as "ff8800" becomes "#ff8800"
            // before parsing.
            categoryButton.setBackgroundColor(Color.parseColor("#" + categoryMap.get("color")));
            categoryButton.setImageResource(utils.getIconResId(categoryMap.get("icon").toString(), getBaseContext()));
            if(vendorMap.get("id") != null){
                // The hint stays until the preference flag is 1; existing vendors are told the tap
                // opens category details, new vendors that it changes the category.
                if(preferences.getInt("categoryOpenedForDetails", 0) != 1){
                    categoryLabel.setText(R.string.Click_to_open_the_category_details);
                }
            } else {
                if(preferences.getInt("categoryChanged", 0) != 1){
                    categoryLabel.setText(R.string.Click_to_change_the_category);
                }
            }
            // The icon is tinted white so it stays visible on the category color set above.
            categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        }

        // Only fills in a missing categoryId, taking the shown category's id or "other"; an id
        // already set by a listener or the intent is kept.
        if(vendorMap.get("categoryId") == null){
            if(categoryMap != null){
                vendorMap.put("categoryId", categoryMap.get("id"));
            } else {
                vendorMap.put("categoryId", "other");
            }
        }

        // Each call starts a fresh list, but a non-empty stored list is used as is, so rows added
        // later also land in the list held inside vendorMap.
        contacts = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> contactsItem = new HashMap<>();
        contactsItem.put("type", "add");

        if(vendorMap.get("contacts") != null){
            ArrayList<HashMap<String, Object>> vendorContacts = (ArrayList<HashMap<String, Object>>) vendorMap.get("contacts");
            if(vendorContacts != null && vendorContacts.size() > 0){
                contacts = vendorContacts;
            }
        }
        // contains compares maps by content, so a row holding only type "add" is appended once and
        // never doubled when this runs again.
        if(!contacts.contains(contactsItem)){
            contacts.add(contactsItem);
        }
        refreshContacts();
        doneButton.setText(R.string.Save_the_vendor);
    }

    /**
     * Looks up the views and wires their listeners; onCreate calls it right after setContentView
     * and before any other field use, because later code relies on these references.
     */
    public void bindViews(){
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With unsaved changes the exit dialog asks first; otherwise the screen closes at
                // once.
                if(editing){
                    utils.showExitDialog(Vendor.this);
                } else {
                    finish();
                }
            }
        });
        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The action sheet holds a single Delete entry, so which == 0 means the user
                // confirmed; cancelling does not call the listener.
                List<String> items = new ArrayList<>();
                items.add(getString(R.string.Delete));
                new ActionSheet(Vendor.this, items)
                        .setTitle(getString(R.string.Delete) + "\n\n" + getString(R.string.When_you_delete_the_vendor__all_related_tasks_and_payments_will_be_deleted_) + "\n" + getString(R.string.Are_you_sure_you_want_to_delete_))
                        .setCancelText(getString(R.string.Cancel))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 251, 0, 73))
                        .setTitleFont(R.font.regular)
                        .setItemFont(R.font.regular)
                        .setCancelFont(R.font.demi)
                        .show(new OnItemSelectedListener(){
                    @Override
                    public void onItemSelected(String title, int which){
                        if(which == 0){
                            // Deleting the vendor document makes the server delete its tasks and
                            // payments. The vendor listener then sees it disappear, and the success
                            // handler also calls finish.
                            firestore.collection("events").document("event" + eventNumber)
                                    .collection("vendors").document(vendorMap.get("id").toString())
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
                                        public void onFailure(Exception e) {
                                            utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                            DebugLog.logWarning(tag, "Error deleting document", e);
                                        }
                                    });
                        }
                    }
                });
            }
        });
        NestedScrollView scrollView = findViewById(R.id.scrollView);

        titleEditText = findViewById(R.id.titleEditText);
        titleEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only typing in a focused field counts as an edit, so text set by populateViews
                // does not turn on editing.
                if(titleEditText.hasFocus()){
                    vendorMap.put("title", titleEditText.getText().toString());
                    // Resets the label color after the done button has flagged an empty title.
                    utils.setGrayColor(titleLabel);
                    enableEditing();
                }
            }
        });
        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int event, KeyEvent key) {
                enableEditing();
                return false;
            }
        });
        titleLabel = findViewById(R.id.titleLabel);

        categoryLayout = findViewById(R.id.categoryLayout);
        categoryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An existing vendor opens the Category screen with the shown category; a new
                // vendor without a preset category shows the picker for 3 seconds (3 * 1000 ms).
                if(vendorMap.get("id") != null){
                    Intent intent = new Intent(Vendor.this, Category.class);
                    intent.putExtra("categoryMap", categoryMap);
                    startActivity(intent);
                } else if(!categoryPreset) {
                    // Show the category picker briefly
                    categoriesListView.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            categoriesListView.setVisibility(View.GONE);
                        }
                    }, 3 * 1000);
                }
            }
        });

        categoryButton = findViewById(R.id.categoryButton);
        categoryTitle = findViewById(R.id.categoryTitle);
        categoriesListView = findViewById(R.id.categoriesListView);
        categoriesListView.setHasFixedSize(true);
        categoriesListView.setVerticalScrollBarEnabled(true);
        categoriesListView.setLayoutManager(categoriesLayoutManager);
        // Keep the picker open while scrolling, hide it again once idle
        categoriesListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        System.out.println("The RecyclerView is not scrolling");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                categoriesListView.setVisibility(View.GONE);
                            }
                        }, 3 * 1000);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        handler.removeCallbacksAndMessages(null);
                        System.out.println("Scrolling now");
                        break;

                    case RecyclerView.SCROLL_STATE_SETTLING:
                        System.out.println("Scroll Settling");
                        break;
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        contactsListView = findViewById(R.id.contactsListView);
        contactsListView.setHasFixedSize(true);
        contactsListView.setVerticalScrollBarEnabled(true);
        contactsListView.setLayoutManager(contactsLayoutManager);

        detailsListView = findViewById(R.id.listView);
        detailsListView.setHasFixedSize(true);
        detailsListView.setVerticalScrollBarEnabled(false);
        detailsListView.setLayoutManager(detailsLayoutManager);

        forwardButton = findViewById(R.id.forward);

        categoryLabel = findViewById(R.id.categoryLabel);
        notesEditText = findViewById(R.id.notesEditText);
        notesEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(notesEditText.hasFocus()){
                    vendorMap.put("notes", notesEditText.getText().toString());
                    enableEditing();
                }
            }
        });
        notesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int event, KeyEvent key) {
                enableEditing();
                return false;
            }
        });

        doneButton = findViewById(R.id.doneButton);
        // Three outcomes: unsaved changes with a title are saved; unsaved changes with an empty
        // title focus the field and color its label as an error; with no changes only the success
        // toast is shown.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editing) {
                    if (titleEditText.getText().toString().length() > 0) {
                        // The button switches to its spinner until the Firestore call reports
                        // back; both the success and the failure handlers restore it.
                        utils.showLoadingButton(doneButton, doneProgressBar, 255, 255, 255);
                        // Only contacts that have a value are saved
                        ArrayList<HashMap<String, Object>> contactsArray = new ArrayList<>();
                        // Example: [phone "123", mail "", add] keeps only the phone row, because
                        // the add marker and empty contacts are skipped.
                        for (int i = 0; i < contacts.size(); i++) {
                            if (!(contacts.get(i).get("type").toString().equals("add")) && (contacts.get(i).get("contact") != null && contacts.get(i).get("contact").toString().length() > 0)) {
                                contactsArray.add(contacts.get(i));
                            }
                        }
                        // An existing vendor is updated field by field with the current text of
                        // both fields; a new one is added as a new document with an id generated
                        // by Firestore.
                        if (vendorMap.get("id") != null) {
                            firestore.collection("events").document("event" + eventNumber)
                                    .collection("vendors").document(vendorMap.get("id").toString())
                                    .update(
                                            "title", titleEditText.getText().toString(),
                                            "categoryId", vendorMap.get("categoryId").toString(),
                                            "contacts", contactsArray,
                                            "notes", notesEditText.getText().toString()
                                    )
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            onSaveSucceeded();
                                            utils.hideLoadingButton(Vendor.this.doneButton, Vendor.this.doneProgressBar, 255, 255, 255);
                                            utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            DebugLog.logWarning(tag, "Error updating document", e);
                                            utils.hideLoadingButton(Vendor.this.doneButton, Vendor.this.doneProgressBar, 255, 255, 255);
                                            utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                        }
                                    });
                        } else {
                            // Anonymous HashMap subclass filled in its initializer; it reads
                            // contactsArray, which the inner class can capture because it is never
                            // reassigned.
                            final HashMap<String, Object> vendorData = new HashMap<String, Object>() {{
                                put("title", titleEditText.getText().toString());
                                put("categoryId", vendorMap.get("categoryId"));
                                put("contacts", contactsArray);
                                put("notes", notesEditText.getText().toString());
                            }};
                            firestore.collection("events").document("event" + eventNumber).collection("vendors")
                                    .add(vendorData)
                                    .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                        @Override
                                        public void onSuccess(DocumentReference documentReference) {
                                            onSaveSucceeded();
                                            utils.hideLoadingButton(Vendor.this.doneButton, Vendor.this.doneProgressBar, 255, 255, 255);
                                            utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                            // After creating a vendor the screen closes; after an
                                            // update it stays open, and the vendor listener
                                            // refreshes the fields.
                                            finish();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            DebugLog.logWarning(tag, "Error updating document", e);
                                            utils.hideLoadingButton(Vendor.this.doneButton, Vendor.this.doneProgressBar, 255, 255, 255);
                                            utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                        }
                                    });
                        }
                    } else {
                        titleEditText.requestFocus();
                        utils.setErrorColor(titleLabel);
                    }
                } else {
                    // Nothing changed, so the button just confirms without writing.
                    utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                }
            }
        });
        doneProgressBar = findViewById(R.id.donePB);
        doneTitle = findViewById(R.id.doneTitle);

        utils.setFont(titleEditText, "regular", getBaseContext());
        utils.setFont(titleLabel, "regular", getBaseContext());
        utils.setFont(categoryTitle, "regular", getBaseContext());
        utils.setFont(categoryLabel, "regular", getBaseContext());
        utils.setFont(notesEditText, "regular", getBaseContext());
        utils.setFont(doneButton, "demi", getBaseContext());
        utils.setFont(doneTitle, "regular", getBaseContext());
        // Rounds the done button's corners with a radius of 15.
        utils.setRoundedButton(doneButton, 15);
    }

    /**
     * Creates and attaches the contacts adapter on the first call; later calls post the update to
     * the list view's message queue, so the adapter gets the new list on the UI thread after
     * pending work.
     */
    public void refreshContacts(){
        if(contactAdapter == null){
            contactAdapter = new ContactsAdapter(Vendor.this, contacts);
            try {
                contactsListView.setAdapter(contactAdapter);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            contactsListView.post(new Runnable() {
                public void run() {
                    contactAdapter.setItems(contacts);
                }
            });
        }
    }

    /**
     * Order matters: the layout and views come first, then preferences and Firestore, then the
     * intent extras that decide between the existing-vendor and new-vendor paths. An existing
     * vendorMap must carry "id" and "categoryId", since both are read with toString to build the
     * listener paths.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vendor);
        bindViews();

        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        // The event number chosen in the "profile" preferences selects the event document, whose
        // id is "event" followed by that number.
        eventNumber = preferences.getString("eventNumber", "");

        firestore = FirebaseFirestore.getInstance();

        calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        deleteButton.setVisibility(View.GONE);
        currency = utils.getEventString("currency", getBaseContext());
        utils.getEventString("currencyCode", getBaseContext());
        // The locale is built from the app's language setting rather than the device default.
        numberFormat = NumberFormat.getNumberInstance(new Locale(utils.getLanguage(getBaseContext())));
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        // Either extra may be missing; a null vendorMap selects the new-vendor path below.
        vendorMap = (HashMap<String, Object>) getIntent().getSerializableExtra("vendorMap");
        categoryMap = (HashMap<String, Object>) getIntent().getSerializableExtra("categoryMap");
        DebugLog.logInfo(tag, "vendorMap:" + vendorMap );

        forwardButton.setVisibility(View.GONE);
        if(vendorMap != null){
            populateViews();
            // An error only logs and keeps the screen. A snapshot with data replaces vendorMap and
            // adds back "id", which getData does not include. A snapshot without data, as after a
            // delete, closes the screen.
            vendorListener = firestore.collection("events").document("event" + eventNumber)
                    .collection("vendors").document(vendorMap.get("id").toString())
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(DocumentSnapshot value, FirebaseFirestoreException e) {
                            if (e != null) {
                                DebugLog.logWarning(tag, "Listen failed.", e);
                                return;
                            } else if(value != null){
                                if(value.getData() != null){
                                    vendorMap = (HashMap<String, Object>) value.getData();
                                    vendorMap.put("id", value.getId());
                                    populateViews();
                                    return;
                                }
                            }
                            finish();
                        }
                    });
            DebugLog.logInfo(tag, "download category:" + vendorMap );
            // Follows the vendor's category in the same way: data replaces categoryMap and
            // triggers populateViews, and a missing category document closes the screen.
            categoryListener = firestore.collection("events").document("event" + eventNumber)
                    .collection("categories").document(vendorMap.get("categoryId").toString())
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(DocumentSnapshot value, FirebaseFirestoreException e) {
                            if (e != null) {
                                DebugLog.logWarning(tag, "Listen failed.", e);
                                return;
                            } else if(value != null){
                                if (value.getData() != null){
                                    categoryMap = (HashMap<String, Object>) value.getData();
                                    categoryMap.put("id", value.getId());
                                    populateViews();
                                    return;
                                }
                            }
                            finish();
                        }
                    });
            // Each snapshot rebuilds the payments list from scratch. On error it ends up empty and
            // the details still redraw with just the headers and add rows.
            paymentsListener = firestore.collection("events").document("event" + eventNumber)
                    .collection("payments")
                    .whereEqualTo("vendorId", vendorMap.get("id"))
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                            payments = new ArrayList<>();
                            if (e != null) {
                                DebugLog.logWarning(tag, "Listen failed.", e);
                            } else {
                                for (QueryDocumentSnapshot doc : queryDocumentSnapshots) {
                                    Map<String, Object> paymentMap = doc.getData();
                                    paymentMap.put("id", doc.getId());
                                    paymentMap.put("type", "payment");
                                    // Firestore Timestamps become java.util.Date here so the
                                    // comparator can cast them; every matched document is expected
                                    // to have a "date" field, and "completed" is converted only
                                    // when set.
                                    paymentMap.put("date", doc.getTimestamp("date").toDate());
                                    if(paymentMap.get("completed") != null){
                                        paymentMap.put("completed", doc.getTimestamp("completed").toDate());
                                    }
                                    payments.add(paymentMap);
                                }
                            }
                            if(payments.size() > 0){
                                // Ascending by date: a payment at 1000 ms sorts before one at 2000
                                // ms, and equal dates compare as 0.
                                Collections.sort(payments, new Comparator<Map<String, Object>>() {
                                    @Override
                                    public int compare(Map<String, Object> map1, Map<String, Object> map2) {
                                        Date date1 = (Date) map1.get("date");
                                        Date date2 = (Date) map2.get("date");
                                        return Long.compare(date1.getTime(), date2.getTime());
                                    }
                                });
                            }
                            refreshDetailsList();
                        }
                    });
            // Same pipeline as payments: rebuilt on each snapshot, dates converted, sorted oldest
            // first, then merged into the details rows.
            tasksListener = firestore.collection("events").document("event" + eventNumber)
                    .collection("tasks")
                    .whereEqualTo("vendorId", vendorMap.get("id"))
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                            tasks = new ArrayList<>();
                            if (e != null) {
                                DebugLog.logWarning(tag, "Listen failed.", e);
                            } else {
                                for (QueryDocumentSnapshot doc : queryDocumentSnapshots) {
                                    Map<String, Object> taskMap = doc.getData();
                                    taskMap.put("id", doc.getId());
                                    taskMap.put("type", "task");
                                    taskMap.put("date", doc.getTimestamp("date").toDate());
                                    if(taskMap.get("completed") != null){
                                        taskMap.put("completed", doc.getTimestamp("completed").toDate());
                                    }
                                    tasks.add(taskMap);
                                }
                            }
                            if(tasks.size() > 0){
                                Collections.sort(tasks, new Comparator<Map<String, Object>>() {
                                    @Override
                                    public int compare(Map<String, Object> map1, Map<String, Object> map2) {
                                        Date date1 = (Date) map1.get("date");
                                        Date date2 = (Date) map2.get("date");
                                        return Long.compare(date1.getTime(), date2.getTime());
                                    }
                                });
                            }
                            refreshDetailsList();
                        }
                    });
            // The delete button's visibility is left to the admin check in CommonUtils; the
            // forward button appears only for saved vendors.
            utils.setAdminVisibility(deleteButton, getBaseContext());
            forwardButton.setVisibility(View.VISIBLE);
            // An existing vendor opens with no unsaved changes, so back closes without asking.
            editing = false;
        } else {
            // New vendor defaults: empty title and notes, category "other", and an empty category
            // list until the categories listener fills it.
            vendorMap = new HashMap<>();
            vendorMap.put("title", "");
            vendorMap.put("categoryId", "other");
            vendorMap.put("notes", "");
            categories = new ArrayList<>();
            // A category passed with an id fixes the vendor's category and, through
            // categoryPreset, disables the picker.
            if((categoryMap != null) && categoryMap.get("id") != null){
                categoryPreset = true;
                vendorMap.put("categoryId", categoryMap.get("id"));
            }
            populateViews();
            // A new vendor starts in editing mode, so done tries to save it, as long as a title
            // has been typed.
            enableEditing();
            deleteButton.setVisibility(View.GONE);
        }
        // This listens to every category in the event. It runs for both new and existing vendors,
        // and it stores its registration in its own field, apart from the single-category listener above.
        categoriesListener = firestore.collection("events").document("event" + eventNumber)
                .collection("categories")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                        // Each snapshot starts a new list; on error the list stays empty and
                        // nothing else on the screen is refreshed.
                        categories = new ArrayList<>();
                        if (e != null) {
                            DebugLog.logWarning(tag, "Listen failed.", e);
                            return;
                        } else {
                            Integer catIndex = 0;
                            for (QueryDocumentSnapshot doc : queryDocumentSnapshots) {
                                // This local categoryMap shadows the field; the field is reached
                                // through Vendor.this.
                                Map<String, Object> categoryMap = doc.getData();
                                categoryMap.put("type", "category");
                                categoryMap.put("id", doc.getId());
                                // Without a chosen category, fall back to "other" or the first one
                                if((Vendor.this.categoryMap == null || Vendor.this.categoryMap.get("title") == null) && (Vendor.this.utils.getLocalizedText(doc.get("title"), Vendor.this.getBaseContext()).equals("other") || catIndex == 0)){
                                    // The fallback copies the document data again, without the
                                    // "id" key, which is why the vendor's categoryId is set from
                                    // the document id directly.
                                    Vendor.this.categoryMap = (HashMap<String, Object>) doc.getData();
                                    Vendor.this.vendorMap.put("categoryId", doc.getId());
                                }
                                categories.add(categoryMap);
                                catIndex += 1;
                            }
                        }
                        // The add row is appended only when at least one category exists, so an
                        // empty event shows no picker rows.
                        if(categories.size() > 0){
                            HashMap<String, Object> addItem = new HashMap<>();
                            addItem.put("type", "add");
                            Vendor.this.categories.add(addItem);
                        }
                        // Non-empty categories are a precondition of refreshDetailsList, and
                        // populateViews then shows any fallback category chosen above.
                        refreshDetailsList();
                        populateViews();
                        // The picker adapter is created once; later snapshots only replace its
                        // items.
                        if(categoryAdapter == null){
                            categoryAdapter = new CategoryAdapter(Vendor.this, (List) categories);
                            try {
                                categoriesListView.setAdapter(categoryAdapter);
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                        } else {
                            categoryAdapter.setItems((List) categories);
                        }
                    }
                });
        utils.getLocale(getBaseContext());
        // Sets up the navigation bar in "edit" mode with the back and delete buttons; the title is
        // then replaced with the vendor details string.
        utils.setupNavBar(
                navigationLayout, navigationTitle, backButton, deleteButton, null, "edit", getBaseContext()
        );
        navigationTitle.setText(R.string.Vendor_details);
        utils.setImmersiveUi(getWindow());
        // The keyboard stays hidden when the screen opens, even though the title field can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Removes every snapshot listener that was registered so none fires after the activity is
     * gone; the null checks cover the new-vendor path, where only the categories listener exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(tasksListener != null){
            tasksListener.remove();
        }
        if(categoriesListener != null){
            categoriesListener.remove();
        }
        if(categoryListener != null){
            categoryListener.remove();
        }
        if(vendorListener != null){
            vendorListener.remove();
        }
        if(paymentsListener != null){
            paymentsListener.remove();
        }
    }

}
