/*
 * Drives the Timeline screen and the screens it starts through Robolectric, then checks both the
 * views and the documents LocalStore holds under the event's timeline path. Each test builds an
 * event through the shared setup and opens Timeline with openTimeline. That helper keeps the
 * controller in a field, so backToTimeline can pause and resume the same screen after a child
 * screen finishes. Stored state is read back through listPath and forecastPath, both built from
 * the eventNumber in the "profile" preferences. setForecast merges chosen fields there before
 * Timeline is reopened, and rows forces a layout so list children exist before they are read or
 * clicked.
 */
package com.mivedor.wedding.planner.organizer;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.LocalStore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.wedding.planner.organizer.Day.Event;
import com.mivedor.wedding.planner.organizer.Day.ForecastLocation;
import com.mivedor.wedding.planner.organizer.Day.Timeline;
import com.mivedor.wedding.planner.organizer.Password.Create;
import com.mivedor.wedding.planner.organizer.Password.Password;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Timeline, its events, the weather forecast (server: stubs/server/DayFunctions) and the forecast
 * location. Home's "Timeline and weather" row opens Timeline once the subscription check passes
 * (HomeAdapter: new Intent(context, Timeline.class)); the tests open it the same way, past that gate.
 */
public class TimelineTest extends AppTest {

    /**
     * Coordinates the typed city names are expected to resolve to; stored values are compared
     * against them with a 0.0001 tolerance.
     */
    private static final double PARIS_LATITUDE = 48.8566, PARIS_LONGITUDE = 2.3522;
    private static final double LYON_LATITUDE = 45.764, LYON_LONGITUDE = 4.8357;

    /**
     * Controller of the most recently opened Timeline; each openTimeline call replaces it, so
     * backToTimeline pauses and resumes the latest one.
     */
    private ActivityController<Timeline> timelineController;

    /**
     * Adds two events and checks that they are stored sorted by date rather than by the order they
     * were saved, then edits and deletes entries through the list rows.
     */
    @Test
    public void timelineEventsAreAddedEditedAndDeletedInDateOrder() {
        Tabs tabs = createEvent();
        Timeline timeline = openTimeline(tabs);

        Event dinner = addEvent(timeline);
        // Done with an empty title writes nothing: the list document stays absent, and the title
        // label takes the asserted colour instead of the screen closing.
        tap(dinner, R.id.doneButton);
        assertNull(LocalStore.read(listPath(tabs)));
        assertEquals(0xFFFB0049, ((TextView) dinner.findViewById(R.id.titleLabel)).getCurrentTextColor());
        type(dinner, R.id.titleEditText, "Dinner");
        // Dinner is set one day after the picker's initial date, at 19:30, while Ceremony keeps
        // the initial date, so Ceremony sorts first even though Dinner was saved first.
        Calendar dinnerTime = pickDateTime(dinner, 1, 19, 30);
        tap(dinner, R.id.doneButton);
        assertTrue(dinner.isFinishing());
        Event ceremony = addEvent(timeline);
        type(ceremony, R.id.titleEditText, "Ceremony");
        type(ceremony, R.id.notesEditText, "Town hall");
        tap(ceremony, R.id.doneButton);

        assertEquals(List.of("Ceremony", "Dinner"), titles(tabs));
        // Saved before the stored list has reached the new screen: the list is not written over.
        tap(timeline, R.id.addButton);
        // Unlike addEvent, the screen is built here without an idle between starting and Done, so
        // Done runs before pending work has been processed.
        Event early = Robolectric.buildActivity(Event.class, shadowOf(timeline).getNextStartedActivity()).create().start().resume().get();
        ((TextView) early.findViewById(R.id.titleEditText)).setText("Toast");
        early.findViewById(R.id.doneButton).performClick();
        idle();
        assertEquals(List.of("Ceremony", "Dinner"), titles(tabs));
        RecyclerView list = timeline.findViewById(R.id.listView);
        // Four rows: the forecast row at 0, Ceremony at 1, a heading with Dinner's day formatted
        // as "d MMMM" in English at 2, and Dinner with its time at 3.
        assertEquals(4, rows(list));
        assertEquals("Ceremony", text(list, 1, R.id.title));
        assertEquals("Town hall", text(list, 1, R.id.notes));
        assertEquals(new SimpleDateFormat("d MMMM", Locale.ENGLISH).format(dinnerTime.getTime()), text(list, 2, R.id.title));
        assertEquals("19:30", text(list, 3, R.id.time));

        // Row 3 is Dinner; saving the new title replaces that entry in place, so the list still
        // holds two titles.
        list.getChildAt(3).performClick();
        Event edit = next(timeline, Event.class);
        type(edit, R.id.titleEditText, "Wedding dinner");
        tap(edit, R.id.doneButton);
        assertEquals(List.of("Ceremony", "Wedding dinner"), titles(tabs));

        // Lays the list out again so the children reflect the edit before row 1, Ceremony, is
        // clicked.
        rows(list);
        list.getChildAt(1).performClick();
        Event delete = next(timeline, Event.class);
        tap(delete, R.id.deleteButton);
        // Choosing item 0 of the confirmation list deletes Ceremony; Dinner's date heading stays,
        // so the row count falls from 4 to 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(List.of("Wedding dinner"), titles(tabs));
        assertEquals(3, rows(list));
    }

