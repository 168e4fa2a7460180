/*
 * Lets an event owner replace the event's main photo and edit the event's colour scheme. A photo
 * picked from the gallery arrives in onActivityResult and is shown in the crop view. On upload it
 * is cropped, scaled, written to a private JPEG file and sent to Firebase Storage, and its
 * download URL is then stored in Firestore. Colours live in colorList, which starts from local
 * settings and is replaced by the profile document's "colors" array through a snapshot listener.
 * The picker button edits one entry and the save button writes the whole list back. The listener
 * registered in onCreate is removed in onDestroy.
 */
package com.mivedor.wedding.planner.organizer.Administration;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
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
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.Other.ImagePicker;
import com.mivedor.wedding.planner.organizer.R;
import com.lyft.android.scissors.CropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity holds all its state in fields shared by the click handlers and Firestore callbacks,
 * so those callbacks read whatever values the fields have when they fire, not when they were
 * registered.
 */
public class Design extends AppCompatActivity {



    String TAG = "Design";


    /**
     * A single helper instance supplies fonts, loading buttons, dialogs, toasts and the stored
     * event settings used throughout the screen.
     */
    CommonUtils helper = new CommonUtils();

    SharedPreferences preferences;
    FirebaseStorage storage;
    StorageReference storageReference;
    FirebaseFirestore firestore;
    String eventNumber;
    private FirebaseAnalytics analytics;

    /**
     * Each entry has three keys: "title" for display, "color" as a hex string without '#', and
     * "id" as the unique settings key. Titles repeat across entries, so id is the only thing that
     * tells entries apart.
     */
    ArrayList<HashMap<String, Object>> colorList;
    ColorAdapter colorAdapter;

    /**
     * Set by the colour button and cleared only after a successful Firestore save. While it is
     * true, the back button shows the exit dialog instead of closing the screen.
     */
    Boolean colorsChanged = false;

    /**
     * Guards refreshColorList so the picker gets its starting colour once, not on every refresh.
     */
    Boolean colorPickerReady = false;


    /**
     * Built at field initialisation with the activity as context, and attached to the recycler
     * view in onCreate so the colour chips scroll horizontally.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(this,
            LinearLayoutManager.HORIZONTAL, false);

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    Button galleryButton, uploadButton;
    ProgressBar uploadProgress;
    TextView mainImageLabel;
    /**
     * Index into colorList that the colour button overwrites. This file only reads it, and its
     * starting value of 0 targets the countdown text colour entry.
     */
    int selectedColorIndex = 0;

    RecyclerView recyclerView;
    /**
     * Kept so onDestroy can detach the profile snapshot listener.
     */
    ListenerRegistration listenerRegistration;

    ColorPickerView colorPickerView;
    Button colorButton;
    TextView colorsLabel;
    Button saveButton;
    ProgressBar saveProgress;
    TextView saveTitle;

    NestedScrollView scrollView;
    CropView cropView;

    /**
     * Becomes 1 once any activity result arrives. The upload button requires 1, so the stored
     * image shown at startup cannot be re-uploaded without a fresh pick.
     */
    int imageSelected = 0;


