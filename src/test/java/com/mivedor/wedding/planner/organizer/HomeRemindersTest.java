/*
 * Drives the app from a new event's home screen and checks the reminders it produces: countdown
 * alarms toward the wedding date, task and payment alarms at the time chosen in settings, push
 * messages turned into notifications, and the countdown widget. Each test starts from
 * scheduledHome, which waits for the background scheduling before any alarm is read. The tests
 * then inspect Robolectric's shadow AlarmManager, NotificationManager and AppWidgetManager. Items
 * are written straight into LocalStore under events/event<eventNumber>, where the number comes
 * from the profile preferences. Calls to idle and waitForBackground let the listeners react to
 * those writes before anything is asserted.
 */
package com.mivedor.wedding.planner.organizer;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.LocalStore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.mivedor.wedding.planner.organizer.Administration.Preferences;
import com.mivedor.wedding.planner.organizer.Password.Password;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminders, push messages and the countdown widget, from the app's start. */
public class HomeRemindersTest extends AppTest {

    @Test
    public void countdownRemindersComeEveryFiveDaysAtTenAndTheAlarmPostsANotificationThatOpensPassword() throws Exception {
        Tabs tabs = scheduledHome();
        // toDays truncates, so a wedding 47.9 days away counts as 47 days.
        long days = TimeUnit.MILLISECONDS.toDays(weddingDate(tabs) - System.currentTimeMillis());
        List<ScheduledAlarm> alarms = alarms();
        // One alarm is expected per five-day step strictly before the wedding day. With 47 days
        // left that is (47 - 1) / 5 = 9 alarms, and with 5 days left it is 0. Every alarm must
        // fire at 10:00 local time.
        assertEquals((days - 1) / 5, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            assertTime(alarm, 10, 0);
        }

        // The earliest alarm's saved broadcast carries an identifier made of the
        // countdownNotification prefix and a number. Subtracting that number from days gives the
        // days left it announces: with days 47 and suffix 2, the reminder speaks of 45 days, a
        // multiple of 5.
        ScheduledAlarm first = shadowOf(alarmManager()).getNextScheduledAlarm();
        Intent broadcast = shadowOf(first.operation).getSavedIntent();
        long daysLeft = days - Long.parseLong(broadcast.getStringExtra("identifier").substring("countdownNotification".length()));
        assertEquals(0, daysLeft % 5);
        // Sending the saved broadcast directly plays the part of the alarm firing, and idle runs
        // the receiver before the notification is read.
        tabs.sendBroadcast(broadcast);
        idle();

        // Notification id 0 must carry the Countdown title and mention the same days-left number
        // computed above.
        Notification notification = shadowOf(notificationManager()).getNotification(0);
        assertEquals(tabs.getString(R.string.Countdown), notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains(String.valueOf(daysLeft)));
        // The pending intent holds a stack of intents; the last one is the screen a tap brings up,
        // and it must be Password.
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(Password.class.getName(), tap[tap.length - 1].getComponent().getClassName());
        // Once fired, the identifier must no longer be in the scheduledNotifications<eventNumber>
        // string set of the profile preferences.
        String eventNumber = tabs.getSharedPreferences("profile", 0).getString("eventNumber", null);
        assertFalse(tabs.getSharedPreferences("profile", 0).getStringSet("scheduledNotifications" + eventNumber, null)
                .contains(broadcast.getStringExtra("identifier")));
    }

    @Test
    public void remindersUseTheTimeChosenInSettingsAndStopWhenDisabled() throws Exception {
        // A normal permission of the manifest: Android grants it at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        Tabs tabs = scheduledHome();
        Preferences preferences = settings(tabs);
        // Tapping the time row opens a TimePickerDialog. Setting 18:30 and confirming picks the
        // reminder time, and saveButton stores it before the settings screen is finished.
        tap(preferences, R.id.timeTextView);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(18, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(preferences, R.id.saveButton);
        preferences.finish();

        String event = "events/event" + tabs.getSharedPreferences("profile", 0).getString("eventNumber", null);
        // The task is due 3 days ahead. Selecting the tasks tab lets that list see it and schedule
        // its alarm in the background.
        LocalStore.write(event + "/tasks/cake", task("Order the cake", 3), false);
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tasks);
        idle();
        waitForBackground();
        // alarm polls because the scheduling runs off the main thread. The cake alarm must use the
        // chosen 18:30 rather than the countdown's 10:00.
        assertTime(alarm("cake"), 18, 30);
        // The deposit is partly paid, 500 of 1500, and must also get an 18:30 reminder once the
        // payments tab is shown.
        Map<String, Object> deposit = task("Venue deposit", 5);
        deposit.put("pay", 1500.0);
        deposit.put("paid", 500.0);
        LocalStore.write(event + "/payments/deposit", deposit, false);
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.payments);
        idle();
        assertTime(alarm("deposit"), 18, 30);

