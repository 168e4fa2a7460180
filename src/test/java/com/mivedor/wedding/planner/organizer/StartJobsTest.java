/*
 * Runs the start screen, event creation, login, lockout, paywall and co-planner passwords end to
 * end under Robolectric, using the helpers inherited from AppTest (launch, next, tap, type, idle,
 * idleFor). Each test starts from the state AppTest's @Before sets up, and checks both the views
 * and what the screens wrote to LocalStore and the "profile" shared preferences. Several tests
 * first build an event with createEvent, which leaves the paywall's start queued on Tabs, so they
 * consume or drain that intent before reading the next started screen. The private helpers at the
 * end wrap typing a login, picking a relative date, reading view text and reading the event's
 * access document.
 */
package com.mivedor.wedding.planner.organizer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.wedding.planner.organizer.Administration.Passwords;
import com.mivedor.wedding.planner.organizer.Guests.Guests;
import com.mivedor.wedding.planner.organizer.Password.Create;
import com.mivedor.wedding.planner.organizer.Password.Enter;
import com.mivedor.wedding.planner.organizer.Password.Password;
import com.mivedor.wedding.planner.organizer.Password.Paywall;
import com.mivedor.wedding.planner.organizer.Password.WebViewer;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start screen, create, enter, paywall and the co-planner passwords, from the app's start. */
public class StartJobsTest extends AppTest {