    /**
     * Binds every view and attaches its handlers. It runs before onCreate assigns firestore,
     * storageReference, analytics and eventNumber, which works only because the handlers read
     * those fields when clicked, not when attached.
     */
    public void initViews() {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsaved colour edits route back-navigation through the helper's exit dialog;
                // with nothing to lose the activity simply finishes.
                if(colorsChanged){
                    helper.showExitDialog(Design.this);
                }else {
                    finish();
                }
            }
        });
        scrollView = findViewById(R.id.scrollView);
        cropView = findViewById(R.id.crop_view);
        galleryButton = findViewById(R.id.galleryButton);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean mediaPerm = false;

                // Media access counts as granted if READ_EXTERNAL_STORAGE is granted, or, on API
                // 33 and above, READ_MEDIA_IMAGES is granted.
                if (ContextCompat.checkSelfPermission(Design.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && ContextCompat.checkSelfPermission(Design.this,
                        Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)) {
                    mediaPerm = true;
                }

                if(mediaPerm){
                    try {
                        // Request code 1 marks a gallery pick; onActivityResult does not check the
                        // code, so any result is treated as an image.
                        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(pickPhoto, 1);
                    } catch (ActivityNotFoundException exept) {
                        DebugLog.logInfo(TAG, "media 4:" + exept);
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent,
                                getResources().getString(R.string.Upload_from_the_gallery)), 1);
                    }
                }else if (helper.getEventInt("askedForPhotoPermission",
                        getBaseContext()) == 0) {
                    // The permission prompt is shown only on the first denied tap, because the
                    // stored "askedForPhotoPermission" flag is set to 1 here. Every later tap
                    // falls through to the helper's permission dialog instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(Design.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                        helper.putEventInt("askedForPhotoPermission", 1, getBaseContext());
                    } else {
                        // The flag is stored before the request on this branch, so even if
                        // requestPermissions throws, the user is not prompted again on the next
                        // tap.
                        helper.putEventInt("askedForPhotoPermission", 1, getBaseContext());
                        try {
                            ActivityCompat.requestPermissions(Design.this,
                                    new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, 101);
                        } catch (Exception exept) {
                            DebugLog.logInfo(TAG, "media 8 exc:" + exept);
                            Intent intent = new Intent();
                            // If requesting READ_MEDIA_IMAGES throws, the system media-management
                            // settings screen is opened under request code 101 instead.
                            intent.setAction(Settings.ACTION_REQUEST_MANAGE_MEDIA);
                            startActivityForResult(intent, 101);
                        }
                    }
                } else {
                    helper.showPhotoPermissionDialog(Design.this);
                }
            }
        });
        uploadButton = findViewById(R.id.uploadButton);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Upload needs both a non-null crop and a freshly picked image. Otherwise the
                // helper shows its choose-image error and nothing is uploaded.
                if(cropView.crop() != null && imageSelected ==1){
                    helper.showLoadingButton(uploadButton, uploadProgress, 255,255,255);
                    // The Storage object name is fixed per event, for example eventNumber "12"
                    // gives "events/event12/images/main.jpg", so each upload replaces the previous
                    // main image.
                    String userPath = "events/event" + eventNumber + "/images/main.jpg";
                    StorageReference userImageRef = storageReference.child(userPath);

                    // The crop is taken again here and passed to the helper with 1000 and 1000 as
                    // the target size before encoding.
                    Bitmap scaledBitmap = helper.scaleBitmap(cropView.crop(), 1000, 1000);
                    ContextWrapper cw = new ContextWrapper(getApplicationContext());
                    // The JPEG is staged in the app's private "imageDir" directory as profile.jpg,
                    // overwritten on each upload, because putFile uploads from a file Uri.
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    File mypath=new File(directory,"profile.jpg");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(mypath);
                        // Encodes at JPEG quality 65, trading file size against sharpness.
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 65, fos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
                    metadataBuilder.setContentType("image/jpg");

                    StorageMetadata metadata = metadataBuilder.build();

                    // Chains two Firebase tasks: the file upload, then a download-URL request for
                    // the same reference. The completion listener receives the URL task, so it
                    // sees a failure from either step.
                    userImageRef.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metadata)
                            .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                @Override
                                public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                                    // A failed upload is reported here and then rethrown. Throwing
                                    // makes the chained task fail, so onComplete below also takes
                                    // its failure branch.
                                    if (task.isSuccessful()) {
                                        return userImageRef.getDownloadUrl();
                                    }else{
                                        helper.hideLoadingButton(uploadButton, uploadProgress, 255,255,255);
                                        helper.showImageUploadError(getBaseContext());

                                        DebugLog.logWarning(TAG, "Error updating document",
                                                task.getException());
                                        throw task.getException();
                                    }
                                }
                            })
                            .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(Task<Uri> task) {
                                    // On success the download URL is written to
                                    // events/event{n}/images/main under "image". SetOptions.merge
                                    // creates the document if it is missing and leaves its other
                                    // fields untouched.
                                    if (task.isSuccessful()) {
                                        DebugLog.logInfo(TAG, "metadata: "
                                                + String.valueOf(task.getResult()));
                                        String photoUrl = task.getResult().toString();
                                        HashMap<String, Object> fields =
                                                new HashMap<String, Object>() {{
                                                    put("image", photoUrl);
                                                }};

                                        firestore.collection("events").document("event" +
                                                eventNumber).collection("images").document("main")
                                                .set(fields, SetOptions.merge())
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        helper.hideLoadingButton(uploadButton, uploadProgress, 255,255,255);
                                                        helper.showSuccessMessage(getBaseContext());
                                                        // Analytics records the success event and sets the
                                                        // "photo" user property only after the Firestore
                                                        // write succeeds, not when the file upload alone
                                                        // finishes.
                                                        analytics.logEvent("upload_photo_success", null);
                                                        analytics.setUserProperty("photo", "Yes");
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        helper.hideLoadingButton(uploadButton, uploadProgress, 255,255,255);
                                                        helper.showImageUploadError(getBaseContext());
                                                        DebugLog.logWarning(TAG, "Error updating document", e);
                                                    }
                                                });
                                    } else {
                                        // Reached when either the upload or the download-URL
                                        // request failed, so the button is reset and the upload
                                        // error is shown.
                                        helper.hideLoadingButton(uploadButton, uploadProgress, 76,218,100);
                                        helper.showImageUploadError(getBaseContext());

                                        DebugLog.logWarning(TAG, "Error updating document",
                                                task.getException());
                                    }
                                }
                            });
                }else{
                    helper.showChooseImageError(getBaseContext());
                }



            }
        });
        uploadProgress = findViewById(R.id.uploadPB);
        mainImageLabel = findViewById(R.id.mainImageLabel);
        colorPickerView = findViewById(R.id.colorPickerView);
        colorButton = findViewById(R.id.colorButton);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Worked example: picker colour 0xFF8D80FF gives "ff8d80ff", and after removing
                // the first two characters "8d80ff" is stored in the selected map. The map is the
                // same object already in the list, so the set call below only re-stores it.
                HashMap<String, Object> color = colorList.get(selectedColorIndex);
                // drop the alpha channel from the ARGB hex string
                color.put("color", Integer.toHexString(
                        colorPickerView.getSelectedColor()).substring(2));
                colorList.set(selectedColorIndex, color);
                // Refreshing pushes the edited list to the adapter so the chip shows the new
                // colour before anything is saved.
                refreshColorList();
                colorsChanged = true;
            }
        });
        colorsLabel = findViewById(R.id.colorsLabel);
        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no pending edits, save skips Firestore and just shows the success toast.
                if(colorsChanged){
                    helper.showLoadingButton(saveButton, saveProgress, 255,255,255);
                    // Writes the whole colorList as the "colors" field of
                    // events/event{n}/details/profile. Firestore update fails if that document
                    // does not exist, which lands in the failure listener below.
                    firestore.collection("events").document("event" + eventNumber).collection("details")
                            .document("profile").update("colors", colorList)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // The flag is cleared only on confirmed success, so after a
                                    // failed save the back button still warns about unsaved
                                    // changes.
                                    colorsChanged = false;
                                    helper.hideLoadingButton(saveButton, saveProgress, 255,255,255);
                                    helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                    analytics.logEvent("design_updated", null);
                                    analytics.setUserProperty("design", "Yes");

                                    helper.updateCountdownWidget(getApplicationContext(),
                                            getBaseContext());
                                    // The invitation document is updated only after the profile
                                    // save succeeds. Its result does not affect the toast already
                                    // shown.
                                    saveInvitationColors();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    DebugLog.logWarning(TAG, "Error updating document", e);
                                    helper.hideLoadingButton(saveButton, saveProgress, 255,255,255);
                                    helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                }
                            });

                }else{
                    // This toast is shown even though nothing was written, because there was
                    // nothing to save.
                    helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                }



            }
        });
        saveProgress = findViewById(R.id.savePB);
        saveTitle = findViewById(R.id.saveTitle);


        // Buttons use the "demi" face, section labels use "recoleta-m" and the save title uses
        // "regular"; the four action buttons share a corner value of 15.
        helper.setFont(galleryButton,
                "demi", getBaseContext());
        helper.setFont(uploadButton,
                "demi", getBaseContext());
        helper.setFont(mainImageLabel,
                "recoleta-m", getBaseContext());
        helper.setFont(colorButton,
                "demi", getBaseContext());
        helper.setFont(colorsLabel,
                "recoleta-m", getBaseContext());
        helper.setFont(saveButton,
                "demi", getBaseContext());
        helper.setFont(saveTitle,
                "regular", getBaseContext());
        helper.setRoundedButton(galleryButton,
                15);
        helper.setRoundedButton(uploadButton,
                15);
        helper.setRoundedButton(colorButton,
                15);
        helper.setRoundedButton(saveButton,
                15);



        // The crop view sits inside the scroll view, so its drags would otherwise be taken over as
        // page scrolls.
        cropView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event)
            {
                // Disallow the touch request for parent scroll on touch of child view
                scrollView.requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event unconsumed here, so the crop view still handles
                // the pan and zoom gesture itself.
                return false;
            }
        });
    }

    /**
     * Copies the four invitation colours (background, title, text and button) from the helper's
     * stored settings into events/event{n}/details/invitation. Update requires that document to
     * exist; a failure is only logged and the user sees nothing.
     */
    public void saveInvitationColors(){
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("invitationBackgroundColor", helper.getColorSetting("invitationBackgroundColor",
                getBaseContext()));
        fields.put("invitationTitleColor", helper.getColorSetting("invitationTitleColor",
                getBaseContext()));
        fields.put("invitationTextColor", helper.getColorSetting("invitationTextColor",
                getBaseContext()));
        fields.put("invitationButtonColor", helper.getColorSetting("invitationButtonColor",
                getBaseContext()));
        // No success handling is needed, because the caller has already reported success for the
        // profile save.
        firestore.collection("events").document("event" + eventNumber).collection("details")
                .document("invitation")
                .update(fields)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        DebugLog.logWarning(TAG, "Error updating document", e);
                    }
                });


    }
    /**
     * Creates the adapter on the first call and attaches it to the recycler view. Later calls hand
     * the current colorList to the existing adapter through setItems, which matters after the
     * snapshot listener replaces the list object.
     */
    public void refreshColorList(){
        if (colorAdapter == null) {
            colorAdapter = new ColorAdapter(this, colorList);
            try {
                recyclerView.setAdapter(colorAdapter);
            }catch (Exception e){
                e.printStackTrace();

            }
        } else {
            colorAdapter.setItems(colorList);


        }
        // The picker is set to #8D80FF only on the first refresh, so later refreshes, such as
        // those from snapshot updates, do not reset a colour the user is adjusting.
        if(!colorPickerReady){
            colorPickerReady = true;
            colorPickerView.setColor(Color.parseColor("#8D80FF"), true);
        }
    }

    /**
     * Handles every request code and result the same way: it decodes through ImagePicker, marks an
     * image as selected and shows the bitmap for cropping.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
        imageSelected = 1;
        cropView.setImageBitmap(bitmap);
    }

    /**
     * Order matters here. Views are bound first, the event number is read from the "profile"
     * preferences, and the Firebase instances are created before the snapshot listener that needs
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.design);

        initViews();

        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");

        // Shows the event's stored main image in the crop view, with "emptyphotolarge" as the
        // fallback; imageSelected stays 0 for this preview.
        helper.loadImageWithCallback(helper.getEventString("mainImage", getBaseContext()),
                "emptyphotolarge", cropView,
                null, true, getBaseContext());

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();
        analytics = FirebaseAnalytics.getInstance(this);


        recyclerView = findViewById(R.id.listView);
        // The recycler view is given the horizontal manager created at field initialisation.
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);


        // Builds the twelve default entries from the helper's stored colour settings so the list
        // shows something before Firestore answers. Each id doubles as the settings key it was
        // read from.
        colorList = new ArrayList<>();
        HashMap<String, Object> item = new HashMap<String, Object>() {
            {
                put("title", getString(R.string.Countdown));
                put("color", helper.getColorSetting("countdownTextColor", getBaseContext()));
                put("id", "countdownTextColor");
            }
        };
        colorList.add(item);
        HashMap<String, Object> item1 = new HashMap<String, Object>() {
            {
                put("title", getString(R.string.Countdown));
                put("color", helper.getColorSetting("countdownTitleColor", getBaseContext()));
                put("id", "countdownTitleColor");
            }
        };
        colorList.add(item1);
        HashMap<String, Object> item2 = new HashMap<String, Object>() {
            {
                put("title", getString(R.string.Countdown));
                put("color", helper.getColorSetting("countdownBackgroundColor", getBaseContext()));
                put("id", "countdownBackgroundColor");
            }
        };
        colorList.add(item2);
        HashMap<String, Object> item3 = new HashMap<String, Object>() {
            {
                put("title", getString(R.string.Upper_bar));
                put("color", helper.getColorSetting("navbarTextColor", getBaseContext()));
                put("id", "navbarTextColor");
            }
        };
        colorList.add(item3);
        HashMap<String, Object> item4 = new HashMap<String, Object>() {
            {
                put("title", getString(R.string.Upper_bar));
                put("color", helper.getColorSetting("navbarBackgroundColor", getBaseContext()));
                put("id", "navbarBackgroundColor");
            }
        };
        colorList.add(item4);
        HashMap<String, Object> item5 = new HashMap<String, Object>() {
            {
                put("title", getString(R.string.Lower_bar));
                put("color", helper.getColorSetting("tabbarTextColor", getBaseContext()));
                put("id", "tabbarTextColor");
            }
        };
        colorList.add(item5);
        HashMap<String, Object> item6 = new HashMap<String, Object>() {
            {
                put("title", getString(R.string.Lower_bar));
                put("color", helper.getColorSetting("tabbarUnselectedColor", getBaseContext()));
                put("id", "tabbarUnselectedColor");
            }
        };
        colorList.add(item6);
        HashMap<String, Object> item7 = new HashMap<String, Object>() {
            {
                put("title", getString(R.string.Lower_bar));
                put("color", helper.getColorSetting("tabbarBackgroundColor", getBaseContext()));
                put("id", "tabbarBackgroundColor");
            }
        };
        colorList.add(item7);
        HashMap<String, Object> item8 = new HashMap<String, Object>() {
            {
                put("title", getString(R.string.Invitation));
                put("color", helper.getColorSetting("invitationBackgroundColor", getBaseContext()));
                put("id", "invitationBackgroundColor");
            }
        };
        colorList.add(item8);
        HashMap<String, Object> item9 = new HashMap<String, Object>() {
            {
                put("title", getString(R.string.Invitation));
                put("color", helper.getColorSetting("invitationTitleColor", getBaseContext()));
                put("id", "invitationTitleColor");
            }
        };
        colorList.add(item9);
        HashMap<String, Object> item10 = new HashMap<String, Object>() {
            {
                put("title", getString(R.string.Invitation_text));
                put("color", helper.getColorSetting("invitationTextColor", getBaseContext()));
                put("id", "invitationTextColor");
            }
        };
        colorList.add(item10);
        HashMap<String, Object> item11 = new HashMap<String, Object>() {
            {
                put("title", getString(R.string.Invitation));
                put("color", helper.getColorSetting("invitationButtonColor", getBaseContext()));
                put("id", "invitationButtonColor");
            }
        };
        colorList.add(item11);

        // Listens to events/event{n}/details/profile. Firestore delivers the current document
        // first and then every later change, including this screen's own saves.
        listenerRegistration = firestore.collection("events").document("event" + eventNumber).collection("details")
                .document("profile")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException e) {
                        // Listener errors are logged and the snapshot is ignored, leaving the
                        // current colorList in place.
                        if (e != null) {
                            DebugLog.logWarning(TAG, "Listen failed.", e);
                            return;
                        }
                        // Only a snapshot that has a non-null "colors" field replaces the local
                        // list; a missing document or field keeps the defaults.
                        if (value != null && value.getData() != null &&
                                value.getData().get("colors") != null) {
                            colorList = (ArrayList<HashMap<String, Object>>) value.getData().get("colors");
                            // Each server entry's id and colour are stored as event strings so
                            // other screens read the same scheme. An entry missing "id" or "color"
                            // would throw here.
                            for(int i = 0; i < colorList.size(); i++){
                                helper.putEventString(colorList.get(i).get("id").toString(),
                                        colorList.get(i).get("color").toString(), getBaseContext());
                            }

                            // The nav bar is set up again after the stored colours change, and the
                            // title is set to the literal "DESIGN" in place of the string resource
                            // used at startup.
                            helper.setupNavBar(navigation, navigationTitle, backButton,
                                    null, null, "edit", getBaseContext());
                            navigationTitle.setText("DESIGN");

                            refreshColorList();

                        }

                    }
                });




        DebugLog.logInfo(TAG, "colors:" + colorList);
        // The first refresh creates the adapter with the locally built defaults; snapshot
        // refreshes then reuse it.
        refreshColorList();


        helper.setupNavBar(navigation, navigationTitle, backButton,
                null, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Design);

        // The immersive UI is applied to the window, and the soft keyboard is kept hidden because
        // the screen has no text input.
        helper.setImmersiveUi(getWindow());

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Removing the registration stops snapshot callbacks from touching views and preferences after
     * the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        listenerRegistration.remove();
    }




}
