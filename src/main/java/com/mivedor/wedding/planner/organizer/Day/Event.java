/*
 * Edits one timeline entry of a wedding event and stores it inside a single shared list in
 * Firestore. onCreate binds the views and reads the event number and wedding date from local
 * storage. It then fills eventData from the "eventMap" intent extra, or with defaults for a new
 * entry, and listens to the events/event<number>/timeline/list document so that events follows the
 * remote list. User edits go into eventData and set hasChanges. The done and delete actions change
 * events in memory and write the whole list back with a merge, so both need a successful snapshot
 * first; the date is chosen in two steps, a date dialog followed by a time dialog.
 */
package com.mivedor.wedding.planner.organizer.Day;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

/**
 * Acts as its own DatePickerDialog listener, so onDateSet receives the result of the date dialog
 * created in onCreate.
 */
public class Event extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    String tag = "Event";
    CommonUtils utils = new CommonUtils();

    /**
     * Working copy of the entry being edited, with the keys title, notes, date (a Timestamp) and
     * timeline, plus id and possibly dateTimezone for stored entries; onCreate replaces this
     * initial empty map.
     */
    HashMap<String, Object> eventData = new HashMap<>();

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton deleteButton;

    EditText titleEditText;
    TextView titleLabel;

    TextView dateTextView;
    TextView dateTitle;

    Button timelineButton;
    TextView timelineTitle;

    EditText notesEditText;

    Button doneButton;
    ProgressBar donePB;
    TextView doneTitle;

    DatePickerDialog datePicker;
    TimePickerDialog timePicker;
    /**
     * Shared by both dialogs: onDateSet writes the day into it, and the time callback then sets
     * the hour and minute on the same instance.
     */
    Calendar calendar;

    /**
     * Parsed in onCreate from a stored string of epoch milliseconds; it is the default date for
     * new entries and the day the date dialog first opens on.
     */
    Date weddingDate;

    SimpleDateFormat dateFormat;
    SimpleDateFormat timeFormat;

    /**
     * Read from the "profile" preferences; it selects the Firestore document "event" +
     * eventNumber, so an absent value gives the document "event".
     */
    String eventNumber;
    SharedPreferences preferences;
    FirebaseFirestore firestore;
    private FirebaseAnalytics analytics;

    /**
     * Every timeline entry of the event as last received from the snapshot listener, sorted by
     * date; save and delete edit it and write it back whole.
     */
    List<Map<String, Object>> events = new ArrayList<>();

    /**
     * Registered in onCreate and removed in onDestroy.
     */
    ListenerRegistration listener;
    /**
     * True once the snapshot listener has delivered a result without error, so events reflects
     * the remote list.
     */
    Boolean eventsLoaded = false;
    /**
     * Drives both the back button (exit dialog versus plain finish) and the done button (a write
     * versus only a success toast).
     */
    Boolean hasChanges = false;
    /**
     * Set only when a save adds a new entry, so that a successful write closes the screen; saving
     * an existing entry leaves it open.
     */
    Boolean finishOnSave = false;

    public void markChanged() {
        hasChanges = true;
    }

    public void markSaved() {
        hasChanges = false;
        // Besides clearing hasChanges, raises the stored appAction counter by one, so 4 becomes 5.
        utils.putEventInt("appAction", utils.getEventInt("appAction", getBaseContext())+1, getBaseContext());
    }

    /**
     * Copies eventData into the views. The date cast and the timeline parse in updateTimelineLabel
     * need those keys present, so dateFormat and eventData must be set before the first call. The
     * text watchers count this setText as an edit only when the field has focus.
     */
    public void populateFields() {
        titleEditText.setText(utils.getLocalizedText(eventData.get("title"), getBaseContext()));
        Timestamp date = (Timestamp) eventData.get("date");
        // Shows day, month name and 24-hour time, for example 14 June 18:45.
        dateTextView.setText(dateFormat.format(date.toDate()));
        updateTimelineLabel();
        notesEditText.setText(utils.getLocalizedText(eventData.get("notes"), getBaseContext()));
    }

    // timeline values: 1 = good weather, 2 = bad weather, anything else = both
    public void updateTimelineLabel() {
        // Any stored value other than 1 or 2 shows the combined label; the timeline sheet writes
        // 100 for that choice.
        if(Integer.parseInt(eventData.get("timeline").toString()) == 1) {
            timelineButton.setText("\u2600\ufe0f " + getResources().getString(R.string.Good_weather));
        } else if(Integer.parseInt(eventData.get("timeline").toString()) == 2){
            timelineButton.setText("\ud83c\udf27\ufe0f " + getResources().getString(R.string.Bad_weather));
        } else {
            timelineButton.setText("\u2600\ufe0f \ud83c\udf27\ufe0f\ufe0f " + getResources().getString(R.string.Both));
        }
    }

    public void bindViews() {
        navigation = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);

        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsaved edits go through the shared exit dialog instead of closing at once.
                if(hasChanges) {
                    utils.showExitDialog(Event.this);
                } else {
                    finish();
                }
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single-item sheet works as the confirmation; only position 0 deletes.
                ArrayList<String> list = new ArrayList<String>();

                list.add(getString(R.string.Delete));

                new ActionSheet(Event.this, list)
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
                            public void onItemSelected(String value, int position) {
                                if(position == 0) {
                                    // Without a successful snapshot, events may be empty or out of
                                    // date, and writing it would replace the remote list, so the
                                    // delete stops here.
                                    if (!eventsLoaded) {
                                        utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                        return;
                                    }
                                    // Removes only the first entry whose id matches; if none
                                    // matches, the list is written back unchanged.
                                    for(int i = 0; i < events.size(); i ++) {
                                        // Stored ids are compared through toString against the id
                                        // in eventData.
                                        if(events.get(i).get("id").toString().equals(eventData.get("id"))) {
                                            events.remove(i);
                                            break;
                                        }
                                    }

                                    Map<String, Object> data = new HashMap<>();
                                    data.put("list", events);

                                    // The whole list is written under the key list; merge keeps
                                    // any other fields of the document.
                                    firestore.collection("events")
                                            .document("event" + eventNumber)
                                            .collection("timeline")
                                            .document("list")
                                            .set(data, SetOptions.merge())
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    // The screen closes only after the write succeeds;
                                                    // on failure it stays open with its edits.
                                                    markSaved();
                                                    utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                                    finish();
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    DebugLog.logWarning(tag, "Error updating document", e);
                                                    utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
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
                // Only typing in a focused field counts as an edit, so programmatic setText from
                // populateFields does not mark changes. Typing also resets the label colour set by
                // the empty-title check.
                if(titleEditText.hasFocus()) {
                    eventData.put("title", titleEditText.getText().toString());
                    utils.setGrayColor(titleLabel);
                    markChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning false lets the keyboard action still run its default behaviour.
                markChanged();
                return false;
            }
        });
        titleLabel = (TextView) findViewById(R.id.titleLabel);

        dateTextView = (TextView) findViewById(R.id.dateTextView);
        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // datePicker is created later in onCreate, and clicks can only arrive after that.
                datePicker.show();
            }
        });
        dateTitle = (TextView) findViewById(R.id.dateTitle);

        timelineButton = (Button) findViewById(R.id.timelineButton);
        timelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> list = new ArrayList<String>();
                // The current choice is left out of the sheet, so for the values 1, 2 and 100 it
                // holds two items and position does not identify a choice; the handler therefore
                // matches by text.
                if(Integer.parseInt(eventData.get("timeline").toString()) != 1) list.add("\u2600\ufe0f " + getResources().getString(R.string.Good_weather));
                if(Integer.parseInt(eventData.get("timeline").toString()) != 2) list.add("\ud83c\udf27\ufe0f " + getResources().getString(R.string.Bad_weather));
                if(Integer.parseInt(eventData.get("timeline").toString()) != 100) list.add("\u2600\ufe0f \ud83c\udf27\ufe0f " + getResources().getString(R.string.Both));

                new ActionSheet(Event.this, list)
                        .setTitle(getString(R.string.Change_the_timeline))
                        .setCancelText(getString(R.string.Cancel))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 21, 125, 249))
                        .setTitleFont(R.font.regular)
                        .setItemFont(R.font.regular)
                        .setCancelFont(R.font.demi)
                        .show(new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(String value, int position) {
                                hasChanges = true;

                                // Matches the chosen text against the same built labels; if none
                                // matches, option stays 1. For example, choosing the combined
                                // label stores 100.
                                int option = 1;
                                if (value.equals("\u2600\ufe0f " + getResources().getString(R.string.Good_weather))) {
                                    option = 1;
                                } else if (value.equals("\ud83c\udf27\ufe0f " + getResources().getString(R.string.Bad_weather))) {
                                    option = 2;
                                } else if (value.equals("\u2600\ufe0f \ud83c\udf27\ufe0f " + getResources().getString(R.string.Both))) {
                                    option = 100;
                                }
                                eventData.put("timeline", option);
                                // populateFields refreshes every field, which also updates the
                                // timeline label.
                                populateFields();
                            }
                        });
            }
        });
        timelineTitle = (TextView) findViewById(R.id.timelineTitle);

        notesEditText = (EditText) findViewById(R.id.notesEditText);
        notesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(notesEditText.hasFocus()) {
                    eventData.put("notes", notesEditText.getText().toString());
                    markChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        notesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                markChanged();
                return false;
            }
        });

        doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(hasChanges) {
                    // An empty title blocks the save and marks the label in the error colour
                    // instead.
                    if (titleEditText.getText().toString().length() > 0) {
                        // Same guard as delete: a save built on a list that never loaded would
                        // overwrite the remote entries.
                        if (!eventsLoaded) {
                            utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                            return;
                        }
                        utils.showLoadingButton(doneButton, donePB, 255, 255, 255);
                        finishOnSave = false;

                        // An existing entry is updated in place by id, taking title and notes from
                        // the fields and the rest from eventData. If no entry matches, the list is
                        // still written, unchanged apart from sorting.
                        if (eventData.get("id") != null) {
                            for (int i = 0; i < events.size(); i++) {
                                if (events.get(i).get("id").toString().equals(eventData.get("id"))) {
                                    Map<String, Object> eventMap = events.get(i);
                                    eventMap.put("title", titleEditText.getText().toString());
                                    eventMap.put("date", eventData.get("date"));
                                    eventMap.put("dateTimezone", eventData.get("dateTimezone"));
                                    // Stored as an int parsed from the string form, so a Long 2
                                    // read from Firestore becomes the int 2.
                                    eventMap.put("timeline", Integer.parseInt(eventData.get("timeline").toString()));
                                    eventMap.put("notes", notesEditText.getText().toString());
                                    events.set(i, eventMap);
                                    break;
                                }
                            }
                        } else {
                            // A new entry gets dateTimezone only after a time has been picked;
                            // otherwise that key is stored as null.
                            Map<String, Object> eventMap = new HashMap<>();
                            eventMap.put("title", titleEditText.getText().toString());
                            eventMap.put("date", eventData.get("date"));
                            eventMap.put("dateTimezone", eventData.get("dateTimezone"));
                            eventMap.put("timeline", Integer.parseInt(eventData.get("timeline").toString()));
                            eventMap.put("notes", notesEditText.getText().toString());
                            // The id is the first six characters of a random UUID string, for
                            // example 3f2a9c.
                            eventMap.put("id", UUID.randomUUID().toString().substring(0, 6));

                            events.add(eventMap);
                            finishOnSave = true;
                        }

                        // Sorts ascending by date before writing; equal dates compare as 0.
                        // Every entry must hold a Timestamp "date".
                        Collections.sort(events, new Comparator<Map<String, Object>>() {
                            @Override
                            public int compare(final Map<String, Object> entry1, final Map<String, Object> entry2) {
                                // Compares epoch milliseconds; for 1000 and 2000 Long.compare
                                // returns a negative value, so entry1 sorts first.
                                Timestamp date1 = (Timestamp) entry1.get("date");
                                Timestamp date2 = (Timestamp) entry2.get("date");

                                Date time1 = date1.toDate();
                                Date time2 = date2.toDate();

                                return Long.compare(time1.getTime(), time2.getTime());
                            }
                        });

                        Map<String, Object> data = new HashMap<>();
                        data.put("list", events);

                        // Same document and merge write as the delete path.
                        firestore.collection("events")
                                .document("event" + eventNumber)
                                .collection("timeline")
                                .document("list")
                                .set(data, SetOptions.merge())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // On success the loading state ends and the analytics
                                        // event is logged, and only a newly added entry closes the
                                        // screen.
                                        markSaved();
                                        utils.hideLoadingButton(doneButton, donePB, 255, 255, 255);
                                        utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                        analytics.logEvent("Timeline_events_added", null);
                                        if (finishOnSave) {
                                            finish();
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // On failure hasChanges stays true and the screen stays
                                        // open, while the in-memory events keeps the edit until
                                        // the next snapshot replaces it.
                                        DebugLog.logWarning(tag, "Error updating document", e);
                                        utils.hideLoadingButton(doneButton, donePB, 255, 255, 255);
                                        utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                    }
                                });
                    } else {
                        titleEditText.requestFocus();
                        utils.setErrorColor(titleLabel);
                    }
                } else {
                    // With nothing changed, done reports success without writing.
                    utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                }
            }
        });
        donePB = (ProgressBar) findViewById(R.id.donePB);
        doneTitle = (TextView) findViewById(R.id.doneTitle);

        utils.setFont(titleEditText, "regular", getBaseContext());
        utils.setFont(titleLabel, "regular", getBaseContext());

        utils.setFont(dateTextView, "regular", getBaseContext());
        utils.setFont(dateTitle, "regular", getBaseContext());

        utils.setFont(timelineButton, "demi", getBaseContext());
        utils.setFont(timelineTitle, "regular", getBaseContext());

        utils.setFont(notesEditText, "regular", getBaseContext());

        utils.setFont(doneButton, "demi", getBaseContext());
        utils.setFont(doneTitle, "regular", getBaseContext());
        utils.setRoundedButton(doneButton, 15);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event);

        // bindViews only attaches listeners here; the dialogs, formats and Firestore handles they
        // use are created below, before any click can arrive.
        bindViews();

        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");

        // The stored wedding date is epoch milliseconds held in a string; a non-numeric value
        // makes parseLong throw.
        weddingDate = new Date(Long.parseLong(utils.getEventString("weddingDate", getBaseContext())));

        calendar = Calendar.getInstance();
        calendar.setTime(weddingDate);
        // The dialog opens on the wedding day, and this activity's onDateSet receives the chosen
        // date.
        datePicker = new DatePickerDialog(
                this,
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        // Both formats use a Locale built from the app's language code, so month names follow that
        // language.
        dateFormat = new SimpleDateFormat("dd MMMM HH:mm", new Locale(utils.getLanguage(getBaseContext())));
        timeFormat = new SimpleDateFormat("HH:mm", new Locale(utils.getLanguage(getBaseContext())));

        firestore = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        // Hidden by default; only entries that already exist may show it, subject to
        // setAdminVisibility.
        deleteButton.setVisibility(View.GONE);

        // An extra without an id is treated as a new entry and replaced with defaults: empty text,
        // the wedding date and timeline 1. New entries start with hasChanges true, so done tries
        // to save them even before any edit.
        eventData = (HashMap<String, Object>) getIntent().getSerializableExtra("eventMap");
        if (eventData == null || eventData.get("id") == null) {
            eventData = new HashMap<>();
            eventData.put("title", "");
            eventData.put("notes", "");
            eventData.put("date", new Timestamp(weddingDate));
            eventData.put("timeline", 1);
            populateFields();
            hasChanges = true;
        } else {
            populateFields();
            hasChanges = false;
            utils.setAdminVisibility(deleteButton, getBaseContext());
        }

        listener = firestore.collection("events")
                .document("event" + eventNumber)
                .collection("timeline")
                .document("list")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot value, FirebaseFirestoreException error) {
                        // events is replaced on every callback, so after an error it is empty and
                        // eventsLoaded stays false until a later good snapshot.
                        events = new ArrayList<>();
                        eventsLoaded = (error == null);

                        if (error != null) {
                            DebugLog.logWarning(tag, "Listen failed.", error);
                        } else if (value != null && value.getData() != null && value.get("list") != null) {
                            // A document without a list field leaves events empty but still counts
                            // as loaded, so the first save creates the list.
                            events = (List<Map<String, Object>>) value.get("list");

                            // Uses the same ascending-by-date ordering as the save path.
                            Collections.sort(events, new Comparator<Map<String, Object>>() {
                                @Override
                                public int compare(final Map<String, Object> entry1, final Map<String, Object> entry2) {
                                    Timestamp date1 = (Timestamp) entry1.get("date");
                                    Timestamp date2 = (Timestamp) entry2.get("date");

                                    Date time1 = date1.toDate();
                                    Date time2 = date2.toDate();

                                    return Long.compare(time1.getTime(), time2.getTime());
                                }
                            });
                        }

                        // the edited event no longer exists remotely
                        if (eventData != null && eventData.get("id") != null && events.size() == 0) {
                            finish();
                        }
                    }
                });

        utils.setupNavBar(navigation, navigationTitle, backButton, deleteButton, null, "edit", getBaseContext());
        navigationTitle.setText(getResources().getString(R.string.Event));
        utils.setImmersiveUi(getWindow());

        utils.logScreenOpen("Timeline_event", analytics, getBaseContext());

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The chosen date reaches eventData only once a time is set. The time dialog opens at the
        // calendar's current hour and minute, which on first use is the wedding time, for example
        // 15:30.
        calendar.set(year, month, dayOfMonth);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(year, month, dayOfMonth, hourOfDay, minute);
                final Date selectedDate = calendar.getTime();
                eventData.put("date", new Timestamp(selectedDate));
                // dateTimezone holds the picked time as HH:mm, for example 18:45.
                eventData.put("dateTimezone", timeFormat.format(selectedDate));
                populateFields();
            }
        }, hour, min, true);
        timePicker.show();

        // hasChanges is set as soon as a date is picked, even if the time dialog is then cancelled
        // and eventData keeps its old date.
        hasChanges = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(listener != null) {
            // Stops the snapshot callbacks, which would otherwise keep replacing events and
            // calling finish after the activity is destroyed.
            listener.remove();
        }
    }
}