    @Test
    public void startScreenSignsInShowsTheIntroAndOpensEnter() {
        // The @Before step signs out, so a current user after launch() shows that the launcher
        // signs in during its three idled seconds.
        Password password = launch();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, password.findViewById(R.id.weddiTitle).getVisibility());
        // The photo's drawable is an AnimationDrawable, and isRunning proves the intro slideshow
        // was started, not just shown.
        assertTrue(((AnimationDrawable) ((ImageView) password.findViewById(R.id.photoImageView)).getDrawable()).isRunning());
        assertEquals(View.VISIBLE, password.findViewById(R.id.enterButton).getVisibility());
        tap(password, R.id.enterButton);
        // next asserts that the intent started by the tap targets Enter, so this line fails the
        // test if the button starts anything else.
        next(password, Enter.class);
    }

    @Test
    public void createRefusesAMissingDateThenSavesTheChosenBudgetGuestsAndCurrency() {
        Password password = launch();
        tap(password, R.id.startButton);
        Create create = next(password, Create.class);
        // Every form label must show some text before any input is given.
        for (int label : new int[]{R.id.budgetTitle, R.id.countryTitle, R.id.languageTitle, R.id.currencyTitle}) {
            assertTrue(text(create, label).length() > 0);
        }
        // With no date chosen, Create reopens the date picker instead of creating: no screen
        // starts and nothing is written to counters/events.
        tap(create, R.id.createButton);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(create).getNextStartedActivity());
        assertNull(LocalStore.read("counters/events"));

        // Two years ahead, so the stored year can be checked at the end as the current year plus
        // two.
        pickDate((DatePickerDialog) ShadowDialog.getLatestDialog(), 2);
        type(create, R.id.budgetEditText, "25000");
        type(create, R.id.guestsEditText, "120");
        tap(create, R.id.currencyTextView);
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the picker list's second entry; its label is read back from the screen
        // after idling, so the check does not depend on which currency that is.
        picker.getListView().performItemClick(null, 1, 1);
        idle();
        String currency = text(create, R.id.currencyTextView);
        tap(create, R.id.createButton);
        // The progress dialog is captured right after the tap, before idleFor(2) lets the creation
        // finish and hide it.
        Dialog progress = ShadowDialog.getLatestDialog();
        idleFor(2);
        Tabs tabs = next(create, Tabs.class);
        // Once created, the progress is gone, touches work again and no connection hint follows.
        assertFalse(progress.isShowing());
        // Masking with FLAG_NOT_TOUCHABLE gives zero only when the window accepts touches again.
        assertEquals(0, create.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Twenty more seconds gives any delayed hint time to fire; the latest toast must then not
        // be the no-connection message.
        idleFor(20);
        assertNotEquals(create.getString(R.string.No_connection__Try_using_VPN_), toast());

        Map<String, Object> profile = LocalStore.read(event(tabs) + "/details/profile");
        // The typed text is stored as a double: "25000" becomes 25000.0 and "120" becomes 120.0,
        // so these compare as Double values.
        assertEquals(25000.0, profile.get("budget"));
        assertEquals(120.0, profile.get("guests"));
        // Only the first space-separated word of the label shown must appear in the stored
        // currency value.
        assertTrue(profile.get("currency").toString().contains(currency.split(" ")[0]));
        Calendar date = Calendar.getInstance();
        date.setTime(((Timestamp) profile.get("date")).toDate());
        // The Timestamp's year must be this year plus two, matching pickDate(..., 2) above.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 2, date.get(Calendar.YEAR));
    }

    @Test
    public void passwordsShowsSharesAndSavesAnEventNameOf6To24Characters() {
        // openPasswords consumes the paywall intent createEvent left queued before it looks for
        // Passwords.
        Tabs tabs = createEvent();
        Passwords passwords = openPasswords(tabs);
        // The owner password shown must match the "owner" field of access/event<number>.
        String owner = text(passwords, R.id.partnerPassword);
        assertEquals(access(tabs).get("owner"), owner);
        assertEquals(View.VISIBLE, passwords.findViewById(R.id.assistantPlusCardView).getVisibility());
        tap(passwords, R.id.assistantPlusCardView);
        Paywall paywall = next(passwords, Paywall.class);
        tap(paywall, R.id.closeButton);
        // Closing the paywall finishes it, leaving Passwords underneath for the next steps.
        assertTrue(paywall.isFinishing());

        tap(passwords, R.id.sendButton);
        // Item 0 of the send sheet starts a chooser; the actual share intent sits inside it as
        // EXTRA_INTENT and must carry the owner password.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Intent chooser = shadowOf(passwords).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(owner));

        // "Ann" has 3 characters and gets the at-least-5 message; "Anna and Ben, June in Rome" has
        // 26 and gets the not-longer-than-25 message; neither save writes eventTitle.
        type(passwords, R.id.eventTitle, "Ann");
        tap(passwords, R.id.saveButton);
        assertEquals(passwords.getString(R.string.The_event_name_must_consist_of_at_least_5_characters), toast());
        type(passwords, R.id.eventTitle, "Anna and Ben, June in Rome");
        tap(passwords, R.id.saveButton);
        assertEquals(passwords.getString(R.string.The_event_name_must_not_be_longer_than_25_characters), toast());
        assertNull(access(tabs).get("eventTitle"));

        // "Anna and Ben" has 12 characters; it is saved both in the access document and in the
        // profile preferences.
        type(passwords, R.id.eventTitle, "Anna and Ben");
        tap(passwords, R.id.saveButton);
        assertEquals(passwords.getString(R.string.Successfully), toast());
        assertEquals("Anna and Ben", access(tabs).get("eventTitle"));
        assertEquals("Anna and Ben", passwords.getSharedPreferences("profile", 0).getString("eventTitle", null));
    }

    @Test
    public void enterGivesTheRoleOfThePasswordsLastCharacter() {
        Tabs tabs = createEvent();
        Passwords passwords = openPasswords(tabs);
        String owner = text(passwords, R.id.partnerPassword);
        String assistant = text(passwords, R.id.assistantPassword);
        String viewer = text(passwords, R.id.viewerPassword);
        type(passwords, R.id.eventTitle, "Anna and Ben");
        tap(passwords, R.id.saveButton);
        // The event number is read now because the profile preferences are cleared just below.
        passwords.finish();
        String eventNumber = eventNumber(tabs);

        // A co-planner's own phone: no event there yet.
        tabs.getSharedPreferences("profile", 0).edit().clear().commit();
        FirebaseAuth.getInstance().signOut();
        Password password = launch();
        tap(password, R.id.enterButton);
        Enter enter = next(password, Enter.class);

        // "abc" fails with the enter-a-password message, the owner's password alone asks for the
        // event name, and a wrong name fails with the combined message.
        login(enter, "abc", null);
        assertEquals(enter.getString(R.string.Enter_a_password), text(enter, R.id.errorLabel));
        login(enter, owner, null);
        assertEquals(enter.getString(R.string.Enter_the_event_name), text(enter, R.id.errorLabel));
        login(enter, owner, "Anna and Tom");
        assertEquals(enter.getString(R.string.Invalid_password_or_event_name), text(enter, R.id.errorLabel));

        // loginAs returns the stored userId: the viewer gets 1, the assistant 2 and the owner 3;
        // only the owner login needs the event name, and after the viewer login that field is
        // hidden.
        assertEquals(1, loginAs(enter, viewer, null));
        assertEquals(View.GONE, enter.findViewById(R.id.eventTitle).getVisibility());
        assertEquals(2, loginAs(enter, assistant, null));
        assertEquals(3, loginAs(enter, owner, "Anna and Ben"));
        // After the owner login, Enter saves the event number and name into the profile
        // preferences.
        assertEquals(eventNumber, enter.getSharedPreferences("profile", 0).getString("eventNumber", null));
        assertEquals("Anna and Ben", enter.getSharedPreferences("profile", 0).getString("eventTitle", null));

        // Saved now: the start screen goes straight to Tabs, and an event entered (not created)
        // here counts as subscribed, so Home opens no paywall.
        ActivityController<Password> again = startScreen();
        // With the profile saved, the launcher starts Tabs directly, and two seconds later Tabs
        // has started nothing, so no paywall.
        Tabs entered = next(again.get(), Tabs.class);
        idleFor(2);
        assertNull(shadowOf(entered).getNextStartedActivity());

        // Back from Tabs closes the start screen under it, which showed nothing; after a log out
        // it shows the intro.
        again.pause().stop();
        entered.finish();
        again.restart().resume();
        assertTrue(again.get().isFinishing());
        // A second launcher, again going straight to Tabs, this time for the log-out path.
        again = startScreen();
        entered = next(again.get(), Tabs.class);
        idleFor(2);
        again.pause().stop();
        // The Log out row opens a confirmation, and its positive button logs out and finishes
        // Tabs.
        homeRow(entered, R.string.Log_out);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(entered.isFinishing());
        again.restart().resume();
        idle();
        // After the log out, the resumed launcher stays open and shows its start button.
        assertFalse(again.get().isFinishing());
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.startButton).getVisibility());
    }

    @Test
    public void enterLocksOutAfterFourWrongPasswordsForWrongLevelTimesTenSeconds() {
        Password password = launch();
        tap(password, R.id.enterButton);
        Enter enter = next(password, Enter.class);
        // Each of the first four wrong passwords only sets the error label.
        for (int i = 0; i < 4; i++) {
            login(enter, "wrong" + i + "x", null);
            assertEquals(enter.getString(R.string.Invalid_password), text(enter, R.id.errorLabel));
        }
        // The fifth wrong try opens a timer dialog reading 10 seconds, which closes once those 10
        // seconds have been idled.
        login(enter, "wrong4x", null);
        Dialog timer = ShadowDialog.getLatestDialog();
        assertEquals(enter.getString(R.string.Try_again_in_) + "10" + enter.getString(R.string._seconds), text(timer));
        idleFor(10);
        assertFalse(timer.isShowing());

        // After the first lockout, one wrong try only shows the label, but the next locks again
        // for 20 seconds: the dialog is still showing after 10 and gone after 20.
        login(enter, "wrong5x", null);
        assertEquals(enter.getString(R.string.Invalid_password), text(enter, R.id.errorLabel));
        login(enter, "wrong6x", null);
        timer = ShadowDialog.getLatestDialog();
        assertEquals(enter.getString(R.string.Try_again_in_) + "20" + enter.getString(R.string._seconds), text(timer));
        idleFor(10);
        assertTrue(timer.isShowing());
        idleFor(10);
        assertFalse(timer.isShowing());
    }

    @Test
    public void paywallShowsThePlanFailsUnpaidAndARecordedPurchaseSubscribesTheEvent() {
        Tabs tabs = createEvent();
        // createEvent leaves the paywall queued on Tabs, and next builds and resumes it.
        Paywall paywall = next(tabs, Paywall.class);
        assertTrue(text(paywall, R.id.priceTextView).contains("$"));
        assertTrue(text(paywall, R.id.descriptionTextView).endsWith("Weddi PLUS"));
        assertTrue(text(paywall, R.id.priceTextView).endsWith(" " + paywall.getString(R.string.Cancel_anytime_)));
        // The banner list is laid out at 1080 by 1200 so its adapter can be checked for 6 items.
        RecyclerView banners = paywall.findViewById(R.id.listView);
        banners.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        banners.layout(0, 0, 1080, 1200);
        assertEquals(6, banners.getAdapter().getItemCount());

        // With no purchase recorded, buying fails with an error toast and subscriptionExpire stays
        // unset.
        tap(paywall, R.id.purchaseButton);
        assertTrue(toast().startsWith(paywall.getString(R.string.An_error_has_occurred)));
        assertNull(LocalStore.read(event(tabs) + "/details/profile").get("subscriptionExpire"));
        tap(paywall, R.id.termsButton);
        assertEquals("http://www.app-site.example/terms.html", next(paywall, WebViewer.class).getIntent().getStringExtra("url"));

        // After a purchase of product wedding.planner.plus is recorded through
        // recordPurchaseForTests, tapping purchase again succeeds.
        d.a.a.a.a.i.recordPurchaseForTests("wedding.planner.plus");
        tap(paywall, R.id.purchaseButton);
        Timestamp expire = (Timestamp) LocalStore.read(event(tabs) + "/details/profile").get("subscriptionExpire");
        // The margin is 27 days: 27L * 24 * 3600 * 1000 = 2,332,800,000 ms, which exceeds the int
        // maximum of 2,147,483,647, so the leading long literal keeps the product from
        // overflowing.
        assertTrue(expire.toDate().getTime() > System.currentTimeMillis() + 27L * 24 * 3600 * 1000);
        assertTrue(paywall.isFinishing());
        assertEquals(paywall.getString(R.string.Successfully), toast());
        // Home reads the subscription back: the flag is set and a paid row opens its screen.
        assertEquals(1, tabs.getSharedPreferences("profile", 0).getInt("subscriptionIsActive" + eventNumber(tabs), 0));
        // With the subscription active, the paid Guest list row opens Guests.
        homeRow(tabs, R.string.Guest_list);
        assertEquals(Guests.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Logs in, requires through next that Tabs was started, and returns the profile's userId, or 0
     * when it is unset.
     */
    private static int loginAs(Enter enter, String password, String eventName) {
        login(enter, password, eventName);
        next(enter, Tabs.class);
        return enter.getSharedPreferences("profile", 0).getInt("userId", 0);
    }

    /**
     * A null eventName leaves the event-name field as it was last typed.
     */
    private static void login(Enter enter, String password, String eventName) {
        type(enter, R.id.password, password);
        if (eventName != null) {
            type(enter, R.id.eventTitle, eventName);
        }
        tap(enter, R.id.enterButton);
        idle();
    }

    /** Home's Log out row, for an owner whose event has no name yet, offers to name it in Passwords. */
    private static Passwords openPasswords(Tabs tabs) {
        // Discards whatever Home started first, such as the paywall, so the final next finds
        // Passwords.
        shadowOf(tabs).getNextStartedActivity();
        homeRow(tabs, R.string.Log_out);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return next(tabs, Passwords.class);
    }

    /**
     * Resolves the string resource, then taps the Home row with that title.
     */
    private static void homeRow(Tabs tabs, int title) {
        tapHomeRow(tabs, tabs.getString(title));
    }

    /**
     * Only the year moves; month and day stay today's, and from February 29 Calendar.add lands on
     * February 28.
     */
    private static void pickDate(DatePickerDialog dialog, int yearsAhead) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, yearsAhead);
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The event's passwords and name, kept server-side. */
    private static Map<String, Object> access(Activity activity) {
        // The document is keyed by the saved event number and is null when none is stored.
        return LocalStore.read("access/event" + eventNumber(activity));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the R.id.text view inside the dialog, which holds the lockout timer's message.
     */
    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }


}
