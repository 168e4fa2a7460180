/*
 * Lets the user choose the place used for an event's weather forecast and saves it to Firestore.
 * onCreate loads the stored coordinates and a change counter from the "forecastMap" intent extra.
 * onResume requests the map, and onMapReady centres it on those coordinates; if none are stored,
 * it centres on a fallback point and then on the country in the event profile. The user can
 * geocode a typed name, pan the map, or use the device's last known location. Saves merge the
 * point and counter under "details" in the event's timeline/forecast document, and the counter
 * caps how often the location may change.
 */
package com.mivedor.wedding.planner.organizer.Day;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ForecastLocation extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener {

    String tag = "ForecastLocation";
    Handler handler;
    CommonUtils helper = new CommonUtils();

    LinearLayout navigationBar;
    ImageButton backButton;
    TextView navigationTitleView, headerLabel;
    EditText locationInput;
    MapFragment mapFragment;
    GoogleMap googleMap;
    Button saveButton, locationButton;
    ProgressBar progressBar;

    /**
     * Coordinates loaded in onCreate and not changed afterwards. The back button compares the
     * camera against them as the saved value, and a latitude of 0 means no location is stored.
     */
    float latitude = 0;
    float longitude = 0;
    /**
     * Set on every text edit and cleared whenever a search runs. Save uses it to run a pending
     * search instead of saving a point the user has not seen yet.
     */
    Boolean searchPending = Boolean.FALSE;
    /**
     * Number of location changes saved so far, loaded from the intent extra. The save button
     * increments it before writing, and it is sent in the document and kept locally under
     * "forecastLocations".
     */
    int saveCount = 0;
    String eventNumber;

    FirebaseFirestore db;
    SharedPreferences prefs;
    FirebaseAnalytics analytics;

    /**
     * Set only by moveMapTo, and removed in onPause and onDestroy.
     */
    ListenerRegistration profileListener;
    HashMap<String, Object> forecastDetails = new HashMap<>();

    Geocoder geocoder;

    private FusedLocationProviderClient locationClient;

    /**
     * Merges the map into events/event<eventNumber>/timeline/forecast, so other fields of that
     * document are kept. On success it records the counter locally and closes the screen. On
     * failure it only restores the button and shows an error, so the screen stays open for another
     * try.
     */
    public void saveForecast(HashMap<String, Object> information) {
        db.collection("events").document("event" + eventNumber).collection("timeline").document("forecast")
                .set(information, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The save button checks this local copy for its limit, and it is written
                        // only after the server accepts the write.
                        helper.putEventInt("forecastLocations", saveCount, getBaseContext());
                        analytics.logEvent("Forecast_location_saved", null);
                        analytics.setUserProperty("Forecast_location_saved", "Yes");

                        helper.hideLoadingButton(saveButton, progressBar, 255, 255, 255);
                        helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        DebugLog.logWarning(tag, "Error updating document", e);

                        helper.hideLoadingButton(saveButton, progressBar, 255, 255, 255);
                        helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                    }
                });
    }

    /**
     * Geocodes the typed text and moves the map to the first result at zoom 10. It saves nothing,
     * so the user must press Save again to store the new camera target.
     */
    public void searchPlace() {
        analytics.logEvent("Forecast_location_search", null);
        analytics.setUserProperty("Forecast_location_search", "Yes");

        helper.findPlace(this, geocoder, locationInput.getText().toString(), new CommonUtils.PlaceAnswer() {
            @Override
            public void onFound(List<Address> addressList) {
                // Only the first address is used. An empty list means the geocoder answered but
                // found no match, which differs from the IOException path below.
                if (addressList.size() > 0) {
                    DebugLog.logInfo(tag, "searchPlace lat " + (float) addressList.get(0).getLatitude() + " lon " + (float) addressList.get(0).getLongitude());
                    moveMapTo((float) addressList.get(0).getLatitude(), (float) addressList.get(0).getLongitude());

                    analytics.logEvent("Forecast_location_found", null);
                    analytics.setUserProperty("forecast_location_found", "Yes");
                } else {
                    helper.showAlertToast(getBaseContext().getString(R.string.Cannot_find_the_city__Check_the_spelling_or_indicate_the_nearest_major_city_), getBaseContext());

                    analytics.logEvent("Forecast_location_not_found", null);
                    analytics.setUserProperty("Forecast_location_found", "No");
                }
            }

            @Override
            public void onError(IOException e) {
                helper.showAlertToast(getBaseContext().getString(R.string.No_results), getBaseContext());

                analytics.logEvent("Forecast_location_not_found", null);
                analytics.setUserProperty("location_found", "No");

                DebugLog.logInfo(tag, "search place exc: " + e);
            }
        });
    }

    /**
     * Does nothing until onMapReady has stored the map. Only latitude is tested, and zero stands
     * for no stored location.
     */
    public void moveMapTo(float latitude, float longitude) {
        if (googleMap != null) {
            if (latitude == 0) {
                latitude = 10.381898f;
                longitude = -84.097046f;

                // Registers a snapshot listener, which fires for the first snapshot and again on
                // each later change to the profile document. Each firing with a country geocodes
                // it and recentres the map, until onPause removes the listener.
                profileListener = db.collection("events").document("event" + eventNumber).collection("details").document("profile").addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                        // On a listen error, the camera stays at the fallback point.
                        if (e != null) {
                            DebugLog.logWarning(tag, "Listen failed.", e);
                            return;
                        }

                        if (documentSnapshot != null && documentSnapshot.getData() != null && documentSnapshot.get("country") != null) {
                            // the country name is the value of the second ';'-separated entry
                            // The parsing relies on the stored string holding at least two
                            // ';'-separated entries, each shaped "key:value". Any other shape
                            // throws ArrayIndexOutOfBoundsException here, which nothing catches.
                            String result = documentSnapshot.get("country").toString().split("\\;")[1].split("\\:")[1];
                            DebugLog.logInfo(tag, "country:" + result);
                            helper.findPlace(ForecastLocation.this, geocoder, result, new CommonUtils.PlaceAnswer() {
                                @Override
                                public void onFound(List<Address> addressList) {
                                    if (addressList.size() > 0) {
                                        // Zoom 4 is a country-level view. The answer arrives after
                                        // the zoom-10 move below, so it replaces the view of the
                                        // fallback point.
                                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((float) addressList.get(0).getLatitude(), (float) addressList.get(0).getLongitude()), 4));
                                    }
                                }

                                @Override
                                public void onError(IOException e2) {
                                    DebugLog.logInfo(tag, "search country exc: " + e2);
                                }
                            });
                        }

                    }
                });
            }
            // When latitude was 0, this moves to the fallback point set above.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10));
        }
    }

    /**
     * Must run after setContentView because it looks up views in that layout. The click handlers
     * use analytics and db, which onCreate assigns right after this call, but the handlers only
     * run later on user input.
     */
    public void bindViews() {

        navigationBar = findViewById(R.id.navigation);
        navigationTitleView = findViewById(R.id.navigationTitle);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only latitude is compared, as floats. A stored 0 always opens the exit dialog.
                // With a stored 45.5 and a camera still at 45.5, the screen closes straight away.
                float savedLatitude = latitude;
                float newLatitude = googleMap != null ? (float)googleMap.getCameraPosition().target.latitude : savedLatitude;

                if(savedLatitude == 0 || savedLatitude != newLatitude){
                    helper.showExitDialog(ForecastLocation.this);
                }else {
                    finish();
                }

            }
        });

        headerLabel = findViewById(R.id.headerLabel);

        locationInput = findViewById(R.id.editText);
        locationInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searches only on the keyboard's Done action with non-empty text. Returning false
                // leaves the event unconsumed, so the default Done handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchPending = Boolean.FALSE;
                    if (locationInput.getText().length() > 0) {
                        searchPlace();
                    }
                }
                return false;
            }
        });
        locationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the text, including deleting it, marks a search as pending.
                searchPending = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Edited text takes priority over the map. For example, the user types "Lyon" and
                // presses Save: the first press geocodes and moves the camera, and a second press
                // saves that camera target.
                if (searchPending && locationInput.getText().length() > 0) {
                    searchPending = Boolean.FALSE;
                    searchPlace();
                } else if (googleMap != null) {

                    // The saved point is the centre of the current camera view, not a marker
                    // position.
                    LatLng location = googleMap.getCameraPosition().target;
                    // Saving goes ahead only if both the latitude and the longitude, cast to
                    // float, differ from the fallback values. If either one matches, the user is
                    // asked to mark the city instead.
                    if ((float) location.latitude != 10.381898f && (float) location.longitude != -84.097046f) {
                        helper.showLoadingButton(saveButton, progressBar, 255, 255, 255);

                        // Limit on changes, read from the local counter. At 4 it warns that one
                        // change is left, and at 5 it warns that none are left but still saves.
                        // Above 5 it returns before writing.
                        if(helper.getEventInt("forecastLocations", getBaseContext()) == 4){
                            helper.showAlertToast(getString(R.string.You_can_change_your_location_ONLY_1_more_time), getBaseContext());
                        }else if(helper.getEventInt("forecastLocations", getBaseContext()) == 5){
                            helper.showAlertToast(getString(R.string.You_can_not_change_your_location_anymore), getBaseContext());
                        }else if(helper.getEventInt("forecastLocations", getBaseContext()) > 5){
                            helper.showAlertToast(getString(R.string.You_can_not_change_your_location_anymore), getBaseContext());
                            return;
                        }

                        // Incremented before the write. For example, a loaded count of 4 shows the
                        // one-more warning and writes 5, which success then stores locally.
                        saveCount++;
                        forecastDetails = new HashMap<>();
                        forecastDetails.put("eventLatitude", (float) location.latitude);
                        forecastDetails.put("eventLongitude", (float) location.longitude);
                        forecastDetails.put("forecastLocations", saveCount);
                        HashMap<String, Object> information = new HashMap<>();
                        information.put("details", forecastDetails);
                        saveForecast(information);

                    } else {
                        helper.showAlertToast(getString(R.string.Mark_your_city_on_the_map_or_enter_its_name), getBaseContext());
                    }
                }
            }
        });
        progressBar = findViewById(R.id.savePB);

        locationButton = findViewById(R.id.locationButton);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 101 is the value that onRequestPermissionsResult matches to
                // continue with requestLocation after the user grants access.
                if (ContextCompat.checkSelfPermission(ForecastLocation.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                } else {
                    ActivityCompat.requestPermissions(ForecastLocation.this, new
                            String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                }
            }
        });

        //fonts
        helper.setFont(headerLabel, "regular", getBaseContext());
        helper.setFont(locationInput, "bold", getBaseContext());
        helper.setFont(saveButton, "demi", getBaseContext());
        helper.setFont(locationButton, "demi", getBaseContext());

        // 15 is the corner radius passed to the helper for both buttons.
        helper.setRoundedButton(saveButton, 15);
        helper.setRoundedButton(locationButton, 15);

    }

    /**
     * Uses the provider's cached last fix, which can be null when no recent fix exists. In that
     * case only an alert is shown. On success it saves straight away, without moving the map, and
     * writes saveCount unchanged rather than incremented.
     */
    @SuppressWarnings("MissingPermission")
    public void requestLocation() {
        try {
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        DebugLog.logInfo(tag, "location:" + location.getLatitude() + ", " + location.getLongitude());

                        analytics.logEvent("Forecast_location_saved_geo", null);
                        analytics.setUserProperty("Forecast_location_geo", "Yes");

                        forecastDetails = new HashMap<>();
                        forecastDetails.put("eventLatitude", (float) location.getLatitude());
                        forecastDetails.put("eventLongitude", (float) location.getLongitude());
                        forecastDetails.put("forecastLocations", saveCount);
                        HashMap<String, Object> information = new HashMap<>();
                        information.put("details", forecastDetails);
                        saveForecast(information);

                    } else {
                        helper.showAlertToast(getString(R.string.An_error_has_occurred) + ". " + getString(R.string.Mark_your_city_on_the_map_or_enter_its_name), getBaseContext());
                    }
                }
            });
        } catch (SecurityException e) {
            // A SecurityException thrown synchronously, for example if the permission was revoked,
            // is only logged. The user gets no message.
            DebugLog.logInfo(tag, "user location:" + e);
            //noot able to retrieve your actual location | check app permissions
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user drags and gestures are logged. The camera moves made by moveMapTo report a
        // different reason and are ignored here.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            analytics.logEvent("Forecast_location_search", null);
            analytics.setUserProperty("forecast_location_search", "Yes");
        }
    }

    /**
     * Stores the map before calling moveMapTo, because moveMapTo does nothing while googleMap is
     * null. The listener is attached first so every later gesture is seen.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(true);
        map.setPadding(0, 0, 0, 0);
        googleMap = map;
        googleMap.setOnCameraMoveStartedListener(this);

        // Uses the coordinates loaded in onCreate, which onCreate sets before onResume requests
        // the map.
        moveMapTo(latitude, longitude);
    }

    /**
     * Precondition: the "forecastMap" extra must hold eventLatitude, eventLongitude and
     * forecastLocations as values whose strings parse as numbers. A missing key throws a
     * NullPointerException, and a non-numeric value throws a NumberFormatException here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forecast_location);

        bindViews();

        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        db = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        // Every Firestore path in this class is built as "event" followed by this value.
        eventNumber = prefs.getString("eventNumber", "");
        forecastDetails = (HashMap<String, Object>)getIntent().getSerializableExtra("forecastMap");
        latitude = Float.parseFloat(forecastDetails.get("eventLatitude").toString());
        longitude = Float.parseFloat(forecastDetails.get("eventLongitude").toString());
        saveCount = Integer.parseInt(forecastDetails.get("forecastLocations").toString());

        // The geocoder that both searchPlace and the country lookup in moveMapTo pass to
        // helper.findPlace.
        geocoder = new Geocoder(this, Locale.getDefault());

        helper.setupNavBar(navigationBar, navigationTitleView, backButton, null, null, "edit", getBaseContext());
        navigationTitleView.setText(getString(R.string.City).toUpperCase());

        helper.setImmersiveUi(getWindow());
        // Keeps the keyboard closed when the screen opens, so the map is visible first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must be set before requestLocation can run, which only happens after a button press.
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        helper.logScreenOpen("ForecastLocation", analytics, getBaseContext());

    }

    /**
     * Stops the profile snapshot listener and clears any queued handler work, so no callback
     * touches the map after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (profileListener != null) {
            profileListener.remove();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The profile listener is dropped whenever the activity leaves the foreground. Because
     * onResume does not request the map again once googleMap is set, the country lookup is not
     * restarted on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (profileListener != null) {
            profileListener.remove();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Only request code 101 is handled. A grant continues straight to requestLocation. A denial,
     * or an empty result from a cancelled request, opens a dialog that cannot be dismissed by
     * tapping outside; its Settings button opens this app's details page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                } else {
                    //permission denied
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                    builder.setTitle(getResources().getString(R.string.Geolocation));
                    builder.setMessage(R.string.To_permit_access_press_Settings_button);
                    builder.setCancelable(false);

                    builder.setPositiveButton(R.string.Settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",
                                    getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });

                    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.create().show();
                }
            }
        }

    }

    /**
     * The map is requested only while googleMap is null, so onMapReady and the initial camera move
     * run once per activity instance, not on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (googleMap == null) {
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView);
            mapFragment.getMapAsync(this);
        }
    }
}
