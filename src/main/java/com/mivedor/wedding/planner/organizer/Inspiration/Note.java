/*
 * Shows, creates and edits a single note of the current event. Every note lives as one entry of
 * the "list" array in the Firestore document events/event<N>/notes/list, and its images live in
 * Firebase Storage under a folder for that note. onCreate builds the views, takes the note map
 * from the intent or builds an empty one, and attaches a snapshot listener that keeps the notes
 * field holding the stored list, newest first. Saving, deleting and image changes edit that
 * in-memory list and write the whole list back, so they depend on notesLoaded. After each
 * successful write, bindNote redraws the screen from noteMap; image additions come through
 * onActivityResult and image deletions through onResume.
 */
package com.mivedor.wedding.planner.organizer.Inspiration;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Categories.Category;
import com.mivedor.wedding.planner.organizer.Other.ImagePicker;
import com.mivedor.wedding.planner.organizer.Shopping.ImagesGallery;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Note extends AppCompatActivity {

    //initialization of global variables

    LinearLayout navigationBar; TextView navigationTitle; ImageButton backButton; ImageButton deleteButton;
    EditText titleEditText; TextView titleLabel;
    RelativeLayout categoryLayout; ImageButton categoryButton; TextView categoryTitle;
    RecyclerView listView; ImageButton forwardButton; TextView categoryLabel;
    EditText notesEditText;
    ImageView galleryImageView; CardView galleryNumberCard; TextView galleryNumberText; Button galleryAddButton;
    TextView galleryTitle;
    /**
     * View fields are assigned in initViews; donePB is the spinner that helper.showLoadingButton
     * swaps in on the done button while a save runs, and doneTitle is the caption that markEdited
     * clears.
     */
    Button doneButton; ProgressBar donePB; TextView doneTitle;

    /**
     * Category the note belongs to. bindNote finds it by matching the note's categoryId against
     * the cached categories and stays null until a match is found, in which case the category row
     * is left unbound and the Category screen receives a null extra.
     */
    HashMap<String, Object> categoryMap;
    /**
     * eventNumber is read from the "profile" preferences in onCreate and is part of both the
     * Firestore document id ("event"+eventNumber) and every Storage path, so all reads and writes
     * here target that one event.
     */
    SharedPreferences profilePrefs; FirebaseFirestore firestore; FirebaseStorage storage; StorageReference storageRef; String eventNumber; private FirebaseAnalytics analytics;
    /**
     * notes is the full stored list from the snapshot listener and is replaced on every snapshot;
     * its entries are maps keyed by id, title, notes, categoryId, date and images. categories is
     * the cached category list that bindNote loads and refreshNoteList sorts for the adapter.
     */
    List<Map<String, Object>> notes; List<Map<String, Object>> categories; CategoryAdapter adapter;
    /**
     * Both registrations are removed in onDestroy when non-null.
     */
    ListenerRegistration notesListener; ListenerRegistration pendingListener;
    Calendar calendar;
    Dialog loadingDialog;

    String logTag = "Event";
    CommonUtils helper = new CommonUtils();
    /**
     * Note being shown. onCreate replaces it with the intent extra or a fresh map. A null "id"
     * marks a note not yet saved, which changes what the category row and the add-photo button do.
     */
    HashMap<String, Object> noteMap = new HashMap<>();
    /**
     * Adapter rows: the sorted categories followed by one trailing map of type "add", rebuilt by
     * refreshNoteList.
     */
    List<HashMap<String, Object>> noteList = new ArrayList<>();
    /**
     * Set by markEdited on any user edit and cleared by recordAppAction; while true the back
     * button shows the exit dialog instead of finishing.
     */
    Boolean editing = false;
    /**
     * Runs the delayed hides of the category list; a drag on the list clears every callback queued
     * here.
     */
    Handler handler = new Handler();

    //layoutManager
    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());

    /**
     * Picasso keeps Target instances only weakly, so each anonymous target is held here until it
     * removes itself in its loaded or failed callback; otherwise it could be collected before the
     * image arrives.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<>();

    /**
     * Set when the user taps add photo before the note has an id. After the first save it keeps
     * the activity open (bindNote instead of finish), so the user can then add images.
     */
    Boolean addPhotoRequested = false;
    /**
     * Set by the done handler and read in its success callback to choose between finishing and
     * rebinding.
     */
    Boolean isNewNote = false;
    /**
     * True once the notes listener has delivered a result without error, so notes reflects the
     * stored list.
     */
    Boolean notesLoaded = false;

    //functions go here

    public void markEdited() {

        //this function sets the UI to edit mode

        editing = true;

        // Relabels the done button as a save action and blanks the caption under it, showing that
        // there are unsaved changes.
        doneButton.setText(R.string.Save_the_note);
        doneTitle.setText("");

    }

