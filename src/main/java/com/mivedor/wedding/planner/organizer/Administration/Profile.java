/*
 * Loads one event's profile document from Firestore, shows its date, budget and guest count, and
 * writes edits back. onCreate reads the event id from the "profile" preferences and builds the
 * number format and date dialog. It then attaches a snapshot listener that rebuilds eventData on
 * every snapshot and calls populateFields. Text watchers and the date and time pickers write into
 * that same map and set dataChanged, and the save button sends date, budget and guests from the
 * map in one update. initViews runs before the listener is attached, since populateFields needs
 * the views and dateFormat.
 */
package com.mivedor.wedding.planner.organizer.Administration;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Registers itself as the date dialog's callback, so choosing a day arrives in onDateSet.
 */
public class Profile extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    String logTag = "Profile";
    CommonUtils helper = new CommonUtils();

    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;

    TextView dateText, dateTitle;
    RelativeLayout budgetLayout;
    EditText budgetEditText;
    TextView budgetCurrencyTitle, budgetTitle;
    EditText guestsEditText;
    TextView guestsTitle;

    Button saveButton;
    ProgressBar progressBar;
    TextView saveTitle;
    /**
     * Set by field edits, the date picker and any budget editor action, and cleared only by a
     * successful save. The back button asks before leaving while it is true, and the save button
     * skips the write while it is false.
     */
    Boolean dataChanged = false;

    String eventId;
    SharedPreferences preferences;
    FirebaseFirestore firestore;
    /**
     * Mirrors the Firestore document, with "date" held as a java.util.Date. Each snapshot replaces
     * it with a new map, which overwrites values edited since the last save.
     */
    HashMap<String, Object> eventData;
    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;
    SimpleDateFormat dateFormat;
    NumberFormat numberFormat;
    Calendar calendar;
    String currencyInfo, currencyName, currencySymbol;
    ListenerRegistration eventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        initViews();

        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventId = preferences.getString("eventNumber", "");

        firestore = FirebaseFirestore.getInstance();

        calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        // The dialog starts on today, and the minimum date bars past days; populateFields later
        // replaces it with one opened on the stored date.
        datePickerDialog = new DatePickerDialog(Profile.this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

        helper.initLanguage(getBaseContext());
        // Uses the app language from helper, so initLanguage runs first. With zero fraction
        // digits, 12345.6 is shown as "12,346" under an English locale, so budget and guests
        // always display as whole numbers.
        numberFormat = NumberFormat.getNumberInstance(new java.util.Locale(helper.getLanguage(getBaseContext())));
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        // The document path is events/event<id>/details/profile; an id of "42" gives
        // events/event42/details/profile. The save button writes to the same path.
        DocumentReference ref = firestore.collection("events").document("event" + eventId).collection("details").document("profile");
        eventListener = ref.addSnapshotListener((value, error) -> {
            // The map is reset before the error check, so after an error eventData is empty and
            // populateFields is not reached.
            eventData = new HashMap<>();
            if (error != null) {
                DebugLog.logError(logTag, "Listen failed.", error);
                return;
            } else if (value != null && value.getData() != null) {
                eventData = (HashMap<String, Object>) value.getData();
                // Firestore returns a Timestamp here. It is replaced with a Date because
                // populateFields, onDateSet and the save button all cast "date" to Date, and the
                // save converts it back to a Timestamp.
                eventData.put("date", value.getTimestamp("date").toDate());

                helper.setCountryCode(value.getData().get("country").toString(), getBaseContext());

                // The second ';'-separated part of "currency" holds "name:symbol"
                currencyInfo = value.getData().get("currency").toString().split("\\;")[1];
                // The full value has the form code;name:symbol, so "EUR;Euro:€" stores code EUR,
                // name Euro and symbol €. A value without ';' or ':' makes the split indexing
                // throw.
                helper.putEventString("currencyCode", value.getData().get("currency").toString().split("\\;")[0],
                        getBaseContext());
                currencyName = currencyInfo.split("\\:")[0];
                helper.putEventString("currency", currencyName, getBaseContext());
                currencySymbol = currencyInfo.split("\\:")[1];
                helper.putEventString("currencySymbol", currencySymbol, getBaseContext());

                DebugLog.logDebug(logTag, "currencyCode:" + currencyInfo + " currency:" + currencyName);
            }
            // Skipped after an error; when the document is missing, eventData is an empty map and
            // populateFields throws on the missing "date" entry, because it only guards against null.
            populateFields();
        });

        helper.setupNavBar(navigationLayout, navigationTitle, backButton, null, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Wedding_details);

        helper.setImmersiveUi(getWindow());
    }

    public void initViews() {
        // Built here rather than in onCreate because populateFields needs it. The pattern gives
        // day, full month name, year, a dash, then 24-hour time, named in the app language.
        dateFormat = new SimpleDateFormat("d MMMM yyyy - HH:mm", new java.util.Locale(helper.getLanguage(getBaseContext())));

        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unsaved edits lead to the helper's exit dialog instead of closing straight away.
                if (dataChanged) {
                    helper.showExitDialog(Profile.this);
                } else {
                    finish();
                }
            }
        });

        NestedScrollView scrollView = findViewById(R.id.scrollView);

        dateText = findViewById(R.id.dateTextView);
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog shown is whichever one populateFields last built, so it opens on the
                // stored event date.
                datePickerDialog.show();
            }
        });
        dateTitle = findViewById(R.id.dateTitle);

        budgetLayout = findViewById(R.id.budgetLayout);
        // Tapping anywhere on the budget row focuses the field and toggles the keyboard by hand,
        // because the field is set further down not to open the keyboard on focus.
        budgetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                budgetEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
        budgetEditText = findViewById(R.id.budgetEditText);
        budgetEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The focus check keeps text set by populateFields, while the field is unfocused,
                // from being written back or marking the form changed. Empty text is not stored,
                // so clearing the field leaves the old budget in eventData.
                if (budgetEditText.getText().length() > 0 && budgetEditText.hasFocus()) {
                    // Parsed with the same numberFormat used for display, so grouped text such as
                    // "12,346" is read back as a number.
                    eventData.put("budget", helper.parseDouble(budgetEditText.getText().toString(), numberFormat));
                    dataChanged = true;
                }
                // Every change resets the title colour, which clears the error colour set by
                // populateFields or a failed save attempt.
                helper.setGrayColor(budgetTitle);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        budgetEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action on the budget field marks the form changed, even when the text
                // is empty; the guests handler does not do this.
                dataChanged = true;
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    if (budgetEditText.getText().toString().length() > 0) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(budgetEditText.getWindowToken(), 0);

                        // Reformatting while the field still has focus passes through the text
                        // watcher, which stores the parsed value again. Returning true only for
                        // Done or Go with text lets other actions get default handling.
                        budgetEditText.setText(numberFormat.format(helper.parseDouble(budgetEditText.getText().toString(), numberFormat)));
                        handled = true;
                    }
                }
                return handled;
            }
        });
        budgetCurrencyTitle = findViewById(R.id.budgetCurrencyTitle);
        budgetCurrencyTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                budgetEditText.requestFocus();
            }
        });
        budgetEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // Losing focus normalises what was typed, so "5000" becomes "5,000" under an
                // English locale. Because the field is no longer focused, the watcher does not
                // store the reformatted text again.
                if (!focused && budgetEditText.getText().toString().length() > 0) {
                    budgetEditText.setText(numberFormat.format(helper.parseDouble(budgetEditText.getText().toString(), numberFormat)));
                }
            }
        });
        budgetEditText.setShowSoftInputOnFocus(false);
        budgetTitle = findViewById(R.id.budgetTitle);

        guestsEditText = findViewById(R.id.guestsEditText);
        guestsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (guestsEditText.getText().length() > 0 && guestsEditText.hasFocus()) {
                    // Guests are stored as a double, like the budget, and rounding to whole
                    // numbers happens only in the display.
                    eventData.put("guests", helper.parseDouble(guestsEditText.getText().toString(), numberFormat));
                    dataChanged = true;
                }
                helper.setGrayColor(guestsTitle);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        guestsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    if (guestsEditText.getText().toString().length() > 0) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(guestsEditText.getWindowToken(), 0);

                        guestsEditText.setText(numberFormat.format(helper.parseDouble(guestsEditText.getText().toString(), numberFormat)));
                        handled = true;
                    }
                }
                return handled;
            }
        });
        guestsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (!focused && guestsEditText.getText().toString().length() > 0) {
                    guestsEditText.setText(numberFormat.format(helper.parseDouble(guestsEditText.getText().toString(), numberFormat)));
                }
            }
        });
        guestsTitle = findViewById(R.id.guestsTitle);

        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataChanged) {
                    // Both fields must hold text before anything is written. eventData keeps the
                    // last non-empty values, because the watchers never store empty text.
                    if (budgetEditText.getText().toString().length() > 0 && guestsEditText.getText().toString().length() > 0) {
                        helper.showLoadingButton(saveButton, progressBar, 255, 255, 255);

                        String path = "event" + eventId;
                        // update changes only these three fields and leaves currency and country
                        // as they are. Firestore's update fails when the document does not exist,
                        // which leads to the failure branch.
                        firestore.collection("events").document(path).collection("details").document("profile")
                                .update("date", new Timestamp((Date) eventData.get("date")),
                                        "budget", eventData.get("budget"), "guests", eventData.get("guests"))
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // Cleared only here, so after a failed save the back
                                        // button still warns about unsaved changes.
                                        dataChanged = false;
                                        helper.hideLoadingButton(saveButton, progressBar, 255, 255, 255);
                                        helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        DebugLog.logError(logTag, "Error updating document", e);
                                        helper.hideLoadingButton(saveButton, progressBar, 255, 255, 255);
                                        helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                    }
                                });
                    } else {
                        if (guestsEditText.getText().toString().length() == 0) {
                            helper.setErrorColor(guestsTitle);
                            guestsEditText.requestFocus();
                        }
                        // Budget is checked last, so when both fields are empty the budget field
                        // ends up with focus.
                        if (budgetEditText.getText().toString().length() == 0) {
                            helper.setErrorColor(budgetTitle);
                            budgetEditText.requestFocus();
                        }
                    }
                } else {
                    // Nothing was edited, so success is shown without writing to Firestore.
                    helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                }
            }
        });
        // Assigned after the click listener is built but before any click can happen, so the save
        // handler always sees it.
        progressBar = findViewById(R.id.savePB);
        saveTitle = findViewById(R.id.saveTitle);

        helper.setFont(dateText, "regular", getBaseContext());
        helper.setFont(dateTitle, "regular", getBaseContext());
        helper.setFont(budgetEditText, "demi", getBaseContext());
        helper.setFont(budgetCurrencyTitle, "demi", getBaseContext());
        helper.setFont(budgetTitle, "regular", getBaseContext());
        helper.setFont(guestsEditText, "demi", getBaseContext());
        helper.setFont(guestsTitle, "regular", getBaseContext());
        helper.setFont(saveButton, "demi", getBaseContext());
        helper.setFont(saveTitle, "regular", getBaseContext());

        helper.setRoundedButton(saveButton, 15);
    }

    /**
     * Copies eventData into the views. It reads "date", "currency", "budget" and "guests"
     * unchecked, so a map without them throws. Budget and guests are read through toString and
     * Double.parseDouble, so stored longs and doubles both work.
     */
    public void populateFields() {
        if (eventData != null) {
            Date date = (Date) eventData.get("date");
            dateText.setText(dateFormat.format(date));
            calendar.setTime((Date) eventData.get("date"));
            // Rebuilt so the next opening preselects the stored day. The minimum is the current
            // time, so a stored past date can still be shown but not chosen again.
            datePickerDialog = new DatePickerDialog(Profile.this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.getDatePicker().setMinDate(new Date().getTime());

            // Shows only the name part of the currency value; "EUR;Euro:€" shows "Euro".
            budgetCurrencyTitle.setText(eventData.get("currency").toString().split("\\;")[1].split("\\:")[0]);

            // A value that rounds to zero, such as 0.4, leaves the field as it is and marks its
            // title as an error, prompting the user to enter it.
            if (Math.round(Double.parseDouble(eventData.get("budget").toString())) == 0) {
                helper.setErrorColor(budgetTitle);
            } else {
                budgetEditText.setText(numberFormat.format(Double.parseDouble(eventData.get("budget").toString())));
            }
            if (Math.round(Double.parseDouble(eventData.get("guests").toString())) == 0) {
                helper.setErrorColor(guestsTitle);
            } else {
                guestsEditText.setText(numberFormat.format(Double.parseDouble(eventData.get("guests").toString())));
            }
        }
    }

    /**
     * Runs when a day is chosen. It sets that day on the shared calendar, keeping the hour and
     * minute that populateFields last loaded, and stores and shows it at once. It then opens a
     * 24-hour time picker preset to that time.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        calendar.set(year, month, dayOfMonth);
        Date date = calendar.getTime();
        eventData.put("date", date);
        populateFields();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        timePickerDialog = new TimePickerDialog(Profile.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Sets the date again from the dialog's parameters, not from the calendar, and
                // replaces only the time of day.
                calendar.set(year, month, dayOfMonth, hour, minute);
                Date date = calendar.getTime();
                eventData.put("date", date);
                populateFields();
            }
        }, hour, minute, true);
        timePickerDialog.show();
        // Set before any time is chosen, so cancelling the time picker still counts the new day as
        // an unsaved change.
        dataChanged = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops snapshot callbacks, which would otherwise keep calling populateFields on the views
        // of a destroyed activity.
        eventListener.remove();
    }
}
