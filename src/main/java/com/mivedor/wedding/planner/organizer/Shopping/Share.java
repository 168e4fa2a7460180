/*
 * Lets an event owner edit and share a gift registry page made of a title, a welcome text, an
 * external registry link and a cropped wallpaper picture, and shows the registry's items. onCreate
 * reads the event number from the "profile" preferences and starts two Firestore snapshot
 * listeners: one over the event's registry items, which feeds the RecyclerView adapter, and one
 * over the "share" document, which fills the text fields. It also calls the "getRegistryStatus"
 * cloud function to cache the registry code and base URL. Together these build the public link
 * used by preview and share, and the storage path of the wallpaper. Save merges registryData into
 * the share document, then chains uploadImage when a new picture was picked, with pendingSave
 * choosing which button shows progress. onDestroy removes both listeners.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.Other.ImagePicker;
import com.mivedor.wedding.planner.organizer.R;
import com.lyft.android.scissors.CropView;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Share extends AppCompatActivity {

    NestedScrollView scrollView;
    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    CropView cropView;
    Button galleryButton;
    RelativeLayout uploadLayout;
    Button uploadButton;
    ProgressBar uploadProgress;
    TextView imageCropLabel;
    EditText titleEditText;
    TextView titleLabel;
    EditText welcomeEditText;
    TextView welcomeLabel;
    TextView listLabel;
    EditText registryEditText;
    TextView registryLabel;
    Button previewButton;
    Button shareButton;
    Button saveButton;
    ProgressBar savePB;
    TextView saveTitle;

    /**
     * Base address of the public registry page; the preview and share buttons append registryCode
     * to it, so a base ending in a slash plus the code gives the full page link.
     */
    String registryUrl;
    /**
     * Identifies the registry publicly and names its storage folder "registry/shared/<code>/";
     * comes from the cached event string, else from the last six characters of eventNumber.
     */
    String registryCode;
    /**
     * Event id read from preferences; every Firestore path here starts at document "event" +
     * eventNumber in "events", and an empty value is the default when none is stored.
     */
    String eventNumber;

    CommonUtils utils = new CommonUtils();
    SharedPreferences prefs;
    String logTag = "Share";

    RecyclerView listView;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
    /**
     * Created on the first refreshList call and reused afterwards; later snapshots only swap its
     * item list.
     */
    ReservationStatusAdapter listAdapter;
    /**
     * Rebuilt as a new list on every items snapshot, so the adapter always receives a fresh
     * instance rather than a mutated one.
     */
    List<Map<String, Object>> registryItems;

    FirebaseFirestore firestore;
    ListenerRegistration itemsListener;
    ListenerRegistration shareListener;

    private FirebaseFunctions functions;

    /**
     * Working copy of the "share" document: each share snapshot replaces it whole, the title and
     * welcome watchers write into it, and the link is copied in only on save; it is written back
     * with merge so keys missing here are not deleted.
     */
    HashMap<String, Object> registryData = new HashMap<>();

    FirebaseStorage storage;
    StorageReference storageRef;

    /**
     * Handed to utils.loadImageWithCallback; kept as a field so the list lives as long as the
     * activity.
     */
    final ArrayList<Target> wallpaperTargets = new ArrayList<Target>();

    /**
     * 0 until onActivityResult receives a picked bitmap, then 1; nothing here sets it back, so
     * after one pick every later save uploads the current crop again.
     */
    int hasNewImage = 0;

    /**
     * Set only by the text watchers while a field has focus and cleared after a successful save;
     * the back button shows the exit dialog instead of finishing while it is true.
     */
    Boolean dirty = false;
    /**
     * True only while an upload started from the save button runs; uploadImage reads it to report
     * on the save button and its progress bar instead of the upload button.
     */
    Boolean pendingSave = false;

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);

        bindViews();

        // Mode 0 is Context.MODE_PRIVATE; a missing "eventNumber" yields an empty string, which
        // still forms the path "event".
        prefs = getSharedPreferences("profile", 0);
        eventNumber = prefs.getString("eventNumber", "");
        prefs.getInt("userId", 0);

        firestore = FirebaseFirestore.getInstance();

        functions = FirebaseFunctions.getInstance();

        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();

        analytics = FirebaseAnalytics.getInstance(this);

        // Placeholder shown until a stored wallpaper is loaded or the user picks a picture.
        cropView.setImageResource(R.drawable.emptywallpaper);

        // Items come newest first by "addedDate"; the same collection also holds the "share"
        // document read below.
        final Query itemsQuery = firestore.collection("events").document("event" + eventNumber).collection("registry").orderBy("addedDate", Query.Direction.DESCENDING);
        itemsListener = itemsQuery.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots,
                                @Nullable FirebaseFirestoreException e) {
                // The list is replaced even when the listen fails, so an error refreshes the
                // screen to an empty list rather than keeping stale items.
                registryItems = new ArrayList<Map<String, Object>>();
                if (e != null) {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                } else {
                    // Each document's map gains its id under "id", and a Firestore Timestamp in
                    // "addedDate" is turned into a java.util.Date so the adapter gets a plain
                    // date; documents without the field keep the map as read.
                    for (QueryDocumentSnapshot doc : snapshots) {
                        Map<String, Object> itemData = doc.getData();
                        itemData.put("id", doc.getId());
                        if (doc.get("addedDate") != null) {
                            itemData.put("addedDate", doc.getTimestamp("addedDate").toDate());
                        }
                        registryItems.add(itemData);
                    }
                }
                refreshList();
            }
        });

        final DocumentReference docRef2 = firestore.collection("events").document("event" + eventNumber).collection("registry").document("share");
        shareListener = docRef2.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                    return;
                }
                // The fields are only set for keys that are present, so a missing key leaves that
                // field's text untouched; setText here normally does not mark the screen dirty
                // because the watchers act only on a focused field.
                if (snapshot != null && snapshot.getData() != null) {
                    registryData = (HashMap) snapshot.getData();
                    if (registryData.get("title") != null) {
                        titleEditText.setText(registryData.get("title").toString());
                    }
                    if (registryData.get("welcome") != null) {
                        welcomeEditText.setText(registryData.get("welcome").toString());
                    }
                    if (registryData.get("link") != null) {
                        registryEditText.setText(registryData.get("link").toString());
                    }
                }
            }
        });

        // Passes eventNumber to the cloud function; inside continueWith, getResult throws when the
        // call failed, which fails the chained task so onComplete takes its error branch.
        functions
            .getHttpsCallable("getRegistryStatus")
            .call(eventNumber)
            .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                @Override
                public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                    return result;
                }
            })
            .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                @Override
                public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                    if (!task.isSuccessful()) {
                        Exception e = task.getException();
                        DebugLog.logInfo(logTag, "!task: " + e);
                        if (e instanceof FirebaseFunctionsException) {
                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                            ffe.getCode();
                            Object details = ffe.getDetails();
                            DebugLog.logInfo(logTag, "login exc: " + details);
                        }
                        return;
                    }

                    DebugLog.logInfo(logTag, "registry status: " + task.getResult());
                    // Only a non-empty "registryStatus" causes status, code and URL to be cached
                    // and the fields updated; this arrives asynchronously after onCreate has
                    // already used the cached values below, so the new code affects later preview,
                    // share and upload, not the wallpaper request already sent.
                    if (task.getResult().get("registryStatus") != null && task.getResult().get("registryStatus").toString().length() > 0) {
                        utils.putEventString("registryStatus", task.getResult().get("registryStatus").toString(), getBaseContext());
                        registryCode = task.getResult().get("registryCode").toString();
                        utils.putEventString("registryCode", registryCode, getBaseContext());
                        registryUrl = task.getResult().get("registryUrl").toString();
                        utils.putEventString("registryUrl", registryUrl, getBaseContext());
                    }
                }
            });

        // The cached code wins; without one, eventNumber must be longer than 10 characters, and
        // its last six characters become the code, e.g. a 12-character number gives characters 7
        // to 12.
        registryCode = utils.getEventString("registryCode", getBaseContext());
        if (registryCode == null || registryCode.length() == 0) {
            if (eventNumber == null || eventNumber.length() <= 10) {
                // Finishing here skips the rest of setup; the two listeners are already registered
                // and onDestroy removes them.
                finish();
                return;
            } else {
                registryCode = eventNumber.substring(eventNumber.length() - 6);
            }
        }
        // An empty cached URL falls back to the fixed base address, which ends in a slash so the
        // code can be appended directly.
        registryUrl = utils.getEventString("registryUrl", getBaseContext());
        if (registryUrl.length() == 0) {
            registryUrl = "https://weddi-planner.web.app/registry/";
        }

        // Must follow the registryCode assignment, since the storage path is built from it.
        loadWallpaper();

        // With no cached wallpaper URL the upload controls stay hidden until a save with a new
        // picture succeeds; otherwise the cached picture is shown at once while loadWallpaper asks
        // storage for the current one.
        if (utils.getEventString("registryWallpaperURL", getBaseContext()) == null || utils.getEventString("registryWallpaperURL", getBaseContext()).length() == 0) {
           uploadLayout.setVisibility(View.GONE);
        } else  {
            utils.loadImageWithCallback(utils.getEventString("registryWallpaperURL", getBaseContext()), "emptywallpaper", cropView, wallpaperTargets, true, getBaseContext());
        }

        utils.setImmersiveUi(getWindow());

        utils.setupNavBar(navigationBar, navigationTitle, backButton, null, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Share);

        // Keeps the keyboard closed when the screen opens even though it has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Analytics
        utils.logScreenOpen("RegistryShare", analytics, getBaseContext());
    }

    /**
     * Asks Firebase Storage for the download URL of this registry's wallpaper; on success the URL
     * is cached under "registryWallpaperURL" and shown in the crop view, and on failure, such as
     * no file yet, the cached URL is cleared so the next opening hides the upload controls.
     */
    public void loadWallpaper() {
        storageRef.child("registry/shared/" + registryCode + "/wallpaper.jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                if (uri != null && uri.toString().length() > 0) {
                    utils.saveImageUrlAndLoad(uri.toString(), "registryWallpaperURL", "emptywallpaper", cropView, getBaseContext());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                utils.putEventString("registryWallpaperURL", "", getBaseContext());
                DebugLog.logError(logTag, "cannot get empty invitation image:" + exception);
            }
        });
    }

    /**
     * The first call creates the adapter with the current list; later calls post setItems to the
     * view's message queue, so the swap runs after any layout pass in progress rather than in the
     * middle of it.
     */
    public void refreshList() {
        if (listAdapter == null) {
            listAdapter = new ReservationStatusAdapter(this, registryItems);
            try {
                listView.setAdapter(listAdapter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listAdapter.setItems(registryItems);
                }
            });
        }
    }

    /**
     * Binds every view and attaches its listeners; onCreate calls it before anything else reads a
     * view field.
     */
    public void bindViews() {
        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        navigationBar = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dirty) {
                    utils.showExitDialog(Share.this);
                } else {
                    finish();
                }
            }
        });
        cropView = (CropView) findViewById(R.id.crop_view);
        galleryButton = (Button) findViewById(R.id.galleryButton);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens when READ_EXTERNAL_STORAGE is granted, or, from API 33,
                // READ_MEDIA_IMAGES; request code 1 is used for both the ACTION_PICK intent and
                // the ACTION_GET_CONTENT chooser tried when no app handles the pick.
                if (ContextCompat.checkSelfPermission(Share.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                        (android.os.Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(Share.this,
                                Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)) {
                    try            {
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 1);
                    } catch (ActivityNotFoundException activityNotFoundException) {
                        DebugLog.logInfo(logTag, "media 4:" + activityNotFoundException);
                        Intent intent_upload = new Intent();
                        intent_upload.setType("image/*");
                        intent_upload.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent_upload, getResources().getString(R.string.Upload_from_the_gallery)), 1);
                    }
                } else if (utils.getEventInt("askedForPhotoPermission", getBaseContext()) == 0) {
                    // Below API 33 the request is for WRITE_EXTERNAL_STORAGE; from API 33
                    // READ_MEDIA_IMAGES is requested, and if that call throws the media management
                    // settings screen opens with request code 101.
                    if (android.os.Build.VERSION.SDK_INT < 33) {
                        ActivityCompat.requestPermissions(Share.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);
                        utils.putEventInt("askedForPhotoPermission", 1, getBaseContext());
                    } else {
                        utils.putEventInt("askedForPhotoPermission", 1, getBaseContext());
                        try {
                            ActivityCompat.requestPermissions(Share.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES }, 101);
                        } catch (Exception ex) {
                            DebugLog.logInfo(logTag, "media 8 exc:" + ex);
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_MANAGE_MEDIA);
                            Share.this.startActivityForResult(intent, 101);
                        }
                    }
                } else {
                    utils.showPhotoPermissionDialog(Share.this);
                }
            }
        });
        uploadLayout = (RelativeLayout)findViewById(R.id.uploadLayout);
        uploadButton = (Button) findViewById(R.id.uploadButton);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploading needs both a crop result and a picture picked in this session; the
                // placeholder image alone counts as no choice.
                if (cropView.crop() != null && hasNewImage == 1) {
                    uploadImage();
                } else {
                    utils.showChooseImageError(getBaseContext());
                }
            }
        });
        uploadProgress = (ProgressBar)findViewById(R.id.uploadPB);
        imageCropLabel = (TextView) findViewById(R.id.imageCropLabel);
        titleEditText = (EditText) findViewById(R.id.titleEditText);
        titleEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The focus check separates typing from programmatic setText by the share
                // listener, so only user edits update registryData and mark the screen dirty.
                if (titleEditText.hasFocus()) {
                    registryData.put("title", titleEditText.getText().toString());
                    dirty = true;
                }
            }
        });
        titleLabel = (TextView) findViewById(R.id.titleLabel);
        welcomeEditText = (EditText) findViewById(R.id.welcomeEditText);
        welcomeEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (welcomeEditText.hasFocus()) {
                    registryData.put("welcome", welcomeEditText.getText().toString());
                    dirty = true;
                }
            }
        });
        welcomeLabel = (TextView) findViewById(R.id.welcomeLabel);

        listLabel = (TextView) findViewById(R.id.listLabel);
        listView = (RecyclerView) findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager);

        registryEditText = (EditText) findViewById(R.id.registryEditText);
        // The link is only flagged dirty here; its text is copied into registryData, with a scheme
        // added if needed, when save is pressed.
        registryEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (registryEditText.hasFocus()) {
                    dirty = true;
                }
             }
        });
        registryLabel = (TextView) findViewById(R.id.registryLabel);

        previewButton = (Button) findViewById(R.id.previewButton);
        previewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the public page, the base URL plus code, in whatever app handles
                // ACTION_VIEW for that address.
                intent.setData(Uri.parse(registryUrl + registryCode));
                startActivity(intent);
            }
        });
        shareButton = (Button) findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends the same link as plain text through a chooser, then records the share in
                // analytics, marks the registry as shared for the event and cancels both
                // not-shared reminder notifications.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, registryUrl + registryCode);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, ""));
                analytics.logEvent("Registry_shared", null);
                analytics.setUserProperty("registry_shared", "Yes");
                utils.putEventString("registryListShared", "shared", getBaseContext());
                utils.cancelNotification("registryListNotShared1", getBaseContext());
                utils.cancelNotification("registryListNotShared", getBaseContext());
            }
        });
        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The save button shows its spinner until the Firestore write and, if a picture is
                // pending, the upload both finish.
                utils.showLoadingButton(saveButton, savePB, 255, 255, 255);
                if (registryEditText.getText().toString().length() > 0) {
                    registryData.put("link", registryEditText.getText().toString());
                    if (!registryEditText.getText().toString().contains("http")) {
                        registryData.put("link", "https://" + registryEditText.getText().toString());
                    }
                }

                // Merge writes only the keys in registryData, so fields stored by others, such as
                // "image", survive.
                firestore.collection("events").document("event" + eventNumber)
                    .collection("registry").document("share")
                    .set(registryData, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // dirty is cleared before the upload starts; with a new picture,
                            // pendingSave makes uploadImage keep the save spinner running and
                            // report on the save button instead.
                            dirty = false;
                            if (hasNewImage == 1) {
                                pendingSave = true;
                                uploadImage();
                            } else {
                                utils.hideLoadingButton(saveButton, savePB, 255, 255, 255);
                                utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            utils.hideLoadingButton(saveButton, savePB, 255, 255, 255);
                            utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                            DebugLog.logWarning(logTag, "Error updating document", e);
                        }
                    });
            }
        });
        savePB = (ProgressBar)findViewById(R.id.savePB);
        saveTitle = (TextView) findViewById(R.id.saveTitle);

        utils.setFont(galleryButton, "demi", getBaseContext());
        utils.setFont(uploadButton, "demi", getBaseContext());
        utils.setFont(imageCropLabel, "regular", getBaseContext());
        utils.setFont(titleEditText, "demi", getBaseContext());
        utils.setFont(titleLabel, "regular", getBaseContext());
        utils.setFont(welcomeEditText, "regular", getBaseContext());
        utils.setFont(welcomeLabel, "regular", getBaseContext());
        utils.setFont(listLabel, "regular", getBaseContext());
        utils.setFont(registryEditText, "regular", getBaseContext());
        utils.setFont(registryLabel, "regular", getBaseContext());
        utils.setFont(previewButton, "demi", getBaseContext());
        utils.setFont(shareButton, "demi", getBaseContext());
        utils.setFont(saveButton, "demi", getBaseContext());
        utils.setFont(saveTitle, "regular", getBaseContext());

        utils.setRoundedButton(galleryButton, 15);
        utils.setRoundedButton(uploadButton, 15);
        utils.setRoundedButton(previewButton, 15);
        utils.setRoundedButton(shareButton, 15);
        utils.setRoundedButton(saveButton, 15);

        //scrolling on image
        cropView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    public void uploadImage() {
        // When called from save, the save button already shows progress, so the upload button
        // spinner is only used for direct uploads.
        if (!pendingSave) {
            utils.showLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
        }
        //Upload image with Firebase
        String uid = registryCode;
        // Same path that loadWallpaper reads, so each upload replaces the wallpaper for this
        // registry code.
        String picturePath = "registry/shared/" + uid + "/wallpaper.jpg";

        final StorageReference imageRef = storageRef.child(picturePath);
        File pictureFile;

        //bitmap to file
        Bitmap imageToStore = utils.scaleBitmap(cropView.crop(), 400, 1200);
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, "profile.jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            imageToStore.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (Exception e) {
            e.printStackTrace();
            if (!pendingSave) {
                utils.hideLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                utils.showImageUploadError(getBaseContext());
            } else {
                pendingSave = false;
                utils.hideLoadingButton(saveButton, savePB, 255, 255, 255);
                utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
            }
            return;
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final String imagePath = mypath.getAbsolutePath();
        pictureFile = new File(imagePath);
        File downsized = pictureFile;

        //file upload
        final UploadTask uploadTask;

        // Metadata marks the stored object as "image/jpg".
        StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder().setContentType("image/jpg");
        // Create the file metadata
        StorageMetadata metadata = metadataBuilder.build();
        uploadTask = imageRef.putFile(Uri.fromFile(downsized), metadata);
        // On upload failure this resets the UI and rethrows, which fails the chained task; the
        // completion listener's failure branch then runs as well and also clears pendingSave.
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    if (!pendingSave) {
                        utils.hideLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                        utils.showImageUploadError(getBaseContext());
                    } else {
                        utils.hideLoadingButton(saveButton, savePB, 255, 255, 255);
                        utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                    }
                    DebugLog.logWarning(logTag, "Error updating document", task.getException());
                    throw task.getException();
                }
                // Continue with the task to get the download URL
                return imageRef.getDownloadUrl();
            }
        })
        .addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                // The download URL is merged into the share document under "image", leaving the
                // other share fields as they are.
                if (task.isSuccessful()) {
                    DebugLog.logInfo(logTag, "metadata: " + task.getResult());
                    String image = task.getResult().toString();
                    final Map<String, Object> imageUpdate = new HashMap<String, Object>() {
                        {
                            put("image", image);
                        }
                    };
                    firestore.collection("events").document("event" + eventNumber)
                            .collection("registry").document("share")
                            .set(imageUpdate, SetOptions.merge())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // On the save path success also clears pendingSave and reveals
                                    // the upload controls, which onCreate hid when no wallpaper
                                    // was cached.
                                    if (!pendingSave) {
                                        utils.hideLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                                        utils.showSuccessMessage(getBaseContext());
                                    } else {
                                        pendingSave = false;
                                        utils.hideLoadingButton(saveButton, savePB, 255, 255, 255);
                                        utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                        uploadLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    if (!pendingSave) {
                                        utils.hideLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                                        utils.showImageUploadError(getBaseContext());
                                    } else {
                                        utils.hideLoadingButton(saveButton, savePB, 255, 255, 255);
                                        utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                    }
                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                }
                            });
                } else {
                    // Reached when the upload or the download URL request failed; the save path
                    // clears pendingSave and shows the upload controls as on success.
                    if (!pendingSave) {
                        utils.hideLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                        utils.showImageUploadError(getBaseContext());
                    } else {
                        pendingSave = false;
                        utils.hideLoadingButton(saveButton, savePB, 255, 255, 255);
                        utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                        uploadLayout.setVisibility(View.VISIBLE);
                    }
                    DebugLog.logWarning(logTag, "Error updating document", task.getException());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // hasNewImage is set only when a picture was actually chosen; a cancelled pick leaves the
        // crop view and the flag as they were.
        Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
        // requestCode is not checked, so any result with RESULT_OK and a decodable bitmap,
        // including one from the settings screen started with 101, replaces the crop view's
        // picture.
        if (resultCode == RESULT_OK && bitmap != null) {
            hasNewImage = 1;
            cropView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onDestroy() {
        // Removing both registrations stops snapshot callbacks from updating views and
        // registryData after the activity is gone; the null checks guard the remove calls.
        super.onDestroy();
        if (itemsListener != null ) {
            itemsListener.remove();
        }
        if ( shareListener != null) {
            shareListener.remove();
        }
    }
}
