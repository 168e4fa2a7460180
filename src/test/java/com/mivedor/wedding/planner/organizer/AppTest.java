package com.mivedor.wedding.planner.organizer;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.LocalStore;
import com.squareup.picasso.PicassoProvider;
import com.mivedor.wedding.planner.organizer.Password.Create;
import com.mivedor.wedding.planner.organizer.Password.Enter;
import com.mivedor.wedding.planner.organizer.Password.Password;
import com.mivedor.wedding.planner.organizer.Password.Paywall;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import geocoding.PlacesGeocoder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app from its start under Robolectric, with the stand-ins reset before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** A device with Google Play services (the app offers purchases only there). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** The geocoding stand-in, noting for each lookup whether it ran on the main (UI) thread. */
    @Implements(Geocoder.class)
    public static class ThreadNotingGeocoder extends PlacesGeocoder {
        static final List<Boolean> onMainThread = new CopyOnWriteArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            onMainThread.add(getMainLooper().isCurrentThread());
            return super.getFromLocationName(locationName, maxResults);
        }
    }

    @Before
    public void resetStandIns() {
        // Robolectric does not create the manifest's content providers; Picasso takes its context from its own.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Animations end at once, as with a device's animations turned off: the intro and paywall
        // slideshows would otherwise keep the paused main looper busy for ever.
        ValueAnimator.setDurationScale(0);
        LocalStore.reset();
        FirebaseAuth.getInstance().signOut();
        d.a.a.a.a.i.clearPurchasesForTests();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected static void idleFor(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static void tap(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        assertNotNull("view " + activity.getResources().getResourceEntryName(viewId), view);
        view.performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        edit.requestFocus();
        edit.setText(text);
        idle();
    }

    /** The text of the app's latest toast (CommonUtils' toast view), or null. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /** Picks an option of the action sheet (or list dialog) shown last. */
    protected static void choose(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** A small picture in the app's cache, as a gallery would hand it over. */
    protected static Uri picture(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** A co-planner's own phone: no event there yet; enters the event with the password given. */
    protected static Tabs enter(Activity from, String password) {
        from.getSharedPreferences("profile", 0).edit().clear().commit();
        FirebaseAuth.getInstance().signOut();
        Password start = launch();
        tap(start, R.id.enterButton);
        Enter enter = next(start, Enter.class);
        type(enter, R.id.password, password);
        tap(enter, R.id.enterButton);
        Tabs tabs = next(enter, Tabs.class);
        idleFor(2);
        waitForBackground();
        shadowOf(tabs).getNextStartedActivity();
        return tabs;
    }

    /** The Home tab's list, laid out whole. */
    protected static RecyclerView homeRows(Tabs tabs) {
        RecyclerView rv = tabs.getSupportFragmentManager().findFragmentByTag("Home").getView().findViewById(R.id.listView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    protected static View homeRow(Tabs tabs, String title) {
        RecyclerView rv = homeRows(tabs);
        for (int k = 0; k < rv.getChildCount(); k++) {
            TextView view = rv.getChildAt(k).findViewById(R.id.title);
            if (view != null && view.getText().toString().equals(title)) {
                return rv.getChildAt(k);
            }
        }
        throw new AssertionError("no Home row " + title);
    }

    protected static void tapHomeRow(Tabs tabs, String title) {
        homeRow(tabs, title).findViewById(R.id.view).performClick();
        idle();
    }

    /** The activity that `from` started last, created and resumed as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static Password launch() {
        return startScreen().get();
    }

    /** The launcher, as launch() starts it, with its controller for the later steps of its life. */
    protected static ActivityController<Password> startScreen() {
        ActivityController<Password> password = Robolectric.buildActivity(Password.class).setup();
        idleFor(3);
        return password;
    }

    /** Start -> Create: picks a wedding date a year ahead, creates the event and lands on Tabs. */
    protected static Tabs createEvent() {
        Create create = next(launchAndTap(R.id.startButton), Create.class);
        tap(create, R.id.dateTextView);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, 1);
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(create, R.id.createButton);
        idleFor(2);
        Tabs tabs = next(create, Tabs.class);
        // Home stores the wedding date in the background, before a user's first tap.
        waitForBackground();
        return tabs;
    }

    /** A new event's home, after the paywall it opens for an unsubscribed event. */
    protected static Tabs home() {
        Tabs tabs = createEvent();
        assertEquals(Paywall.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        return tabs;
    }

    /** The stored document of a collection whose title is title, or null. */
    protected static Map<String, Object> withTitle(String collection, String title) {
        for (String id : LocalStore.list(collection)) {
            if (title.equals(LocalStore.read(collection + "/" + id).get("title"))) {
                return LocalStore.read(collection + "/" + id);
            }
        }
        return null;
    }

    /** Deletes the tasks and payments the server gives a new event, for tests that fill the lists themselves. */
    protected static void clearStartingItems(Activity activity) {
        for (String kind : new String[]{"tasks", "payments"}) {
            for (String id : LocalStore.list(event(activity) + "/" + kind)) {
                LocalStore.delete(event(activity) + "/" + kind + "/" + id);
            }
        }
        idle();
    }

    /** Waits for what the app does on AsyncTask's serial executor (the reminders and the stored wedding date). */
    protected static void waitForBackground() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        try {
            assertTrue(done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    protected static String eventNumber(Activity activity) {
        return activity.getSharedPreferences("profile", 0).getString("eventNumber", "");
    }

    /** The path of the saved event's document. */
    protected static String event(Activity activity) {
        return "events/event" + eventNumber(activity);
    }

    private static Password launchAndTap(int viewId) {
        Password password = launch();
        tap(password, viewId);
        return password;
    }
}
