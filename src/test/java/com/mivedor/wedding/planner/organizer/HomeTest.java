/*
 * Walks through the Tabs screen of a new event. Covered are the bottom navigation that shows one
 * section fragment at a time, and the dashboard list with its countdown, next tasks and payments
 * and its rows that open other screens. Also covered are subscription-gated rows, the viewer and
 * assistant roles, log out, the after-wedding tips card, the rate dialog and the ads rules. Data
 * is written directly into LocalStore under the event's path, and idle drains the main looper so
 * listeners refresh the list before it is read. getNextStartedActivity removes each intent it
 * returns, so every assertion on a started screen consumes exactly one start and a later null
 * means nothing else was started.
 */
package com.mivedor.wedding.planner.organizer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.wedding.planner.organizer.Administration.Design;
import com.mivedor.wedding.planner.organizer.Administration.Export;
import com.mivedor.wedding.planner.organizer.Administration.Passwords;
import com.mivedor.wedding.planner.organizer.Administration.Preferences;
import com.mivedor.wedding.planner.organizer.Administration.Profile;
import com.mivedor.wedding.planner.organizer.Administration.Region;
import com.mivedor.wedding.planner.organizer.Administration.Tips;
import com.mivedor.wedding.planner.organizer.Day.Playlist;
import com.mivedor.wedding.planner.organizer.Day.Timeline;
import com.mivedor.wedding.planner.organizer.Guests.Guests;
import com.mivedor.wedding.planner.organizer.Guests.Invitation;
import com.mivedor.wedding.planner.organizer.Guests.Seating;
import com.mivedor.wedding.planner.organizer.Inspiration.Inspiration;
import com.mivedor.wedding.planner.organizer.Inspiration.Notes;
import com.mivedor.wedding.planner.organizer.Password.Password;
import com.mivedor.wedding.planner.organizer.Password.Paywall;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;
import com.mivedor.wedding.planner.organizer.Vendors.LocationClass;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabs, the home dashboard and its rows, and log out, from the app's start. */
public class HomeTest extends AppTest {

    @Test
    public void tabsShowOneSectionAtATimeAndTheFirstVendorsTapOffersTheSearchOnce() {
        Tabs tabs = home();
        // After each selection, assertShown requires that only the fragment tagged with that
        // section's name is visible.
        select(tabs, R.id.tasks);
        assertShown(tabs, "Tasks");
        select(tabs, R.id.payments);
        assertShown(tabs, "Payments");
        select(tabs, R.id.shoppinglist);
        assertShown(tabs, "Shopping");
        select(tabs, R.id.vendors);
        assertShown(tabs, "Vendors");
        // The first time Vendors is shown, it starts LocationClass with goToSearch set to true.
        Intent search = shadowOf(tabs).getNextStartedActivity();
        assertEquals(LocationClass.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("goToSearch", false));

        select(tabs, R.id.home);
        assertShown(tabs, "Home");
        select(tabs, R.id.vendors);
        // A second visit to Vendors must start nothing.
        assertNull(shadowOf(tabs).getNextStartedActivity());

        // Turned sideways: the recreated screen holds each section once.
        Tabs turned = Robolectric.buildActivity(Tabs.class).setup().recreate().get();
        idle();
        // Recreating must not add fragments on top of the restored ones: exactly five remain, one
        // per section, with Home visible.
        assertEquals(5, turned.getSupportFragmentManager().getFragments().size());
        assertShown(turned, "Home");
    }

