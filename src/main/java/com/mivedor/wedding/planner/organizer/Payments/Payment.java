/*
 * An Android screen that shows, creates or edits one payment stored in Firestore under
 * events/event<eventNumber>/payments. onCreate binds the views, reads the event number from the
 * "profile" preferences, then picks one of three modes from the "paymentMap" intent extra: a saved
 * payment with an id (watched live, with its category, vendor and suggestions), a prefilled new
 * payment, or a blank new payment. The shared paymentMap holds the edited fields and categoryMap
 * the chosen category. refreshViews copies both into the views, and the text watchers and date
 * dialog write user edits back. The done button saves when hasChanges is set and otherwise toggles
 * paid and unpaid, and onDestroy detaches the stored snapshot listeners.
 */
package com.mivedor.wedding.planner.organizer.Payments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Categories.Category;
import com.mivedor.wedding.planner.organizer.Vendors.Vendor;
import com.squareup.picasso.Target;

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

/**
 * The activity is its own date-set listener, so every DatePickerDialog it builds reports the
 * picked day back to onDateSet.
 */
public class Payment extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Tag passed to DebugLog for every failed listener or write in this screen.
     */
    String logTag = "Payment";
    CommonUtils utils = new CommonUtils();

    FirebaseFirestore firestore;
    /**
     * Handles kept so onDestroy can detach the snapshot listeners. loadCategory and loadCategories
     * share one field, and so do loadVendor and loadVendors.
     */
    ListenerRegistration paymentListener,categoryListener,vendorListener,otherListener;

    /**
     * Rows handed to PaymentItemAdapter. For a new payment these are the sorted categories, each
     * followed by its vendors, plus an "add" row. For a saved payment the field points at
     * suggestionList itself.
     */
    List<HashMap<String, Object>> displayItems = new ArrayList<>();

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton,deleteButton;
    EditText titleEditText;
    TextView titleLabel,dateText,dateTitle;

    RelativeLayout payLayout;
    EditText payEditText;
    TextView payCurrencyTitle, payTitle;

    RelativeLayout paidLayout;
    EditText paidEditText;
    TextView paidCurrencyTitle, paidTitle;

    RelativeLayout categoryLayout;
    ImageButton categoryButton;
    TextView categoryTitle;
    ImageButton forwardButton;

    RecyclerView listView;
    PaymentItemAdapter adapter;
    TextView categoryLabel;

    EditText notesEditText;
    Button doneButton;
    ProgressBar doneProgressBar;
    TextView doneTitle;

    /**
     * Currency label from the event settings, shown next to both amount fields.
     */
    String currency;
    DatePickerDialog datePickerDialog;
    /**
     * Shared calendar: the date click handler loads it with the date being edited, and onDateSet
     * writes the picked day into it.
     */
    Calendar c;
    /**
     * Formats amounts for display and is also handed to utils.parseDouble, so typed text is read
     * with the same locale that wrote it.
     */
    NumberFormat currencyFormat;

    /**
     * The payment being edited. refreshViews expects title, notes, pay, paid and a Date under
     * "date". A saved payment also carries "id" and may carry "completed", "suggestions" and
     * "referencedShoppingItem".
     */
    HashMap<String, Object> paymentMap;
    /**
     * The chosen category's fields. This screen adds "id", "vendorId" (a vendor id or "none") and
     * "vendorTitle" to it.
     */
    HashMap<String, Object> categoryMap;
    ArrayList<HashMap<String, Object>> suggestionList;
    /**
     * Both lists stay null until their first snapshot arrives. refreshList uses the null as "not
     * loaded yet" and builds the picker only when both are set.
     */
    List<Map<String, Object>> categoryList;
    List<Map<String, Object>> vendorList;

    /**
     * Read from preferences in onCreate. It forms the "event" + eventNumber document that every
     * query and write here goes through.
     */
    String eventNumber;
    SharedPreferences preferences;
    /**
     * hasChanges decides what the done button does: save when true, toggle paid when false.
     * categoryPreselected stops the category row from opening the picker list.
     */
    Boolean hasChanges = false, categoryPreselected = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Runs the delayed hides of the picker list. The scroll listener cancels all of them at once
     * while the user drags.
     */
    Handler hideHandler = new Handler();
    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());

    final ArrayList<Target> targets = new ArrayList<>();

    /**
     * Called from every edit path. It switches the done button into save mode and clears the hint
     * under it, so the next click stores the edits instead of toggling paid.
     */
    public void markChanged() {
        hasChanges = true;
        doneButton.setText(R.string.Save_the_payment);
        doneTitle.setText("");
    }

    /**
     * Only the add and update success callbacks call this. Clearing the flag puts the done button
     * back into toggle mode, and the event counter "appAction" grows by one per save.
     */
    public void markSaved() {
        hasChanges = false;
        // Increase the usage counter
        utils.putEventInt("appAction", utils.getEventInt("appAction", getBaseContext()) + 1, getBaseContext());
    }

    /**
     * Watches the whole categories collection of the event. Each snapshot rebuilds categoryList,
     * tags every entry with type "category" and its document id, and may pick a default category.
     * It then redraws the views and the picker list.
     */
    public void loadCategories() {
        categoryListener = firestore.collection("events").document("event" + eventNumber).collection("categories").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException e) {
                // The list is replaced before the error check, so a failed snapshot leaves
                // categoryList empty but non-null. refreshList treats that as loaded.
                categoryList = new ArrayList<Map<String, Object>>();
                if (e != null) {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                    return;
                }
                int i = 0;
                for (QueryDocumentSnapshot doc : value) {
                    // id is not automatically added to the doc
                    Map<String, Object> docMap = doc.getData();
                    docMap.put("type", "category");
                    docMap.put("id", doc.getId());

                    // Runs only while no category title is chosen. The first document always
                    // passes through i == 0, so it becomes the default in Firestore's order, not
                    // the sorted order. A later "other" category then no longer replaces it,
                    // because the first pick has a title. The placeholder title "" set in onCreate
                    // counts as chosen, so it blocks this step.
                    if ((categoryMap == null || categoryMap.get("title") == null) && (utils.getLocalizedText(doc.get("title"), getBaseContext()).equals("other") || i == 0)) {
                        categoryMap = (HashMap<String, Object>) doc.getData();
                        paymentMap.put("categoryId", doc.getId());
                        paymentMap.put("vendorId", "none");
                    }
                    categoryList.add(docMap);
                    i++;
                }
                // Views are redrawn first so the category row shows any default just picked, then
                // the picker rows are rebuilt.
                refreshViews();
                refreshList();
            }
        });
    }

    /**
     * Watches the single category named by paymentMap.categoryId, which must be set before the
     * call. Each snapshot replaces categoryMap wholesale. If the category document is missing or
     * deleted, the screen closes.
     */
    public void loadCategory() {
        categoryListener = firestore.collection("events").document("event" + eventNumber).collection("categories").document(paymentMap.get("categoryId").toString()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                    return;
                }
                if (value != null && value.getData() != null) {
                    // We have got the category
                    categoryMap = (HashMap<String, Object>) value.getData();
                    // A fresh snapshot drops any earlier vendorTitle and resets vendorId, so
                    // loadVendor is started again below. refreshViews copies the real vendorId
                    // back once vendorTitle has arrived.
                    categoryMap.put("vendorId", "none");
                    categoryMap.put("id", value.getId());

                    // Only real vendor ids are fetched; "none" means the payment has no vendor.
                    if (paymentMap.get("vendorId") != null && !paymentMap.get("vendorId").toString().equals("none")) {
                        loadVendor();
                    }
                    refreshViews();
                } else {
                    finish();
                }
            }

        });
    }

    /**
     * Watches the vendor named by paymentMap.vendorId and stores its localized title in
     * categoryMap, so categoryMap must already exist. onCreate creates a placeholder map before
     * calling this on the prefilled path. A missing vendor document closes the screen.
     */
    public void loadVendor() {
        vendorListener = firestore.collection("events").document("event" + eventNumber).collection("vendors").document(paymentMap.get("vendorId").toString()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                    return;
                }
                if (value != null && value.getData() != null) {
                    // We have got the vendor
                    categoryMap.put("vendorTitle", utils.getLocalizedText(value.get("title"), getBaseContext()));
                    refreshViews();
                } else {
                    finish();
                }
            }

        });
    }

    /**
     * Watches all vendors of the event. Each snapshot rebuilds vendorList with type "vendor" and
     * the document id, then rebuilds the picker through refreshList. A failed snapshot leaves an
     * empty list and skips the refresh.
     */
    public void loadVendors() {
        vendorListener = firestore.collection("events").document("event" + eventNumber).collection("vendors").addSnapshotListener(new EventListener<QuerySnapshot>() {

            @Override
            public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException e) {
                vendorList = new ArrayList<Map<String, Object>>();
                if (e != null) {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                    return;
                }
                for (QueryDocumentSnapshot doc : value) {
                    // id is not automatically added to the doc
                    Map<String, Object> docMap = doc.getData();
                    docMap.put("type", "vendor");
                    docMap.put("id", doc.getId());
                    vendorList.add(docMap);
                }
                refreshList();
            }
        });
    }


    /**
     * Builds the rows for the list under the category row. A new payment gets a category and
     * vendor picker once both lists have loaded. A saved payment gets its suggestions and shopping
     * item link. The adapter is created on the first non-empty result and updated afterwards; an
     * empty result leaves it as it was.
     */
    public void refreshList() {
        if (paymentMap.get("id") == null) {
            // Whichever of loadCategories or loadVendors fires second builds the picker. Until
            // then nothing changes.
            if (vendorList != null && categoryList != null) {
                displayItems = new ArrayList<HashMap<String, Object>>();

                // Sort the category list
                ArrayList<Map<String, Object>> categoryArrayList = (ArrayList<Map<String, Object>>) categoryList;
                // Sorts categoryList in place, case-insensitively by localized title. The cast
                // holds because loadCategories always assigns an ArrayList.
                Collections.sort(categoryArrayList, new Comparator<Map<String, Object>>() {
                    public int compare(Map<String, Object> a, Map<String, Object> b) {
                        return utils.getLocalizedText(a.get("title"), getBaseContext()).compareToIgnoreCase(utils.getLocalizedText(b.get("title"), getBaseContext()));
                    }
                });

                // Insert vendors as sub items
                for (int i = 0; i < categoryArrayList.size(); i++) {
                    // Each category row is followed directly by the vendors whose categoryId
                    // matches its id. A vendor with no matching category never appears.
                    displayItems.add((HashMap<String, Object>) categoryArrayList.get(i));

                    if (categoryArrayList.get(i).get("id") != null) {
                        for (int j = 0; j < vendorList.size(); j++) {
                            if (vendorList.get(j).get("categoryId").toString().equals(categoryArrayList.get(i).get("id").toString())) {
                                HashMap<String, Object> vendorMap = (HashMap<String, Object>) vendorList.get(j);
                                vendorMap.put("icon", categoryArrayList.get(i).get("icon"));
                                vendorMap.put("color", categoryArrayList.get(i).get("color"));
                                // A vendor row is rewritten to show its category: it takes the
                                // category's icon, color and title, while its own name moves to
                                // vendorTitle. For example, {title "Rose Shop"} under "Flowers"
                                // becomes title "Flowers", vendorTitle "Rose Shop". The guard
                                // keeps "Rose Shop" when the same map passes through here again.
                                vendorMap.put("vendorTitle", vendorMap.get("vendorTitle") != null ? vendorMap.get("vendorTitle") : vendorMap.get("title"));

                                vendorMap.put("title", utils.getLocalizedText(categoryArrayList.get(i).get("title"), getBaseContext()));

                                displayItems.add(vendorMap);
                            }
                        }
                    }
                }

                // Add a new category add button
                if (displayItems.size() > 0) {
                    // The "add" row goes last and only when at least one category or vendor row
                    // exists.
                    HashMap<String, Object> addItem = new HashMap<String, Object>();
                    addItem.put("type", "add");
                    displayItems.add(addItem);
                }
            }
        } else {
            // The same list object is shared, so suggestion rows appended later by the listeners
            // in onCreate show up on the next refresh.
            displayItems = suggestionList;

            listView.setVisibility(View.VISIBLE);
            // Wrap-content height lets the list grow to fit the suggestion rows.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            listView.setLayoutParams(params);
        }

        if (displayItems != null && displayItems.size() > 0) {
            // The adapter is created once and later fed the new rows through updateItems, so the
            // RecyclerView keeps the same adapter.
            if (adapter == null) {
                adapter = new PaymentItemAdapter(this, displayItems);

                // bind the recycler view with adapter
                try {
                    listView.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                adapter.updateItems(displayItems);
            }
        }
    }

    /**
     * Copies paymentMap and categoryMap into every view and sets the done button label and hints.
     * The text watchers act only when their field has focus, so these programmatic setText calls
     * do not mark unfocused fields as changed. paymentMap must hold notes, pay, paid and a Date
     * under "date", or the toString and parse calls fail.
     */
    public void refreshViews() {
        titleEditText.setText(utils.getLocalizedText(paymentMap.get("title"), getBaseContext()));
        dateText.setTextColor(getBaseContext().getResources().getColor(R.color.darkText));

        notesEditText.setText(paymentMap.get("notes").toString());

        //Format the date
        if (Double.parseDouble(paymentMap.get("paid").toString()) == Double.parseDouble(paymentMap.get("pay").toString()) && Double.parseDouble(paymentMap.get("paid").toString()) > 0) {
            // Reached only when paid equals pay and is above zero. For example, pay 100 and paid
            // 100 shows the paid label, while pay 0 and paid 0 falls through to the due date.
            dateText.setText(R.string.Paid_details);

            // Display the payment completed date if present
            if (paymentMap.get("completed") != null) {
                // When present, the completion date replaces the plain paid label, lowercased
                // after the "Paid" prefix.
                dateText.setText(getString(R.string.Paid__) + utils.formatRelativeDate((Date) paymentMap.get("completed"), getBaseContext()).toLowerCase());
            }
        } else {
            // Unpaid or partly paid payments show the due date in relative form, with the first
            // letter capitalized.
            dateText.setText(utils.capitalize(utils.formatRelativeDate((Date) paymentMap.get("date"), getBaseContext())));
        }

        // Amounts always show two fraction digits in the app language, e.g. 1234.5 shows as
        // 1,234.50 under an English locale.
        payEditText.setText(currencyFormat.format(Double.parseDouble(paymentMap.get("pay").toString())));
        paidEditText.setText(currencyFormat.format(Double.parseDouble(paymentMap.get("paid").toString())));

        if (categoryMap != null) {
            categoryTitle.setText(utils.getLocalizedText(categoryMap.get("title"), getBaseContext()));
            // The vendor suffix appears only once loadVendor has supplied vendorTitle. Copying
            // vendorId into categoryMap here is what makes the category row open the vendor
            // screen.
            if (paymentMap.get("vendorId") != null && !paymentMap.get("vendorId").toString().equals("none") && categoryMap.get("vendorTitle") != null) {
                categoryMap.put("vendorId", paymentMap.get("vendorId"));
                categoryTitle.setText(utils.getLocalizedText(categoryMap.get("title"), getBaseContext()) + " - " + categoryMap.get("vendorTitle").toString());
            }

            if (categoryMap.get("color") != null) {
                // The stored color is a hex string without "#". The icon is read only when a color
                // is present.
                categoryButton.setBackgroundColor(Color.parseColor("#" + categoryMap.get("color")));
                categoryButton.setImageResource(utils.getIconResId(categoryMap.get("icon").toString(), getBaseContext()));
            }

            if (paymentMap.get("id") != null) {
                // The hint stays until the category row has been opened once; the click handler
                // sets that preference to 1.
                if (preferences.getInt("categoryOpenedForDetails", 0) != 1) {
                    categoryLabel.setText(R.string.Click_to_open_the_category_details);
                }
            } else {
                // The hint for new payments depends on the "categoryChanged" preference. This
                // screen only reads it.
                if (preferences.getInt("categoryChanged", 0) != 1) {
                    categoryLabel.setText(R.string.Click_to_change_the_category);
                }
            }

            // Tints the icon white over the colored button background.
            categoryButton.setColorFilter(Color.parseColor("#ffffff"), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }


        doneButton.setText("");
        if (paymentMap.get("id") != null) {
            // An exact match counts as paid. Pay 0 with paid 0 therefore also offers "Mark as
            // unpaid".
            if (Double.parseDouble(paymentMap.get("paid").toString()) == Double.parseDouble(paymentMap.get("pay").toString())) {
                doneButton.setText(R.string.Mark_as_unpaid);

                // The lists note a payment marked unpaid under "paymentMarkedPaid" and one marked
                // paid under "paymentMarkedUnpdaid"; each hint stays until that was done once.
                if (preferences.getInt("paymentMarkedPaid", 0) != 1) {
                    doneTitle.setText(R.string.You_can_also_mark_payments_as_unpaid_in_the_general_list_by_clicking_on_a_round_category_icon);
                }
            } else {
                doneButton.setText(R.string.Mark_as_paid);

                if (preferences.getInt("paymentMarkedUnpdaid", 0) != 1) {
                    doneTitle.setText(R.string.You_can_also_mark_payments_as_paid_in_the_general_list_by_clicking_on_a_round_category_icon);
                }
            }
        } else {
            doneButton.setText(R.string.Save_the_payment);
        }
    }


    /**
     * Finds the views and attaches all listeners. onCreate calls it before it sets preferences,
     * firestore, c, currencyFormat and paymentMap, so every handler here must only run on later
     * user input.
     */
    public void bindViews() {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (hasChanges) {
                    // Unsaved edits go through the utils exit dialog instead of closing right
                    // away.
                    utils.showExitDialog(Payment.this);
                } else {
                    finish();
                }
            }
        });

        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<String> customData = new ArrayList<String>();
                customData.add(getString(R.string.Delete));

                // The sheet lists a single Delete item, and code 0 is taken as choosing it.
                // onCreate shows this button only for a saved payment and only where
                // utils.setAdminVisibility allows it.
                new ActionSheet(Payment.this, customData)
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
                            public void onItemSelected(String text, int code) {
                                if (code == 0) {
                                    // Delete the payment
                                    firestore.collection("events").document("event" + eventNumber).collection("payments").document(paymentMap.get("id").toString())
                                            .delete()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    // After a successful delete the screen closes. On
                                                    // failure it stays open with an error toast.
                                                    utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());

                                                    // Close the screen
                                                    finish();
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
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

        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView);

        titleEditText = (EditText) findViewById(R.id.titleEditText);
        titleEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Only react to edits made by the user
                if (titleEditText.hasFocus()) {
                    // Stores the raw text and turns the label gray again, which clears the error
                    // color the done button sets for an empty title.
                    paymentMap.put("title", titleEditText.getText().toString());
                    utils.setGrayColor(titleLabel);
                    markChanged();
                }
            }
        });
        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Returns false so the keyboard action is not consumed and its default behavior
                // still runs.
                markChanged();
                return false;
            }
        });

        titleLabel = findViewById(R.id.titleLabel);

        payLayout = findViewById(R.id.payLayout);
        payLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap anywhere on the row focuses the amount field and opens the keyboard.
                payEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(payEditText, 0);
            }
        });

        payEditText = findViewById(R.id.payEditText);
        payEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Only react to edits made by the user
                if (payEditText.hasFocus()) {
                    // Pay may not drop below the amount already paid. A rejected value leaves the
                    // old pay in paymentMap, with only a toast. For example, with paid 40, typing
                    // 300 goes through "3" and "30", both rejected, and "300" is stored. A
                    // negative value resets the text to "0", which runs this watcher again.
                    String pay = payEditText.getText().toString();
                    double payDouble = utils.parseDouble(payEditText.getText().toString(), currencyFormat);

                    if (pay.length() > 0) {
                        if (payDouble < 0) {
                            utils.showAlertToast(getString(R.string.Please_enter_a_valid_value), getBaseContext());
                            payEditText.setText("0");
                        } else if (payDouble < Double.parseDouble(paymentMap.get("paid").toString())) {
                            utils.showAlertToast(getString(R.string.The_amount_paid_cannot_be_more_than_the_total_amount_payable), getBaseContext());
                        } else {
                            paymentMap.put("pay", payDouble);
                        }
                    } else {
                        // An empty field counts as zero pay. The done button then refuses to save
                        // until a positive amount is typed.
                        paymentMap.put("pay", 0);
                    }

                    // Gray clears the error color that a failed save puts on the pay label.
                    utils.setGrayColor(payTitle);
                    markChanged();
                }
            }
        });

        payEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                markChanged();

                // On Done or Go the value is checked again, and the field is rewritten with the
                // formatted stored pay. A rejected entry is therefore replaced by the last
                // accepted amount, e.g. 25 typed against paid 40 shows the previous pay again.
                // Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    if (payEditText.getText().toString().length() > 0) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(payEditText.getWindowToken(), 0);

                        double payDouble = utils.parseDouble(payEditText.getText().toString(), currencyFormat);
                        if (payDouble < 0) {
                            utils.showAlertToast(getString(R.string.Please_enter_a_valid_value), getBaseContext());
                            payEditText.setText("0");
                        } else if (payDouble < Double.parseDouble(paymentMap.get("paid").toString())) {
                            utils.showAlertToast(getString(R.string.The_amount_paid_cannot_be_more_than_the_total_amount_payable), getBaseContext());
                        } else {
                            paymentMap.put("pay", payDouble);
                        }

                        payEditText.setText(currencyFormat.format(Double.parseDouble(paymentMap.get("pay").toString())));
                        return true;
                    } else {
                        // An empty field on Done stores pay 0 and leaves the field empty.
                        // Returning false lets the default action run.
                        paymentMap.put("pay", 0);
                    }
                }
                return false;
            }
        });

        payCurrencyTitle = findViewById(R.id.payCurrencyTitle);
        payTitle = findViewById(R.id.payTitle);

        paidLayout = findViewById(R.id.paidLayout);
        paidLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                paidEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(paidEditText, 0);
            }
        });

        paidEditText = findViewById(R.id.paidEditText);
        paidEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Only react to edits made by the user
                if (paidEditText.hasFocus()) {
                    // Paid may not exceed pay. For example, with pay 100, typing 150 stores 1,
                    // then 15, then rejects 150, so paid stays 15. Negative input resets the text
                    // to "0", and an empty field stores 0.
                    String paid = paidEditText.getText().toString();
                    double paidDouble = utils.parseDouble(paidEditText.getText().toString(), currencyFormat);

                    if (paid.length() > 0) {
                        if (paidDouble < 0) {
                            utils.showAlertToast(getString(R.string.Please_enter_a_valid_value), getBaseContext());
                            paidEditText.setText("0");
                        } else if (paidDouble > Double.parseDouble(paymentMap.get("pay").toString())) {
                            utils.showAlertToast(getString(R.string.The_amount_paid_cannot_be_more_than_the_total_amount_payable), getBaseContext());
                        } else {
                            paymentMap.put("paid", paidDouble);
                        }
                    } else {
                        paymentMap.put("paid", 0);
                    }
                    // Unlike the pay watcher, this one does not recolor the paid label, since a
                    // failed save never marks it.
                    markChanged();
                }
            }
        });
        paidEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                markChanged();

                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    // As with pay, the field is rewritten with the formatted stored value, so a
                    // rejected amount shows the last accepted paid.
                    if (paidEditText.getText().toString().length() > 0) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(paidEditText.getWindowToken(), 0);

                        double paidDouble = utils.parseDouble(paidEditText.getText().toString(), currencyFormat);
                        if (paidDouble < 0) {
                            utils.showAlertToast(getString(R.string.Please_enter_a_valid_value), getBaseContext());
                            paidEditText.setText("0");
                        } else if (paidDouble > Double.parseDouble(paymentMap.get("pay").toString())) {
                            utils.showAlertToast(getString(R.string.The_amount_paid_cannot_be_more_than_the_total_amount_payable), getBaseContext());
                        } else {
                            paymentMap.put("paid", paidDouble);
                        }
                        paidEditText.setText(currencyFormat.format(Double.parseDouble(paymentMap.get("paid").toString())));
                        return true;
                    } else {
                        paymentMap.put("paid", 0);
                        // An empty paid field on Done shows 0 in the paid field.
                        paidEditText.setText("0");
                    }
                }
                return false;
            }
        });

        paidCurrencyTitle = findViewById(R.id.paidCurrencyTitle);
        paidTitle = findViewById(R.id.paidTitle);

        dateText = findViewById(R.id.dateTextView);
        dateText.setOnClickListener(new TextView.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A fully paid payment with a completion date edits that date, capped at today.
                // Otherwise the due date is edited, or today when no date exists. onDateSet uses
                // the same test, so the picked day goes back into the date that was shown.
                if (paymentMap.get("completed") != null && Double.parseDouble(paymentMap.get("paid").toString()) == Double.parseDouble(paymentMap.get("pay").toString())) {
                    c.setTime((Date) paymentMap.get("completed"));
                    datePickerDialog = new DatePickerDialog(Payment.this, Payment.this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                } else if (paymentMap.get("date") != null) {
                    c.setTime((Date) paymentMap.get("date"));
                    datePickerDialog = new DatePickerDialog(Payment.this, Payment.this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                } else {
                    c.setTime(new Date());
                    datePickerDialog = new DatePickerDialog(Payment.this, Payment.this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                }
                datePickerDialog.show();
            }
        });
        dateTitle = findViewById(R.id.dateTitle);

        categoryLayout = (RelativeLayout) findViewById(R.id.categoryLayout);
        categoryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // For a saved payment the row opens details instead of the picker, and the
                // preference set here hides the hint on later refreshes.
                if (paymentMap.get("id") != null) {
                    preferences.edit().putInt("categoryOpenedForDetails", 1).apply();

                    // vendorId in categoryMap is a real id only after refreshViews has copied it
                    // in, i.e. once the vendor title has loaded.
                    if (categoryMap.get("vendorId") != null && !categoryMap.get("vendorId").toString().equals("none")) {
                        Intent paymentIntent = new Intent(Payment.this, Vendor.class);

                        paymentIntent.putExtra("categoryMap", categoryMap);

                        // The vendor screen receives only the vendor id, together with the full
                        // categoryMap.
                        HashMap<String, Object> vendorMap = new HashMap<>();
                        vendorMap.put("id", categoryMap.get("vendorId").toString());
                        paymentIntent.putExtra("vendorMap", vendorMap);
                        startActivity(paymentIntent);
                    } else {
                        Intent intent = new Intent(Payment.this, Category.class);
                        intent.putExtra("categoryMap", categoryMap);
                        startActivity(intent);
                    }
                } else if (categoryPreselected == false) {
                    // Show the list
                    listView.setVisibility(View.VISIBLE);

                    // delay the close for 3 seconds
                    hideHandler.postDelayed(new Runnable() {
                        // The picker opens on tap and hides after 3 seconds unless a drag cancels
                        // the hide. Each tap posts its own hide.
                        public void run() {
                            listView.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
            }
        });

        categoryButton = findViewById(R.id.categoryButton);
        categoryTitle = findViewById(R.id.categoryTitle);

        listView = (RecyclerView) findViewById(R.id.listView);
        // Fixed size lets RecyclerView skip re-measuring when rows change. The layout manager
        // field is attached here once.
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(true);
        listView.setLayoutManager(layoutManager);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Dragging cancels every pending hide. Idle schedules a new one, so the list hides
                // 3 seconds after scrolling stops.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        System.out.println("The RecyclerView is not scrolling");

                        // delay the close for 3 seconds
                        hideHandler.postDelayed(new Runnable() {
                            public void run() {
                                listView.setVisibility(View.GONE);
                            }
                        }, 3000);
                        break;

                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // we are currently dragging our finger along the screen ---> the list will scroll in a few ms...
                        hideHandler.removeCallbacksAndMessages(null);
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

        forwardButton = findViewById(R.id.forward);
        categoryLabel = findViewById(R.id.categoryLabel);

        notesEditText = findViewById(R.id.notesEditText);
        notesEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Only react to edits made by the user
                if (notesEditText.hasFocus()) {
                    // Notes are stored as typed. The save paths read notesEditText directly as
                    // well.
                    paymentMap.put("notes", notesEditText.getText().toString());
                    markChanged();
                }
            }
        });
        notesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                markChanged();
                return false;
            }
        });

        doneButton = findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves when there are edits. Otherwise it toggles paid, which only a saved
                // payment reaches: the new-payment paths in onCreate start with hasChanges true,
                // and clear it only in the add success callback, which then closes the screen.
                if (hasChanges) {
                    // The amount is parsed from the field, not from paymentMap, so a rejected
                    // value still in the field can pass this check.
                    double pay = utils.parseDouble(payEditText.getText().toString(), currencyFormat);

                    // Both a title and a positive amount are required before any write starts.
                    if (titleEditText.getText().toString().length() > 0 && pay > 0) {
                        utils.showLoadingButton(doneButton, doneProgressBar, 255, 255, 255);

                        if (paymentMap.get("id") != null) {
                            // Update an existing payment
                            String date = "date";
                            // Only one date field is written. A fully paid payment updates
                            // "completed", all others update "date". For example, pay 100 with
                            // paid 100 writes completed and wasPaid true, while pay 100 with paid
                            // 30 writes date and wasPaid false.
                            Timestamp firebaseTimestamp = new Timestamp((Date) paymentMap.get("date"));

                            Boolean wasPaid = false;

                            if (Double.parseDouble(paymentMap.get("paid").toString()) == Double.parseDouble(paymentMap.get("pay").toString())) {
                                date = "completed";
                                firebaseTimestamp = new Timestamp((Date) paymentMap.get("completed"));
                                wasPaid = true;
                            }

                            // Updates the existing document in place. The screen stays open, and
                            // markSaved puts the button back into toggle mode.
                            firestore.collection("events").document("event" + eventNumber).collection("payments").document(paymentMap.get("id").toString())
                                    .update("title", titleEditText.getText().toString(),
                                            date, firebaseTimestamp,
                                            "pay", paymentMap.get("pay"),
                                            "paid", paymentMap.get("paid"),
                                            "wasPaid", wasPaid,
                                            "categoryId", paymentMap.get("categoryId").toString(),
                                            "vendorId", paymentMap.get("vendorId").toString(),
                                            "notes", notesEditText.getText().toString())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            markSaved();
                                            utils.hideLoadingButton(doneButton, doneProgressBar, 255, 255, 255);
                                            utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // The spinner is removed on both outcomes so the button can be
                                    // pressed again.
                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                    utils.hideLoadingButton(doneButton, doneProgressBar, 255, 255, 255);
                                    utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                }
                            });

                        } else {
                            // Create a new payment

                            final Boolean wasPaid = Double.parseDouble(paymentMap.get("paid").toString()) == Double.parseDouble(paymentMap.get("pay").toString());

                            // Build the new payment document
                            Map<String, Object> payment = new HashMap<String, Object>() {
                                {
                                    put("title", titleEditText.getText().toString());
                                    put("date", new Timestamp((Date) paymentMap.get("date")));
                                    // A new payment gets its due date as its completion date too.
                                    // The paid flag is the one that marks it as done.
                                    put("completed", new Timestamp((Date) paymentMap.get("date")));
                                    put("pay", paymentMap.get("pay"));
                                    put("paid", paymentMap.get("paid"));
                                    put("wasPaid", wasPaid);
                                    put("categoryId", paymentMap.get("categoryId"));
                                    put("vendorId", paymentMap.get("vendorId"));
                                    put("referencedShoppingItem", paymentMap.get("referencedShoppingItem"));
                                    put("notes", notesEditText.getText().toString());
                                }
                            };

                            // Add a new document with a generated ID
                            firestore.collection("events").document("event" + eventNumber).collection("payments").add(payment)
                                    .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                        @Override
                                        public void onSuccess(DocumentReference documentReference) {

                                            // After a successful add the screen closes. On failure
                                            // it stays open with an error toast.
                                            markSaved();
                                            utils.hideLoadingButton(doneButton, doneProgressBar, 255, 255, 255);
                                            utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());

                                            // Close the screen
                                            finish();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                    utils.hideLoadingButton(doneButton, doneProgressBar, 255, 255, 255);
                                    utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                }
                            });
                        }
                    } else {
                        // Each missing field gets focus and an error color. If both are missing,
                        // the pay field is focused last and keeps focus.
                        if (titleEditText.getText().toString().length() == 0) {
                            titleEditText.requestFocus();
                            utils.setErrorColor(titleLabel);
                        }

                        // Only exactly zero is flagged here, since the watchers reset negative
                        // input to "0".
                        if (pay == 0) {
                            payEditText.requestFocus();
                            utils.setErrorColor(payTitle);
                        }
                    }
                } else {
                    // Toggle the payment between paid and unpaid
                    double paid = 0.0;
                    // Toggling sets paid to the full pay, or back to zero when already fully paid.
                    // For example, pay 100 with paid 30 becomes 100, and pay 100 with paid 100
                    // becomes 0.
                    Boolean wasPaid = false;
                    if (Double.parseDouble(paymentMap.get("paid").toString()) != Double.parseDouble(paymentMap.get("pay").toString())) {
                        paid = Double.parseDouble(paymentMap.get("pay").toString());
                        wasPaid = true;
                    }

                    utils.showLoadingButton(doneButton, doneProgressBar, 255, 255, 255);

                    // The completion time comes from the server in both directions. paymentMap is
                    // not changed here; it is replaced when the payment snapshot listener next
                    // fires.
                    firestore.collection("events").document("event" + eventNumber).collection("payments").document(paymentMap.get("id").toString())
                            .update("paid", paid,
                                    "wasPaid", wasPaid,
                                    "completed", FieldValue.serverTimestamp())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    utils.hideLoadingButton(doneButton, doneProgressBar, 255, 255, 255);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            utils.hideLoadingButton(doneButton, doneProgressBar, 255, 255, 255);
                            utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                            DebugLog.logWarning(logTag, "Error updating document", e);
                        }
                    });
                }
            }
        });

        doneProgressBar = findViewById(R.id.donePB);
        doneTitle = findViewById(R.id.doneTitle);

        // Set the fonts of all the elements
        utils.setFont(titleEditText, "regular", getBaseContext());
        utils.setFont(titleLabel, "regular", getBaseContext());
        utils.setFont(dateText, "regular", getBaseContext());
        utils.setFont(dateTitle, "regular", getBaseContext());

        utils.setFont(payEditText, "demi", getBaseContext());
        utils.setFont(payCurrencyTitle, "demi", getBaseContext());
        utils.setFont(payTitle, "regular", getBaseContext());

        utils.setFont(paidEditText, "demi", getBaseContext());
        utils.setFont(paidCurrencyTitle, "demi", getBaseContext());
        utils.setFont(paidTitle, "regular", getBaseContext());

        utils.setFont(categoryTitle, "regular", getBaseContext());
        utils.setFont(categoryLabel, "regular", getBaseContext());

        utils.setFont(notesEditText, "regular", getBaseContext());

        utils.setFont(doneButton, "demi", getBaseContext());
        utils.setFont(doneTitle, "regular", getBaseContext());

        utils.setRoundedButton(doneButton, 15);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before bindViews, because every findViewById call there depends
        // on it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment);

        bindViews();

        // Access a Cloud Firestore instance from your Activity
        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        // An absent event number gives an empty string, so every path points at the document
        // "event".
        eventNumber = preferences.getString("eventNumber", "");
        firestore = FirebaseFirestore.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // c starts at now. A blank payment takes this time as its due date, and the date picker
        // works from this calendar.
        c = Calendar.getInstance();
        c.setTime(new Date());
        datePickerDialog = new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());

        // Amounts always carry exactly two fraction digits, formatted in the app language.
        currencyFormat = NumberFormat.getNumberInstance(new Locale(utils.getLanguage(getBaseContext())));
        currencyFormat.setMinimumFractionDigits(2);
        currencyFormat.setMaximumFractionDigits(2);

        // Starts empty so the saved-payment path can append rows, and refreshList can share the
        // list, even when no suggestions exist.
        suggestionList = new ArrayList<HashMap<String, Object>>();
        utils.getEventString("suggestionsEnabled", getBaseContext());

        // Hidden by default and shown again only on the saved-payment path, subject to the admin
        // check.
        deleteButton.setVisibility(View.GONE);

        // Either extra may be absent. The three branches below choose the mode from whether
        // paymentMap exists and whether it has an id.
        paymentMap = (HashMap<String, Object>) getIntent().getSerializableExtra("paymentMap");
        // Preselect the category, if it is passed as an extra
        categoryMap = (HashMap<String, Object>) getIntent().getSerializableExtra("categoryMap");

        forwardButton.setVisibility(View.GONE);

        // Saved payment: watch the document live, load its category, and build the suggestion
        // rows.
        if (paymentMap != null && paymentMap.get("id") != null) {
            // paymentMap was set as an extra through the intent
            if (paymentMap.get("title") != null) {
                // An extra with a title is shown right away, before the first snapshot arrives.
                refreshViews();
            }

            // Each snapshot replaces paymentMap with the stored fields plus the id. A deleted
            // document closes the screen.
            paymentListener = firestore.collection("events").document("event" + eventNumber).collection("payments").document(paymentMap.get("id").toString()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException e) {
                    if (e != null) {
                        DebugLog.logWarning(logTag, "Listen failed.", e);
                        return;
                    }
                    if (value != null && value.getData() != null) {
                        // We have got the payment.

                        Boolean reload = false;
                        // The flag is read before paymentMap is replaced. If the extra had no
                        // categoryId, the category is loaded once the first snapshot supplies it;
                        // otherwise loadCategory below already started it.
                        if (paymentMap.get("categoryId") == null) {
                            reload = true;
                        }

                        paymentMap = (HashMap<String, Object>) value.getData();
                        paymentMap.put("id", value.getId());

                        // Firestore timestamps become Dates, because refreshViews, the date click
                        // and the save path all cast these fields to Date.
                        paymentMap.put("date", value.getTimestamp("date").toDate());
                        if (paymentMap.get("completed") != null) {
                            paymentMap.put("completed", value.getTimestamp("completed").toDate());
                        }

                        // Load the category now as well
                        if (reload) {
                            loadCategory();
                        }
                        refreshViews();

                    } else {
                        finish();
                    }
                }

            });

            // Starts the category load directly when the extra already names one.
            if (paymentMap.get("categoryId") != null) {
                loadCategory();
            }

            if (paymentMap.get("suggestions") != null) {
                suggestionList = new ArrayList<>();
                // Each suggestion id gets its own one-result query on the global "suggestions"
                // collection, and every match is appended to suggestionList.
                ArrayList<String> suggestions = (ArrayList<String>) paymentMap.get("suggestions");

                for (int i = 0; i < suggestions.size(); i++) {
                    // The list is refreshed whenever a suggestion listener fires and there is
                    // something to show, so results appear in whatever order they arrive.
                    firestore.collection("suggestions").whereEqualTo("id", suggestions.get(i)).limit(1L).addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException e) {
                            if (e != null) {
                                DebugLog.logWarning(logTag, "Listen failed.", e);
                            } else if (value != null) {
                                for (QueryDocumentSnapshot doc : value) {
                                    HashMap<String, Object> suggestion = (HashMap<String, Object>) doc.getData();
                                    suggestionList.add(suggestion);
                                }
                            }

                            // Display the suggestion
                            if (suggestionList.size() > 0) {
                                // The list refreshes after every callback that finds rows to show,
                                // so rows appear in the order their listeners fire.
                                refreshList();
                            }
                        }
                    });
                }
            }

            // The shopping item link is appended here, before any suggestion listener has fired,
            // so it is the first row in the list.
            if (paymentMap.get("referencedShoppingItem") != null && paymentMap.get("referencedShoppingItem").toString().length() > 0) {
                // Display a link to the shopping list item
                HashMap<String, Object> shoppingItem = new HashMap<String, Object>();
                // The type value is what the adapter uses to tell this row from suggestion rows.
                shoppingItem.put("type", "referencedShoppingItem");
                suggestionList.add(shoppingItem);
            }

            if (suggestionList.size() > 0) {
                refreshList();
            }

            // The forward arrow appears only for saved payments, whose category row opens a
            // details screen.
            utils.setAdminVisibility(deleteButton, getBaseContext());
            forwardButton.setVisibility(View.VISIBLE);

            // Cleared last so the done button starts in toggle mode, even after the refreshes
            // above.
            hasChanges = false;
        } else if (paymentMap != null) {
            // Prefilled new payment with a category: categoryMap becomes a placeholder with an
            // empty title. The placeholder gives loadVendor a map to write into and counts as
            // chosen, so loadCategories does not override it.
            if (paymentMap.get("categoryId") != null && paymentMap.get("categoryId").toString().length() > 0) {
                categoryMap = new HashMap<String, Object>();
                categoryMap.put("title", "");

                // With a real vendor only the vendor title is fetched. Otherwise the category
                // document is watched.
                if (paymentMap.get("vendorId") != null && !paymentMap.get("vendorId").toString().equals("none")) {
                    loadVendor();
                } else {
                    loadCategory();
                }
            }

            // Load the lists
            loadCategories();
            // The picker lists load in every prefilled case, so the user can still pick another
            // category.
            loadVendors();
            refreshViews();

            // Set last so the first done click saves this new payment.
            hasChanges = true;
        } else {
            // Blank new payment: defaults for every field that refreshViews and the save paths
            // read.
            paymentMap = new HashMap<>();
            paymentMap.put("title", "");
            paymentMap.put("date", c.getTime());
            // Select the other category
            paymentMap.put("categoryId", "other");
            // Select the none vendor
            paymentMap.put("vendorId", "none");
            // Both amounts start at zero, so the done button refuses to save until a positive pay
            // is entered.
            paymentMap.put("pay", 0);
            paymentMap.put("paid", 0);
            paymentMap.put("referencedShoppingItem", "");
            paymentMap.put("notes", "");

            // A category passed in with an id fixes the category, and its vendor when one is
            // given. The lists are then never loaded, so the picker stays empty and cannot open.
            if (categoryMap != null && categoryMap.get("id") != null) {
                categoryPreselected = true;

                // Preselect the category
                paymentMap.put("categoryId", categoryMap.get("id"));
                // Preselect the vendor
                if (categoryMap.get("vendorId") != null) {
                    paymentMap.put("vendorId", categoryMap.get("vendorId"));
                }
            } else {
                // Load the data once
                loadCategories();
                // Without a preselected category, loadCategories replaces the "other" placeholder
                // id with its default pick.
                loadVendors();
            }

            // Drawn once with the defaults. Listener callbacks redraw again as data arrives.
            refreshViews();

            hasChanges = true;
        }

        // The event currency fills both currency labels next to the amount fields.
        currency = utils.getEventString("currency", getBaseContext());
        payCurrencyTitle.setText(currency);
        paidCurrencyTitle.setText(currency);

        utils.getLocale(getBaseContext());

        // Sets up the shared navigation bar in "edit" style with the back and delete buttons.
        utils.setupNavBar(navigation, navigationTitle, backButton, deleteButton, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Payment_details);

        utils.setImmersiveUi(this.getWindow());
        // Hide the keyboard when the screen opens
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Logs the screen view to Firebase Analytics.
        utils.logScreenOpen("Payment", mFirebaseAnalytics, getBaseContext());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Only the day changes; the time of day stays at whatever c last held, which is the time
        // from the date being edited, or now.
        c.set(year, month, day);
        Date date = c.getTime();

        // Same test as the date click handler, so the picked day replaces the date that was shown.
        if (paymentMap.get("completed") != null && Double.parseDouble(paymentMap.get("paid").toString()) == Double.parseDouble(paymentMap.get("pay").toString())) {
            paymentMap.put("completed", date);
        } else {
            paymentMap.put("date", date);
        }
        refreshViews();

        // Marks changed after the redraw, so the button ends in save mode and the hint stays
        // cleared.
        markChanged();
    }

    @Override
    public void onDestroy() {
        // Detaches every listener kept in a field, so snapshots stop touching the views after the
        // screen is gone.
        super.onDestroy();

        // Remove the snapshot listeners
        if (paymentListener != null) {
            paymentListener.remove();
        }

        if (categoryListener != null) {
            categoryListener.remove();
        }

        if (vendorListener != null) {
            vendorListener.remove();
        }

        if (otherListener != null) {
            otherListener.remove();
        }
    }
}
