/*
 * An Android screen for creating or editing one item in the Firestore collection named by
 * itemType, under the event document "event" + eventNumber. The item comes in as a map in the
 * intent. Text watchers copy focused edits into itemMap and set dirty. The save button either
 * updates the existing document or adds a new one, and a new item with a user-picked image then
 * goes straight into uploadImage. uploadImage scales the crop, writes it to a private JPEG,
 * uploads it to Storage and merges the download URL into the document's "image" field. For
 * existing items, a snapshot listener refreshes itemMap and the fields until onDestroy removes it.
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
import android.os.Build;
import android.os.Bundle;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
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
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemAdd extends AppCompatActivity {
    Button galleryButton, uploadButton, saveButton;
    NestedScrollView scrollView;
    EditText titleEditText, descriptionEditText, linkEditText;
    ImageButton backButton;
    LinearLayout navigationLayout;
    CropView cropView;
    /**
     * eventNumber is read from the "profile" preferences in onCreate after initViews; the click
     * handlers only use it later. registryCode picks the Storage folder for "registry" items.
     */
    String logTag = "ItemAdd", eventNumber, registryCode;
    CommonUtils helper = new CommonUtils();
    /**
     * dirty becomes true after any focused edit and false after a successful save. It decides
     * whether back shows the exit dialog and whether save sends an update. pendingSave is true
     * only while an image upload runs as part of saving a new item, and it routes the spinner and
     * messages to the save button instead of the upload button.
     */
    Boolean dirty = false, pendingSave = false;
    /**
     * Stays 0 until onActivityResult runs, then 1. An image shown from an existing URL therefore
     * never counts as picked.
     */
    int imagePicked = 0;
    ProgressBar uploadProgress, saveProgress;
    FirebaseStorage storage;
    ListenerRegistration listenerRegistration;
    /**
     * Working copy of the item; the keys read here are type, id, title, description, initialUrl
     * and image.
     */
    HashMap<String, Object> itemMap;
    StorageReference storageRef;
    FirebaseFirestore firestore;
    TextView titleLabel, descriptionLabel, imageCropLabel, linkLabel, navigationTitle, saveTitle;
    RelativeLayout uploadLayout;
    SharedPreferences preferences;
    String itemType;
    /**
     * Passed to the image loader in onCreate; as a field it lives as long as the activity.
     */
    final ArrayList<Target> imageTargets = new ArrayList<>();

    /**
     * Needs non-null title, description and initialUrl entries, or toString throws. These setText
     * calls happen without user focus, so the watchers below ignore them.
     */
    public void populateFields() {
        titleEditText.setText(itemMap.get("title").toString());
        descriptionEditText.setText(itemMap.get("description").toString());
        linkEditText.setText(itemMap.get("initialUrl").toString());
    }

    public void initViews() {
        // The caller must supply a serializable map with a "type" entry, because the next line
        // reads it right away. itemType is captured here, before onCreate may replace itemMap with
        // a fresh map that has no "type".
        itemMap = (HashMap<String, Object>) getIntent().getSerializableExtra("itemMap");
        itemType = itemMap.get("type").toString();
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edits made since the last successful save go through the exit dialog instead of
                // closing at once.
                if (dirty) {
                    helper.showExitDialog(ItemAdd.this);
                } else {
                    finish();
                }
            }
        });
        scrollView = findViewById(R.id.scrollView);
        cropView = findViewById(R.id.crop_view);
        galleryButton = findViewById(R.id.galleryButton);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //check if photo access is allowed
                boolean photoAllowed = ContextCompat.checkSelfPermission(ItemAdd.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(ItemAdd.this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED);

                //get image from gallery
                if (photoAllowed) {
                    // ACTION_PICK on the media store is tried first. If no activity handles it,
                    // the fallback is a chooser over ACTION_GET_CONTENT for any image type. Both
                    // use request code 1.
                    try {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(photoPickerIntent, 1);
                    } catch (ActivityNotFoundException e) {
                        DebugLog.logInfo(logTag, "media 4:" + e);
                        Intent photoPickerIntent = new Intent();
                        photoPickerIntent.setType("image/*");
                        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.Upload_from_the_gallery)), 1);
                    }
                } else {
                    //ask for photo permission
                    int askedForPhotoPermission = helper.getEventInt("askedForPhotoPermission", getBaseContext());
                    if (askedForPhotoPermission == 0) {
                        // API 33 and above ask for READ_MEDIA_IMAGES. Older versions ask for
                        // WRITE_EXTERNAL_STORAGE, and the flag is saved after the request instead
                        // of before it.
                        if (Build.VERSION.SDK_INT >= 33) {

                            helper.putEventInt("askedForPhotoPermission", 1, getBaseContext());

                            try {
                                ActivityCompat.requestPermissions(ItemAdd.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 101);
                            } catch (Exception exc) {
                                DebugLog.logInfo(logTag, "media 8 exc:" + exc);
                                // If the permission request throws, the manage-media settings
                                // screen is opened instead. Its result also lands in
                                // onActivityResult.
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_REQUEST_MANAGE_MEDIA);
                                startActivityForResult(intent, 101);
                            }
                        } else {

                            ActivityCompat.requestPermissions(ItemAdd.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                            helper.putEventInt("askedForPhotoPermission", 1, getBaseContext());
                        }
                    } else {
                        //permission was already requested once
                        ItemAdd activity = ItemAdd.this;
                        helper.showPhotoPermissionDialog(activity);
                    }
                }
            }
        });
        uploadLayout = findViewById(R.id.uploadLayout);
        uploadButton = findViewById(R.id.uploadButton);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if image selected
                if (cropView.crop() != null && imagePicked == 1) {
                    uploadImage();
                } else {
                    helper.showChooseImageError(getBaseContext());
                }
            }
        });
        uploadProgress = findViewById(R.id.uploadPB);
        imageCropLabel = findViewById(R.id.imageCropLabel);
        titleEditText = findViewById(R.id.titleEditText);
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The focus check separates typing from setText calls made by populateFields.
                // Without it, loading an item would mark it dirty and write the loaded text back
                // into the map.
                if (titleEditText.hasFocus()) {
                    itemMap.put("title", titleEditText.getText().toString());
                    dirty = true;
                    helper.setGrayColor(titleLabel);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        titleLabel = findViewById(R.id.titleLabel);
        descriptionEditText = findViewById(R.id.descriptionEditText);
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (descriptionEditText.hasFocus()) {
                    itemMap.put("description", descriptionEditText.getText().toString());
                    dirty = true;
                    helper.setGrayColor(descriptionLabel);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        descriptionLabel = findViewById(R.id.descriptionLabel);
        linkEditText = findViewById(R.id.linkEditText);
        linkEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (linkEditText.hasFocus()) {
                    itemMap.put("initialUrl", linkEditText.getText().toString());
                    dirty = true;
                    helper.setGrayColor(linkLabel);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        linkLabel = findViewById(R.id.linkLabel);
        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.hideKeyboard(ItemAdd.this);
                // The title is the only required field. An empty or missing title turns its label
                // to the error color and moves focus to it without saving.
                if (itemMap.get("title") != null && itemMap.get("title").toString().length() > 0) {
                    // An "id" entry means the document already exists. It is set either from the
                    // snapshot listener or by a successful add below.
                    if (itemMap.get("id") != null) {
                        //item exists
                        if (dirty) {
                            helper.showLoadingButton(saveButton, saveProgress, 255, 255, 255);
                            // "url" is overwritten with the same value as "initialUrl" on every
                            // update. The image field is not touched here; only uploadImage writes
                            // it.
                            firestore.collection("events").document("event" + eventNumber).collection(itemType).document(itemMap.get("id").toString()).update("title", itemMap.get("title").toString(), "description", itemMap.get("description").toString(), "initialUrl", itemMap.get("initialUrl").toString(), "url", itemMap.get("initialUrl").toString()).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    dirty = false;
                                    helper.hideLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                    helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                    helper.hideLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                    helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                }
                            });
                        } else {
                            //nothing has changed
                            helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                        }
                    } else {
                        //item doesn't exist
                        helper.showLoadingButton(saveButton, saveProgress, 255, 255, 255);
                        // A new document gets the three text fields and url = initialUrl. image,
                        // initialId and group start as empty strings, and addedDate is the
                        // server's timestamp, not the device clock.
                        HashMap<String, Object> itemToAdd = new HashMap<>();
                        itemToAdd.put("title", itemMap.get("title").toString());
                        itemToAdd.put("description", itemMap.get("description").toString());
                        itemToAdd.put("initialUrl", itemMap.get("initialUrl").toString());
                        itemToAdd.put("url", itemMap.get("initialUrl").toString());

                        itemToAdd.put("image", "");
                        itemToAdd.put("initialId", "");
                        itemToAdd.put("group", "");
                        itemToAdd.put("addedDate", FieldValue.serverTimestamp());

                        // Only "shopping" items get purchased = "not"; every other type gets
                        // reservation = true instead.
                        if (itemType.equals("shopping")) {
                            itemToAdd.put("purchased", "not");
                        } else {
                            itemToAdd.put("reservation", true);
                        }

                        // add() lets Firestore choose the document id, which the success handler
                        // stores in itemMap.
                        firestore.collection("events").document("event" + eventNumber).collection(itemType).add(itemToAdd).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                dirty = false;
                                // Storing the id moves later saves to the update branch.
                                // uploadImage also needs it, since it builds the Storage path and
                                // the document reference from it.
                                itemMap.put("id", documentReference.getId());
                                //save image if cropped
                                if (cropView.crop() != null && imagePicked == 1) {
                                    // pendingSave is set before uploadImage runs so that it reuses
                                    // the save button's spinner, which is already showing, instead
                                    // of starting one on the upload button.
                                    pendingSave = true;
                                    uploadImage();
                                } else {
                                    helper.hideLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                    helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                }

                            }
                        }).addOnFailureListener(new OnFailureListener() {

                            @Override
                            public void onFailure(Exception e) {
                                DebugLog.logWarning(logTag, "Error updating document", e);
                                helper.hideLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                            }
                        });
                    }
                } else {
                    helper.setErrorColor(titleLabel);
                    titleEditText.requestFocus();
                }
            }
        });
        saveProgress = findViewById(R.id.savePB);
        saveTitle = findViewById(R.id.saveTitle);

        helper.setFont(galleryButton, "demi", getBaseContext());
        helper.setFont(uploadButton, "demi", getBaseContext());
        helper.setFont(imageCropLabel, "regular", getBaseContext());
        helper.setFont(titleEditText, "demi", getBaseContext());
        helper.setFont(titleLabel, "regular", getBaseContext());
        helper.setFont(descriptionEditText, "regular", getBaseContext());
        helper.setFont(descriptionLabel, "regular", getBaseContext());
        helper.setFont(linkEditText, "regular", getBaseContext());
        helper.setFont(linkLabel, "regular", getBaseContext());
        helper.setFont(saveButton, "demi", getBaseContext());
        helper.setFont(saveTitle, "regular", getBaseContext());

        helper.setRoundedButton(galleryButton, 15);
        helper.setRoundedButton(uploadButton, 15);
        helper.setRoundedButton(saveButton, 15);

        // Stops the enclosing scroll view from taking over drags on the crop area, so the crop can
        // be moved. Returning false still lets CropView handle the event itself.
        cropView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    public void uploadImage() {
        // During a save-triggered upload the save button already shows its spinner, so none is
        // added here.
        if (!pendingSave) {
            helper.showLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
        }
        // For example, eventNumber "123", itemType "shopping" and id "abc" give
        // "events/event123/shopping/abc.jpg". Registry items use
        // registry/shared/<registryCode>/<id>.jpg instead, while their document still stays under
        // the event.
        String path = "events/event" + eventNumber + "/" + itemType + "/" + itemMap.get("id").toString() + ".jpg";
        if (itemType.equals("registry")) {
            path = "registry/shared/" + registryCode + "/" + itemMap.get("id").toString() + ".jpg";
        }
        StorageReference fileRef = storageRef.child(path);
        // Takes a fresh crop of what is currently framed and passes it to the scaler with 600 by
        // 600 as the target size.
        Bitmap scaledProfile = helper.scaleBitmap(cropView.crop(), 600, 600);

        // Every upload writes to the same private file, imageDir/profile.jpg, replacing the
        // previous one before it is sent.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File myImageProfilePath = new File(directory, "profile.jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(myImageProfilePath);
            // JPEG at quality 80; the stream is closed in finally whether or not compress throws.
            scaledProfile.compress(Bitmap.CompressFormat.JPEG, 80, fos);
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
        // Uploads from the local file URI rather than from memory, with the content type set
        // above.
        UploadTask uploadTask = fileRef.putFile(Uri.fromFile(new File(myImageProfilePath.getAbsolutePath())), metadata);
        // Chains the upload to a download-URL lookup. When the upload fails, the error is shown
        // for whichever button started it and then rethrown, so the chained task fails and the
        // completion listener gets a failed task.
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    if (!pendingSave) {
                        helper.hideLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                        helper.showImageUploadError(getBaseContext());
                    } else {
                        helper.hideLoadingButton(saveButton, saveProgress, 255, 255, 255);
                        helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                    }
                    DebugLog.logWarning(logTag, "Error updating document", task.getException());
                    throw task.getException();
                }

                return fileRef.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(Task<Uri> task) {
                if (task.isSuccessful()) {
                    DebugLog.logInfo(logTag, "metadata: " + task.getResult());
                    String url = task.getResult().toString();
                    //update image in the item
                    Map<String, Object> data = new HashMap<String, Object>() {{
                        put("image", url);
                    }};
                    firestore.collection("events").document("event" + eventNumber).collection(itemType).document(itemMap.get("id").toString()).set(data, SetOptions.merge()).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // A plain upload just clears its own spinner.
                            if (!pendingSave) {
                                helper.hideLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                                helper.showSuccessMessage(getBaseContext());
                            } else {
                                // A save-triggered upload clears pendingSave and shows
                                // uploadLayout, since the item now has an id and can take a new
                                // image directly.
                                pendingSave = false;
                                helper.hideLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                uploadLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // The error is routed by the same pendingSave check as the success
                            // path.
                            if (!pendingSave) {
                                helper.hideLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                                helper.showImageUploadError(getBaseContext());
                            } else {
                                helper.hideLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                            }
                            DebugLog.logWarning(logTag, "Error updating document", e);
                        }
                    });
                } else {
                    // This branch is reached when the upload or the download URL lookup failed,
                    // so it hides the spinner and shows an error message, and pendingSave is
                    // cleared so the next upload uses the upload button again.
                    if (!pendingSave) {
                        helper.hideLoadingButton(uploadButton, uploadProgress, 255, 255, 255);
                        helper.showImageUploadError(getBaseContext());
                    } else {
                        pendingSave = false;
                        helper.hideLoadingButton(saveButton, saveProgress, 255, 255, 255);
                        helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                        uploadLayout.setVisibility(View.VISIBLE);
                    }
                    DebugLog.logWarning(logTag, "Error updating document", task.getException());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so a result from the gallery (code 1) or the settings
        // screen (code 101) both go through ImagePicker. imagePicked becomes 1 for any result, so
        // the upload checks also test cropView.crop() for null.
        Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
        imagePicked = 1;
        cropView.setImageBitmap(bitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up every view and
        // attaches listeners.
        setContentView(R.layout.itemadd);
        initViews();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // An empty string is the default when no event has been stored.
        eventNumber = preferences.getString("eventNumber", "");
        // An image URL in the item map takes priority. Otherwise the "image" string extra from the
        // intent is loaded, without the target list.
        if (itemMap.get("image") != null) {
            helper.loadImageWithCallback(itemMap.get("image").toString(), "emptyphoto", cropView, imageTargets, true, getBaseContext());
        } else {
            helper.loadImageWithCallback(getIntent().getStringExtra("image"), "emptyphoto", cropView, null, true, getBaseContext());
        }

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
        registryCode = helper.getEventString("registryCode", getBaseContext());
        // Without a stored registry code, the last six characters of eventNumber are used; for
        // example, "12345678" gives "345678". This requires eventNumber to be at least six
        // characters long, or substring throws StringIndexOutOfBoundsException.
        if (registryCode == null || registryCode.length() == 0) {
            registryCode = eventNumber.substring(eventNumber.length() - 6);
        }
        helper.setupNavBar(navigationLayout, navigationTitle, backButton, null, null, "edit", getBaseContext());
        // The title defaults to the new-item text and is replaced below when an existing item is
        // opened.
        navigationTitle.setText(R.string.New_item);
        // With no id, the map is replaced by one holding only the three text fields as empty
        // strings, so save and populateFields never read a missing key. uploadLayout is hidden
        // because uploading needs the id that the first save creates.
        if (itemMap == null || itemMap.get("id") == null) {
            //it's a new item
            itemMap = new HashMap<>();
            itemMap.put("title", "");
            itemMap.put("description", "");
            itemMap.put("initialUrl", "");
            uploadLayout.setVisibility(View.GONE);
        } else {
            navigationTitle.setText(R.string.Item_editing);
            // The listener is kept so onDestroy can remove it. Each snapshot replaces the whole
            // map, including any unsaved text held in it.
            listenerRegistration = firestore.collection("events").document("event" + eventNumber).collection(itemType).document(itemMap.get("id").toString()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException error) {
                    itemMap = new HashMap<>();
                    if (error != null) {
                        DebugLog.logWarning(logTag, "Listen failed.", error);
                        return;
                    }

                    if (value != null && value.getData() != null) {
                        // getData() does not include the document id, so it is put back under "id"
                        // so that save and uploadImage keep targeting this document.
                        itemMap = (HashMap<String, Object>) value.getData();
                        itemMap.put("id", value.getId());

                        populateFields();
                    }
                }
            });
        }
        // Fills the fields at once: with empty strings for a new item, or with the intent's values
        // for an existing one until the first snapshot arrives.
        populateFields();
        helper.setImmersiveUi(getWindow());
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only existing items register a listener, so for new items the field is null and nothing
        // is removed.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
    }
}