    @Test
    public void dashboardCountsDownListsTheNextTasksAndPaymentsAndTicksThemInFirestore() {
        Tabs tabs = home();
        String event = event(tabs);
        // Cake and dress are undone and due in 10 days, band is due in 40 days, and venue is due
        // in 5 days but already done. The payments fall due in 20 and 60 days.
        LocalStore.write(event + "/tasks/cake", item("Order the cake", 10, "catering", "status", "undone"), false);
        LocalStore.write(event + "/tasks/dress", item("Buy the dress", 10, "nocategory", "status", "undone"), false);
        LocalStore.write(event + "/tasks/band", item("Book the band", 40, "music", "status", "undone"), false);
        LocalStore.write(event + "/tasks/venue", item("Visit the venue", 5, "venue", "status", "done"), false);
        LocalStore.write(event + "/payments/deposit", payment("Venue deposit", 20, 1500.0, 500.0), false);
        LocalStore.write(event + "/payments/flowers", payment("Flowers", 60, 300.0, 0.0), false);
        idle();

        // The countdown title is the profile date minus now, truncated to whole days.
        long days = TimeUnit.MILLISECONDS.toDays(((Timestamp) LocalStore.read(event + "/details/profile").get("date")).toDate().getTime() - System.currentTimeMillis());
        assertEquals(String.valueOf(days), text(homeView(tabs), R.id.daysTitle));
        List<String> rows = titles(tabs);
        // The list must open with the Next_tasks header and the two undone tasks due in 10 days.
        // Band, at 40 days, and the done venue task are left out. Next come the Next_payment
        // header with the earlier deposit, then the Guests row.
        assertEquals(Arrays.asList(tabs.getString(R.string.Next_tasks), "Order the cake", "Buy the dress",
                tabs.getString(R.string.Next_payment), "Venue deposit", tabs.getString(R.string.Guests)), rows.subList(0, 6));
        // The list must end with the administrative section in exactly this order, with Log out as
        // the last row.
        assertEquals(Arrays.asList(tabs.getString(R.string.Administrative_tools), "Wedding details", tabs.getString(R.string.Export_data),
                "Invite", "Design", "Language and region", "Settings", tabs.getString(R.string.Log_out)),
                rows.subList(rows.indexOf(tabs.getString(R.string.Administrative_tools)), rows.size()));

        // The categoryButton ticks a row. A task's status becomes done. A payment gets wasPaid
        // true and paid raised to its full pay of 1500.
        homeRow(tabs, "Order the cake").findViewById(R.id.categoryButton).performClick();
        homeRow(tabs, "Venue deposit").findViewById(R.id.categoryButton).performClick();
        idle();
        assertEquals("done", LocalStore.read(event + "/tasks/cake").get("status"));
        assertEquals(true, LocalStore.read(event + "/payments/deposit").get("wasPaid"));
        assertEquals(1500.0, ((Number) LocalStore.read(event + "/payments/deposit").get("paid")).doubleValue(), 0);
        // With one open task left, the header turns singular (Next_task), and Flowers becomes the
        // next payment.
        assertEquals(Arrays.asList(tabs.getString(R.string.Next_task), "Buy the dress", tabs.getString(R.string.Next_payment), "Flowers"),
                titles(tabs).subList(0, 4));

        assertOpens(tabs, "Wedding details", Profile.class);
        assertOpens(tabs, "Invite", Passwords.class);
        assertOpens(tabs, "Design", Design.class);
        assertOpens(tabs, "Language and region", Region.class);
        assertOpens(tabs, "Settings", Preferences.class);
        assertOpens(tabs, tabs.getString(R.string.Inspiration___Mood_Board), Inspiration.class);
        assertOpens(tabs, tabs.getString(R.string.Notes2), Notes.class);
        homeView(tabs).findViewById(R.id.photoButton).performClick();
        // The photo button in Home's header opens Design.
        assertEquals(Design.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidRowsOpenThePaywallUntilTheEventIsSubscribed() {
        Tabs tabs = home();
        // The Export row of an unsubscribed event shows its title beside the PLUS badge.
        assertTrue(homeRow(tabs, tabs.getString(R.string.Export_data)).findViewById(R.id.title).getWidth() > 0);
        // paid and screens are paired by index: each title must open the screen at the same
        // position once the event is subscribed.
        String[] paid = {tabs.getString(R.string.Guest_list), tabs.getString(R.string.Seating_plan), tabs.getString(R.string.Invitation),
                tabs.getString(R.string.Timeline_and_weather), tabs.getString(R.string.Playlist), tabs.getString(R.string.Export_data)};
        Class<?>[] screens = {Guests.class, Seating.class, Invitation.class, Timeline.class, Playlist.class, Export.class};
        // While the event is unsubscribed, every one of these rows opens Paywall instead.
        for (String title : paid) {
            assertOpens(tabs, title, Paywall.class);
        }

        // This tap opens one more Paywall, for the guest list. After the call with
        // wedding.planner.plus, next takes that Paywall start, so the loop below sees only the
        // rows' own starts.
        tapHomeRow(tabs, paid[0]);
        d.a.a.a.a.i.recordPurchaseForTests("wedding.planner.plus");
        next(tabs, Paywall.class);
        for (int i = 0; i < paid.length; i++) {
            assertOpens(tabs, paid[i], screens[i]);
        }
    }

    @Test
    public void viewersOnlyLookAssistantsEditAndOnlyTheOwnerRunsDesign() {
        Tabs owner = home();
        tapHomeRow(owner, "Invite");
        Passwords passwords = next(owner, Passwords.class);
        // The Passwords screen shows two passwords; enter signs in with one of them.
        String viewer = text(passwords, R.id.viewerPassword);
        String assistant = text(passwords, R.id.assistantPassword);
        LocalStore.write(event(owner) + "/tasks/cake", item("Order the cake", 10, "catering", "status", "undone"), false);

        // A viewer has no Invitation row. Wedding details and Design start nothing, which the
        // single null check after both taps proves. Ticking a task leaves it undone.
        Tabs tabs = enter(owner, viewer);
        assertFalse(titles(tabs).contains(tabs.getString(R.string.Invitation)));
        tapHomeRow(tabs, "Wedding details");
        tapHomeRow(tabs, "Design");
        homeRow(tabs, "Order the cake").findViewById(R.id.categoryButton).performClick();
        idle();
        assertNull(shadowOf(tabs).getNextStartedActivity());
        assertEquals("undone", LocalStore.read(event(tabs) + "/tasks/cake").get("status"));

        // An assistant sees Invitation, opens Wedding details and can tick the task. Design still
        // starts nothing.
        tabs = enter(tabs, assistant);
        assertTrue(titles(tabs).contains(tabs.getString(R.string.Invitation)));
        assertOpens(tabs, "Wedding details", Profile.class);
        tapHomeRow(tabs, "Design");
        assertNull(shadowOf(tabs).getNextStartedActivity());
        homeRow(tabs, "Order the cake").findViewById(R.id.categoryButton).performClick();
        idle();
        assertEquals("done", LocalStore.read(event(tabs) + "/tasks/cake").get("status"));
    }

    @Test
    public void logOutAsksAnOwnerToNameTheEventFirstThenClearsItAndReturnsToTheStart() {
        Tabs tabs = home();
        tapHomeRow(tabs, tabs.getString(R.string.Log_out));
        // An owner whose event has no title is asked to name it first. The positive button leads
        // to Passwords, where the title is typed and saved.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(tabs.getString(R.string.You_did_not_specify_the_event_name__Without_it__you_can_t_log_in__Please_specify_it_),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Passwords passwords = next(tabs, Passwords.class);
        type(passwords, R.id.eventTitle, "Anna and Ben");
        tap(passwords, R.id.saveButton);
        passwords.finish();

        tapHomeRow(tabs, tabs.getString(R.string.Log_out));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only dismisses the dialog, and Tabs keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(tabs.isFinishing());
        tapHomeRow(tabs, tabs.getString(R.string.Log_out));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With a title set, confirming log out finishes Tabs and resets the profile: eventNumber
        // and eventTitle become empty and userId becomes 0.
        assertTrue(tabs.isFinishing());
        assertEquals("", tabs.getSharedPreferences("profile", 0).getString("eventNumber", null));
        assertEquals(0, tabs.getSharedPreferences("profile", 0).getInt("userId", -1));
        assertEquals("", tabs.getSharedPreferences("profile", 0).getString("eventTitle", null));

        Password start = launch();
        // A fresh start stays on Password with its start button visible instead of forwarding to
        // Tabs.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertEquals(View.VISIBLE, start.findViewById(R.id.startButton).getVisibility());
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void afterTheWeddingTheCardOpensTipsWhoseTipsGoToTheStoreAndWhoseRatingOpensIt() throws Exception {
        Tabs tabs = home();
        Map<String, Object> date = new HashMap<>();
        // The wedding date moves two days into the past. The merge write changes only the date.
        date.put("date", new Timestamp(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2))));
        LocalStore.write(event(tabs) + "/details/profile", date, true);
        idle();
        waitForBackground();
        // The app is launched again so that Home builds the Congratulations card.
        tabs = next(launch(), Tabs.class);
        homeRow(tabs, tabs.getString(R.string.Congratulations_)).findViewById(R.id.actionButton).performClick();
        idle();
        Tips tips = next(tabs, Tips.class);

        tap(tips, R.id.thankButton);
        // The thank dialog offers four items. Item 0 without a purchase shows an error toast and
        // leaves tipped at 0.
        assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(toast().startsWith(tips.getString(R.string.An_error_has_occurred)));
        assertEquals(0, eventInt(tips, "tipped"));

        // After the call with weddi.4.99, item 2 shows the thank-you toast and sets tipped to 1.
        d.a.a.a.a.i.recordPurchaseForTests("weddi.4.99");
        tap(tips, R.id.thankButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(tips.getString(R.string.Thank_you_for_your_gratitude_), toast());
        assertEquals(1, eventInt(tips, "tipped"));

        tap(tips, R.id.thankButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        // Item 3 opens the app's own market details page through an ACTION_VIEW intent.
        Intent store = shadowOf(tips).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + tips.getPackageName(), store.getDataString());
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void theRateDialogComesAtTenSessionsNextTimeWaitsFiveMoreAndRateOpensTheStore() throws Exception {
        Tabs tabs = home();
        // home() is session 1, and the loop opens sessions 2 to 9 with no rate dialog. The tenth
        // session shows it, and declining resets the session count to 0.
        for (int session = 2; session < 10; session++) {
            reopen();
        }
        assertEquals(0, rateDialogs());
        tabs = reopen();
        rateDialog(1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, eventInt(tabs, "session"));

        // Four more sessions bring no new dialog, so the total stays 1. The fifth session shows
        // the second dialog.
        for (int session = 1; session < 5; session++) {
            reopen();
        }
        assertEquals(1, rateDialogs());
        tabs = reopen();
        // Accepting sets askedForRating to 1 and opens the store page. The session after that
        // shows no dialog, so the total stays 2.
        rateDialog(2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, eventInt(tabs, "askedForRating"));
        Intent store = shadowOf(tabs).getNextStartedActivity();
        assertEquals("market://details?id=" + tabs.getPackageName(), store.getDataString());
        reopen();
        assertEquals(2, rateDialogs());
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void theAdsOffRowFailsUnpaidAndAPurchaseTurnsAdsOffForTheEvent() {
        Tabs tabs = home();
        tapHomeRow(tabs, tabs.getString(R.string.Turn_off_ads));
        // Without a purchase, the Turn off ads row shows an error toast, and ads stay on both for
        // this device and in the event profile.
        assertTrue(toast().startsWith(tabs.getString(R.string.An_error_has_occurred)));
        assertEquals(0, eventInt(tabs, "adsOff"));
        assertNull(LocalStore.read(event(tabs) + "/details/profile").get("adsOff"));

        // After the call with weddi.adsoff, the row reports success and sets adsOff both for this
        // device and in the profile, where other devices read it.
        d.a.a.a.a.i.recordPurchaseForTests("weddi.adsoff");
        tapHomeRow(tabs, tabs.getString(R.string.Turn_off_ads));
        assertEquals(tabs.getString(R.string.Successfully), toast());
        assertEquals(1, eventInt(tabs, "adsOff"));
        assertEquals(true, LocalStore.read(event(tabs) + "/details/profile").get("adsOff"));
    }

    @Test
    public void adsNeedTwelveSessionsAskedConsentAndAdsNotTurnedOff() {
        Tabs tabs = home();
        // home() and ten reopenings make eleven sessions, and consent is still not recorded.
        for (int session = 2; session < 12; session++) {
            reopen();
        }
        ConsentForm.closeShownFormForTests(ConsentStatus.PERSONALIZED, false);
        assertEquals(0, eventInt(tabs, "consentAsked"));

        // The twelfth session reads 11 before it counts itself, then asks for consent.
        assertEquals(0, countingAds().ads);
        // Closing the form with NON_PERSONALIZED and true gives an error toast and leaves consent
        // unasked with no ads. Closing it with PERSONALIZED and false records consent, and that
        // session loads ads once.
        ConsentForm.closeShownFormForTests(ConsentStatus.NON_PERSONALIZED, true);
        idle();
        assertTrue(toast().startsWith(tabs.getString(R.string.An_error_has_occurred)));
        assertEquals(0, eventInt(tabs, "consentAsked"));
        assertEquals(0, countingAds().ads);
        ConsentForm.closeShownFormForTests(ConsentStatus.PERSONALIZED, false);
        assertEquals(1, eventInt(tabs, "consentAsked"));
        assertEquals(1, countingAds().ads);

        // The partner turned ads off on their phone: the event's profile says so.
        Map<String, Object> adsOff = new HashMap<>();
        adsOff.put("adsOff", true);
        LocalStore.write(event(tabs) + "/details/profile", adsOff, true);
        idle();
        // With adsOff true in the shared profile, a new session loads no ads even though consent
        // was given.
        assertEquals(0, countingAds().ads);
    }

    /** Tabs that count the ads they load (the app's loadAds has no ad network to call). */
    public static class CountingTabs extends Tabs {
        /**
         * Counts loadAds calls for this instance only, so each new CountingTabs starts from 0.
         */
        int ads;

        @Override
        public void loadAds() {
            ads++;
        }
    }

    /** The app opened again: Android creates Tabs anew, a new session. */
    private static Tabs reopen() {
        // setup runs the activity through create, start and resume, and idle then drains the work
        // it posted.
        Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
        idle();
        return tabs;
    }

    private static CountingTabs countingAds() {
        CountingTabs tabs = Robolectric.buildActivity(CountingTabs.class).setup().get();
        idle();
        return tabs;
    }

    private static int rateDialogs() {
        int count = 0;
        // Counts every dialog shown so far in the test whose message is the rate prompt. The count
        // is cumulative, which is why later checks compare against totals such as 1 and 2.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(dialog.getContext().getString(
                    R.string.If_you_like_the_app__we_will_be_glad_if_you_rate_it_in_Google_Play))) {
                count++;
            }
        }
        return count;
    }

