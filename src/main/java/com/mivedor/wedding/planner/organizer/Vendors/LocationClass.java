/*
 * Lets the user pick the event's city on a map and stores it as the event's latitude and longitude
 * floats. The map arrives asynchronously: onResume calls getMapAsync, and onMapReady then centers
 * on the stored position or, when there is none, on the event's country read from Firestore. The
 * user can type a city and geocode it, drag the map, or take the device's last known location, and
 * the isCountry and textChanged flags decide whether the save button searches, saves or refuses.
 * After a save the screen either finishes or opens the vendor search screen when it was launched
 * with goToSearch. While the screen is visible, a rotating title and a frame animation run in the
 * header.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationClass extends AppCompatActivity
        implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener {

    /**
     * Preferences file "profile"; only its eventNumber entry is read, once, in onCreate.
     */
    SharedPreferences prefs;
    FirebaseFirestore firestore;
    private FirebaseAnalytics analytics;
    /**
     * Forms the Firestore document id "event" + eventNumber; it is the empty string when the
     * preference is absent.
     */
    String eventNumber;
    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;
    ImageView vendorsImage;
    TextView vendorsTitle;
    TextView headerLabel;
    MapFragment mapFragment;
    GoogleMap map;
    EditText cityInput;
    Button saveButton;
    Button locationButton;
    /**
     * Holds the listener opened by moveCamera's no-saved-position branch; onPause and onDestroy
     * remove it.
     */
    ListenerRegistration listenerRegistration;
    Geocoder geocoder;
    AnimationDrawable frameAnimation;
    /**
     * Each new Handler is made only after the previous one's pending posts are cleared, so at most
     * one rotateHints chain is pending.
     */
    Handler handler;
    private FusedLocationProviderClient locationClient;

    String logTag = "Location";
    CommonUtils uiHelper = new CommonUtils();

    /**
     * Loaded in onCreate. moveCamera treats a zero in either coordinate as nothing saved, and the
     * back button treats a zero latitude the same way.
     */
    float savedLatitude = 0;
    float savedLongitude = 0;
    /**
     * Set by any edit and cleared when a search starts, so the save button geocodes pending text
     * before it will save.
     */
    Boolean textChanged = false;
    Boolean goToSearch = false;
    /**
     * True while the camera shows only the country or the fallback view; a map gesture, the Done
     * key or a search clears it. It picks zoom 4 over 10 in moveCamera, and the save button
     * refuses while it is true.
     */
    Boolean isCountry = true;

    /**
     * Cycles 0, 1, 2, 3 and back to 0 in rotateHints; onPause resets it so each resume starts from
     * the first title.
     */
    int hintIndex = 0;

    /**
     * Geocodes the text field and moves the camera to the first match. getFromLocationName can
     * wait on the network, so findPlace runs it in the background and answers on the UI thread.
     */
    public void searchCity() {
        // Logged before the lookup, so every attempt is counted whether or not it finds anything.
        analytics.logEvent("Location_searched", null);
        analytics.setUserProperty("location_searched", "Yes");
        uiHelper.findPlace(this, geocoder, cityInput.getText().toString(), new CommonUtils.PlaceAnswer() {
            @Override
            public void onFound(List<Address> addresses) {
                // Only the first match is used; the coordinates are narrowed to float to match how
                // positions are stored.
                if (addresses != null && addresses.size() > 0) {
                    DebugLog.logInfo(logTag, "searchPlace lat " + (float) (addresses.get(0).getLatitude()) + " lon " + (float) (addresses.get(0).getLongitude()));
                    moveCamera((float) (addresses.get(0).getLatitude()), (float) (addresses.get(0).getLongitude()));
                    analytics.logEvent("Location_found", null);
                    analytics.setUserProperty("location_found", "Yes");
                } else {
                    // An empty result gets the spelling hint, while an IOException in onError gets
                    // the shorter no-results message.
                    uiHelper.showAlertToast(getBaseContext().getString(R.string.Cannot_find_the_city__Check_the_spelling_or_indicate_the_nearest_major_city_), getBaseContext());
                    analytics.logEvent("Location_not_found", null);
                    analytics.setUserProperty("location_found", "No");
                }
            }

            @Override
            public void onError(IOException e) {
                uiHelper.showAlertToast(getBaseContext().getString(R.string.No_results), getBaseContext());
                analytics.logEvent("Location_not_found", null);
                analytics.setUserProperty("location_found", "No");
                DebugLog.logInfo(logTag, "search place exc: " + e);
            }
        });
    }

    /**
     * Does nothing until onMapReady has set map. On first open isCountry is still true, so even a
     * saved city is shown at zoom 4; for example, 48.85, 2.35 after the user has searched gives
     * zoom 10 instead.
     */
    public void moveCamera(float latitude, float longitude) {
        if (map != null) {
            if (latitude != 0 && longitude != 0) {
                if (isCountry) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 4));
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10));
                }
            } else {
                // No saved position: center on the event's country once it is known
                listenerRegistration = firestore
                        .collection("events")
                        .document("event" + eventNumber)
                        .collection("details")
                        .document("profile")
                        .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                            @Override
                            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                                // On a listen error the camera stays on the fallback view set
                                // below.
                                if (e != null) {
                                    DebugLog.logError(logTag, "Listen failed.", e);
                                    return;
                                }
                                // Each check guards the next step: a missing document, an empty
                                // document or a missing country field all leave the fallback view
                                // in place.
                                if (snapshot != null && snapshot.getData() != null && snapshot.get("country") != null) {
                                    // Expects the stored country value to hold ';'-separated
                                    // parts whose second part has a ':'-separated value; any
                                    // other shape throws ArrayIndexOutOfBoundsException here,
                                    // which nothing catches.
                                    String country = snapshot.get("country").toString().split("\\;")[1].split("\\:")[1];
                                    DebugLog.logInfo(logTag, "country:" + country);
                                    // The outer class is named explicitly because this runs inside
                                    // an anonymous listener.
                                    uiHelper.findPlace(LocationClass.this, geocoder, country, new CommonUtils.PlaceAnswer() {
                                        @Override
                                        public void onFound(List<Address> addresses) {
                                            // isCountry stays true until the user moves the map or
                                            // searches a city, so the country gets zoom 4 and the
                                            // save button refuses it; once the user has picked a
                                            // place, the answer is dropped.
                                            if (addresses != null && addresses.size() > 0 && isCountry) {
                                                // The coordinates are non-zero here, so this call
                                                // takes the zoom branch rather than opening another
                                                // listener.
                                                moveCamera((float) addresses.get(0).getLatitude(), (float) addresses.get(0).getLongitude());
                                            }
                                        }

                                        @Override
                                        public void onError(IOException e1) {
                                            // A failed country lookup is only logged; the map
                                            // keeps the fallback view.
                                            DebugLog.logInfo(logTag, "search country exc: " + e1);
                                        }
                                    });
                                }
                            }
                        });

                // Shown at once as a wide zoom-2 view; the snapshot listener above may replace it
                // later. Each pass through this branch stores a new registration in
                // listenerRegistration, replacing the previous reference.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10.381898, -84.097047), 2));
            }
        }
    }

    /**
     * Must run after setContentView because every view is looked up by id. The listeners use
     * analytics, which onCreate assigns after this returns; that is fine because no click can
     * arrive before onCreate ends.
     */
    public void initViews() {
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a map the camera latitude defaults to the saved one, so the comparison
                // below still works.
                float latitude = savedLatitude;
                if (map != null) {
                    latitude = (float) map.getCameraPosition().target.latitude;
                }
                // Closes silently only when a latitude was saved and the camera has not moved
                // north or south of it. For example, saved 40.4 with the camera at 40.4 finishes;
                // a zero saved latitude or a moved camera shows the exit dialog. Only latitude is
                // compared.
                if (savedLatitude != 0 && savedLatitude == latitude) {
                    finish();
                } else {
                    uiHelper.showExitDialog(LocationClass.this);
                }
            }
        });
        vendorsImage = findViewById(R.id.imageView);
        vendorsTitle = findViewById(R.id.vendorsTitle);
        headerLabel = findViewById(R.id.headerLabel);
        cityInput = findViewById(R.id.editText);
        cityInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action reacts. Returning false leaves the event unconsumed, so the
                // keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    textChanged = false;
                    // This is cleared even when the text is empty and no search follows, so the
                    // current camera position becomes saveable.
                    isCountry = false;
                    if (cityInput.getText().length() > 0) {
                        searchCity();
                    }
                }
                return false;
            }
        });
        cityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change counts, including deleting all text; the save button then sees an
                // empty field and tries to save instead.
                textChanged = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a pending non-empty edit, the first press only geocodes; the user presses
                // again to save the position the camera moved to.
                if (textChanged && cityInput.getText().length() > 0) {
                    textChanged = false;
                    isCountry = false;
                    searchCity();
                } else if (map != null) {
                    DebugLog.logInfo(logTag, "isCountry:" + isCountry);
                    LatLng location = map.getCameraPosition().target;
                    // The save is refused if the camera target's latitude equals the first float
                    // value, if its longitude equals the second, or if isCountry is still true.
                    // Otherwise the target becomes the event's stored position.
                    if ((float) location.latitude != 10.381898f && (float) location.longitude != -84.097046f && !isCountry) {
                        uiHelper.putEventFloat("latitude", (float) location.latitude, getBaseContext());
                        uiHelper.putEventFloat("longitude", (float) location.longitude, getBaseContext());
                        analytics.logEvent("Location_saved", null);
                        analytics.setUserProperty("location_saved", "Yes");
                        // Decided by the goToSearch intent extra read in onCreate.
                        if (goToSearch) {
                            uiHelper.openActivityByName("Vendors", "VendorsSearch", LocationClass.this);
                        } else {
                            finish();
                        }
                    } else {
                        uiHelper.showAlertToast(getString(R.string.Mark_your_city_on_the_map_or_enter_its_name), getBaseContext());
                    }
                }
            }
        });
        locationButton = findViewById(R.id.locationButton);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(LocationClass.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                } else {
                    // Request code 101 is matched in onRequestPermissionsResult, which calls
                    // requestLocation on a grant.
                    ActivityCompat.requestPermissions(LocationClass.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                }
            }
        });
        uiHelper.setFont(vendorsTitle, "demi", getBaseContext());
        uiHelper.setFont(headerLabel, "regular", getBaseContext());
        uiHelper.setFont(cityInput, "bold", getBaseContext());
        uiHelper.setFont(saveButton, "demi", getBaseContext());
        uiHelper.setFont(locationButton, "demi", getBaseContext());

        // Both buttons get the same corner radius.
        uiHelper.setRoundedButton(saveButton, 15);
        uiHelper.setRoundedButton(locationButton, 15);
    }

    /**
     * Saves the fused provider's last known fix directly, without moving the camera or checking
     * isCountry. getLastLocation can succeed with null when no fix is cached, and the else branch
     * handles that. The SecurityException catch covers a call made while the permission is not
     * held.
     */
    public void requestLocation() {
        try {
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        DebugLog.logInfo(logTag, "location:" + location.getLatitude() + ", " + location.getLongitude());
                        uiHelper.putEventFloat("latitude", (float) location.getLatitude(), getBaseContext());
                        uiHelper.putEventFloat("longitude", (float) location.getLongitude(), getBaseContext());
                        analytics.logEvent("Location_saved_geo", null);
                        analytics.setUserProperty("location_saved_geo", "Yes");
                        if (goToSearch) {
                            uiHelper.openActivityByName("Vendors", "VendorsSearch", LocationClass.this);
                        } else {
                            finish();
                        }
                    } else {
                        uiHelper.showAlertToast(getString(R.string.An_error_has_occurred) + ". " + getString(R.string.Mark_your_city_on_the_map_or_enter_its_name), getBaseContext());
                    }
                }
            });
        } catch (SecurityException e) {
            // A missing permission is only logged, and the user sees no message.
            DebugLog.logInfo(logTag, "user location:" + e);
        }
    }

    /**
     * Shows the next title and reschedules itself every 3000 ms, giving the order Catering, Music,
     * Decor, Venues, then back to Catering.
     */
    public void rotateHints() {
        if (hintIndex == 0) {
            vendorsTitle.setText(getResources().getString(R.string.Best_local_Catering));
            hintIndex++;
        } else if (hintIndex == 1) {
            vendorsTitle.setText(getResources().getString(R.string.Best_local_Music));
            hintIndex++;
        } else if (hintIndex == 2) {
            vendorsTitle.setText(getResources().getString(R.string.Best_local_Decor));
            hintIndex++;
        } else {
            vendorsTitle.setText(getResources().getString(R.string.Best_local_Venues));
            hintIndex = 0;
        }
        // Clearing the old handler stops any rotation started by onResume or an earlier call from
        // running alongside this one.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rotateHints();
            }
        }, 3000);//3 seconds
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures clear isCountry. Moves made by moveCamera report a non-gesture
        // reason, so a country view that loads later leaves the flag true.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            isCountry = false;
            analytics.logEvent("Location_searched", null);
            analytics.setUserProperty("location_searched", "Yes");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.setPadding(0, 0, 0, 0);
        // Assigned before moveCamera, which returns at once while map is null.
        map = googleMap;
        // Registering after setup means the listener hears the user's drags and the camera moves
        // that follow, but not the map's initial configuration.
        googleMap.setOnCameraMoveStartedListener(this);
        // savedLatitude and savedLongitude were already loaded in onCreate, which runs before
        // onResume requests the map.
        moveCamera(savedLatitude, savedLongitude);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);

        // initViews runs before prefs, firestore and analytics are assigned, so it may only wire
        // listeners and must not call them.
        initViews();

        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        firestore = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        eventNumber = (prefs.getString("eventNumber", ""));
        // These values are read once per creation; saves made on this screen lead to finish or a
        // new screen, so they are not reloaded here.
        savedLatitude = uiHelper.getEventFloat("latitude", getBaseContext());
        savedLongitude = uiHelper.getEventFloat("longitude", getBaseContext());

        goToSearch = getIntent().getBooleanExtra("goToSearch", false);

        // Place names are matched in the device's current locale.
        geocoder = new Geocoder(this, Locale.getDefault());

        uiHelper.setupNavBar(navigationLayout, navigationTitle, backButton, null, null, "edit", getBaseContext());
        navigationTitle.setText(getString(R.string.City).toUpperCase());

        uiHelper.setImmersiveUi(getWindow());
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        frameAnimation = new AnimationDrawable();
        // Four frames of 3000 ms each with 1000 ms fades; setOneShot(false) makes them loop until
        // stopped.
        frameAnimation.addFrame(getResources().getDrawable(R.drawable.vendorsvenues), 3000);
        frameAnimation.addFrame(getResources().getDrawable(R.drawable.vendorscatering), 3000);
        frameAnimation.addFrame(getResources().getDrawable(R.drawable.vendorsmusic), 3000);
        frameAnimation.addFrame(getResources().getDrawable(R.drawable.vendorsdecor), 3000);
        frameAnimation.setExitFadeDuration(1000);
        frameAnimation.setEnterFadeDuration(1000);
        frameAnimation.setOneShot(false);
        vendorsImage.setImageDrawable(frameAnimation);

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Records the screen view after all fields are set, because analytics is used here.
        uiHelper.logScreenOpen("Location", analytics, getBaseContext());
    }

    @Override
    public void onDestroy() {
        // Cleanup happens in this order: the Firestore listener, pending hint posts, then the
        // animation.
        super.onDestroy();
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // frameAnimation is always set in onCreate, so no null check is needed here.
        if (frameAnimation.isRunning()) {
            frameAnimation.stop();
        }
    }

    @Override
    public void onPause() {
        // Stops Firestore updates and the title rotation while the screen is hidden; onResume
        // restarts the rotation.
        super.onPause();
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        hintIndex = 0;
        // Reattaching the drawable resets the image view so that onResume's restart begins from
        // the first frame.
        vendorsImage.setImageDrawable(frameAnimation);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                // grantResults is empty when the permission prompt was interrupted, and that case
                // is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                } else {
                    // The dialog is not cancelable, so the user must pick Settings or Cancel.
                    // Settings opens this app's details page, built from its package name, where
                    // the permission can be granted.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                    alertDialogBuilder.setTitle(getResources().getString(R.string.Geolocation));
                    alertDialogBuilder
                            .setMessage(R.string.To_permit_access_press_Settings_button)
                            .setCancelable(false)
                            .setPositiveButton(R.string.Settings, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                    alertDialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is requested only until onMapReady stores it, so returning to the screen does
        // not re-center the camera.
        if (map == null) {
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView);
            mapFragment.getMapAsync(this);
        }
        // This read-and-clear flag makes the finish happen only once. The rest of onResume still
        // runs after finish is called.
        if (uiHelper.getEventInt("backToVendors", getBaseContext()) == 1) {
            uiHelper.putEventInt("backToVendors", 0, getBaseContext());
            finish();
        }
        // Stopping before starting, with setVisible restart set to true, plays the animation from
        // its first frame on every resume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                frameAnimation.stop();
                frameAnimation.setVisible(true, true);
                frameAnimation.start();
            }
        });
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // The first title change comes 3000 ms after resume; until then the title set by the
        // layout is shown.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rotateHints();
            }
        }, 3000);//3 seconds
    }
}
