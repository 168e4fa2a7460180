/*
 * Shows the wedding-day timeline for the event stored in the "profile" preferences, grouped into
 * day sections, and keeps a weather forecast for the event location current. onCreate binds the
 * views and then registers two Firestore snapshot listeners. The "list" listener replaces
 * timelineList and calls updateTimeline, which builds the header, date and event rows in
 * displayList for the TimelineAdapter. The "forecast" listener fills forecastMap and calls
 * checkWeather, which either rebuilds the rows through showForecast or calls the
 * getWeatherForecast cloud function through requestWeatherForecast. onDestroy removes both
 * listeners.
 */
package com.mivedor.wedding.planner.organizer.Day;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Timeline extends AppCompatActivity {
    FirebaseFirestore firestore;
    private FirebaseFunctions functions;
    public FirebaseAnalytics analytics;

    /**
     * Tag passed to every DebugLog call in this class.
     */
    String logTag = "Timeline";
    CommonUtils appUtils = new CommonUtils();
    SharedPreferences preferences;
    /**
     * Read from preferences in onCreate; both Firestore document paths are built as "event" +
     * eventNumber.
     */
    String eventNumber;
    int userId = 0;
    Boolean pendingFlag;

    Date weddingDate;
    SimpleDateFormat timeFormat;
    SimpleDateFormat isoDateFormat;
    Calendar calendar;

    /**
     * Raw event maps from the Firestore "list" field, replaced wholesale on each snapshot;
     * updateTimeline filters them and reads their "timeline" and "date" (a Timestamp) values.
     */
    List<Map<String, Object>> timelineList = new ArrayList<>();
    List<String> timelineIds = new ArrayList<>();
    /**
     * Rows handed to the adapter: index 0 is always a "header" row, followed by "date" rows and
     * event maps in timelineList order.
     */
    List<Map<String, Object>> displayList;
    ListenerRegistration eventListener;

    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
    TimelineAdapter timelineAdapter;

    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton addButton;
    RecyclerView listView;
    ProgressBar loadingProgressBar;
    ImageView emptyImageView;
    TextView emptyLabel;
    Button emptyButton;

    /**
     * Holds the forecast "details" plus eventLatitude and eventLongitude; weddingDate and date are
     * held as epoch milliseconds, not Timestamps, once the listener has converted them.
     */
    HashMap<String, Object> forecastMap;
    ListenerRegistration forecastListener;
    /**
     * Set when the forecast document had no details; the next successful getWeatherForecast call
     * then re-attaches the forecast listener.
     */
    Boolean forecastRetry = false;

    List<String> clearConditions;
    List<String> cloudyConditions;
    List<String> rainConditions;
    List<String> snowConditions;
    List<String> thunderstormConditions;
    List<String> windConditions;

    /**
     * Only events whose "timeline" value equals this plus one (1 while it stays 0) or equals 100
     * are shown.
     */
    int currentTimelineIndex = 0;

    public Timeline(){
        displayList = new ArrayList<>();
        forecastMap = new HashMap<>();
    }

    public void addEvent(){
        // The check is size < 200, so a list of 199 events still opens the Event screen, while 200
        // shows the alert toast instead.
        if (timelineList != null && timelineList.size() < 200){
            appUtils.openActivityByName("Day","Event",this);
        } else {
            appUtils.showAlertToast(getResources().getString(R.string.You_have_too_many_events), getBaseContext());
        }
    }

    public void checkWeather (){
        DebugLog.logInfo( logTag,"checkWeatherForecast");

        // Zero coordinates are what onCreate writes when none are known, so this branch is skipped
        // until real coordinates arrive; a listener is then attached only if none is registered.
        if (forecastMap != null
                && forecastMap.get("eventLongitude") != null && Float.parseFloat(forecastMap.get("eventLongitude").toString()) != 0
                && forecastMap.get("eventLatitude") != null && Float.parseFloat(forecastMap.get("eventLatitude").toString()) != 0){
            DebugLog.logInfo( logTag,"checkWeatherForecast 1");

            // Without a temperature there is no usable forecast yet, so one is requested.
            if (forecastMap != null && forecastMap.get("temperature") != null){
                DebugLog.logInfo( logTag,"checkWeatherForecast 2");
                DebugLog.logInfo( logTag, "check forecastMap:" + forecastMap.get("weddingDate") + " wedDate:" + weddingDate);

                long forecastWedDate = 0;
                // weddingDate may be a Long from the listener or a number read back from the
                // cache, so it is parsed through its string as a Double; when absent it stays 0
                // and cannot match the wedding date.
                if (forecastMap.get("weddingDate") != null){
                    Date send = new Date((long)Double.parseDouble(forecastMap.get("weddingDate").toString()));
                    forecastWedDate = send.getTime();
                }

                // The stored forecast is reused only if it was made for exactly the event's
                // coordinates and wedding time; any change of place or date triggers a new
                // request.
                if (Float.parseFloat(forecastMap.get("eventLongitude").toString()) == Float.parseFloat(forecastMap.get("longitude").toString()) &&
                        Float.parseFloat(forecastMap.get("eventLatitude").toString()) == Float.parseFloat(forecastMap.get("latitude").toString()) &&
                        forecastWedDate == weddingDate.getTime()){

                    Date now = new Date();
                    Long timeToWed = weddingDate.getTime() - now.getTime();
                    // toDays truncates, so 9 days 23 hours counts as 9; a wedding already past
                    // gives a negative count, which is also below 10.
                    int noOfDays = (int) TimeUnit.MILLISECONDS.toDays(timeToWed);

                    if (noOfDays < 10){
                        DebugLog.logInfo( logTag, "forecastMap:" + forecastMap);
                        Date forecastDate = new Date((long)Double.parseDouble(forecastMap.get("date").toString()));
                        Long timeFromForecast = now.getTime() - forecastDate.getTime();
                        int noOfHours = (int) TimeUnit.MILLISECONDS.toHours(timeFromForecast);

                        // Within 10 days of the wedding a forecast older than 6 hours is
                        // refreshed: fetched 7 hours ago means a request, 3 hours ago means it is
                        // shown. Further out, any matching forecast is shown whatever its age.
                        if (noOfHours > 6) {
                            DebugLog.logInfo( logTag,"askForecast1");
                            requestWeatherForecast();
                        } else {
                            DebugLog.logInfo( logTag,"setForecast1");
                            showForecast();
                        }
                    } else {
                        DebugLog.logInfo( logTag,"setForecast2");
                        showForecast();
                    }
                } else {
                    DebugLog.logInfo( logTag,"askForecast2");
                    requestWeatherForecast();
                }
            } else {
                DebugLog.logInfo( logTag,"askForecast3");
                requestWeatherForecast();
            }
        } else if (forecastListener == null){
            listenForecast();
        }
    }

    /**
     * Returns Today, Yesterday or Tomorrow for a date within one day of now, otherwise a formatted
     * date in the app language.
     */
    public String formatEventDate(Date eventDate, String formatString){
        String result = "";

        Date currentDate = new Date();

        Calendar eventCal = Calendar.getInstance();
        Calendar currentCal = Calendar.getInstance();

        eventCal.setTime(eventDate);
        currentCal.setTime(currentDate);

        // The comparison uses day-of-year inside a single year, so with today at day 100 an event
        // on day 101 gives Tomorrow. An event on the first day of the next year, seen from the
        // last day of the year, fails the year check and gets a formatted date instead.
        if (eventCal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR) && eventCal.get(Calendar.DAY_OF_YEAR) >= currentCal.get(Calendar.DAY_OF_YEAR) - 1 && eventCal.get(Calendar.DAY_OF_YEAR) <= currentCal.get(Calendar.DAY_OF_YEAR) + 1){
            if (eventCal.get(Calendar.DAY_OF_YEAR) == currentCal.get(Calendar.DAY_OF_YEAR)){
                result = getString(R.string.Today);
            } else if (eventCal.get(Calendar.DAY_OF_YEAR) == currentCal.get(Calendar.DAY_OF_YEAR) - 1){
                result = getString(R.string.Yesterday);
            } else if (eventCal.get(Calendar.DAY_OF_YEAR) == currentCal.get(Calendar.DAY_OF_YEAR) + 1){
                result = getString(R.string.Tomorrow);
            }
        } else {
            SimpleDateFormat eventDateFormat = new SimpleDateFormat("d MMMM yyyy", new Locale(appUtils.getLanguage(getBaseContext())));

            // The "date" and "wedding" formats drop the year, giving e.g. "5 June"; any other
            // formatString keeps "d MMMM yyyy".
            if (formatString.equals("date")){
                eventDateFormat = new SimpleDateFormat("d MMMM", new Locale(appUtils.getLanguage(getBaseContext())));
            } else if (formatString.equals("wedding")){
                eventDateFormat = new SimpleDateFormat("d MMMM", new Locale(appUtils.getLanguage(getBaseContext())));
            }

            result = eventDateFormat.format(eventDate);
        }

        return result;
    }

    /**
     * Expects a Celsius value as a string and returns a whole number with its unit symbol.
     */
    public String formatTemperature(String temp){
        String result = "";

        Float temperatureFloat = Float.parseFloat(temp);
        String country = appUtils.getCountry(getBaseContext());

        // For country "us" the value is converted and rounded: 21.5 becomes 21.5 × 9/5 + 32 =
        // 70.7, which rounds to "71°F". Elsewhere 20.4 gives "20°C".
        if (country.toLowerCase(Locale.ROOT).equals("us")){
            // Celsius to Fahrenheit
            temperatureFloat = Float.parseFloat(String.valueOf(Math.round(temperatureFloat * 9f/5 + 32)));
            result = String.valueOf(Math.round(temperatureFloat)) + "\u00b0F";
        } else {
            result = String.valueOf(Math.round(temperatureFloat)) + "\u00b0C";
        }

        return result;
    }

    /**
     * The call's returned data is only logged; forecastMap changes only through the forecast
     * snapshot listener.
     */
    public void requestWeatherForecast(){
        if (forecastMap != null && forecastMap.get("eventLatitude") != null){
            DebugLog.logInfo( logTag,"getWeatherForecast");

            Map<String, Object> inputMap = new HashMap<>();
            inputMap.put("latitude", forecastMap.get("eventLatitude"));
            inputMap.put("longitude", forecastMap.get("eventLongitude"));
            // The date goes as yyyy-MM-dd in the app language's locale, alongside the exact
            // wedding instant in seconds and milliseconds.
            inputMap.put("date", isoDateFormat.format(weddingDate));

            double UTCMilliseconds = Double.parseDouble(String.valueOf(weddingDate.getTime()));

            // Double division keeps any fraction, so 1700000000500 ms is sent as 1700000000.5
            // seconds.
            inputMap.put("seconds", UTCMilliseconds / 1000);
            inputMap.put("milliseconds", UTCMilliseconds);
            inputMap.put("eventNumber", eventNumber);
            DebugLog.logInfo( logTag, "request map: " + inputMap);

            functions.getHttpsCallable("getWeatherForecast")
                    .call(inputMap)
                    .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                        @Override
                        public HashMap<String, Object> then(Task<HttpsCallableResult> task) throws Exception {
                            // The callable's data is cast to a map; if the call failed, getResult
                            // throws here and the completion listener sees an unsuccessful task.
                            return (HashMap<String, Object>) task.getResult().getData();
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                        @Override
                        public void onComplete(Task<HashMap<String, Object>> task) {
                            // Failures are only logged, and forecastRetry is left as it was, so a
                            // later successful call can still re-attach the listener.
                            if (!task.isSuccessful()) {
                                DebugLog.logInfo( logTag,"!task: " + task.getException());
                                Exception err = task.getException();
                                if (err instanceof FirebaseFunctionsException) {
                                    FirebaseFunctionsException ffe = (FirebaseFunctionsException) err;
                                    ffe.getCode();
                                    Object details = ffe.getDetails();
                                    DebugLog.logInfo( logTag,"exc: " + details);
                                }
                            } else {
                                DebugLog.logInfo( logTag,"task: " + task.getResult());

                                // The forecast listener removed itself after finding no details;
                                // once a request succeeds it is attached again to pick up the
                                // forecast document.
                                if (forecastRetry){
                                    forecastRetry = false;
                                    listenForecast();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Rebuilds displayList from timelineList and hands it to the adapter, replacing the loading
     * spinner with either the rows or the empty state.
     */
    public void updateTimeline(){
        loadingProgressBar.setVisibility(View.GONE);

        if (timelineList != null && timelineList.size() > 0){
            DebugLog.logInfo( logTag, "timelineList:" + timelineList);

            // The header row always comes first and takes index 0, so a displayList of size 1
            // means no event passed the filter.
            List<Map<String, Object>> sortedList = new ArrayList<>();
            Map<String, Object> timelineObject = new HashMap<String, Object>();

            timelineObject = new HashMap<String, Object>();
            timelineObject.put("type", "header");
            sortedList.add(timelineObject);

            List<String> sortedIdList = new ArrayList<>();
            sortedIdList.add("");

            Calendar dateCal = Calendar.getInstance();
            Calendar checkDateCal = Calendar.getInstance();

            for (int t = 0; t < timelineList.size(); t++){
                // With currentTimelineIndex at 0, an event with timeline 1 or 100 is shown, while
                // one with timeline 2 is skipped.
                if (Integer.parseInt(timelineList.get(t).get("timeline").toString()) == currentTimelineIndex + 1 || Integer.parseInt(timelineList.get(t).get("timeline").toString()) == 100){
                    Date dueDateLocal = ((Timestamp)timelineList.get(t).get("date")).toDate();
                    Date dueDateLocalCheck;

                    // The first shown event is compared with weddingDate, so an event on the
                    // wedding day gets no date row above it, while an event on the day before
                    // does.
                    if (sortedList.size() == 1){
                        dueDateLocalCheck = weddingDate;
                    } else {
                        // Later events are compared with the last shown event, the last row
                        // added to sortedList.
                        dueDateLocalCheck = ((Timestamp)sortedList.get(sortedList.size() - 1).get("date")).toDate();
                    }

                    dateCal.setTime(dueDateLocal);
                    checkDateCal.setTime(dueDateLocalCheck);

                    // a new day starts: insert a date row before the event
                    if (dateCal.get(Calendar.YEAR) != checkDateCal.get(Calendar.YEAR) || dateCal.get(Calendar.MONTH) != checkDateCal.get(Calendar.MONTH) || dateCal.get(Calendar.DAY_OF_MONTH) != checkDateCal.get(Calendar.DAY_OF_MONTH)){
                        timelineObject = new HashMap<String, Object>();
                        timelineObject.put("date", dueDateLocal);
                        timelineObject.put("title", formatEventDate(dueDateLocal, "date"));
                        timelineObject.put("type", "date");
                        sortedList.add(timelineObject);

                        sortedIdList.add("");
                    }

                    // The stored event map is given a "time" text in HH:mm, so each snapshot's
                    // maps carry it once they have been shown.
                    HashMap<String, Object> map = (HashMap<String, Object>) timelineList.get(t);
                    map.put("time", timeFormat.format(dueDateLocal));
                    sortedList.add(map);

                    sortedIdList.add("");
                }
            }

            appUtils.hideEmptyState(emptyImageView, emptyLabel, emptyButton);
            // The empty state is hidden first and shown again only when the filter left nothing
            // but the header row.
            displayList = sortedList;

            if (displayList.size() <= 1){
                appUtils.showEmptyState(emptyImageView, emptyLabel, emptyButton,"Timeline", 0, null, getBaseContext());
            }
        } else {
            // With no events at all, the list still gets a header row so the adapter always has an
            // item at index 0.
            appUtils.hideEmptyState(emptyImageView, emptyLabel, emptyButton);
            appUtils.showEmptyState(emptyImageView, emptyLabel, emptyButton,"Timeline", 0, null, getBaseContext());

            List<Map<String, Object>> sortedList = new ArrayList<>();
            Map<String, Object> timelineObject = new HashMap<String, Object>();

            timelineObject = new HashMap<String, Object>();
            timelineObject.put("type", "header");
            sortedList.add(timelineObject);

            List<String> sortedIdList = new ArrayList<>();
            sortedIdList.add("");

            displayList = sortedList;
        }

        // The adapter is created on the first pass only; later passes swap its items through
        // setItems.
        if (timelineAdapter == null){
            timelineAdapter = new TimelineAdapter(Timeline.this, displayList);
            try{
                listView.setAdapter(timelineAdapter);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            timelineAdapter.setItems(displayList);
        }
    }

    /**
     * Replaces any current forecast registration, so only one forecast listener is active at a
     * time.
     */
    public void listenForecast(){
        DebugLog.logInfo( logTag,"setForecastListener:");

        if (forecastListener != null){
            forecastListener.remove();
        }
        forecastListener = firestore.collection("events").document("event" + eventNumber)
                .collection("timeline").document("forecast")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        if (e != null) {
                            DebugLog.logWarning( logTag, "Listen failed.", e);

                            appUtils.showEmptyState(emptyImageView, emptyLabel, emptyButton,"Timeline", 0, null, getBaseContext());
                        } else {
                            // The forecast lives in the "details" field of the forecast document;
                            // without it the listener detaches itself and sets forecastRetry.
                            if (snapshot != null && snapshot.getData() != null && snapshot.get("details") != null){
                                forecastMap = (HashMap<String, Object>) snapshot.get("details");

                                // Timestamps are turned into epoch milliseconds before caching, so
                                // checkWeather can parse them from their string form. The map is
                                // cached under the same key onCreate reads at start.
                                if (forecastMap.get("temperature") != null){
                                    if (forecastMap.get("weddingDate") != null){
                                        Timestamp ts = (Timestamp) forecastMap.get("weddingDate");
                                        forecastMap.put("weddingDate", ts.toDate().getTime());
                                    }

                                    if (forecastMap.get("date") != null){
                                        Timestamp ts = (Timestamp) forecastMap.get("date");
                                        forecastMap.put("date", ts.toDate().getTime());
                                    }

                                    appUtils.putEventObject("forecastMap", forecastMap, getBaseContext());
                                }
                                // Runs on every snapshot with details, so a changed forecast or
                                // location is re-evaluated right away.
                                checkWeather();
                            } else {
                                DebugLog.logWarning( logTag, "Listen failed.", e);
                                // Setting forecastListener to null lets checkWeather attach a new
                                // listener, but only while the coordinates are still zero;
                                // otherwise the retry flag does that after a successful request.
                                forecastListener.remove();
                                forecastListener = null;
                                forecastRetry = true;
                            }

                            DebugLog.logInfo( logTag, "listener forecastMap:" + forecastMap);
                        }
                    }
                });
    }

    /**
     * Shows the forecast by rebuilding the timeline rows through updateTimeline.
     */
    public void showForecast(){
        updateTimeline();
    }

    /**
     * Must run after setContentView, because it looks up the views from the timeline layout.
     */
    public void bindViews(){
        navigationLayout = (LinearLayout)findViewById(R.id.navigation);
        navigationTitle = (TextView)findViewById(R.id.navigationTitle);
        backButton = (ImageButton)findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The add button and the empty-state button both call addEvent, so the 200-event limit
        // applies to each.
        addButton = (ImageButton)findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEvent();
            }
        });

        listView = (RecyclerView) findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(true);

        listView.setLayoutManager(layoutManager);

        loadingProgressBar = (ProgressBar) findViewById(R.id.loadingPB);
        loadingProgressBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 255, 45, 85), PorterDuff.Mode.MULTIPLY);
        // The spinner stays visible until the first updateTimeline call hides it.
        loadingProgressBar.setVisibility(View.VISIBLE);

        emptyImageView = (ImageView) findViewById(R.id.emptyImageView);
        emptyLabel = (TextView) findViewById(R.id.emptyLabel);
        emptyButton = (Button) findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEvent();
            }
        });

        appUtils.setupNavBar(navigationLayout, navigationTitle, backButton, addButton,null, "edit", getBaseContext ());
        navigationTitle.setText(R.string.Timeline);
    }

    /**
     * Views, date formats and weddingDate are all set up before the listeners are registered,
     * because their callbacks use them straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timeline);

        bindViews();

        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        userId = preferences.getInt("userId", 0);

        timeFormat = new SimpleDateFormat("HH:mm", new Locale(appUtils.getLanguage(getBaseContext())));
        new SimpleDateFormat("d MMMM yyyy", new Locale(appUtils.getLanguage(getBaseContext())));
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", new Locale(appUtils.getLanguage(getBaseContext())));
        // weddingDate is read as epoch milliseconds from the stored event string and anchors the
        // day grouping and the forecast checks.
        weddingDate = new Date(Long.parseLong(appUtils.getEventString("weddingDate", getBaseContext())));
        calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);

        // The last cached forecast is loaded so checkWeather can decide before the listener
        // delivers anything.
        forecastMap = appUtils.getEventMap("forecastMap", getBaseContext());

        if (forecastMap == null){
            forecastMap = new HashMap<>();
        }

        // Missing or zero coordinates are stored as 0, which keeps checkWeather off the request
        // path until the listener supplies real ones.
        if (forecastMap.get("eventLatitude") == null || Float.parseFloat(forecastMap.get("eventLatitude").toString()) == 0){
            forecastMap.put("eventLatitude", 0);
            forecastMap.put("eventLongitude", 0);
            forecastMap.put("forecastLocations", 0);
        }

        clearConditions = Arrays.asList("Clear", "MostlyClear", "Hot");
        cloudyConditions = Arrays.asList("Cloudy","Foggy","Haze","MostlyCloudy","PartlyCloudy","Smoky");
        rainConditions = Arrays.asList("Drizzle","HeavyRain","Rain","SunShowers","FreezingDrizzle","FreezingRain");
        snowConditions = Arrays.asList("Frigid","Hail","Flurries","Sleet","Snow","SunFlurries","WintryMix","Blizzard","BlowingSnow","HeavySnow");
        thunderstormConditions = Arrays.asList("IsolatedThunderstorms","ScatteredThunderstorms","StrongStorms","Thunderstorms","");
        windConditions = Arrays.asList("BlowingDust","Breezy","Windy","Hurricane","TropicalStorm");

        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        timelineList = new ArrayList<>();
        eventListener = firestore.collection("events").document("event" + eventNumber)
                .collection("timeline").document("list")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        // Both lists are reset on every callback, so an error or a missing "list"
                        // field leaves an empty timeline rather than stale rows.
                        timelineList = new ArrayList<>();
                        timelineIds = new ArrayList<>();

                        if (e != null) {
                            DebugLog.logWarning( logTag, "Listen failed.", e);

                            appUtils.showEmptyState(emptyImageView, emptyLabel, emptyButton,"Timeline", 0, null, getBaseContext());
                        } else if (snapshot != null && snapshot.getData() != null && snapshot.get("list") != null){
                            timelineList = (List<Map<String, Object>>) snapshot.get("list");

                            // Each event map needs an "id" value; its string form fills
                            // timelineIds in list order.
                            for (int x = 0; x < timelineList.size(); x++){
                                timelineIds.add(timelineList.get(x).get("id").toString());
                            }

                            analytics.setUserProperty("timeline", String.valueOf(timelineList.size()));
                        } else {
                            DebugLog.logWarning( logTag, "Listen failed.", e);
                        }

                        DebugLog.logInfo( logTag, "listener:" + timelineList);
                        // Called on every outcome, including errors, so the spinner is always
                        // hidden after the first callback.
                        updateTimeline();
                    }
                });

        // The listener is attached before checkWeather, so checkWeather's own attach branch finds
        // it already set.
        listenForecast();

        // Together with the call in onResume, this makes checkWeather run twice when the screen
        // first opens.
        checkWeather();

        appUtils.setImmersiveUi(this.getWindow());
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        appUtils.logScreenOpen("Timeline", analytics, getBaseContext());
        appUtils.setImageButtonVisibilityForUser(addButton, getBaseContext());
    }

    /**
     * Removing the registrations stops snapshot callbacks from reaching the views of a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timeline list and forecast listeners are removed here.
        if (eventListener != null){
            eventListener.remove();
        }
        if (forecastListener != null){
            forecastListener.remove();
            forecastListener = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks how fresh the forecast is each time the screen returns, which can trigger a
        // request once 6 hours have passed.
        checkWeather();
    }
}
