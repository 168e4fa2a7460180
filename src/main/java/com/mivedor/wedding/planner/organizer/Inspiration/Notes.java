/*
 * Activity that lists the event's notes, newest first, under a header row, and opens the note
 * editor from the add or empty-state button. A Firestore snapshot listener on the event's
 * notes/list document refills notesList and noteIds on each change and calls refreshNotesList.
 * That method gives each note its category's icon and color, sorts the notes, puts a header first
 * and passes displayList to a NotesAdapter that is created once and updated afterwards.
 * filterNotes narrows the same notes by text. onDestroy removes the listener registrations.
 */
package com.mivedor.wedding.planner.organizer.Inspiration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.Timestamp;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Target;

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

public class Notes extends androidx.appcompat.app.AppCompatActivity {



    TextView navigationTitle,emptyLabel;
    ImageView emptyImageView;
    String eventNumber;
    FirebaseFirestore firestore;
    public FirebaseAnalytics analytics;
    /**
     * Registrations are removed in onDestroy, so snapshot callbacks stop once the activity is
     * gone.
     */
    ListenerRegistration listenerRegistration, secondListenerRegistration;
    SharedPreferences preferences;
    LinearLayout navigationLayout;
    ImageButton backButton, addButton;
    String logTag = "Notes";
    RecyclerView recyclerView;
    NotesAdapter adapter;
    ProgressBar loadingBar;
    CommonUtils appUtils = new CommonUtils();
    int userId = 0;
    Button emptyButton;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());

    /**
     * notesList holds the notes as read from the snapshot. displayList is what the adapter shows,
     * with the header map first.
     */
    List<Map<String, Object>> notesList = new ArrayList<>();
    List<String> noteIds = new ArrayList<>();
    List<Map<String, Object>> displayList = new ArrayList<>();
    SimpleDateFormat dateFormat;
    Calendar calendar;
    List<Map<String, Object>> categories = new ArrayList<>();
    final ArrayList<Target> picassoTargets = new ArrayList<Target>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes);

        bindViews();

        preferences = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        // A missing userId reads as 0.
        userId = preferences.getInt("userId", 0);

        // Month names follow the app's chosen language rather than the device locale.
        dateFormat = new SimpleDateFormat("d MMMM yyyy", new Locale(appUtils.getLanguage(getBaseContext())));
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        categories = appUtils.getMapList("categoriesList", getBaseContext());
        firestore = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        notesList = new ArrayList<>();

        // The listener runs once with the current document and again after every change to it.
        listenerRegistration = firestore.collection("events").document("event" + eventNumber).collection("notes").document("list").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {

                // Each callback starts from fresh lists, so ids from an earlier snapshot never
                // linger.
                notesList = new ArrayList<>();
                noteIds = new ArrayList<>();

                // On error both lists stay empty. refreshNotesList below still runs and shows the
                // empty state with only the header.
                if (e != null) {
                    DebugLog.logError(logTag, "Listen failed.", e);
                    appUtils.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Notes", 0, null, getBaseContext());

                } else if (snapshot != null && snapshot.getData() != null && snapshot.get("list") != null) {

                    // Every note must carry an "id". noteIds follows notesList index by index.
                    notesList = (List<Map<String, Object>>) snapshot.get("list");

                    for (int i = 0; i < notesList.size(); i++) {
                        noteIds.add(notesList.get(i).get("id").toString());

                    }
                    // Records the current note count as a user property.
                    analytics.setUserProperty("notes", String.valueOf(notesList.size()));
                } else {
                    DebugLog.logError(logTag, "Listen failed.", e);

                }
                DebugLog.logInfo(logTag, "listener:" + notesList);

                refreshNotesList();

            }
        });

        appUtils.setImmersiveUi(getWindow());

        // Keeps the soft keyboard hidden when the list opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        appUtils.logScreenOpen("Notes", analytics, getBaseContext());

        appUtils.setImageButtonVisibilityForUser(addButton, getBaseContext());

    }


    /**
     * Finds the views and wires the back, add and empty-state buttons. The add and empty buttons
     * both go through openNewNote.
     */
    public void bindViews() {

        navigationLayout = findViewById(R.id.navigation);

        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();

            }
        });


        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                openNewNote();

            }
        });

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(true);


        recyclerView.setLayoutManager(layoutManager);

        loadingBar = findViewById(R.id.loadingPB);
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 255, 45, 85), PorterDuff.Mode.MULTIPLY);
        // The loading bar shows until the first refreshNotesList call hides it.
        loadingBar.setVisibility(View.VISIBLE);

        emptyImageView = findViewById(R.id.emptyImageView);
        emptyLabel = findViewById(R.id.emptyLabel);
        emptyButton = findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                openNewNote();

            }
        });

        appUtils.setupNavBar(navigationLayout, navigationTitle, backButton, addButton, null, "edit", getBaseContext());
        navigationTitle.setText(getString(R.string.Notes2));

    }


    /**
     * Opens the Note editor only while there are fewer than 50 notes. At 50 or more, a toast is
     * shown instead.
     */
    public void openNewNote() {

        if (notesList!=null && notesList.size()<50) {

            appUtils.openActivityByName("Inspiration", "Note", Notes.this);
        }else{
            appUtils.showAlertToast("You have too many notes",getBaseContext());
        }
    }


    /**
     * Returns a new map with the icon and color of the category whose id equals categoryId. If
     * categories is null or no id matches, the defaults icon "other" and color "93A1FF" are
     * returned.
     */
    public Map<String, Object> getCategoryStyle(String categoryId) {

        Map<String, Object> style = new HashMap<>();
        style.put("icon", "other");
        style.put("color", "93A1FF");
        if (categories == null) {
            return style;
        }
        for (int i = 0; i < categories.size(); i++) {
            if (((Map) categories.get(i)).get("id").equals(categoryId)) {

                style.put("icon", ((Map) categories.get(i)).get("icon"));
                style.put("color", ((Map) categories.get(i)).get("color"));

                // The first category with a matching id wins.
                break;
            }
        }
        return style;
    }


    /**
     * Uses the localized title and falls back to the note body when that title is empty.
     */
    public String getNoteTitle(Map<String, Object> note) {

        String title = appUtils.getLocalizedText(note.get("title"), getBaseContext());
        if (title.length() == 0) {
            title = note.get("notes").toString();
        }
        return title;

    }


    /**
     * Rebuilds displayList from notesList. Categories are read from stored data again on each
     * call. If there are no notes, or no stored categories, only the header is shown, together
     * with the empty state.
     */
    public void refreshNotesList() {

        loadingBar.setVisibility(View.GONE);
        categories = appUtils.getMapList("categoriesList", getBaseContext());
        if (notesList != null && notesList.size() > 0 && categories != null && categories.size() > 0) {
            DebugLog.logInfo(logTag, "notesList:" + notesList);
            ArrayList<Map<String, Object>> notesToDisplay = new ArrayList<>();

            for (int i = 0; i < notesList.size(); i++) {

                // The note maps are changed in place, so the icon and color keys are also added to
                // the maps held by notesList.
                HashMap<String, Object> originalNote = (HashMap) notesList.get(i);

                Map<String, Object> style = getCategoryStyle(originalNote.get("categoryId").toString());
                originalNote.put("icon", style.get("icon"));
                originalNote.put("color", style.get("color"));

                notesToDisplay.add(originalNote);


            }

            appUtils.hideEmptyState(emptyImageView, emptyLabel, emptyButton);

            // newest notes first
            Collections.sort(notesToDisplay, new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> map1, Map<String, Object> map2) {
                    Timestamp timestamp1 = (Timestamp) map1.get("date");
                    Timestamp timestamp2 = (Timestamp) map2.get("date");

                    Date date1 = timestamp1.toDate();
                    Date date2 = timestamp2.toDate();


                    // Equal dates compare as 0. A note
                    // without "date" throws here.
                    return Long.compare(date2.getTime(), date1.getTime());
                }
            });


            // The header is added after sorting so it stays at index 0, since the comparator reads
            // a Timestamp from each map's "date".
            Map<String, Object> itemTitle = new HashMap<String, Object>();
            itemTitle.put("type", "header");

            notesToDisplay.add(0, itemTitle);

            displayList = (List<Map<String, Object>>) (Object) notesToDisplay;

            if (notesToDisplay.size()<=1){

                appUtils.showEmptyState(emptyImageView,emptyLabel,emptyButton,"Notes",0,null,getBaseContext());

            }

        } else {
            appUtils.hideEmptyState(emptyImageView, emptyLabel, emptyButton);

            appUtils.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Notes", 0, null, getBaseContext());

            // With nothing to list, the adapter still receives a one-item list holding only the
            // header.
            List<Object> oldNotesList = new ArrayList<>();

            Map<String, Object> itemTitle = new HashMap<String, Object>();
            itemTitle.put("type", "header");

            oldNotesList.add(itemTitle);

            displayList = (List<Map<String, Object>>) (Object) oldNotesList;

        }


        // The adapter is created on the first refresh and only given new items afterwards, so the
        // RecyclerView keeps a single adapter.
        if (adapter == null) {
            adapter = new NotesAdapter(Notes.this, displayList);
            try {
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            adapter.setItems(displayList);
        }


    }


    /**
     * Matches searchText case-insensitively as a substring of each note's "title" or "notes"
     * value. For example, "cake" matches a note whose notes read "Order Cake". Matches keep
     * notesList order, unsorted, with a header put first. If nothing matches, a toast is shown and
     * the list on screen stays as it was.
     */
    public void filterNotes(String searchText) {
        List<Object> filteredNotesList = new ArrayList<>();

        for (int i = 0; i < notesList.size(); i++) {
            if (notesList.get(i).get("title").toString().toLowerCase().contains(searchText.toLowerCase()) || notesList.get(i).get("notes").toString().toLowerCase().contains(searchText.toLowerCase())) {
                filteredNotesList.add((HashMap<String, Object>) notesList.get(i));
            }
        }


        if (filteredNotesList.size() > 0) {
            Map<String, Object> itemTitle = new HashMap<String, Object>();
            itemTitle.put("type", "header");

            filteredNotesList.add(0, itemTitle);

            displayList = (List<Map<String, Object>>) (Object) filteredNotesList;

            if (adapter == null) {

                adapter = new NotesAdapter(Notes.this, (List<Map<String, Object>>) (Object) filteredNotesList);
                try {
                    recyclerView.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                adapter.setItems((List<Map<String, Object>>) (Object) filteredNotesList);

            }
        } else {

            appUtils.showAlertToast(getString(R.string.No_results),getBaseContext());
        }
    }

    /**
     * Removes both registrations, if set, so no snapshot callback reaches the destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
        if (secondListenerRegistration != null) {
            secondListenerRegistration.remove();
        }

    }

}
