/*
 * Searches vendors of one category near the event location and lists them by popularity, next to a
 * horizontal strip of vendor groups. onCreate starts two reads: a live listener on the event's
 * saved vendors that collects favourite initial ids and redraws the list, and a one-time load of
 * groups whose first categoryId seeds the search. refreshSearch then picks a cache-only or online
 * Firestore read, loadVendors runs a latitude-band query followed by a longitude-band query, and
 * showSearchResults keeps the vendors found by both. Searches that reached the server are saved
 * locally with a timestamp, so a matching search within ten days is answered from the local cache.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class VendorsSearch extends AppCompatActivity {

    String logTag = "VendorsSearch";

    //objects - models and adapters
    List<HashMap<String, Object>> displayedVendors, nearbyVendors, cityVendors, groups;
    /**
     * Locally saved log of searches that reached the server, each holding latitude, longitude,
     * categoryId and a date string in dateFormat's pattern. refreshSearch scans it to decide
     * whether to read from cache.
     */
    List<Map<String, Object>> requestsList;
    /**
     * Rebuilt on every snapshot of the event's vendors collection: each initialId value and the id
     * of the document it came from, kept in parallel order.
     */
    List<String> favouriteInitialIds, favouriteIds;
    CommonUtils appHelper = new CommonUtils();
    SharedPreferences preferences;

    //firebase
    FirebaseFirestore firestore;
    FirebaseAnalytics analytics;
    private FirebaseFunctions functions;

    //navigation bar
    LinearLayout navigationLayout;
    TextView navigationTitle;

    //main views
    Button changeCityButton;
    ProgressBar loadingProgressBar, changeCityProgressBar;
    ImageButton backButton;
    RecyclerView vendorsListView, groupsListView;
    LinearLayoutManager vendorsLayoutManager = new LinearLayoutManager(getBaseContext()),
            groupsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    VendorsSearchAdapter vendorsAdapter;
    VendorsSearchGroupAdapter groupsAdapter;
    SnapHelper snapHelper;

    SimpleDateFormat dateFormat;
    /**
     * radius is the half-width of the search box, in the same units as the stored coordinates.
     * With latitude 40.0 the latitude band is 39.5 to 40.5.
     */
    float radius = 0.5f, latitude = 0f, longitude = 0f;
    /**
     * Stays empty until the groups load copies the first group's categoryId. While it is empty,
     * refreshSearch runs no query.
     */
    String categoryId = "";
    int userId;
    String eventNumber;
    /**
     * Kept so onDestroy can detach the snapshot listener.
     */
    ListenerRegistration vendorsListener;
    final ArrayList<Target> picassoTargets = new ArrayList<Target>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vendors_search);
        // initViews runs right after setContentView because the code below uses the views it looks
        // up, such as loadingProgressBar.
        initViews();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        userId = preferences.getInt("userId", 0);

        // Previously saved searches. A missing or empty list is replaced with a new ArrayList so
        // later add and remove calls have a list to work on.
        requestsList = appHelper.getMapList("requestsList", getBaseContext());

        if(requestsList == null || requestsList.size() == 0){
            requestsList = new ArrayList<>();
        }

        // A fixed English locale makes the dates written in loadVendors and parsed in
        // refreshSearch use the same format whatever the device language.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm", new Locale("en"));

        latitude = appHelper.getEventFloat("latitude", getBaseContext());
        longitude = appHelper.getEventFloat("longitude", getBaseContext());
        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        loadingProgressBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 237, 129, 158), PorterDuff.Mode.MULTIPLY);

        CollectionReference docRef = firestore.collection("events").document("event" + eventNumber).collection("vendors");
        // Firestore calls this once with the current contents and again on each change. Every call
        // resets both favourite lists, keeps only documents that have an initialId, reports the
        // count to analytics, and then redraws the vendor list, even when the listen failed.
        vendorsListener = docRef.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                favouriteInitialIds = new ArrayList<>();
                favouriteIds = new ArrayList<>();
                if (e == null && snapshot != null) {
                    Iterator<QueryDocumentSnapshot> i = snapshot.iterator();

                    while (i.hasNext()) {
                        DocumentSnapshot document = i.next();
                        if(document.get("initialId") != null){
                            favouriteInitialIds.add(document.get("initialId").toString());
                            favouriteIds.add(document.getId());
                        }
                    }
                    // The user property holds the number of saved favourites, for example "3".
                    analytics.setUserProperty("vendors_favourite", String.valueOf(favouriteInitialIds.size()));
                } else {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                }

                updateVendors();
            }
        });

        //load groups
        firestore.collection("vendors").document("groups").collection("list").orderBy("number", Query.Direction.ASCENDING).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // The list is rebuilt from scratch on completion. If the load fails, the strip is
                // still refreshed and refreshSearch still runs; with categoryId still empty it
                // goes straight to the empty result.
                groups = new ArrayList<>();
                if (task.isSuccessful()) {
                    QuerySnapshot queryDocumentSnapshots = task.getResult();
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        HashMap<String, Object> newItem = (HashMap<String, Object>) document.getData();
                        // Only the first group in "number" order sets categoryId, so the first
                        // search uses that group's category.
                        if(categoryId.length() == 0){
                            categoryId = newItem.get("categoryId").toString();
                        }
                        newItem.put("id", document.getId());
                        groups.add(newItem);
                    }
                } else {
                    DebugLog.logWarning(logTag, "Listen failed.", task.getException());
                }
                updateGroups();
                refreshSearch();
            }
        });

        appHelper.setupNavBar(navigationLayout, navigationTitle, backButton, null, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Vendors);
        appHelper.setImmersiveUi(getWindow());
        // The LinearSnapHelper settles the group strip on the nearest item after a fling;
        // snapToItem reuses it to measure scroll distances.
        snapHelper = new androidx.recyclerview.widget.LinearSnapHelper();
        snapHelper.attachToRecyclerView(groupsListView);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Records in the event storage that the vendors screen has been opened.
        appHelper.putEventInt("vendorsShown", 1, getBaseContext());
        appHelper.logScreenOpen("VendorsSearch", analytics, getBaseContext());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener stops Firestore from calling back into this activity after it is
        // destroyed.
        if (vendorsListener != null) {
            vendorsListener.remove();
        }
    }

    /**
     * Sends the vendor id and the action to the "addVendorAction" callable function and returns
     * without waiting. If the call fails, getResult in the continuation throws, the chained task
     * fails and the listener only logs the exception, so the user sees nothing.
     */
    public void recordVendorAction(String vendorId, String action) {
        Map<String, Object> data = new HashMap<>();
        data.put("vendorId", vendorId);
        data.put("action", action);
        functions.getHttpsCallable("addVendorAction").call(data).continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
            @Override
            public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                return result;
            }
        }).addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
            @Override
            public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                if (!task.isSuccessful()) {
                    DebugLog.logInfo(logTag, "!task: " + task.getException());
                }
            }
        });
    }

    /**
     * Turns Firestore network access back on once a search has its data, undoing the
     * disableNetwork that refreshSearch may have applied for a cache-only read. loadVendors calls
     * it on every path before showing results.
     */
    public void stopListening(){
        firestore.enableNetwork().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

            }
        });
    }

    /**
     * The first call creates the adapter with the current groups list. Later calls post setItems
     * to the list view's message queue, so the swap runs on the UI thread after pending layout
     * work.
     */
    public void updateGroups() {
        if (groupsAdapter == null) {
            groupsAdapter = new VendorsSearchGroupAdapter(this, groups);
            try {
                groupsListView.setAdapter(groupsAdapter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            groupsListView.post(new Runnable() {
                @Override
                public void run() {
                    groupsAdapter.setItems(groups);
                }
            });
        }
    }

    /**
     * Same pattern as updateGroups. On the first call displayedVendors may still be null if no
     * search has finished yet, and the adapter is then built with null.
     */
    public void updateVendors() {
        if (vendorsAdapter == null) {
            vendorsAdapter = new VendorsSearchAdapter(this, displayedVendors);
            try {
                vendorsListView.setAdapter(vendorsAdapter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {

            vendorsListView.post(new Runnable() {
                @Override
                public void run() {
                    vendorsAdapter.setItems(displayedVendors);
                }
            });
        }
    }

    /**
     * A vendor counts as found only if its map from the latitude query equals a map from the
     * longitude query. HashMap.equals compares every key and value, including the added "id". If
     * either band list is null, nothing is found.
     */
    public void showSearchResults(){

        List<HashMap<String, Object>> results = new ArrayList<>();
        if(nearbyVendors != null && cityVendors != null){
            for(int i = 0; i < nearbyVendors.size(); i++){
                if(cityVendors.contains(nearbyVendors.get(i))){
                    results.add((HashMap<String, Object>) nearbyVendors.get(i));
                }
            }
        }
        if(results.size() > 0){

            // Sorts by "popularity" from highest to lowest, and a missing value counts as 0. For
            // example, popularities 3, 7 and missing give the order 7, 3, missing.
            Collections.sort(results, new Comparator<Map<String, Object>>(){
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    int rate1 = 0;
                    int rate2 = 0;

                    if(o1.get("popularity") != null && !Double.isNaN(Double.parseDouble(o1.get("popularity").toString()))){
                        rate1 = Integer.parseInt(o1.get("popularity").toString());
                    }

                    if(o2.get("popularity") != null && !Double.isNaN(Double.parseDouble(o2.get("popularity").toString()))){
                        rate2 = Integer.parseInt(o2.get("popularity").toString());
                    }

                    if(rate1 > rate2){
                        return -1;
                    } else if(rate1 < rate2){
                        return 1;
                    } else {
                        return 0;
                    }

                }
            });

            displayedVendors = results;

            // At most two found-result reports are sent, counted in "goodRequests". A report also
            // needs a latitude different from the last reported one and an eventNumber of at least
            // 8 characters, so repeating a search at the same latitude sends nothing more.
            if(preferences.getInt("goodRequests", 0) < 2){
                if(preferences.getFloat("previousGoodRequest", 0f) != latitude
                        && eventNumber != null && eventNumber.length() >= 8){
                    preferences.edit().putInt("goodRequests", preferences.getInt("goodRequests", 0) + 1).apply();
                    // Only latitude is remembered here, so a new search at the same latitude but a
                    // different longitude is not reported.
                    preferences.edit().putFloat("previousGoodRequest", latitude).apply();
                    if(categoryId == null){
                        categoryId = "";
                    }
                    Map<String, Object> request = new HashMap<String, Object>() {{
                        // Only the first 8 characters of eventNumber are sent. The length is
                        // checked above, so the substring is always in range.
                        put("eventNumber", eventNumber.substring(0, 8));
                        put("latitude", latitude);
                        put("longitude", longitude);
                        put("categoryId", categoryId);
                        put("date", FieldValue.serverTimestamp());
                    }};
                    firestore.collection("vendors").document("requests").collection("list").add(request)
                            .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                @Override
                                public void onSuccess(DocumentReference documentReference) {

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                }
                            });
                }
            }

            // Analytics record whether this search found vendors, both as an event and as a user
            // property.
            analytics.logEvent("Vendors_found", null);
            analytics.setUserProperty("vendors_found", "Yes");

        } else {
            // A search with no matches shows a single placeholder row of type "empty" instead of
            // an empty list.
            HashMap<String, Object> empty = new HashMap<>();
            empty.put("type", "empty");
            displayedVendors = new ArrayList<>();
            displayedVendors.add(empty);

            // Up to two empty-result reports go to the "empty" collection, counted in
            // "emptyRequests". One is sent only when eventNumber is longer than 8 characters, and
            // only its first 8 are included.
            if(preferences.getInt("emptyRequests", 0) < 2){
                if(eventNumber != null && eventNumber.length() > 8){
                    preferences.edit().putInt("emptyRequests", preferences.getInt("emptyRequests", 0) + 1).apply();
                    if(categoryId == null){
                        categoryId = "";
                    }
                    Map<String, Object> request = new HashMap<String, Object>() {{
                        put("eventNumber", eventNumber.substring(0, 8));
                        put("latitude", latitude);
                        put("longitude", longitude);
                        put("categoryId", categoryId);
                        put("date", FieldValue.serverTimestamp());
                    }};
                    firestore.collection("vendors").document("requests").collection("empty").add(request)
                            .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                @Override
                                public void onSuccess(DocumentReference documentReference) {

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                }
                            });
                }
            }

            analytics.logEvent("Vendors_not_found", null);
            analytics.setUserProperty("vendors_found", "No");
        }

        // The spinner is hidden before the redraw, whatever the outcome.
        loadingProgressBar.setVisibility(View.INVISIBLE);
        updateVendors();
    }

    /**
     * Scrolls the group strip so the item at index lands where the snap helper would place it. If
     * that item is not laid out, findViewByPosition returns null and nothing happens; a zero
     * distance on both axes also skips the scroll.
     */
    public void snapToItem(int index) {

        View view = groupsListView.getLayoutManager().findViewByPosition(index);
        if(view == null) {
            return;
        }
        int[] snapDistance = snapHelper.calculateDistanceToFinalSnap(groupsListView.getLayoutManager(), view);

        if (snapDistance != null) {
            if (snapDistance.length == 2 && (snapDistance[0] != 0 || snapDistance[1] != 0)) {
                groupsListView.smoothScrollBy(snapDistance[0], snapDistance[1]);
            }

        }
    }


    public void loadVendors(){

        // The search box is covered by two queries. This one selects vendors of categoryId whose
        // latitude lies within radius; the longitude query runs only inside its callback, and
        // showSearchResults intersects the two lists.
        Task<QuerySnapshot> results = firestore.collection("vendors").document("items").collection("list").whereGreaterThanOrEqualTo("latitude", latitude - radius)
                .whereLessThanOrEqualTo("latitude", latitude + radius)
                .whereEqualTo("categoryId", categoryId).get();
        results
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                    // Reset before reading, so a failed query leaves an empty list rather than the
                    // previous search's vendors.
                    nearbyVendors = new ArrayList<>();
                    if (task.isSuccessful()) {

                        QuerySnapshot queryDocumentSnapshots = task.getResult();
                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            HashMap<String, Object> newItem = (HashMap<String, Object>) document.getData();
                            newItem.put("id", document.getId());
                            nearbyVendors.add(newItem);
                        }

                        // The longitude query runs only when the latitude band found something.
                        // Otherwise cityVendors keeps whatever it held, but with nearbyVendors
                        // empty the intersection is empty anyway.
                        if(nearbyVendors.size() > 0){
                            Task<QuerySnapshot> results = firestore.collection("vendors").document("items").collection("list").whereGreaterThanOrEqualTo("longitude", longitude - radius)
                                    .whereLessThanOrEqualTo("longitude", longitude + radius)
                                    .whereEqualTo("categoryId", categoryId).get();

                            results
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {

                                            // Reset for the same reason as nearbyVendors: a failed
                                            // longitude query then yields no matches.
                                            cityVendors = new ArrayList<>();
                                            if (task.isSuccessful()) {

                                                QuerySnapshot queryDocumentSnapshots = task.getResult();
                                                for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                                    HashMap<String, Object> newItem = (HashMap<String, Object>) document.getData();
                                                    newItem.put("id", document.getId());
                                                    cityVendors.add(newItem);
                                                }
                                            } else {
                                                DebugLog.logWarning(logTag, "Listen failed.", task.getException());
                                            }
                                            // Network access is restored before the results are
                                            // drawn, so a cache-only search does not leave
                                            // Firestore offline.
                                            stopListening();
                                            showSearchResults();
                                        }
                                    });

                        } else {
                            stopListening();
                            showSearchResults();
                        }

                        // Only a latitude result that came from the server is logged, so a search
                        // answered from the cache after disableNetwork does not renew the saved
                        // date. The entry is saved in this callback, before the longitude query
                        // has finished.
                        if(!task.getResult().getMetadata().isFromCache()) {
                            Map<String, Object> request = new HashMap<>();
                            request.put("latitude", latitude);
                            request.put("longitude", longitude);
                            request.put("categoryId", categoryId);
                            request.put("date", dateFormat.format(new Date()));
                            // Uses dateFormat's pattern, so refreshSearch can parse the date back
                            // when checking its age.
                            requestsList.add(request);
                            appHelper.saveMapList("requestsList", requestsList, getBaseContext());
                        }

                    } else {
                        DebugLog.logWarning(logTag, "Listen failed.", task.getException());
                        stopListening();
                        showSearchResults();
                    }
                    }
                });
    }

    /**
     * Clears the list and shows the spinner, then picks how to query. The first saved search whose
     * coordinates fall inside the current box (bounds included) and whose category matches decides
     * the path. For example, with latitude 40.0 and radius 0.5, a saved search at 40.3 qualifies.
     * With no categoryId, the results are shown directly, which gives the empty placeholder while
     * the band lists are still null.
     */
    public void refreshSearch(){
        if(categoryId.length() > 0){
            displayedVendors = new ArrayList<>();
            updateVendors();
            loadingProgressBar.setVisibility(View.VISIBLE);

            //check if requests is fit to location
            for(int i = 0; i < requestsList.size(); i++){
                if(Float.parseFloat(requestsList.get(i).get("latitude").toString()) >= (latitude - radius)
                        && Float.parseFloat(requestsList.get(i).get("latitude").toString()) <= (latitude + radius)
                        && Float.parseFloat(requestsList.get(i).get("longitude").toString()) >= (longitude - radius)
                        && Float.parseFloat(requestsList.get(i).get("longitude").toString()) <= (longitude + radius)
                        && requestsList.get(i).get("categoryId").equals(categoryId)){

                    Date currentDate = new Date();
                    // These defaults of 11 apply when the saved date cannot be parsed, so an
                    // unreadable entry is handled like one older than 10 days and removed.
                    Long difference_In_Time = 11L;
                    int differenceInDays = 11;
                    Date requestDate;
                    try {
                        requestDate = dateFormat.parse(requestsList.get(i).get("date").toString());
                        difference_In_Time = currentDate.getTime() - requestDate.getTime();
                        // toDays truncates, so a search made 10 days and 23 hours ago gives 10 and
                        // still counts as recent.
                        differenceInDays = (int) TimeUnit.MILLISECONDS.toDays(difference_In_Time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // A matching request from the last 10 days leads to the disableNetwork() path; an older one
                    // leads to the enableNetwork() path. Only the first matching request is considered,
                    // because of the return below.
                    if(differenceInDays <= 10){
                        // With the network disabled, loadVendors is answered from Firestore's
                        // local cache, which holds the data fetched by the earlier matching
                        // search.
                        firestore.disableNetwork().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                loadVendors();
                            }
                        });

                    } else {

                        //requests older than 10 days are dropped from the saved list
                        requestsList.remove(i);
                        // The shortened list is saved right away, so the removed entry is also
                        // gone on the next visit.
                        appHelper.saveMapList("requestsList", requestsList, getBaseContext());
                        firestore.enableNetwork().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                loadVendors();
                            }
                        });
                    }
                    return;
                }
            }

            // No saved search matched, so the network is enabled and loadVendors queries the
            // server.
            firestore.enableNetwork().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    loadVendors();
                }
            });
        } else {
            showSearchResults();
        }
    }

    /**
     * Looks up the views and wires the back and change-city buttons. onCreate calls it before any
     * setup that touches these fields.
     */
    public void initViews(){
        //navigation bar
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "backToVendors" records how the user left: 1 on going back here, 0 on opening
                // the location screen.
                appHelper.putEventInt("backToVendors", 1, getBaseContext());
                finish();
            }
        });

        groupsListView =  findViewById(R.id.groupsListView);
        groupsListView.setHasFixedSize(true);
        groupsListView.setHorizontalScrollBarEnabled(false);
        groupsListView.setLayoutManager(groupsLayoutManager);

        changeCityButton =  findViewById(R.id.changeCityButton);
        changeCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button shows a spinner until onResume hides it on return. The location
                // screen is started with "goToSearch" set to false.
                appHelper.showLoadingButton(changeCityButton, changeCityProgressBar, 76, 218, 100);
                appHelper.putEventInt("backToVendors", 0, getBaseContext());

                Intent locationScreen = new Intent(VendorsSearch.this, LocationClass.class);
                locationScreen.putExtra("goToSearch", false);
                startActivity(locationScreen);
            }
        });
        changeCityProgressBar =  findViewById(R.id.changeCityPB);

        vendorsListView =  findViewById(R.id.listView);
        vendorsListView.setHasFixedSize(true);
        vendorsListView.setVerticalScrollBarEnabled(false);
        vendorsListView.setLayoutManager(vendorsLayoutManager);

        loadingProgressBar =  findViewById(R.id.loadingPB);

        //fonts
        appHelper.setFont(changeCityButton, "demi", getBaseContext());

    }

    @Override
    public void onResume() {
        super.onResume();

        appHelper.hideLoadingButton(changeCityButton, changeCityProgressBar, 76, 218, 100);
        // Re-reads the stored event coordinates and searches again only when either differs from
        // the fields. On the first resume after onCreate they match, so no second search starts.
        if(latitude != appHelper.getEventFloat("latitude", getBaseContext())
                || longitude != appHelper.getEventFloat("longitude", getBaseContext())) {
            latitude = appHelper.getEventFloat("latitude", getBaseContext());
            longitude = appHelper.getEventFloat("longitude", getBaseContext());
            refreshSearch();
        }
    }

}