    /**
     * writeEvents fills the stored list directly, so the limit is tested on the count the screen
     * loaded without adding 200 events through the UI.
     */
    @Test
    public void addingStopsAt200EventsAndViewersCannotAddOrOpenEvents() {
        Tabs tabs = createEvent();
        writeEvents(tabs, 200);
        Timeline timeline = openTimeline(tabs);
        tap(timeline, R.id.addButton);
        // At 200 stored events Add only shows a toast and starts nothing; at 199 it opens Event.
        assertEquals(getString(R.string.You_have_too_many_events), toast());
        assertNull(shadowOf(timeline).getNextStartedActivity());

        // The list is rewritten while Timeline stays open, and the screen is not reopened, so the
        // open screen must pick up the shorter list during idle before Add is tried again.
        writeEvents(tabs, 199);
        idle();
        tap(timeline, R.id.addButton);
        next(timeline, Event.class);

        // A viewer: Enter stores the userId the event's passwords grant, 1 for viewers.
        tabs.getSharedPreferences("profile", 0).edit().putInt("userId", 1).commit();
        Timeline viewer = openTimeline(tabs);
        // For a viewer the add button is hidden, and tapping an event row starts no Event screen.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.addButton).getVisibility());
        RecyclerView list = viewer.findViewById(R.id.listView);
        rows(list);
        list.getChildAt(1).performClick();
        idle();
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    /**
     * ThreadNotingGeocoder records, for each place lookup, whether it ran on the main thread; the
     * assertion below expects exactly three lookups.
     */
    @Test
    @Config(shadows = ThreadNotingGeocoder.class)
    public void forecastLocationIsChosenOnTheMapAndItsForecastShownInFahrenheit() {
        Tabs tabs = createEvent();
        Timeline timeline = openTimeline(tabs);
        RecyclerView list = timeline.findViewById(R.id.listView);
        rows(list);
        // Before any location is saved, the forecast row shows the not-set text.
        assertEquals(getString(R.string.Location_not_set), text(list, 0, R.id.conditionsTextView));

        ForecastLocation location = openLocation(timeline);
        // The map starts on the event's country (the United States).
        LatLng[] camera = new LatLng[1];
        // Waits for the background country lookup, so the camera has been moved before getMapAsync
        // reads it.
        waitForBackground();
        ((MapFragment) location.getFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(map -> camera[0] = map.getCameraPosition().target);
        idle();
        assertEquals(39.8283, camera[0].latitude, 0.001);
        // A misspelt name resolves to nothing, so Save shows the can't-find toast and the screen
        // stays open.
        type(location, R.id.editText, "Pariss");
        tap(location, R.id.saveButton);
        waitForBackground();
        assertEquals(getString(R.string.Cannot_find_the_city__Check_the_spelling_or_indicate_the_nearest_major_city_), toast());
        type(location, R.id.editText, "Paris");
        // With a found city, the first Save moves the map and the second stores the place and
        // finishes the screen, as in relocate.
        tap(location, R.id.saveButton);
        waitForBackground();
        tap(location, R.id.saveButton);
        assertTrue(location.isFinishing());
        // The place lookups (the country, then the typed city) ran off the UI thread.
        assertEquals(Arrays.asList(false, false, false), ThreadNotingGeocoder.onMainThread);
        assertEquals(PARIS_LATITUDE, ((Number) forecast(tabs).get("eventLatitude")).doubleValue(), 0.0001);
        assertEquals(PARIS_LONGITUDE, ((Number) forecast(tabs).get("eventLongitude")).doubleValue(), 0.0001);
        // forecastLocations counts saved locations; it is 1 after this first save.
        assertEquals(1L, forecast(tabs).get("forecastLocations"));

        // The forecast is requested on Timeline's resume: before this the document holds only
        // eventLatitude, and after it also latitude and the weather fields.
        backToTimeline();
        assertEquals(PARIS_LATITUDE, ((Number) forecast(tabs).get("latitude")).doubleValue(), 0.0001);
        rows(list);
        // The event is in the United States, so the row shows Fahrenheit; if the stored
        // temperature is the 21.0 asserted for Paris elsewhere, 21.0 × 9/5 + 32 = 69.8, shown
        // rounded as 70.
        assertEquals("Partly cloudy", text(list, 0, R.id.conditionsTextView));
        assertEquals("70\u00b0F", text(list, 0, R.id.temperatureTextView));
        assertEquals("Min 59\u00b0F  Max 75\u00b0F", text(list, 0, R.id.minMaxTextView));
    }

    /**
     * Calls getWeatherForecast directly after switching to a fresh anonymous user who is not a
     * member of the event; the call must fail with PERMISSION_DENIED and write no forecast
     * document.
     */
    @Test
    public void theServerGivesTheForecastOnlyToTheEventsMembers() {
        Tabs tabs = createEvent();
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInAnonymously();
        Map<String, Object> request = new HashMap<>();
        request.put("eventNumber", eventNumber(tabs));
        request.put("latitude", PARIS_LATITUDE);
        request.put("longitude", PARIS_LONGITUDE);
        request.put("milliseconds", (double) weddingDate(tabs));
        Task<HttpsCallableResult> call = FirebaseFunctions.getInstance().getHttpsCallable("getWeatherForecast").call(request);
        idle();
        assertEquals(FirebaseFunctionsException.Code.PERMISSION_DENIED, ((FirebaseFunctionsException) call.getException()).getCode());
        assertNull(LocalStore.read(forecastPath(tabs)));
    }

    /**
     * Six saves alternate Paris (odd) and Lyon (even), each raising forecastLocations by one; the
     * sixth save, the fifth change after the first, is the last allowed.
     */
    @Test
    public void theForecastLocationCanBeChangedFiveTimesAfterTheFirst() {
        Tabs tabs = createEvent();
        Timeline timeline = openTimeline(tabs);
        for (int change = 1; change <= 6; change++) {
            ForecastLocation location = relocate(timeline, change % 2 == 1 ? "Paris" : "Lyon");
            assertTrue(location.isFinishing());
            assertEquals((long) change, forecast(tabs).get("forecastLocations"));
            backToTimeline();
        }
        // The warning is searched for among every toast shown, not only the latest, because later
        // toasts follow it.
        assertTrue(toastShown(getString(R.string.You_can_change_your_location_ONLY_1_more_time)));

        // A seventh save is refused: the screen stays open, and the stored place stays at Lyon,
        // the sixth city.
        ForecastLocation refused = relocate(timeline, "Paris");
        assertFalse(refused.isFinishing());
        assertEquals(getString(R.string.You_can_not_change_your_location_anymore), toast());
        assertEquals(LYON_LATITUDE, ((Number) forecast(tabs).get("eventLatitude")).doubleValue(), 0.0001);
    }

    /**
     * Each step changes one stored field and reopens Timeline. Whether a new forecast was fetched
     * is then read from the forecast's age in hours or from its coordinates.
     */
    @Test
    public void forecastIsRequestedWhenMissingOrItsPlaceOrWeddingDateChanged() {
        Tabs tabs = createEvent();
        long wedding = weddingDate(tabs);
        openTimeline(tabs);
        // With no saved location nothing is requested, so no forecast document exists.
        assertNull(LocalStore.read(forecastPath(tabs)));

        // Only the chosen place is stored, with no weather yet; opening Timeline fetches a
        // forecast, which hoursOld shows to be new.
        setForecast(tabs, "eventLatitude", PARIS_LATITUDE, "eventLongitude", PARIS_LONGITUDE, "forecastLocations", 1);
        openTimeline(tabs);
        assertEquals(21.0, forecast(tabs).get("temperature"));
        assertTrue(hoursOld(tabs) < 1);

        // More than 10 days before the wedding a stored forecast is kept, however old.
        setForecast(tabs, "date", new Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000));
        openTimeline(tabs);
        // The date was set 30 days back; an age still over 29 × 24 hours shows that no new request
        // was made.
        assertTrue(hoursOld(tabs) > 24 * 29);

        // A stored weddingDate one day before the event's makes the forecast stale: it is fetched
        // again, and weddingDate is rewritten to the event's value.
        setForecast(tabs, "weddingDate", new Date(wedding - 24 * 3600 * 1000));
        openTimeline(tabs);
        assertEquals(wedding, ((Timestamp) forecast(tabs).get("weddingDate")).toDate().getTime());
        assertTrue(hoursOld(tabs) < 1);

        // Moving the stored place to Lyon forces a request, shown by latitude, the position the
        // forecast was made for, following the new eventLatitude.
        setForecast(tabs, "eventLatitude", LYON_LATITUDE, "eventLongitude", LYON_LONGITUDE);
        openTimeline(tabs);
        assertEquals(LYON_LATITUDE, forecast(tabs).get("latitude"));
    }

    /**
     * With the wedding 5 days away the six-hour rule applies: a 5-hour-old forecast is kept and a
     * 7-hour-old one is replaced.
     */
    @Test
    public void withinTenDaysOfTheWeddingAForecastOlderThanSixHoursIsRequestedAgain() {
        Tabs tabs = createEventInDays(5);
        setForecast(tabs, "eventLatitude", PARIS_LATITUDE, "eventLongitude", PARIS_LONGITUDE, "forecastLocations", 1);
        openTimeline(tabs);
        assertEquals(21.0, forecast(tabs).get("temperature"));

        setForecast(tabs, "date", new Date(System.currentTimeMillis() - 5 * 3600 * 1000));
        openTimeline(tabs);
        // hoursOld truncates, so a kept 5-hour-old forecast reads exactly 5; the 0 below means a
        // fresh forecast replaced the 7-hour-old one.
        assertEquals(5, hoursOld(tabs));

        setForecast(tabs, "date", new Date(System.currentTimeMillis() - 7 * 3600 * 1000));
        openTimeline(tabs);
        assertEquals(0, hoursOld(tabs));
    }

    private Timeline openTimeline(Tabs tabs) {
        // setup() runs create, start and resume; idle then lets the screen's pending loads finish
        // before the activity is returned.
        timelineController = Robolectric.buildActivity(Timeline.class, new Intent(tabs, Timeline.class)).setup();
        idle();
        // Forget what earlier screens started (Home opens the paywall for an unsubscribed event).
        shadowOf(timelineController.get()).clearNextStartedActivities();
        return timelineController.get();
    }

    /** Back from a screen Timeline started: Timeline resumes. */
    private void backToTimeline() {
        // Pausing and then resuming the kept controller runs Timeline's resume path, where the
        // tests expect the list and the forecast to be reloaded.
        timelineController.pause().resume();
        idle();
    }

    private static Event addEvent(Timeline timeline) {
        tap(timeline, R.id.addButton);
        return next(timeline, Event.class);
    }

    /** Picks, in Event's date and time dialogs, the wedding day plus some days at the given time. */
    private static Calendar pickDateTime(Event event, int daysAfterWedding, int hour, int minute) {
        tap(event, R.id.dateTextView);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        // Starts from the date the picker shows, sets the wanted time, then adds the days, so
        // month ends roll over: a picker on 31 May plus 1 day gives 1 June.
        date.set(datePicker.getDatePicker().getYear(), datePicker.getDatePicker().getMonth(), datePicker.getDatePicker().getDayOfMonth(), hour, minute);
        date.add(Calendar.DAY_OF_MONTH, daysAfterWedding);
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the date opens the time picker, which becomes the latest dialog.
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(hour, minute);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The returned Calendar keeps the seconds and milliseconds of now, so callers only format
        // its date.
        return date;
    }

    private static ForecastLocation openLocation(Timeline timeline) {
        RecyclerView list = timeline.findViewById(R.id.listView);
        rows(list);
        // Row 0 is the forecast row; its location button starts ForecastLocation.
        list.getChildAt(0).findViewById(R.id.locationButton).performClick();
        idle();
        return next(timeline, ForecastLocation.class);
    }

    /** Types a city on the forecast location screen: the first Save finds it on the map, the second saves it. */
    private static ForecastLocation relocate(Timeline timeline, String city) {
        ForecastLocation location = openLocation(timeline);
        type(location, R.id.editText, city);
        tap(location, R.id.saveButton);
        // Waits for the background lookup between the two Saves, so the second Save sees the place
        // that was found.
        waitForBackground();
        tap(location, R.id.saveButton);
        return location;
    }

    /** Start -> Create with the wedding some days ahead, as AppTest.createEvent does a year ahead. */
    private static Tabs createEventInDays(int days) {
        Password password = launch();
        tap(password, R.id.startButton);
        Create create = next(password, Create.class);
        tap(create, R.id.dateTextView);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        // Counted from today; 5 days puts the wedding inside the ten-day window that the six-hour
        // test needs.
        date.add(Calendar.DAY_OF_MONTH, days);
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(create, R.id.createButton);
        // idleFor(2) gives event creation longer than a single idle before Tabs is taken.
        idleFor(2);
        return next(create, Tabs.class);
    }

    private static void writeEvents(Tabs tabs, int count) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Map<String, Object> event = new HashMap<>();
            event.put("id", "e" + i);
            event.put("title", "Event " + i);
            event.put("notes", "");
            // Each entry is one minute after the previous, starting at the wedding time, so the
            // written list is already in date order.
            event.put("date", new Timestamp(new Date(weddingDate(tabs) + i * 60000L)));
            event.put("timeline", 1);
            events.add(event);
        }
        Map<String, Object> doc = new HashMap<>();
        doc.put("list", events);
        // Unlike setForecast's merging write, false replaces the whole list document, so a second
        // call with fewer events leaves only those.
        LocalStore.write(listPath(tabs), doc, false);
    }

    /** Merges fields into the forecast document's details (name, value, name, value...). */
    private static void setForecast(Tabs tabs, Object... fields) {
        Map<String, Object> details = new HashMap<>();
        // Fields must come as name-value pairs, and each name is cast to String.
        for (int i = 0; i < fields.length; i += 2) {
            details.put((String) fields[i], fields[i + 1]);
        }
        Map<String, Object> doc = new HashMap<>();
        doc.put("details", details);
        LocalStore.write(forecastPath(tabs), doc, true);
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> forecast(Tabs tabs) {
        return (Map<String, Object>) LocalStore.read(forecastPath(tabs)).get("details");
    }

    /** Whole hours since the stored forecast was made. */
    private static long hoursOld(Tabs tabs) {
        // Integer division by 3,600,000 ms drops the remainder: an age of 7 h 59 min gives 7.
        return (System.currentTimeMillis() - ((Timestamp) forecast(tabs).get("date")).toDate().getTime()) / 3600000;
    }

    @SuppressWarnings("unchecked")
    private static List<String> titles(Tabs tabs) {
        List<String> titles = new ArrayList<>();
        // Titles come back in stored order, which is the order the tests compare against.
        for (Map<String, Object> event : (List<Map<String, Object>>) LocalStore.read(listPath(tabs)).get("list")) {
            titles.add(event.get("title").toString());
        }
        return titles;
    }

    private static long weddingDate(Tabs tabs) {
        // weddingDate is kept as text holding epoch milliseconds.
        return Long.parseLong(new CommonUtils().getEventString("weddingDate", tabs));
    }

    private static String listPath(Tabs tabs) {
        // Both paths take the eventNumber from the profile preferences; the timeline list and the
        // forecast are sibling documents under the event.
        return "events/event" + tabs.getSharedPreferences("profile", 0).getString("eventNumber", "") + "/timeline/list";
    }

    private static String forecastPath(Tabs tabs) {
        return "events/event" + tabs.getSharedPreferences("profile", 0).getString("eventNumber", "") + "/timeline/forecast";
    }


    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }


    private static boolean toastShown(String text) {
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Compares the text view inside each shown toast's own view; text(Toast) gives null
            // for a null toast.
            if (text.equals(text(toast))) return true;
        }
        return false;
    }

    private static String text(Toast toast) {
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static int rows(RecyclerView list) {
        // A zero-size measure followed by a fixed 1080 by 5000 layout makes the RecyclerView
        // create its child rows, so getChildAt works; the count returned is the adapter's, not the
        // number of children.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list.getAdapter().getItemCount();
    }
}