    /** The rate dialog, once the review flow (which has no Play Store here) has failed. */
    private static AlertDialog rateDialog(int shown) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds, until the count reaches
        // shown. It then requires exactly that count and returns the latest dialog.
        for (int wait = 0; wait < 100 && rateDialogs() < shown; wait++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(shown, rateDialogs());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int eventInt(Activity activity, String key) {
        return new CommonUtils().getEventInt(key, activity);
    }


    private static void select(Tabs tabs, int item) {
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        idle();
    }

    private static void assertShown(Tabs tabs, String tag) {
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            // Each fragment must be visible exactly when its tag equals tag. The tag doubles as
            // the failure message.
            assertEquals(fragment.getTag(), fragment.getTag().equals(tag), !fragment.isHidden());
        }
    }

    private static void assertOpens(Tabs tabs, String title, Class<?> screen) {
        tapHomeRow(tabs, title);
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        // A missing intent maps to a null class name, so the assertion fails with the row's title
        // instead of throwing.
        assertEquals(title, screen.getName(), intent == null ? null : intent.getComponent().getClassName());
    }

    private static View homeView(Tabs tabs) {
        return tabs.getSupportFragmentManager().findFragmentByTag("Home").getView();
    }

    private static List<String> titles(Tabs tabs) {
        RecyclerView rv = homeRows(tabs);
        List<String> titles = new ArrayList<>();
        // Rows without a title view contribute an empty string, so list positions still match the
        // row order.
        for (int k = 0; k < rv.getChildCount(); k++) {
            TextView title = rv.getChildAt(k).findViewById(R.id.title);
            titles.add(title == null ? "" : title.getText().toString());
        }
        return titles;
    }

    private static Map<String, Object> item(String title, int daysAhead, String categoryId, String key, Object value) {
        // Builds a dated list item due daysAhead whole days from now, with one extra key and value
        // such as a status.
        Map<String, Object> item = new HashMap<>();
        item.put("title", title);
        item.put("date", new Timestamp(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(daysAhead))));
        item.put("categoryId", categoryId);
        item.put(key, value);
        return item;
    }

    private static Map<String, Object> payment(String title, int daysAhead, double pay, double paid) {
        // A payment is filed under venue, starts with wasPaid false, and carries the amount owed
        // in pay and the amount settled in paid.
        Map<String, Object> payment = item(title, daysAhead, "venue", "wasPaid", false);
        payment.put("pay", pay);
        payment.put("paid", paid);
        return payment;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the activity's whole decor view for the text view.
        return text(activity.getWindow().getDecorView(), id);
    }


}
