/*
 * Runs the inspiration screen: one tab shows a two-column feed of entries read from a shared
 * Firestore document, and the other shows a ten-slot mood board stored for each event. onCreate
 * binds the views, opens two snapshot listeners (board and favourites) and starts the feed fetch.
 * Both listeners feed loadBoardImages, which paints each slot from the stored board list or, for
 * empty slots, from favourites. Tapping a slot records selectedSlot and selectedImageView, which
 * later callbacks (the gallery result and the color button) need in order to write that slot back
 * into boardItems and save the whole board document. Scrolling near the bottom pages in more feed
 * items, and the share button renders the board card to a JPEG and sends it through a chooser.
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
import android.content.res.Resources;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.wedding.planner.organizer.Other.ImagePicker;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Inspiration extends AppCompatActivity {

    // Log
    String logTag = "Inspiration";

    // CommonUtils
    com.mivedor.wedding.planner.organizer.CommonUtils appHelper = new com.mivedor.wedding.planner.organizer.CommonUtils();

    // Preferences
    SharedPreferences preferences;
    /**
     * Event id read from the "profile" preferences in onCreate. It is appended to "event" to build
     * every Firestore and Storage path used here, so it must be set before any listener, write or
     * upload runs.
     */
    String eventNumber;
    /**
     * Read from the same preferences with a default of 0; pickImageForSlot lets only the values 2
     * and 3 open the board edit menu.
     */
    int userId;

    // Firebase
    FirebaseFirestore db;
    /**
     * storage and storageRef are set in onCreate; uploads in onActivityResult resolve their path
     * as a child of this root reference.
     */
    FirebaseStorage storage;
    StorageReference storageRef;

    // Adapter
    InspirationAdapter listAdapter;
    /**
     * Two adapters of the same type back the two feed columns: listAdapter serves firstListItems
     * and listAdapter2 serves secondListItems. updateListAdapters creates both lazily.
     */
    com.mivedor.wedding.planner.organizer.Inspiration.InspirationAdapter listAdapter2;
    /**
     * Created on the first updateFavouritesAdapter call and refreshed with the current favourites
     * list afterwards.
     */
    com.mivedor.wedding.planner.organizer.Inspiration.FavouriteAdapter favouritesAdapter;

    // Layout manager
    LinearLayoutManager layoutManager = new LinearLayoutManager( this, LinearLayoutManager.VERTICAL, false );
    /**
     * Each RecyclerView needs its own layout manager instance, so the two vertical columns get
     * separate ones.
     */
    LinearLayoutManager layoutManager2 = new LinearLayoutManager( this, LinearLayoutManager.VERTICAL, false );
    /**
     * Horizontal manager for the favourites strip that is shown when the user chooses to change a
     * slot to another favourite.
     */
    LinearLayoutManager layoutManagerFavourites = new LinearLayoutManager( this, LinearLayoutManager.HORIZONTAL, false );

    // Data objects
    List<String> firstListItems;
    /**
     * firstListItems and secondListItems are the two visible columns. Together they hold a prefix
     * of allInspirationItems, and loadMoreInspiration uses their combined size as the index of the
     * next item not yet shown.
     */
    List<String> secondListItems;
    /**
     * Full feed as read from the inspiration/list document; it is replaced on every fetch.
     */
    List<String> allInspirationItems;
    /**
     * Strings from the event's favourites document, handed to Picasso as image locations. The
     * favourites listener rebuilds the list, and it is used to fill empty board slots.
     */
    List<String> favourites;
    /**
     * One map per board slot, indexed by slot number minus one. A map either has "type" "image"
     * with an "image" URL, or "type" "color" with a hex "color" stored without '#', or has no type
     * for an empty slot. The whole list is written back on each slot change.
     */
    List<Map<String, Object>> boardItems;
    /**
     * Ten entries that all reference one empty map. They are used to reset boardItems before each
     * snapshot is applied, so a slot index can be set even before any stored list arrives.
     */
    List<Map<String, Object>> emptyBoardItems;

    // Date format and loading dialog
    SimpleDateFormat dateFormat;
    /**
     * Created fresh for each upload in onActivityResult and dismissed by the upload callbacks.
     */
    Dialog progressDialog;

    // Activity buttons
    Button shareButton;
    ImageButton backButton;
    Button colorButton;

    // Other UI
    ProgressBar loadingProgressBar;
    NestedScrollView scrollView;
    LinearLayout colorLayout;
    RecyclerView listView;
    RecyclerView listView2;
    RecyclerView favouritesListView;
    TextView boardTitle;
    RelativeLayout boardLayout;
    RelativeLayout boardCardLayout;
    LinearLayout imagesLayout;
    LinearLayout navigationLayout;
    TextView navigationTitle;
    TabLayout tabs;
    EditText titleEdit;
    EditText subtitleEdit;
    ImageView imageSlot1;
    ImageView imageSlot2;
    ImageView imageSlot3;
    ImageView imageSlot4;
    ImageView imageSlot5;
    ImageView imageSlot6;
    ImageView imageSlot7;
    ImageView imageSlot8;
    ImageView imageSlot9;
    ImageView imageSlot10;
    final ArrayList<Target> moodboardImageTargets = new ArrayList<>();
    /**
     * Picasso keeps only weak references to Target objects, so each pending loader is held here
     * until its onBitmapLoaded or onBitmapFailed removes it. Without this list a target could be
     * garbage collected before its image arrives, and the slot would never be painted.
     */
    final ArrayList<Target> moodboardPendingTargets = new ArrayList<>();
    /**
     * Set by pickImageForSlot and read later by the color button and onActivityResult. Those run
     * only after the user has tapped a slot.
     */
    ImageView selectedImageView;
    /**
     * One-based slot number from 1 to 10 of the tapped image; callers subtract one to index
     * boardItems.
     */
    int selectedSlot;
    CardView boardCard;
    CardView imagesCard;
    ColorPickerView colorPicker;
    /**
     * Created in bindViews on the main thread and used only to debounce the load-more request.
     */
    Handler handler;

    // Analytics
    FirebaseAnalytics mFirebaseAnalytics;

    // Listeners
    ListenerRegistration favouritesListener;
    /**
     * Both registrations are kept so that onDestroy can detach the two snapshot listeners.
     */
    ListenerRegistration moodboardListener;

    /**
     * Pages the feed in batches of at most 50, starting at the first index not yet shown and
     * alternating items between the left and right column. With 120 items, the first call copies
     * items 0 to 49 (25 per column), the second copies 50 to 99, and the third copies 100 to 119
     * (10 per column). After that the columns hold the full list and nothing happens. The method
     * also does nothing while any list is still null, that is, before fetchInspirationList has
     * completed.
     */
    public void loadMoreInspiration(){
        if ( firstListItems != null && secondListItems != null && allInspirationItems != null && firstListItems.size() + secondListItems.size() < allInspirationItems.size() ) {
            int count = 0;
            // The loop runs to the end of the list but adds only while count is under 50. Even
            // counts go to the left column, so the left column receives the first item of each
            // batch.
            for (int i = firstListItems.size() + secondListItems.size(); i < allInspirationItems.size(); i++) {
                if (count < 50) {
                    if (count % 2 == 0) {
                        firstListItems.add(allInspirationItems.get(i));
                    } else {
                        secondListItems.add(allInspirationItems.get(i));
                    }
                    count++;
                }
            }
            // The adapters are refreshed only when at least one item was added.
            updateListAdapters();
        }
    }

    /**
     * Reads the shared inspiration/list document once and, on success, stores its "list" array as
     * the full feed and shows the first batch. The three lists are reset to empty before the
     * result is checked, so a failed or missing document leaves the feed empty.
     */
    public void fetchInspirationList() {
        // Fetch inspiration
        DocumentReference docRef = db.collection( "inspiration" ).document( "list" );
        docRef.get().addOnCompleteListener( new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete( @NonNull Task<DocumentSnapshot> task ) {
                allInspirationItems = new ArrayList<>();
                firstListItems = new ArrayList<>();
                secondListItems = new ArrayList<>();
                if ( task.isSuccessful() ) {
                    DocumentSnapshot document = task.getResult();
                    if ( document.exists() ) {
                        // The spinner is hidden only when the document exists; on a failure or a
                        // missing document it stays visible.
                        loadingProgressBar.setVisibility( View.GONE );
                        // The cast expects "list" to hold an array of strings. A missing field
                        // yields null, which makes loadMoreInspiration skip.
                        allInspirationItems = (List<String>)document.getData().get( "list" );
                        loadMoreInspiration();
                    } else {
                        com.mivedor.wedding.planner.organizer.DebugLog.logDebug( logTag, "No such document" );
                    }
                } else {
                    com.mivedor.wedding.planner.organizer.DebugLog.logDebug( logTag, "get failed with " + task.getException() );
                }
            }
        });
    }

    /**
     * Entry point for a tap on a board slot. It always remembers the slot and its view, but opens
     * the edit menu only when userId is 2 or 3 and the slot is one of the first seven; taps on
     * slots 8 to 10 do nothing more. The menu choices lead on to onActivityResult for a gallery
     * image, to the favourites strip, or to the color picker that the color button confirms.
     */
    public void pickImageForSlot( int slot, ImageView imageView ) {
        selectedSlot = slot;
        selectedImageView = imageView;
        if ( ( userId == 2 || userId == 3 ) && slot <= 7 ) {
            // Ask for permission and present sheet to change the mood board
            if ( ContextCompat.checkSelfPermission( Inspiration.this, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED && ( android.os.Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission( Inspiration.this, Manifest.permission.READ_MEDIA_IMAGES ) != PackageManager.PERMISSION_GRANTED  ) ) {
                // The system prompt is requested only while the askedForPhotoPermission value is
                // 0. Once it is 1, every tap without permission shows the helper's dialog instead,
                // because a repeated request after a refusal may not show any prompt.
                if ( ( appHelper.getEventInt( "askedForPhotoPermission", getBaseContext() ) == 0 ) ) {
                    // Ask for permission
                    if ( android.os.Build.VERSION.SDK_INT < 33 ) {
                        // Request permission from the user
                        ActivityCompat.requestPermissions( Inspiration.this,
                                new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
                                101 );
                        // Save the fact that you've asked for permission
                        appHelper.putEventInt( "askedForPhotoPermission", 1, getBaseContext() );
                    } else {
                        // Save the fact that you've asked for permission
                        appHelper.putEventInt( "askedForPhotoPermission", 1, getBaseContext() );
                        // The flag is stored before the request, so a thrown exception still
                        // counts as asked. The fallback opens the manage media settings screen
                        // with request code 101, which onActivityResult ignores.
                        try {
                            // Request permission from the user
                            ActivityCompat.requestPermissions( Inspiration.this,
                                    new String[]{ Manifest.permission.READ_MEDIA_IMAGES },
                                    101 );
                        } catch ( Exception exc ) {
                            com.mivedor.wedding.planner.organizer.DebugLog.logInfo( logTag, "media 8 exc:" + exc );
                            Intent intent = new Intent();
                            intent.setAction( Settings.ACTION_REQUEST_MANAGE_MEDIA );
                            startActivityForResult( intent, 101 );
                        }
                    }
                } else {
                    appHelper.showPhotoPermissionDialog( this );
                }
            } else {
                // The order of these three entries fixes the positions handled below: 0 is the
                // gallery, 1 is favourites and 2 is a color.
                ArrayList<String> menuItems = new ArrayList<>();
                menuItems.add( getResources().getString( R.string.Upload_from_the_gallery ) );
                menuItems.add( getResources().getString( R.string.Change_to_other_favorite ) );
                menuItems.add( getResources().getString( R.string.Change_to_a_color ) );
                new ActionSheet( Inspiration.this, menuItems )
                        .setTitle( getResources().getString( R.string.Change ) )
                        .setCancelText( getString( R.string.Cancel ) )
                        .setTitleColor( Color.argb( 255, 170, 170, 170 ) )
                        .setCancelColor( Color.argb( 255, 21, 125, 249 ) )
                        .setItemColor( Color.argb( 255, 21, 125, 249 ) )
                        .setTitleFont( R.font.regular )
                        .setItemFont( R.font.regular )
                        .setCancelFont( R.font.demi )
                        .show( new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected ( String text, int position ) {
                                // A gallery pick first tries the media store pick action and, if
                                // no activity handles it, falls back to a generic image chooser.
                                // Both use request code 1, so onActivityResult handles the result
                                // as an image. The favourites strip and the color picker are
                                // hidden so that only one editor is visible.
                                if ( position == 0 ) {
                                    try {
                                        Intent galleryIntent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
                                        startActivityForResult( galleryIntent, 1 );
                                    } catch ( ActivityNotFoundException exc ) {
                                        com.mivedor.wedding.planner.organizer.DebugLog.logInfo( logTag, "media 4:" + exc );
                                        Intent pickIntent = new Intent();
                                        pickIntent.setType("image/*");
                                        pickIntent.setAction( Intent.ACTION_GET_CONTENT );
                                        startActivityForResult( Intent.createChooser( pickIntent, getResources().getString( R.string.Upload_from_the_gallery ) ), 1 );
                                    }
                                    colorLayout.setVisibility( View.GONE );
                                    favouritesListView.setVisibility( View.GONE );
                                } else if ( position == 1 ) {
                                    favouritesListView.setVisibility( View.VISIBLE );
                                    // Posting the scroll defers it until after layout, so the
                                    // newly visible strip already has a height and getBottom
                                    // includes it.
                                    scrollView.post( new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.smoothScrollTo( 0, scrollView.getBottom() );
                                        }
                                    } );
                                    colorLayout.setVisibility( View.GONE );
                                } else if ( position == 2 ) {
                                    colorLayout.setVisibility( View.VISIBLE );
                                    // If the slot currently holds a color, the picker starts at
                                    // that color. The stored value has no '#', so one is added
                                    // before parsing.
                                    if ( boardItems.get( selectedSlot - 1 ).get( "type" ) != null && boardItems.get( selectedSlot - 1 ).get( "type" ).toString().equals( "color" ) ) {
                                        colorPicker.setColor( Color.parseColor( "#" + boardItems.get( selectedSlot - 1 ).get( "color" ).toString() ), true );
                                    }
                                    scrollView.post( new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.smoothScrollTo( 0, scrollView.getBottom() );
                                        }
                                    } );
                                    favouritesListView.setVisibility( View.GONE );
                                }
                            }
                        } );
            }
        }
    }

    /**
     * Creates the favourites adapter on first use and attaches it. Later calls post the refresh to
     * the list's message queue, so it runs on the main thread after any pending layout.
     */
    public void updateFavouritesAdapter() {
        if ( favouritesAdapter == null ) {
            favouritesAdapter = new com.mivedor.wedding.planner.organizer.Inspiration.FavouriteAdapter( this, favourites );
            try {
                favouritesListView.setAdapter( favouritesAdapter );
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            favouritesListView.post(new Runnable() {
                @Override
                public void run() {
                    favouritesAdapter.updateImages( favourites );
                }
            });
        }
    }

    /**
     * Keeps both column adapters in step with the column lists. On later calls a column with 25 or
     * fewer items is handed over with setItems, and a larger one goes through appendItems; either
     * way the whole column list is passed.
     */
    public void updateListAdapters() {
        if ( listAdapter == null ) {
            listAdapter = new com.mivedor.wedding.planner.organizer.Inspiration.InspirationAdapter( this, firstListItems );
            try {
                listView.setAdapter( listAdapter );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        } else {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // With 50-item batches split evenly, 25 is the size of a column after the
                    // first batch. After the second batch a column holds 50 items and takes the
                    // append path.
                    if ( firstListItems.size() <= 25 ) {
                        listAdapter.setItems( firstListItems );
                    } else {
                        listAdapter.appendItems( firstListItems );
                    }
                }
            });
        }
        if ( listAdapter2 == null ) {
            listAdapter2 = new com.mivedor.wedding.planner.organizer.Inspiration.InspirationAdapter( this, secondListItems );
            try {
                listView2.setAdapter( listAdapter2 );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        } else {
            listView2.post(new Runnable() {
                @Override
                public void run() {
                    if ( secondListItems.size() <= 25 ) {
                        listAdapter2.setItems( secondListItems );
                    } else {
                        listAdapter2.appendItems( secondListItems );
                    }
                }
            });
        }
    }

    /**
     * Paints every board slot. When a stored board list exists, each entry decides its slot:
     * "image" loads its URL, "color" fills a solid background, and an untyped entry in the first
     * seven slots takes the next unused favourite, otherwise it turns light grey. Without a board
     * list, the first seven slots are filled from favourites by position. The method ends by
     * refreshing the favourites strip, so favourites should be assigned before it runs.
     */
    public void loadBoardImages() {
        int iterator = 0;
        Resources resources = getResources();

        if ( boardItems != null && boardItems.size() > 0 ) {
            for ( int i = 0; i < boardItems.size(); i++ ) {
                // Get imageView for current slot
                ImageView imageView = (ImageView)findViewById( resources.getIdentifier( "imageView" + ( i + 1 ), "id", getBaseContext().getPackageName() ) );
                if ( boardItems.get( i ).get( "type" ) != null && boardItems.get( i ).get( "type" ).toString().equals( "image" ) ) {
                    // The target captures imageView, so each callback paints the slot it was
                    // created for, even when other loads finish first.
                    Target loadtarget = new Target() {
                        @Override
                        public void onBitmapLoaded( Bitmap bitmap, Picasso.LoadedFrom from ) {
                            // Load the image
                            Drawable d = new BitmapDrawable( getResources(), bitmap );
                            imageView.setImageDrawable( d );
                            if ( moodboardPendingTargets != null ) {
                                moodboardPendingTargets.remove( this );
                            }
                        }

                        @Override
                        public void onBitmapFailed( Exception e, Drawable errorDrawable ) {
                            // Get drawable of emptyphotolarge
                            int drawableResourceId = getResources().getIdentifier("emptyphotolarge", "drawable", getPackageName());
                            try {
                                Drawable drawable = getResources().getDrawable(drawableResourceId);
                                // Set the drawable of emptyphotolarge to current imageView
                                imageView.setImageDrawable(drawable);
                            } catch (OutOfMemoryError exc) {
                                com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "bitmap failed e:" + exc);
                            }
                            if ( moodboardPendingTargets != null ) {
                                moodboardPendingTargets.remove( this );
                            }
                        }

                        @Override
                        public void onPrepareLoad( Drawable placeHolderDrawable ) {}
                    };
                    if ( moodboardPendingTargets != null ) {
                        moodboardPendingTargets.add( loadtarget );
                    }
                    // "image" must be present whenever the type is "image"; it holds the download
                    // URL written by onActivityResult.
                    Picasso.get().load( boardItems.get( i ).get( "image" ).toString() ).into( loadtarget );
                } else if ( boardItems.get( i ).get( "type" ) != null && boardItems.get( i ).get( "type" ).toString().equals( "color" ) ) {
                    com.mivedor.wedding.planner.organizer.DebugLog.logInfo( logTag, "i:" + i + " color:" + boardItems.get( i ).get( "color" ).toString() );
                    // The drawable is cleared so the background color shows, because an ImageView
                    // draws its drawable over its background.
                    imageView.setImageDrawable( null );
                    imageView.setBackgroundColor( Color.parseColor( "#" + boardItems.get( i ).get( "color" ).toString() ) );
                } else {
                    // iterator counts the favourites already used by empty slots, so they are
                    // taken in order. For example, with slot 1 a color and slots 2 and 3 empty,
                    // slot 2 gets favourites[0] and slot 3 gets favourites[1]. Empty slots from
                    // the eighth on always turn grey.
                    if ( i < 7 && favourites != null && favourites.size() > iterator ) {
                        Target loadtarget = new Target() {
                            @Override
                            public void onBitmapLoaded( Bitmap bitmap, Picasso.LoadedFrom from ) {
                                // Load the image
                                Drawable d = new BitmapDrawable( getResources(), bitmap );
                                imageView.setImageDrawable( d );
                                if ( moodboardPendingTargets != null ) {
                                    moodboardPendingTargets.remove( this );
                                }
                            }

                            @Override
                            public void onBitmapFailed( Exception e, Drawable errorDrawable ) {
                                // Get drawable of emptyphotolarge
                                int drawableResourceId = getResources().getIdentifier("emptyphotolarge", "drawable", getPackageName());
                                try {
                                    Drawable drawable = getResources().getDrawable(drawableResourceId);
                                    // Set the drawable of emptyphotolarge to current imageView
                                    imageView.setImageDrawable(drawable);
                                } catch (OutOfMemoryError exc) {
                                    com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "bitmap failed e:" + exc);
                                }
                                if ( moodboardPendingTargets != null ) {
                                    moodboardPendingTargets.remove( this );
                                }
                            }

                            @Override
                            public void onPrepareLoad( Drawable placeHolderDrawable ) {}
                        };
                        if ( moodboardPendingTargets != null ) {
                            moodboardPendingTargets.add( loadtarget );
                        }
                        Picasso.get().load( favourites.get( iterator ) ).into( loadtarget );
                        iterator += 1;
                    } else {
                        imageView.setImageDrawable( null );
                        imageView.setBackgroundColor( Color.parseColor( "#efeff1" ) );
                    }
                }
            }
        } else {
            // Fallback used when boardItems is null or empty. Only the first seven slots are
            // touched, and a slot without a matching favourite keeps whatever it showed before.
            for ( int i = 0; i < 7; i++ ) {
                // Get imageView for current slot
                ImageView imageView = findViewById( resources.getIdentifier( "imageView" + ( i + 1 ), "id", getBaseContext().getPackageName() ) );
                if ( favourites != null && favourites.size() > i ) {
                    Target loadtarget = new Target() {
                        @Override
                        public void onBitmapLoaded( Bitmap bitmap, Picasso.LoadedFrom from ) {
                            // Load the image
                            Drawable d = new BitmapDrawable( getResources(), bitmap );
                            imageView.setImageDrawable( d );
                            if ( moodboardPendingTargets != null ) {
                                moodboardPendingTargets.remove( this );
                            }
                        }

                        @Override
                        public void onBitmapFailed( Exception e, Drawable errorDrawable ) {
                            // Get drawable of emptyphotolarge
                            int drawableResourceId = getResources().getIdentifier("emptyphotolarge", "drawable", getPackageName());
                            try {
                                Drawable drawable = getResources().getDrawable(drawableResourceId);
                                // Set the drawable of emptyphotolarge to current imageView
                                imageView.setImageDrawable(drawable);
                            } catch (OutOfMemoryError exc) {
                                com.mivedor.wedding.planner.organizer.DebugLog.logInfo(logTag, "bitmap failed e:" + exc);
                            }
                            if ( moodboardPendingTargets != null ) {
                                moodboardPendingTargets.remove( this );
                            }
                        }

                        @Override
                        public void onPrepareLoad( Drawable placeHolderDrawable ) {}
                    };
                    if ( moodboardPendingTargets != null ) {
                        moodboardPendingTargets.add( loadtarget );
                    }
                    Picasso.get().load( favourites.get( i ) ).into( loadtarget );
                }
            }
        }
        updateFavouritesAdapter();
    }

    /**
     * Looks up all views and wires their listeners. It must run before onCreate uses
     * loadingProgressBar, titleEdit, subtitleEdit or tabs, because those fields are set only here.
     */
    public void bindViews() {
        // Navigation bar
        navigationLayout = (LinearLayout)findViewById( R.id.navigation );
        navigationTitle = (TextView)findViewById( R.id.navigationTitle );
        backButton = (ImageButton)findViewById( R.id.backButton );
        backButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                finish();
            }
        });

        // Scrollview
        scrollView = findViewById( R.id.scrollView );
        // new Handler() binds to the looper of the creating thread, which is the main thread here,
        // so posted load-more calls run on the UI thread.
        handler = new Handler();
        scrollView.setOnScrollChangeListener( new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange( NestedScrollView view, int scrollX, final int scrollY, int oldScrollX, int oldScrollY ) {
                // Fires when the scroll position is within 1000 pixels of the end. With content
                // 5000 pixels tall and a 1000-pixel viewport, any scrollY of 3000 or more
                // qualifies. Many scroll events arrive in that zone, so each one clears the
                // pending call and schedules a new one; loadMoreInspiration therefore runs once,
                // 100 ms after the last qualifying event.
                if (scrollY >= view.getChildAt( 0 ).getMeasuredHeight() - view.getMeasuredHeight() - 1000 ) {
                    // Load more inspiration
                    handler.removeCallbacksAndMessages( null );
                    handler.postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            loadMoreInspiration();
                        }
                    }, 100 );
                }
            }
        });

        // Tabs
        tabs = (TabLayout)findViewById( R.id.tabs );

        // Recycler views
        listView = (RecyclerView)findViewById( R.id.listView );
        listView.setVerticalScrollBarEnabled( false );
        listView.setLayoutManager( layoutManager );

        listView2 = (RecyclerView)findViewById( R.id.listView2 );
        listView2.setVerticalScrollBarEnabled( false );
        listView2.setLayoutManager( layoutManager2 );

        // Moodboard layout
        boardLayout = (RelativeLayout)findViewById( R.id.boardLayout );

        // Share button
        shareButton = (Button)findViewById( R.id.shareButton );
        shareButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Permission is requested on API 23 to 28 when write access is missing. On API 29
                // and above, or below 23, the code goes straight to sharing.
                if ( ( Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission( Inspiration.this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) && Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33 ) {
                    // Ask for permission and open settings
                    if ( Build.VERSION.SDK_INT > 30 && android.os.Build.VERSION.SDK_INT < 33 ) {
                        try {
                            Intent intent = new Intent( Settings.ACTION_REQUEST_MANAGE_MEDIA );
                            intent.addCategory( Intent.CATEGORY_DEFAULT );
                            intent.setData( Uri.parse( String.format( "package:%s", getApplicationContext().getPackageName() ) ) );
                            startActivityForResult( intent, 101 );
                        } catch ( Exception e ) {
                            Intent intent = new Intent();
                            intent.setAction( Settings.ACTION_REQUEST_MANAGE_MEDIA );
                            startActivityForResult( intent, 101 );
                        }
                    } else {
                        // Request the permission
                        ActivityCompat.requestPermissions( Inspiration.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                101 );
                    }
                } else {
                    // Save the image on device and open sharing sheet
                    titleEdit.clearFocus();
                    subtitleEdit.clearFocus();
                    // Focus is cleared first so that no cursor or highlight is captured. The
                    // background is painted white because JPEG has no alpha channel, and
                    // transparent areas of the card would otherwise not come out white.
                    boardCardLayout.setBackgroundColor( Color.parseColor( "#ffffff" ) );
                    boardCardLayout.setDrawingCacheEnabled( true );
                    // getDrawingCache renders the view into a bitmap only while the cache is
                    // enabled. The bitmap is written to disk before the cache is disabled below,
                    // because disabling it can release that bitmap.
                    Bitmap cachedBitmap = boardCardLayout.getDrawingCache();
                    // Store the screenshot in the cache directory
                    try {
                        // The target is always cache/images/moodboard.jpg, so each share
                        // overwrites the previous snapshot.
                        File file = new File( getCacheDir(), "images" );
                        //create folder if not exist
                        file.mkdirs();
                        FileOutputStream mFileOutputStream = new FileOutputStream( file + "/moodboard.jpg" );
                        // use the compress method on the BitMap object to write image to the OutputStream
                        cachedBitmap.compress( Bitmap.CompressFormat.JPEG, 85, mFileOutputStream );
                        mFileOutputStream.close();
                    } catch ( IOException e ) {
                        // Alert user something went wrong
                        e.printStackTrace();
                        appHelper.showAlertToast( getResources().getString( R.string.An_error_has_occurred ), getBaseContext() );
                        // Try to release some resources
                        System.gc();
                        // On a write error the method returns before sharing, so no chooser is
                        // opened.
                        return;
                    }
                    //set back the color of card view
                    boardCardLayout.setBackgroundColor( 0x00000000 );
                    boardCardLayout.setDrawingCacheEnabled( false );
                    // Share the screenshot
                    File imagePath = new File( getCacheDir(), "images" );
                    File newFile = new File( imagePath, "moodboard.jpg" );
                    // The authority string must match a FileProvider declared for the app whose
                    // paths cover cache/images; otherwise getUriForFile throws.
                    Uri contentUri = FileProvider.getUriForFile( getBaseContext(), "com.mivedor.wedding.planner.organizer", newFile );
                    if ( contentUri != null ) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction( Intent.ACTION_SEND );
                        shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION ); // temp permission for receiving app to read this file
                        // The MIME type comes from the provider, which derives it from the .jpg
                        // extension.
                        shareIntent.setDataAndType( contentUri, getContentResolver().getType( contentUri ) );
                        shareIntent.putExtra( Intent.EXTRA_STREAM, contentUri );
                        startActivity( Intent.createChooser( shareIntent, getResources().getString( R.string.Share ) ) );
                        // Firebase analytics
                        mFirebaseAnalytics.logEvent( "moodboard_shared", null );
                        mFirebaseAnalytics.setUserProperty("Moodboard_shared", "Yes" );
                    }
                    //release the boardCard
                    boardCard.setDrawingCacheEnabled(false);
                }
            }
        });

        // Shareable card
        boardTitle = (TextView)findViewById( R.id.boardTitle );
        boardCardLayout = (RelativeLayout)findViewById( R.id.cardViewRelativeLayout );
        boardCard = (CardView)findViewById( R.id.cardView );
        imagesCard = (CardView)findViewById( R.id.cardViewImages );
        // Clipping both views to their outlines makes the child images follow the rounded card
        // shape, and the shared snapshot captures that shape too.
        imagesCard.setClipToOutline( true );
        imagesLayout = (LinearLayout) findViewById( R.id.cardViewLinearLayout );
        imagesLayout.setClipToOutline( true );
        titleEdit = (EditText)findViewById( R.id.titleEditText );
        titleEdit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                if ( actionId == EditorInfo.IME_ACTION_DONE ) {
                    // Pressing Done writes both title and subtitle with merge, so the stored slot
                    // list is left untouched. Returning false lets the default Done handling run
                    // as well.
                    Map<String, Object> updateData = new HashMap<String, Object>() {{
                        put( "title", titleEdit.getText().toString() );
                        put( "subtitle", subtitleEdit.getText().toString() );
                    }};
                    db.collection( "events" ).document( "event" + eventNumber ).collection( "inspiration" ).document( "board" ).set( updateData, SetOptions.merge() )
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess( Void aVoid ) {
                                    // Firebase analytics
                                    mFirebaseAnalytics.logEvent( "moodboard_changed", null );
                                    mFirebaseAnalytics.setUserProperty("Moodboard_changed", "Yes" );
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure( Exception e ) {
                                    com.mivedor.wedding.planner.organizer.DebugLog.logWarning( logTag, "Error updating document", e);
                                }
                            });
                }
                return false;
            }
        });
        subtitleEdit = (EditText)findViewById( R.id.subtitleEditText );
        subtitleEdit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                if ( actionId == EditorInfo.IME_ACTION_DONE ) {
                    // Same save as the title field, so the pair is always written together
                    // whichever field the user finishes in.
                    Map<String, Object> updateData = new HashMap<String, Object>() {{
                        put( "title", titleEdit.getText().toString() );
                        put( "subtitle", subtitleEdit.getText().toString() );
                    }};
                    db.collection( "events" ).document( "event" + eventNumber ).collection( "inspiration" ).document( "board" ).set( updateData, SetOptions.merge() )
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess( Void aVoid ) {
                                    // Firebase analytics
                                    mFirebaseAnalytics.logEvent( "moodboard_changed", null );
                                    mFirebaseAnalytics.setUserProperty("Moodboard_changed", "Yes" );
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure( Exception e ) {
                                    com.mivedor.wedding.planner.organizer.DebugLog.logWarning( logTag, "Error updating document", e);
                                }
                            });
                }
                return false;
            }
        });
        // These fields hold the ten slot views. Each click listener passes its one-based slot
        // number, which must agree with the imageView<n> id that loadBoardImages looks up.
        imageSlot1 = (ImageView)findViewById( R.id.imageView1 );
        imageSlot2 = (ImageView)findViewById( R.id.imageView2 );
        imageSlot3 = (ImageView)findViewById( R.id.imageView3 );
        imageSlot4 = (ImageView)findViewById( R.id.imageView4 );
        imageSlot5 = (ImageView)findViewById( R.id.imageView5 );
        imageSlot6 = (ImageView)findViewById( R.id.imageView6 );
        imageSlot7 = (ImageView)findViewById( R.id.imageView7 );
        imageSlot8 = (ImageView)findViewById( R.id.imageView8 );
        imageSlot9 = (ImageView)findViewById( R.id.imageView9 );
        imageSlot10 = (ImageView)findViewById( R.id.imageView10 );
        imageSlot1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                pickImageForSlot( 1, imageSlot1 );
            }
        });
        imageSlot2.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                pickImageForSlot( 2, imageSlot2 );
            }
        });
        imageSlot3.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                pickImageForSlot( 3, imageSlot3 );
            }
        });
        imageSlot4.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                pickImageForSlot( 4, imageSlot4 );
            }
        });
        imageSlot5.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                pickImageForSlot( 5, imageSlot5 );
            }
        });
        imageSlot6.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                pickImageForSlot( 6, imageSlot6 );
            }
        });
        imageSlot7.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                pickImageForSlot( 7, imageSlot7 );
            }
        });
        imageSlot8.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                pickImageForSlot( 8, imageSlot8 );
            }
        });
        imageSlot9.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                pickImageForSlot( 9, imageSlot9 );
            }
        });
        imageSlot10.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                pickImageForSlot( 10, imageSlot10 );
            }
        });

        // Color picker
        colorLayout = (LinearLayout)findViewById( R.id.colorLayout );
        colorPicker = (ColorPickerView)findViewById( R.id.colorPickerView );
        colorButton = (Button)findViewById( R.id.colorButton );
        colorButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // getSelectedColor returns an ARGB int. toHexString gives eight digits for an
                // opaque color, and dropping the first two removes the alpha byte: 0xFFED819E
                // becomes "ed819e", which is stored without '#'.
                String hexColor = Integer.toHexString( colorPicker.getSelectedColor() ).substring( 2 );
                selectedImageView.setImageDrawable( null );
                selectedImageView.setBackgroundColor( Color.parseColor( "#" + hexColor ) );
                Map<String, Object> slotData = new HashMap<>();
                slotData.put( "type", "color" );
                slotData.put( "color", hexColor );
                // selectedSlot must already have been set by a slot tap, and boardItems must have
                // an entry at selectedSlot minus one. The local view is updated at once rather
                // than waiting for the snapshot listener.
                boardItems.set( selectedSlot - 1, slotData );
                Map<String, Object> docData = new HashMap<String, Object>() {{
                    put( "list", boardItems );
                    put( "title", titleEdit.getText().toString() );
                    put( "subtitle", subtitleEdit.getText().toString() );
                }};
                // The whole board list is written along with the title and subtitle, so the
                // document carries every slot. Firestore also delivers local writes to the board
                // snapshot listener, which then repaints from the saved list.
                db.collection( "events" ).document( "event" + eventNumber ).collection( "inspiration" ).document( "board" ).set( docData, SetOptions.merge() )
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess( Void aVoid ) {
                                // Firebase analytics
                                mFirebaseAnalytics.logEvent( "moodboard_changed", null );
                                mFirebaseAnalytics.setUserProperty("Moodboard_changed", "Yes" );
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure( Exception e ) {
                                com.mivedor.wedding.planner.organizer.DebugLog.logWarning( logTag, "Error updating document", e);
                            }
                        });
                colorLayout.setVisibility( View.GONE );
            }
        });

        // Favourites
        favouritesListView = (RecyclerView)findViewById( R.id.favouritesListView );
        favouritesListView.setHorizontalScrollBarEnabled( false );
        favouritesListView.setLayoutManager( layoutManagerFavourites );

        // Loading progressbar
        loadingProgressBar = (ProgressBar)findViewById( R.id.loadingPB );

        // Set fonts
        appHelper.setFont( shareButton, "demi", getBaseContext() );
        appHelper.setFont( boardTitle, "regular", getBaseContext() );
        appHelper.setFont( titleEdit, "recoleta-m", getBaseContext() );
        appHelper.setFont( subtitleEdit, "regular", getBaseContext() );
        appHelper.setFont( colorButton, "demi", getBaseContext() );

        // Set corner radius
        appHelper.setRoundedButton( shareButton, 10 );
        appHelper.setRoundedButton( colorButton, 15 );
        
        // Tabs
        appHelper.setTabFonts( tabs, getBaseContext() );
        appHelper.setTabColors( tabs, getBaseContext() );
        // The tabs are rebuilt from scratch so their positions are fixed: 0 is Inspiration and 1
        // is Mood Board. onResume and the selection listener both rely on these positions.
        tabs.removeAllTabs();
        TabLayout.Tab tab = tabs.newTab();
        tab.setText( R.string.Inspiration );
        tabs.addTab(tab);
        tab = tabs.newTab();
        tab.setText( R.string.Mood_Board );
        tabs.addTab(tab);
        tabs.getTabAt( 0 ).select();
        // Each tab gets a custom TextView so its font can be set. The tab selected at build time,
        // position 0, uses the selected layout.
        for ( int i = 0; i < tabs.getTabCount(); i++ ) {
            TextView textView;
            if ( tabs.getSelectedTabPosition() == i ) {
                textView = (TextView)LayoutInflater.from( getBaseContext() ).inflate( R.layout.tab_textview_selected, null );
                appHelper.setFont( textView, "demi", getBaseContext() );
            } else {
                textView = (TextView)LayoutInflater.from( getBaseContext() ).inflate( R.layout.tab_textview_notselected, null );
                appHelper.setFont( textView, "regular", getBaseContext() );
            }
            tabs.getTabAt( i ).setCustomView( textView );
        }
        // The listener is added after tab 0 is selected, so the initial styling comes from the
        // layouts inflated above. On each change it restyles every tab (dark demi text for the
        // selected tab, light grey regular text for the rest) and then switches between the feed
        // columns and the board.
        tabs.addOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // For each tab
                for ( int i = 0; i < tabs.getTabCount(); i++ ) {
                    if ( tabs.getTabAt( i ).getCustomView() != null ) {
                        // Get textview
                        TextView textView = (TextView)tabs.getTabAt( i ).getCustomView();
                        if ( textView != null ) {
                            // The tab at this index is selected
                            if ( tabs.getSelectedTabPosition() == i ) {
                                textView.setTextColor( getBaseContext().getResources().getColor( R.color.darkText ) );
                                appHelper.setFont( textView, "demi", getBaseContext() );
                            } else { // The tab at this index is not selected
                                textView.setTextColor( getBaseContext().getResources().getColor( R.color.lightGray ) );
                                appHelper.setFont( textView, "regular", getBaseContext() );
                            }
                        }
                    }
                }
                // Position 0 shows both feed columns; any other position shows the board layout.
                if ( tabs.getSelectedTabPosition() == 0 ) {
                    boardLayout.setVisibility( View.GONE );
                    listView.setVisibility( View.VISIBLE );
                    listView2.setVisibility( View.VISIBLE );
                } else {
                    listView.setVisibility( View.GONE );
                    listView2.setVisibility( View.GONE );
                    boardLayout.setVisibility( View.VISIBLE );
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    /**
     * Any result that is not a cancel is treated as a picked image, except results from
     * permission or settings screens sent with request code 101.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Request code 101 comes from the permission and settings requests, and code 1 from the
        // gallery pick. A cancelled pick leaves the slot unchanged.
        if ( requestCode != 101 && resultCode != RESULT_CANCELED ) {
            final Bitmap imageb = ImagePicker.getImageFromResult( this, resultCode, data );
            Bitmap imageToUpload = appHelper.scaleBitmap( imageb, 600, 600 );
            // The scaled image appears in the slot at once. Touches are then blocked and a loading
            // dialog is shown until the upload chain finishes.
            selectedImageView.setImageBitmap( imageToUpload );
            progressDialog = new Dialog( this );
            appHelper.blockTouches( getWindow() );
            appHelper.showLoadingDialog( getResources().getString( R.string.Loading ), progressDialog, getBaseContext() );
            // The storage path depends on the event and the slot: eventNumber "5" and slot 3 give
            // events/event5/inspiration/3.jpg. A new upload for the same slot therefore replaces
            // the old file.
            final String path = "events/event" + eventNumber + "/inspiration/" + selectedSlot + ".jpg";
            final StorageReference spaceRef = storageRef.child( path );
            // Create a ContextWrapper object
            ContextWrapper contextWrapper = new ContextWrapper( getApplicationContext() );
            // Create a directory
            File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
            // Create a file
            File finalImgFile = new File( directory, "profile.jpg" );
            // Get the file output stream
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(finalImgFile);
                // Compress the bitmap and save in jpg format
                imageToUpload.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            } catch ( Exception e ) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The content type is set explicitly so that the stored object is described as an
            // image.
            StorageMetadata metadata = new StorageMetadata.Builder().setContentType( "image/jpg" ).build();
            UploadTask uploadTask = spaceRef.putFile( Uri.fromFile( new File( finalImgFile.getAbsolutePath() ) ), metadata );
            // Requests the download URL after the upload. On failure the loading UI is released
            // here and the exception is rethrown, which makes the chained task fail and reach the
            // else branch of the completion listener.
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task )
                        throws Exception {
                    if ( task.isSuccessful() ) {
                        return spaceRef.getDownloadUrl();
                    } else {
                        progressDialog.dismiss();
                        appHelper.unblockTouches( getWindow() );
                        appHelper.showImageUploadError( getBaseContext() );
                        com.mivedor.wedding.planner.organizer.DebugLog.logWarning( logTag, "Error updating document", task.getException() );
                    }
                    // Handle failures
                    throw task.getException();
                }
            })
            .addOnCompleteListener( new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task ) {
                    if ( task.isSuccessful() ) {
                        com.mivedor.wedding.planner.organizer.DebugLog.logInfo( logTag, "metadata: " + task.getResult() );
                        final String downloadUri = task.getResult().toString();
                        // The slot becomes a new image entry holding the download URL. It is a new
                        // map, so the shared empty map in emptyBoardItems is not altered.
                        Map<String, Object> slotData = new HashMap<String, Object>() {{
                            put( "type", "image" );
                            put( "image", downloadUri );
                        }};
                        boardItems.set( selectedSlot - 1, slotData );
                        Map<String, Object> docData = new HashMap<String, Object>() {{
                            put( "list", boardItems );
                            put( "title", titleEdit.getText().toString() );
                            put( "subtitle", subtitleEdit.getText().toString() );
                        }};
                        // The full board is written with merge, and the dialog is dismissed and
                        // touches unblocked only when that write succeeds or fails.
                        db.collection( "events" ).document( "event" + eventNumber ).collection( "inspiration" ).document( "board" ).set( docData, SetOptions.merge() )
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess( Void aVoid ) {
                                        progressDialog.dismiss();
                                        appHelper.unblockTouches( getWindow() );
                                        appHelper.showSuccessMessage( getBaseContext() );
                                        // Firebase analytics
                                        mFirebaseAnalytics.logEvent( "moodboard_changed", null );
                                        mFirebaseAnalytics.setUserProperty("Moodboard_changed", "Yes" );
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure( Exception e ) {
                                        progressDialog.dismiss();
                                        appHelper.unblockTouches( getWindow() );
                                        appHelper.showImageUploadError( getBaseContext() );
                                        com.mivedor.wedding.planner.organizer.DebugLog.logWarning( logTag, "Error updating document", e);
                                    }
                                });
                    } else {
                        // Handle failures
                        progressDialog.dismiss();
                        appHelper.unblockTouches( getWindow() );
                        appHelper.showImageUploadError( getBaseContext() );
                        com.mivedor.wedding.planner.organizer.DebugLog.logWarning( logTag, "Error updating document", task.getException() );
                    }
                }
            });
        }
    }

    /**
     * Order matters here. The layout and bindViews come first because later steps use the bound
     * views. Preferences are read before any Firestore path is built. boardItems starts as ten
     * empty slots, so a slot edit made before the first snapshot still has an index to set.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.inspiration );
        bindViews();

        // Firestore
        // Get eventNumber
        SharedPreferences prefs = getSharedPreferences( "profile", MODE_PRIVATE );
        preferences = prefs;
        eventNumber = preferences.getString( "eventNumber", "" );
        userId = preferences.getInt("userId", 0);
        // Initialize Firebase
        db = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
        FirebaseFunctions.getInstance();
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Date format
        dateFormat = new SimpleDateFormat("d MMMM yyyy", new Locale( appHelper.getLanguage( getBaseContext() ) ) );
        // Progressbar
        loadingProgressBar.getIndeterminateDrawable().setColorFilter( Color.argb( 255, 237, 129, 158 ), PorterDuff.Mode.MULTIPLY );
        loadingProgressBar.setVisibility( View.VISIBLE );

        // Set default values
        boardItems = new ArrayList<>();
        emptyBoardItems = new ArrayList<>();
        Map<String, Object> slotData = new HashMap<>();
        // All ten entries are the same empty map object. Slot edits replace entries with new maps
        // rather than changing them, so the shared instance stays empty.
        for ( int i = 0; i < 10; i++ ) {
            emptyBoardItems.add( slotData );
        }
        boardItems.addAll( emptyBoardItems );

        // Moodboard listener
        DocumentReference docRef = db.collection( "events" ).document( "event" + eventNumber ).collection( "inspiration" ).document( "board" );
        moodboardListener = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(
                    @Nullable DocumentSnapshot snapshot,
                    @Nullable FirebaseFirestoreException e) {
                // Each event starts from the ten empty slots. On success the title and subtitle
                // are reset to defaults: the localized wedding string and the stored wedding date,
                // which is parsed as epoch milliseconds. Stored values override these defaults
                // when the document has data, and only in that case are the slots repainted.
                boardItems = new ArrayList<>();
                boardItems.addAll( emptyBoardItems );
                if (e != null) {
                    com.mivedor.wedding.planner.organizer.DebugLog.logWarning( logTag, "Listen failed.", e );
                } else {
                    titleEdit.setText( getResources().getString( R.string.Wedding ) );
                    subtitleEdit.setText( dateFormat.format( Long.parseLong( appHelper.getEventString( "weddingDate", getBaseContext() ) ) ) );
                    if ( snapshot != null && snapshot.getData() != null ) {
                        if ( snapshot.getData().get( "list" ) != null ) {
                            // A stored list replaces the defaults entirely, so its length, not
                            // ten, decides how many slots loadBoardImages visits.
                            boardItems = (List<Map<String, Object>>)snapshot.getData().get( "list" );
                        }
                        // title and subtitle are read with toString, so a board document with data
                        // is expected to contain both fields.
                        titleEdit.setText( snapshot.getData().get( "title" ).toString() );
                        subtitleEdit.setText( snapshot.getData().get( "subtitle" ).toString() );
                        loadBoardImages();
                    }
                }
            }
        });

        // Favourites inspiration listener
        docRef = db.collection( "events" ).document( "event" + eventNumber ).collection( "inspiration" ).document( "favourites" );
        favouritesListener = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(
                    @Nullable DocumentSnapshot snapshot,
                    @Nullable FirebaseFirestoreException e) {
                // Each event resets favourites. When the document is missing or has no list,
                // favourites stays empty and no favourite is available for empty slots. The board
                // and the feed adapters are refreshed on every successful event, even one without
                // data.
                favourites = new ArrayList<>();
                if ( e != null ) {
                    com.mivedor.wedding.planner.organizer.DebugLog.logWarning( logTag, "Listen failed.", e );
                } else {
                    if ( snapshot != null && snapshot.getData() != null ) {
                        if ( snapshot.getData().get( "list" ) != null ) {
                            favourites = (List<String>)snapshot.getData().get( "list" );
                        }
                        // Records the number of favourites as a user property; this runs only when
                        // the document has data.
                        mFirebaseAnalytics.setUserProperty( "inspiration", String.valueOf( favourites.size() ) );
                    }
                    loadBoardImages();
                    updateListAdapters();
                }
            }
        });

        // Fetch the inspiration list
        fetchInspirationList();

        // UI
        // Navigatiobar
        appHelper.setupNavBar( navigationLayout, navigationTitle, backButton, null, null, "edit", getBaseContext() );
        navigationTitle.setText( R.string.Inspiration );

        // Change the status bar color
        appHelper.setImmersiveUi( getWindow() );
        // Keyboard behaviour
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        // Firebase analytics
        appHelper.logScreenOpen( "Inspiration", mFirebaseAnalytics, getBaseContext() );
    }

    /**
     * Removing both snapshot registrations keeps their callbacks from touching the views of a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( favouritesListener != null ) {
            favouritesListener.remove();
        }
        if ( moodboardListener != null ) {
            moodboardListener.remove();
        }
    }

    /**
     * Switches to the Mood Board tab once, on the first resume after inspirationShown has been
     * set. On the first resume inspirationShown is 0, so nothing switches and the value becomes 1.
     * The next resume, including a return from the gallery or a settings screen during the same
     * visit, selects tab 1 and sets moodboardShown to 1. Later resumes skip the switch while that
     * value stays 1.
     */
    @Override
    public void onResume() {
        super.onResume();
        if ( appHelper.getEventInt( "moodboardShown", getBaseContext() ) == 0 && appHelper.getEventInt( "inspirationShown", getBaseContext() ) == 1 ) {
            // Index 1 is the Mood Board tab built in bindViews. Selecting it fires the tab
            // listener, which swaps the visible layout.
            tabs.getTabAt( 1 ).select();
            appHelper.putEventInt( "moodboardShown", 1, getBaseContext() );
        }
        appHelper.putEventInt( "inspirationShown", 1, getBaseContext() );
    }
}