//////////

    public void recordAppAction() {

        //this function leaves edit mode and counts an app action

        editing = false;

        //count app actions

        int appAction = helper.getEventInt("appAction", getBaseContext());
        // Per-event counter kept through helper; a stored 4 becomes 5. Clearing editing above
        // means the back button now finishes directly.
        appAction = appAction + 1;
        helper.putEventInt("appAction", appAction, getBaseContext());

    }

    //////////

    Boolean imageDeleted = false; int deletedImageIndex = 0;
    /**
     * Removes one image by its download URL. It shows a blocking loading dialog, finds the URL in
     * noteMap's "images", rebuilds the Storage path and deletes that object. Only after the delete
     * succeeds does it drop the list entry and call saveNote, which writes the list, dismisses the
     * dialog and logs the delete analytics event because imageDeleted is set.
     */
    public void deleteImage(String url) {

        //this function deletes an image from storage

        DebugLog.logDebug(logTag, "delete url:"+url);

        // The dialog plus blocked touches stop further taps until saveNote's callbacks or the
        // failure branch below undo them; saveNote relies on loadingDialog having been created
        // here.
        loadingDialog = new Dialog(this);
        helper.showLoadingDialog(getResources().getString(R.string.Loading), loadingDialog, getBaseContext());
        helper.blockTouches(getWindow());

        //extract the link of the image to delete

        List<String> imagesList = (List<String>) noteMap.get("images");
        if (imagesList != null) {
            for (int i=0; i<imagesList.size(); i++) {
                if (imagesList.get(i).equals(url)) {

                    // Kept in a field so that the asynchronous success callback knows which entry
                    // to remove.
                    deletedImageIndex = i;

                    //prepare storage reference

                    List<String> strings = Arrays.asList(url.split(".jpg"));
                    // The object name is the six characters just before ".jpg" in the URL,
                    // matching the six-character random name given at upload in onActivityResult.
                    // For example, a URL whose part before .jpg ends in "abc123" gives
                    // events/event<N>/images/notes/note<id>/abc123.jpg.
                    StorageReference desertRef = storageRef.child("events/event"+eventNumber+"/images/notes/note"+noteMap.get("id")+"/"+strings.get(0).substring(strings.get(0).length() - 6) + ".jpg");
                    DebugLog.logDebug(logTag, "delete ref:"+desertRef);

                    // Storage deletion comes first; if it fails, the note's images list and
                    // Firestore stay as they were.
                    desertRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            //image deleted

                            imagesList.remove(deletedImageIndex);

                            // Puts the same list object back, now missing the deleted entry, so
                            // saveNote writes noteMap with the shorter list.
                            noteMap.put("images", imagesList);

                            //update Firestore

                            imageDeleted = true;

                            saveNote();


                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {

                            // Failure undoes the dialog and touch block set up at the start.
                            loadingDialog.dismiss();
                            helper.unblockTouches(getWindow());

                            helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());

                        }
                    });
                }
            }
        }

    }

    //////////
    public void refreshNoteList() {

        // Rebuilds noteList from categories: sort by localized title ignoring case, copy the
        // entries, then append an "add" row only when at least one category exists. The adapter is
        // created on the first call and later receives the new list. If categories is null,
        // noteList keeps its previous rows.
        if (categories != null) {

            //sort list alphabetically

            noteList = new ArrayList<>();

            // Sorts the shared categories list in place. For example, "banquet", "Flowers",
            // "music" keep that order because case is ignored.
            Collections.sort(categories, new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> m1, Map<String, Object> m2) {
                    return helper.getLocalizedText(m1.get("title"), getBaseContext()).compareToIgnoreCase(helper.getLocalizedText(m2.get("title"), getBaseContext()));
                }
            });

            //add sorted list to the main list
            for (int i=0; i<categories.size(); i++) {
                // Cast assumes that every cached category map is a HashMap.
                noteList.add((HashMap<String, Object>) categories.get(i));
            }

            if (noteList.size() > 0) {

                //add the "add" cell at the end

                HashMap<String, Object> backMap = new HashMap<>();
                // Marker row of type "add" placed after all categories.
                backMap.put("type", "add");
                noteList.add(backMap);

            }

        }

        // An empty list never reaches the adapter, so an empty cache leaves whatever it already
        // shows.
        if (noteList != null && noteList.size() > 0) {

            // The adapter is attached once; later calls only swap its items, and any exception
            // from setAdapter is printed and ignored.
            if (adapter == null) {
                adapter = new CategoryAdapter(this, noteList);

                //set adapter to show the list of categories

                try {
                    listView.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                adapter.setItems(noteList);
            }
        }


    }

    //////////

    public void bindNote() {

        //this function binds data from the noteMap to the UI

        titleEditText.setText(helper.getLocalizedText(noteMap.get("title"), getBaseContext()));
        // setText fires the TextWatchers, but they act only when their field has focus, so binding
        // does not mark the note as edited unless a field is focused.
        notesEditText.setText(helper.getLocalizedText(noteMap.get("notes"), getBaseContext()));

        //set initial category

        if (categoryMap == null) {

            //load categories' data

            categories = (List<Map<String, Object>>) helper.getMapList("categoriesList", getBaseContext());
            // Categories are loaded and the list refreshed only while categoryMap is still null,
            // so later bindNote calls after a match skip this lookup.
            refreshNoteList();

            //identify the category that the note is assigned to

            if (categories != null && categories.size() > 0) {
                for (int i=0; i<categories.size(); i++) {
                    // Ids are compared as strings; the note's categoryId must be non-null for
                    // toString, which holds for new notes since onCreate sets it to "other".
                    if (categories.get(i).get("id").toString().equals(noteMap.get("categoryId").toString())) {
                        categoryMap = (HashMap<String, Object>) categories.get(i);
                        // Adds vendorId "none" to the matched map, which is the same object held
                        // in categories and later sent to the Category screen.
                        categoryMap.put("vendorId", "none");
                        break;
                    }
                }

            }

        }

        if (categoryMap != null) {

            //bind category data

            DebugLog.logDebug(logTag, "categoryMap:"+categoryMap);

            categoryTitle.setText(helper.getLocalizedText(categoryMap.get("title"), getBaseContext()));
            // The stored color has no leading "#", so one is prepended before parsing; the icon
            // name is turned into a drawable id by helper.
            categoryButton.setBackgroundColor(Color.parseColor("#"+categoryMap.get("color")));
            categoryButton.setImageResource(helper.getIconResId(categoryMap.get("icon").toString(), getBaseContext()));

            // Each hint shows until the user has once done that action; the category row's click
            // handler sets these flags to 1.
            if (noteMap.get("id") != null) {
                if (profilePrefs.getInt("categoryOpenedForDetails", 0) != 1) {
                    categoryLabel.setText(R.string.Click_to_open_the_category_details);
                }
            }
            else {
                if (profilePrefs.getInt("categoryChanged", 0) != 1) {
                    categoryLabel.setText(R.string.Click_to_change_the_category);
                }
            }

            // Tints the icon white on top of the category background color.
            categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

        }


        //images

        List<String> imagesList = (ArrayList<String>) noteMap.get("images");

        // The preview shows the last image in the list, which is the one added most recently.
        if (imagesList != null && imagesList.size() > 0) {

            // load the last image as a preview

            galleryNumberText.setText(String.valueOf(imagesList.size()));

            // The count badge appears only with two or more images, though its text is set to any
            // count.
            if (imagesList.size() > 1) {
                galleryNumberCard.setVisibility(View.VISIBLE);
            }
            else {
                galleryNumberCard.setVisibility(View.GONE);
            }

            // The add button hides from nine images on: with 8 it is still visible, and one more
            // upload makes 9 and hides it, so the button allows at most nine.
            if (imagesList.size() > 8) {
                galleryAddButton.setVisibility(View.GONE);
            }
            else {
                galleryAddButton.setVisibility(View.VISIBLE);
            }

            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    // Wraps the downloaded bitmap and shows it, then releases the strong reference
                    // kept in picassoTargets.
                    Drawable dr = new BitmapDrawable(getResources(),bitmap);

                    galleryImageView.setImageDrawable(dr);

                    if (picassoTargets != null) {
                        picassoTargets.remove(this);
                    }


                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    //this function shows the empty photo in case the bitmap has failed

                    int emptyphotoPosition = getResources().getIdentifier("emptyphoto", "drawable", getPackageName());
                    // Falls back to the "emptyphoto" drawable looked up by name; an
                    // OutOfMemoryError is only logged and leaves the current image in place.
                    try {
                        Drawable mDrawable = getResources().getDrawable(emptyphotoPosition);
                        galleryImageView.setImageDrawable(mDrawable);
                    }
                    catch (OutOfMemoryError err) {
                        DebugLog.logDebug(logTag, "bitmap failed e:"+err);
                    }


                    if (picassoTargets != null) {
                        picassoTargets.remove(this);
                    }

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            //keep reference of targets

            if (picassoTargets != null) {
                // Registered before the load starts so that the target is reachable for the whole
                // request.
                picassoTargets.add(target);
            }

            // Loads the last URL, i.e. the newest image appended by onActivityResult.
            Picasso.get()
                    .load(imagesList.get(imagesList.size()-1))
                    .into(target);




        }
        else {
            // Without images, the placeholder is shown and the badge hidden; the add button keeps
            // its current visibility.
            galleryImageView.setImageDrawable(getResources().getDrawable(R.drawable.emptyphoto));
            galleryNumberCard.setVisibility(View.GONE);
        }



    }

    //////////

    public void initViews() {

        //this function initializes views

        navigationBar = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);

        // Back asks for confirmation only while there are unsaved edits.
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editing == true) {

                    helper.showExitDialog(Note.this);

                } else {

                    finish();

                }
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sheet has a single item, so index 0 always means Delete.
                ArrayList<String> menuItems = new ArrayList<>();
                menuItems.add(getString(R.string.Delete));

                    new ActionSheet(Note.this, menuItems)
                            .setTitle(getString(R.string.Delete)+"\n\n"+getString(R.string.Are_you_sure_you_want_to_delete_)) //sets title
                            .setCancelText(getString(R.string.Cancel))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setCancelColor(Color.argb(255, 21, 125, 249))
                            .setItemColor(Color.argb(255, 251, 0, 73))
                            .setTitleFont(R.font.regular)
                            .setItemFont(R.font.regular)
                            .setCancelFont(R.font.demi)
                            .show(new OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(String menuItem, int selectedIndex) {


                                    if (selectedIndex == 0) {
                                        // Refuses to run until the listener has delivered the
                                        // stored list, since the write below replaces the whole
                                        // list with the local copy.
                                        if (!notesLoaded) {
                                            helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                            return;
                                        }

                                        //get list of images to delete the folder afterwards

                                        List<String> imagesList = (List<String>) noteMap.get("images");

                                        //delete from list

                                        for (int i=0; i<notes.size(); i++) {

                                            // Removes the first entry whose id string equals
                                            // noteMap's id; entries without an id would throw on
                                            // toString.
                                            if (notes.get(i).get("id").toString().equals(noteMap.get("id"))) {
                                                notes.remove(i);
                                                break;
                                            }
                                        }

                                        // Newest first, like every write here; every entry needs a
                                        // Timestamp "date" or toDate throws.
                                        Collections.sort(notes, new Comparator<Map<String, Object>>() {
                                            @Override
                                            public int compare(Map<String, Object> o1, Map<String, Object> o2) {

                                                Timestamp timestamp1 = (Timestamp) o1.get("date");
                                                Timestamp timestamp2 = (Timestamp) o2.get("date");

                                                Date date1 = timestamp1.toDate();
                                                Date date2 = timestamp2.toDate();

                                                return Long.compare(date2.getTime(), date1.getTime());
                                            }
                                        });

                                        // The array is written under "list" with a merge, so other
                                        // fields in the document are kept while the list itself is
                                        // replaced entirely.
                                        HashMap<String, Object> postMap = new HashMap<>();

                                        postMap.put("list", notes);

                                        firestore.collection("events").document("event"+eventNumber)
                                                .collection("notes").document("list").set(postMap, SetOptions.merge())
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {

                                                        //delete the note's images from storage

                                                        for (int i=0; i<imagesList.size(); i++) {

                                                            // Images are deleted only after the list write
                                                            // succeeds, using the same path rebuild as
                                                            // deleteImage; each delete runs independently and
                                                            // its result is ignored.
                                                            List<String> strings = Arrays.asList(imagesList.get(i).split(".jpg"));
                                                            StorageReference desertRef = storageRef.child("events/event"+eventNumber+"/images/notes/note" + noteMap.get("id") + "/" + strings.get(0).substring(strings.get(0).length() -6) + ".jpg");

                                                            desertRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                @Override
                                                                public void onSuccess(Void aVoid) {
                                                                }
                                                            }).addOnFailureListener(new OnFailureListener() {
                                                                @Override
                                                                public void onFailure(Exception exception) {

                                                                }
                                                            });

                                                        }



                                                        // Finishes right away without waiting for the
                                                        // Storage deletions to complete.
                                                        helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                                        finish();

                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {

                                                        DebugLog.logError(logTag, "Error updating document", e);

                                                        helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());


                                                    }
                                                });


                                    }

                                }


                            });

            }

        });

        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView);

        // The title is copied into noteMap only while its field has focus, so programmatic setText
        // in bindNote does not count as an edit; the label also leaves any error color set by the
        // done handler.
        titleEditText = (EditText) findViewById(R.id.titleEditText);
        titleEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (titleEditText.hasFocus()) {

                    noteMap.put("title", titleEditText.getText().toString());

                    helper.setGrayColor(titleLabel);

                    markEdited();

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Returning false lets the keyboard action's default handling continue after marking the
        // edit.
        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                markEdited();

                return false;

            }
        });

        titleLabel = (TextView) findViewById(R.id.titleLabel);

        categoryLayout = (RelativeLayout) findViewById(R.id.categoryLayout);
        // For a saved note, the tap opens the Category screen with categoryMap. For an unsaved
        // note, it shows the category list and hides it again three seconds later unless a drag
        // cancels that. Each branch sets its hint flag so bindNote stops showing that hint.
        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (noteMap.get("id") != null) {

                    profilePrefs.edit().putInt("categoryOpenedForDetails", 1).apply();

                    Intent intent = new Intent(Note.this, Category.class);
                    intent.putExtra("categoryMap", categoryMap); startActivity(intent);

                }
                else {

                    listView.setVisibility(View.VISIBLE);

                    handler.postDelayed(new Runnable(){
                        public void run(){
                            listView.setVisibility(View.GONE);
                        }
                    }, 3000);

                    profilePrefs.edit().putInt("categoryChanged", 1).apply();


                }

            }
        });
        categoryButton = (ImageButton) findViewById(R.id.categoryButton);
        categoryTitle = (TextView) findViewById(R.id.categoryTitle);

        listView = (RecyclerView) findViewById(R.id.listView);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        listView.setHasFixedSize(true);

        listView.setVerticalScrollBarEnabled(true);
        listView.setLayoutManager(layoutManager);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When the list goes idle, a hide is scheduled three seconds later. A drag clears
                // every pending callback on handler, including hides queued by the category tap,
                // so the list stays visible while the user scrolls. Settling only logs.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        System.out.println("The RecyclerView is not scrolling");

                        handler.postDelayed(new Runnable(){
                            public void run(){
                                listView.setVisibility(View.GONE);
                            }
                        }, 3000);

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

        // forwardButton is hidden in onCreate and has no listener here.
        forwardButton = (ImageButton) findViewById(R.id.forward);
        categoryLabel = (TextView) findViewById(R.id.categoryLabel);

        notesEditText = (EditText) findViewById(R.id.notesEditText);
        notesEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same focus guard as the title field: only user typing updates noteMap and marks
                // the note as edited.
                if (notesEditText.hasFocus()) {

                    noteMap.put("notes", notesEditText.getText().toString());

                    markEdited();

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        notesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                markEdited();

                return false;

            }
        });

        // Opens the full gallery at the first image with deletion enabled, under request code 99;
        // a deletion made there reaches this screen through the "noteDeleteImage" value read in
        // onResume.
        galleryImageView = (ImageView) findViewById(R.id.galleryImageView);
        galleryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //open images gallery

                ArrayList<String> imagesList = (ArrayList<String>) noteMap.get("images");

                if (imagesList != null && imagesList.size() > 0) {
                    Intent intent = new Intent(Note.this, ImagesGallery.class);
                    intent.putExtra("imagesList", imagesList);
                    intent.putExtra("imageNumber", 0);
                    intent.putExtra("imageDelete", 1);
                    startActivityForResult(intent, 99);
                }

            }
        });
        galleryNumberCard = (CardView) findViewById(R.id.galleryNumberCardView);
        galleryNumberText = (TextView) findViewById(R.id.galleryNumberTextView);
        galleryAddButton = (Button) findViewById(R.id.galleryAddButton);
        galleryAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adding images needs a saved note, because the note id is part of the Storage
                // path.
                if (noteMap != null && noteMap.get("id") != null) {

                    // Permission counts as missing when READ_EXTERNAL_STORAGE is denied and either
                    // the SDK is below 33 or READ_MEDIA_IMAGES is also denied. On SDK 34 with
                    // READ_MEDIA_IMAGES granted the check is false and the picker opens; on SDK 30
                    // without READ_EXTERNAL_STORAGE it is true.
                    if (ContextCompat.checkSelfPermission(Note.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(Note.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)) {

                        //ask for permission only once

                        if (helper.getEventInt("askedForPhotoPermission", getBaseContext()) == 0) {

                            if (Build.VERSION.SDK_INT < 33) {

                                ActivityCompat.requestPermissions(Note.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);

                                helper.putEventInt("askedForPhotoPermission", 1, getBaseContext());
                            }
                            else {

                                helper.putEventInt("askedForPhotoPermission", 1, getBaseContext());

                                //if "Read media" permission has not been asked before - ask it

                                try {
                                    // On SDK 33 and above READ_MEDIA_IMAGES is requested; if the
                                    // request throws, the manage-media settings screen is opened
                                    // instead.
                                    ActivityCompat.requestPermissions(Note.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 101);
                                }
                                catch (Exception e) {

                                    DebugLog.logDebug(logTag, "media 8 exc:"+e);

                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_REQUEST_MANAGE_MEDIA);
                                    startActivityForResult(intent, 101);

                                }


                            }

                        }
                        else {

                            helper.showPhotoPermissionDialog(Note.this);
                        }

                    }
                    else {

                        // The picker result arrives in onActivityResult under request code 1; if
                        // no app handles ACTION_PICK, a GET_CONTENT chooser for any image type is
                        // used.
                        try {

                            //pick an image from the gallery
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, 1);
                        } catch (ActivityNotFoundException e) {

                            DebugLog.logDebug(logTag, "media 4:" + e);

                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.Upload_from_the_gallery)), 1);

                        }


                    }
                }
                else {

                    // For an unsaved note, the user is told to save first and the request is
                    // remembered, so the first successful save keeps the screen open.
                    helper.showAlertToast(getString(R.string.First__save_the_note), getBaseContext());

                    addPhotoRequested = true;

                }

            }
        });
        galleryTitle = (TextView) findViewById(R.id.galleryTitle);

        doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty title is never saved; focus moves to the field and its label turns to
                // the error color.
                if (titleEditText.getText().toString().length() > 0) {
                    // Same guard as delete: the write below replaces the stored list with notes.
                    if (!notesLoaded) {
                        helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                        return;
                    }

                    helper.showLoadingButton(doneButton, donePB, 255, 255, 255);

                    // The date on noteMap is refreshed; for an existing note the list entry gets
                    // its own fresh date in the loop below.
                    noteMap.put("date", Timestamp.now());

                    isNewNote = false;

                    //save note

                    if (noteMap.get("id") != null) {

                        // An existing note updates its list entry in place: title, notes,
                        // categoryId and date are overwritten and the entry's images are left as
                        // stored. If no entry matches, the list is still written unchanged.
                        for (int i=0; i<notes.size(); i++) {

                            if (notes.get(i).get("id").toString().equals(noteMap.get("id"))) {
                                Map<String, Object> postMap = notes.get(i);
                                postMap.put("title", titleEditText.getText().toString());
                                postMap.put("notes", notesEditText.getText().toString());
                                postMap.put("categoryId", noteMap.get("categoryId"));
                                postMap.put("date", Timestamp.now());
                                notes.set(i, postMap);
                                break;
                            }
                        }

                    }
                    else {

                        // A new note gets the first six characters of a random UUID as its id, and
                        // noteMap itself is appended, so later saveNote calls find and replace
                        // that same entry.
                        isNewNote = true;

                        //new note - add it to notes list

                        noteMap.put("id", UUID.randomUUID().toString().substring(0, 6));
                        notes.add(noteMap);

                    }

                    // Since the saved note carries the newest date, it sorts to index 0.
                    Collections.sort(notes, new Comparator<Map<String, Object>>() {
                        @Override
                        public int compare(Map<String, Object> o1, Map<String, Object> o2) {

                            Timestamp timestamp1 = (Timestamp) o1.get("date");
                            Timestamp timestamp2 = (Timestamp) o2.get("date");

                            Date date1 = timestamp1.toDate();
                            Date date2 = timestamp2.toDate();

                            return Long.compare(date2.getTime(), date1.getTime());
                        }
                    });

                    //save list to the database

                    HashMap<String, Object> postMap = new HashMap<>();

                    postMap.put("list", notes);

                    // Same merge write of the whole list as delete; the UI waits on the done
                    // button spinner.
                    firestore.collection("events").document("event"+eventNumber)
                            .collection("notes").document("list").set(postMap, SetOptions.merge())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                    //note has been either edited or added

                                    helper.hideLoadingButton(doneButton, donePB, 255, 255, 255);

                                    helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());

                                    //increase app action

                                    int appAction = helper.getEventInt("appAction", getBaseContext());
                                    appAction = appAction + 1;
                                    helper.putEventInt("appAction", appAction, getBaseContext());

                                    // A new note without a pending photo request closes the
                                    // screen; otherwise bindNote redraws, and since noteMap now
                                    // has an id, the add-photo button works.
                                    if (isNewNote == true && addPhotoRequested == false) {

                                        finish();

                                    }
                                    else {

                                        //user either edited the note or wants to add pictures

                                        bindNote();

                                    }

                                    // Clears editing, so back now finishes without the exit
                                    // dialog.
                                    recordAppAction();

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {

                                    DebugLog.logError(logTag, "Error updating document", e);

                                    // On failure the spinner is removed and the entered data stays
                                    // on screen.
                                    helper.hideLoadingButton(doneButton, donePB, 255, 255, 255);

                                    helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());


                                }
                            });

                }
                else {

                    titleEditText.requestFocus();

                    helper.setErrorColor(titleLabel);

                }

            }
        });
        donePB = (ProgressBar) findViewById(R.id.donePB);
        doneTitle = (TextView) findViewById(R.id.doneTitle);

        //set fonts

        helper.setFont(titleEditText, "regular", getBaseContext());
        helper.setFont(titleLabel, "regular", getBaseContext());
        helper.setFont(categoryTitle, "regular", getBaseContext());
        helper.setFont(categoryLabel, "regular", getBaseContext());
        helper.setFont(notesEditText, "regular", getBaseContext());
        helper.setFont(galleryAddButton, "demi", getBaseContext());
        helper.setFont(galleryTitle, "regular", getBaseContext());
        helper.setFont(doneButton, "demi", getBaseContext());
        helper.setFont(doneTitle, "regular", getBaseContext());

        // Rounds the done button corners with a radius of 15 through helper.
        helper.setRoundedButton(doneButton, 15);

    }

    //////////

    public void saveNote() {

        //save the edited note

        noteMap.put("date", Timestamp.now());

        // Used after an image is added or removed: the matching list entry is replaced by noteMap
        // itself, images list included. Both callers create and show loadingDialog first, and the
        // callbacks below dismiss it.
        for (int i=0; i<notes.size(); i++) {
            if (notes.get(i).get("id").toString().equals(noteMap.get("id"))) {
                notes.set(i, noteMap);
                break;
            }
        }

        // Newest first again; the refreshed date puts this note at index 0.
        Collections.sort(notes, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {

                Timestamp timestamp1 = (Timestamp) o1.get("date");
                Timestamp timestamp2 = (Timestamp) o2.get("date");

                Date date1 = timestamp1.toDate();
                Date date2 = timestamp2.toDate();

                return Long.compare(date2.getTime(), date1.getTime());
            }
        });

        //save list to the database

        HashMap<String, Object> postMap = new HashMap<>();

        postMap.put("list", notes);

        firestore.collection("events").document("event"+eventNumber)
                .collection("notes").document("list").set(postMap, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        loadingDialog.dismiss();
                        helper.unblockTouches(getWindow());

                        helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());

                        // imageDeleted tells the shared callback which analytics event to log and
                        // is reset right away, so the next image upload logs "Notes_image_added".
                        if (imageDeleted == true) {
                            analytics.logEvent("Notes_image_delete", null);
                            imageDeleted = false;
                        }
                        else {
                            analytics.logEvent("Notes_image_added", null);
                        }

                        //show the image in the gallery view

                        bindNote();

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        DebugLog.logError(logTag, "Error updating document", e);

                        loadingDialog.dismiss();
                        helper.unblockTouches(getWindow());

                        helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());

                        // Rebinds from noteMap on failure as well.
                        bindNote();


                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked: any result from which ImagePicker extracts a bitmap is
        // uploaded, and a null bitmap leaves everything unchanged.
        super.onActivityResult(requestCode, resultCode, data);

        //process image before saving

        Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
        if (bitmap != null) {

            loadingDialog = new Dialog(Note.this);
            helper.showLoadingDialog(getResources().getString(R.string.Loading), loadingDialog, getBaseContext());
            helper.blockTouches(getWindow());

            //upload bitmap to Storage

            String path = "events/event"+eventNumber+"/images/notes/note"+noteMap.get("id")+"/"+String.valueOf(UUID.randomUUID().toString().substring(0, 6))+".jpg";
            // The file name is six random characters plus ".jpg", the form deleteImage and the
            // delete handler rebuild from the download URL.
            final StorageReference ref = storageRef.child(path);

            //compress image before setting in imageView

            Bitmap pickedImage = helper.scaleBitmap(bitmap, 700, 700);

            //set bitmap to imageView

            galleryImageView.setImageBitmap(pickedImage);

            //save image to local storage

            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            // The scaled bitmap, at most 700 by 700, is written as JPEG at quality 80 to the
            // app-private imageDir/noteTemp.jpg, which each pick overwrites; the upload reads that
            // file.
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath=new File(directory,"noteTemp.jpg");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                pickedImage.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            final StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
            // The content type is set explicitly so that Storage serves the object as an image.
            metadataBuilder.setContentType("image/jpg");
            final StorageMetadata metadata = metadataBuilder.build();

            // Held in a one-element array so that the reference is effectively final for the
            // callbacks.
            final UploadTask[] uploadTask = {ref.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metadata)};

            // An upload failure hides the dialog and rethrows, which fails uriTask; on success the
            // chain continues by asking for the object's download URL.
            Task<Uri> uriTask = uploadTask[0].continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                    if (!task.isSuccessful()) {

                        loadingDialog.dismiss();
                        helper.unblockTouches(getWindow());

                        helper.showImageUploadError(getBaseContext());

                        DebugLog.logError(logTag, "Error updating document", task.getException());

                        throw task.getException();
                    }

                    return ref.getDownloadUrl();
                }
            });

            uriTask.addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(Task<Uri> task) {
                    // The download URL is appended to noteMap's "images", which must already be a
                    // list: onCreate supplies an empty one for new notes, and opened notes take it
                    // from the intent map. saveNote then writes the list and rebinds, so the
                    // preview shows the new image.
                    if (task.isSuccessful()) {

                        DebugLog.logDebug(logTag, "metadata: "+String.valueOf(task.getResult()));

                        //add this image to images list

                        List<String> imagesList = (List<String>) noteMap.get("images");
                        imagesList.add(task.getResult().toString());
                        noteMap.put("images", imagesList);

                        saveNote();

                    } else {

                        // Any failure in the chain, upload or URL lookup, ends here with the
                        // dialog dismissed and touches restored.
                        loadingDialog.dismiss();
                        helper.unblockTouches(getWindow());

                        helper.showImageUploadError(getBaseContext());

                        DebugLog.logError(logTag, "Error updating document", task.getException());

                    }
                }
            });

        }

    }

    @Override
    protected void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.note);
        // Views are wired before prefs and Firebase are set up; their handlers use those fields
        // only when later clicked.
        initViews();

        profilePrefs = getSharedPreferences("profile", 0);
        // The selected event is read from the "profile" preferences, so a note always belongs to
        // the event chosen before this screen opened.
        eventNumber = profilePrefs.getString("eventNumber", "");

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();

        analytics = FirebaseAnalytics.getInstance(this);

        calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        deleteButton.setVisibility(View.GONE);

        // An extra without an id is treated the same as no extra: the new-note branch below
        // replaces it.
        noteMap = (HashMap<String, Object>) getIntent().getSerializableExtra("noteMap");

        forwardButton.setVisibility(View.GONE);

        if (noteMap != null && noteMap.get("id") != null) {

            //open note from list - bind data to UI

            bindNote();

            //note is not in edit mode

            editing = false;

            // Helper decides whether this user sees the delete button for an opened note; new
            // notes keep it hidden.
            helper.setImageButtonVisibilityForUser(deleteButton, getBaseContext());

        }
        else {

            //add new note - set edit mode

            noteMap = new HashMap<>();
            // Defaults for a new note: empty text, current date so sorting never meets a missing
            // date, and an empty images list that onActivityResult can append to.
            noteMap.put("title", "");
            noteMap.put("notes", "");
            noteMap.put("date", Timestamp.now());
            // New notes start in the category whose id is "other"; bindNote looks this id up in
            // the cached categories list.
            noteMap.put("categoryId", "other");

            ArrayList<String> imagesList = new ArrayList<>();
            noteMap.put("images", imagesList);

            // Binding comes first and markEdited after it, so a new note opens with the save label
            // and the back confirmation active.
            bindNote();

            markEdited();

        }

        // Keeps notes in step with the stored list while the screen is open; every save and delete
        // here writes back whatever this listener last delivered.
        notesListener = firestore.collection("events").document("event"+eventNumber)
                .collection("notes").document("list")

                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {

                        // Each event starts from an empty list, and notesLoaded is true whenever
                        // there is no error, even when the document or its "list" field is absent.
                        notes = new ArrayList<>();
                        notesLoaded = (e == null);

                        if (e != null) {
                            DebugLog.logError(logTag, "Listen failed.", e);
                        }
                        else {

                            // A missing document, missing data or missing "list" field leaves
                            // notes empty.
                            if (snapshot != null && snapshot.getData() != null && snapshot.get("list") != null) {

                                //load existing notes from snapshot

                                notes = (List<Map<String, Object>>) snapshot.get("list");

                                // Newest first; equal dates compare as 0. Every entry must have a
                                // Timestamp "date", or toDate throws.
                                Collections.sort(notes, new Comparator<Map<String, Object>>() {
                                    @Override
                                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {

                                        Timestamp timestamp1 = (Timestamp) o1.get("date");
                                        Timestamp timestamp2 = (Timestamp) o2.get("date");

                                        Date date1 = timestamp1.toDate();
                                        Date date2 = timestamp2.toDate();

                                        return Long.compare(date2.getTime(), date1.getTime());
                                    }
                                });

                            }



                        }

                        // An opened note closes the screen when the stored list comes back empty,
                        // which includes a listener error, since notes is left empty then.
                        if (noteMap != null && noteMap.get("id") != null && notes.size()==0) {

                            finish();

                        }

                    }
                });

        //set navigation title

        helper.setupNavBar(navigationBar, navigationTitle, backButton, deleteButton, null, "edit", getBaseContext());

        // The title is set after setupNavBar so this string is what the bar shows.
        navigationTitle.setText(getResources().getString(R.string.Note));

        helper.setImmersiveUi(getWindow());

        // The keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        helper.logScreenOpen("Note", analytics, getBaseContext());

    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the registrations stops snapshot callbacks, which touch notes and could call
        // finish, after the activity is gone.
        if (notesListener != null) {
            notesListener.remove();
        }
        if (pendingListener != null) {
            pendingListener.remove();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-empty "noteDeleteImage" event string holds the URL of an image to delete; it
        // starts deleteImage and is then reset to "" so the deletion runs only once.
        if (helper.getEventString("noteDeleteImage", getBaseContext()) != null && helper.getEventString("noteDeleteImage", getBaseContext()).toString().length() > 0) {
            deleteImage(helper.getEventString("noteDeleteImage", getBaseContext()));
            helper.putEventString("noteDeleteImage", "", getBaseContext());
        }

    }

}