        // On a second visit to settings, tapping notificationsButton must relabel it
        // Notifications_disabled before the choice is saved.
        preferences = settings(tabs);
        tap(preferences, R.id.notificationsButton);
        assertEquals(preferences.getString(R.string.Notifications_disabled), ((TextView) preferences.findViewById(R.id.notificationsButton)).getText().toString());
        tap(preferences, R.id.saveButton);
        preferences.finish();
        // The dress task is written after reminders were turned off, so no scheduled alarm may
        // carry its identifier.
        LocalStore.write(event + "/tasks/dress", task("Buy the dress", 4), false);
        idle();
        waitForBackground();
        for (ScheduledAlarm alarm : alarms()) {
            assertFalse("dress".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("identifier")));
        }
    }

    @Test
    public void pushMessagesPostANotificationThatOpensTabsAndHomeListensToTheEventsTopic() throws Exception {
        Tabs tabs = scheduledHome();
        String eventNumber = tabs.getSharedPreferences("profile", 0).getString("eventNumber", null);
        // Home subscribes this device to the topic named event plus the event number.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("event" + eventNumber));

        // The Bundle uses the gcm.notification.title and gcm.notification.body keys, in which a
        // RemoteMessage holds a notification payload. It is handed to the service's
        // onMessageReceived without any network.
        Bundle message = new Bundle();
        message.putString("gcm.notification.title", "Wedding Planner");
        message.putString("gcm.notification.body", "Anna added a task: Order the cake");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));

        Notification notification = shadowOf(notificationManager()).getNotification(0);
        // The message body becomes the notification text unchanged, and tapping the notification
        // opens Tabs.
        assertEquals("Anna added a task: Order the cake", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Tabs.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void theWidgetShowsASampleUntilHomeRefreshesItWithTheDaysLeft() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The widget is created before any home screen has run, so it shows its sample: 300
        // followed by a space and the lowercased Days string.
        int widget = shadowOf(widgets).createWidget(CountdownWidget.class, R.layout.countdown_widget);
        String days = " " + app.getString(R.string.Days).toLowerCase();
        assertEquals("300" + days, widgetText(widget));

        Tabs tabs = scheduledHome();
        // After home's background work, the widget shows the whole days left to the profile's
        // wedding date, in the same suffix format.
        assertEquals(TimeUnit.MILLISECONDS.toDays(weddingDate(tabs) - System.currentTimeMillis()) + days, widgetText(widget));

        String event = "events/event" + tabs.getSharedPreferences("profile", 0).getString("eventNumber", null);
        Map<String, Object> date = new HashMap<>();
        // The new date is 30 days plus one hour ahead. The extra hour keeps the truncated count at
        // 30 even after a few milliseconds pass before the widget computes it; without it the
        // count would drop to 29. The merge write replaces only the date field.
        date.put("date", new Timestamp(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30) + TimeUnit.HOURS.toMillis(1))));
        LocalStore.write(event + "/details/profile", date, true);
        idle();
        waitForBackground();
        assertEquals("30" + days, widgetText(widget));
    }

    /** A new event's home, after the reminders it schedules in the background. */
    private static Tabs scheduledHome() throws InterruptedException {
        Tabs tabs = home();
        waitForBackground();
        return tabs;
    }

    private static Preferences settings(Tabs tabs) {
        androidx.recyclerview.widget.RecyclerView rv = tabs.getSupportFragmentManager().findFragmentByTag("Home").getView().findViewById(R.id.listView);
        // Both dimensions are measured EXACTLY at 1080 by 20000. A RecyclerView binds only the
        // rows that fit, so the tall height lays out the whole list, including the Settings row
        // far down.
        rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(20000, android.view.View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        for (int k = 0; k < rv.getChildCount(); k++) {
            TextView title = rv.getChildAt(k).findViewById(R.id.title);
            if (title != null && title.getText().toString().equals("Settings")) {
                // The click goes to the row's inner view with id view rather than to the row
                // itself. next then returns the Preferences screen that the click started.
                rv.getChildAt(k).findViewById(R.id.view).performClick();
                idle();
            }
        }
        return next(tabs, Preferences.class);
    }

    private static long weddingDate(Tabs tabs) {
        String event = "events/event" + tabs.getSharedPreferences("profile", 0).getString("eventNumber", null);
        // The profile document's date is a Firestore Timestamp; it is returned as epoch
        // milliseconds.
        return ((Timestamp) LocalStore.read(event + "/details/profile").get("date")).toDate().getTime();
    }

    private static Map<String, Object> task(String title, int daysAhead) {
        Map<String, Object> task = new HashMap<>();
        task.put("title", title);
        // The due date is daysAhead whole days from now. The category is catering and the status
        // is undone, so the lists treat it as an open task.
        task.put("date", new Timestamp(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(daysAhead))));
        task.put("categoryId", "catering");
        task.put("status", "undone");
        return task;
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<ScheduledAlarm> alarms() {
        // Copying into a new ArrayList gives callers a snapshot that later scheduling does not
        // change while they iterate.
        return new ArrayList<>(shadowOf(alarmManager()).getScheduledAlarms());
    }

    /** The alarm set for the item, once the lists' scheduling in the background has run. */
    private static ScheduledAlarm alarm(String identifier) throws InterruptedException {
        // Each round scans every alarm's saved broadcast for a matching identifier and waits for
        // background work between rounds. After 20 rounds without a match it fails with an
        // AssertionError naming the identifier.
        for (int round = 0; round < 20; round++) {
            for (ScheduledAlarm alarm : alarms()) {
                if (identifier.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("identifier"))) {
                    return alarm;
                }
            }
            waitForBackground();
        }
        throw new AssertionError("no alarm " + identifier);
    }

    private static void assertTime(ScheduledAlarm alarm, int hour, int minute) {
        // triggerAtTime is read in the default time zone. Only the hour and minute are compared,
        // so an alarm on any day passes.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, time.get(Calendar.MINUTE));
    }

    private static String widgetText(int widget) {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // The shadow inflates the widget's current RemoteViews, and the text of widgetText is read
        // from that view.
        return ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.widgetText)).getText().toString();
    }
}
