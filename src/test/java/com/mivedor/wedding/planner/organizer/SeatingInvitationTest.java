/*
 * Robolectric tests that drive the seating plan, table editor, online invitation, guest list and
 * password screens of a newly created event by clicks and typed text. They then check what those
 * screens wrote to LocalStore under the event's path, what they display and which intents they
 * start. Each test builds its own event with createEvent and follows one flow step by step,
 * calling idle after a click so queued work finishes before the next assertion. Guests are seeded
 * and read back through the static GuestsTest helpers. The private helpers at the bottom read the
 * tables list, press dialog buttons, seed gifts and pull the shared text out of chooser intents.
 * The class-wide qualifier makes every screen 1600dp tall.
 */
package com.mivedor.wedding.planner.organizer;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.wedding.planner.organizer.Administration.Passwords;
import com.mivedor.wedding.planner.organizer.Guests.Guests;
import com.mivedor.wedding.planner.organizer.Guests.Invitation;
import com.mivedor.wedding.planner.organizer.Guests.Seating;
import com.mivedor.wedding.planner.organizer.Guests.SeatingTable;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.mivedor.wedding.planner.organizer.GuestsTest.choose;
import static com.mivedor.wedding.planner.organizer.GuestsTest.guest;
import static com.mivedor.wedding.planner.organizer.GuestsTest.open;
import static com.mivedor.wedding.planner.organizer.GuestsTest.row;
import static com.mivedor.wedding.planner.organizer.GuestsTest.rowName;
import static com.mivedor.wedding.planner.organizer.GuestsTest.rows;
import static com.mivedor.wedding.planner.organizer.GuestsTest.store;
import static com.mivedor.wedding.planner.organizer.GuestsTest.stored;
import static com.mivedor.wedding.planner.organizer.GuestsTest.toast;
import static com.mivedor.wedding.planner.organizer.GuestsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Seating plan (Seating, SeatingTable), online invitation (Invitation) and the viewer's gates. */
@Config(qualifiers = "h1600dp")
public class SeatingInvitationTest extends AppTest {

    /**
     * Covers the full table lifecycle: validation, creation, a save racing the initial load,
     * seating a guest, reordering, renaming and deletion. It checks the stored "list" document
     * after each step.
     */
    @Test
    public void tablesAreAddedEditedReorderedAndDeletedAndGuestsSeated() {
        Tabs tabs = createEvent();
        store(tabs, guest("a1", "Ann", "confirmed", 1, 0), guest("b2", "Bo", "invited", 0, 0));
        Seating seating = open(tabs, Seating.class);
        // With an empty title, addTable taps save itself, so the editor must stay open and no
        // tables document may exist yet.
        SeatingTable family = addTable(seating, "", "");
        assertFalse("a table needs a title and a size", family.isFinishing());
        assertNull(LocalStore.read(event(tabs) + "/guests/tables"));
        type(family, R.id.titleEditText, "Family");
        type(family, R.id.sizeEditText, "8");
        // Tapping the type layout opens a chooser, and choose(0) picks its first entry; the end of
        // this test shows that entry stored as "circle".
        tap(family, R.id.typeLayout);
        choose(0);
        tap(family, R.id.saveButton);
        assertTrue(family.isFinishing());
        // With a non-empty title, addTable does not save, so the caller taps save here.
        tap(addTable(seating, "Friends", "6"), R.id.saveButton);
        // Numbers follow insertion order: Family gets 0 and Friends gets 1.
        assertEquals("0", tables(tabs).get(0).get("number").toString());
        assertEquals("1", tables(tabs).get(1).get("number").toString());
        // Saved before the stored tables have reached the new screen: the list is not written over.
        tap(seating, R.id.addButton);
        // The activity is built by hand from the next started intent, with no idle before the
        // save, so the click happens before the stored tables are delivered; the count must stay
        // at 2 rather than be replaced by a one-table list.
        SeatingTable early = Robolectric.buildActivity(SeatingTable.class, shadowOf(seating).getNextStartedActivity()).create().start().resume().get();
        ((TextView) early.findViewById(R.id.titleEditText)).setText("Early");
        ((TextView) early.findViewById(R.id.sizeEditText)).setText("4");
        early.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals(2, tables(tabs).size());

        RecyclerView list = rows(seating);
        // Each table takes one row here, which is why deleting one table at the end drops the
        // count from 6 to 5.
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue("a guest without a table shows a name", row(list, 4).findViewById(R.id.name).getWidth() > 0);
        assertEquals("Family", title(list, 1));
        assertEquals("Friends", title(list, 2));
        // Ann's status button opens a picker over the tables, and choose(1) picks the second
        // stored table, Friends.
        row(list, 4).findViewById(R.id.statusButton).performClick();
        idle();
        choose(1);
        assertEquals(tables(tabs).get(1).get("id"), stored(tabs).get(0).get("table"));
        // Ann is stored with one companion, so she fills 1 + 1 = 2 of the 6 seats at Friends.
        assertEquals("2 of 6 seats taken", ((TextView) row(rows(seating), 2).findViewById(R.id.sizeTextView)).getText().toString());

        // Sorting mode shows up buttons on the rows; moving Friends (row 2) up must swap both the
        // stored order and the displayed order.
        tap(seating, R.id.sortingButton);
        row(rows(seating), 2).findViewById(R.id.upButton).performClick();
        idle();
        assertEquals("Friends", tables(tabs).get(0).get("title"));
        assertEquals("Friends", title(rows(seating), 1));

        // Opening the Friends card starts a SeatingTable editor for that table.
        row(rows(seating), 1).findViewById(R.id.cardView).performClick();
        idle();
        SeatingTable friends = next(seating, SeatingTable.class);
        // Row 1 lists Ann with "+1" for her companion.
        assertEquals(2, rows(friends).getAdapter().getItemCount());
        assertEquals("Ann +1", rowName(rows(friends), 1));
        type(friends, R.id.titleEditText, "Old friends");
        tap(friends, R.id.saveButton);
        assertEquals("Old friends", tables(tabs).get(0).get("title"));
        // Deleting needs confirmation, given here by choose(0), and the editor closes afterwards.
        tap(friends, R.id.deleteButton);
        choose(0);
        assertTrue(friends.isFinishing());
        assertEquals(1, tables(tabs).size());
        assertEquals("Family", tables(tabs).get(0).get("title"));
        assertEquals("circle", tables(tabs).get(0).get("shape"));
        assertEquals("8", tables(tabs).get(0).get("size"));
        // Ann's table is gone, so she is back among the guests without a table.
        assertEquals(5, rows(seating).getAdapter().getItemCount());
    }

    /**
     * Checks that the table picker and the save step respect free seats. Guests are seeded with
     * companions as the fourth value and kids as the fifth.
     */
    @Test
    public void seatingChecksTheTablesFreePlacesAndOffersKidsTheSameTable() {
        Tabs tabs = createEvent();
        store(tabs, guest("k1", "Kim", "confirmed", 1, 2), guest("l2", "Lou", "invited", 3, 0));
        // One table with 3 seats is written straight to the store; the size is a string and the
        // number an int, as the editor saves them.
        Map<String, Object> table = new HashMap<>();
        table.put("id", "t1");
        table.put("title", "Small");
        table.put("shape", "square");
        table.put("size", "3");
        table.put("number", 0);
        Map<String, Object> tables = new HashMap<>();
        // The list is wrapped in an ArrayList, so the stored value is a mutable list rather than
        // the fixed-size singletonList.
        tables.put("list", new ArrayList<>(java.util.Collections.singletonList(table)));
        LocalStore.write(event(tabs) + "/guests/tables", tables, false);
        Seating seating = open(tabs, Seating.class);

        // Lou and three companions need 4 places: the 3-place table is not offered.
        row(rows(seating), 4).findViewById(R.id.statusButton).performClick();
        idle();
        // Lou needs 1 + 3 = 4 places, more than 3, so the picker has no entries.
        assertEquals(0, org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());

        // Kim and one companion fit; with her 2 kids at the same table they would not.
        row(rows(seating), 3).findViewById(R.id.statusButton).performClick();
        idle();
        // choose(0) picks the only table, and the positive answer asks for the kids at the same
        // table: 1 + 1 + 2 = 4 places exceed 3, so a toast appears and no table is stored.
        choose(0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(seating.getString(R.string.These_guests_cannot_be_added_to_this_table_because_its_capacity_will_be_exceeded), toast());
        assertNull(stored(tabs).get(0).get("table"));

        row(rows(seating), 3).findViewById(R.id.statusButton).performClick();
        idle();
        choose(0);
        // The negative answer seats only Kim and her companion: 2 places fit within 3, and
        // kidsSameTable is stored as false.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("t1", stored(tabs).get(0).get("table"));
        assertEquals(false, stored(tabs).get(0).get("kidsSameTable"));
        RecyclerView list = rows(seating);
        assertEquals("2 of 3 seats taken", ((TextView) row(list, 1).findViewById(R.id.sizeTextView)).getText().toString());
        assertEquals("Kids: 2", ((TextView) row(list, 4).findViewById(R.id.kidsTextView)).getText().toString());
    }

    /**
     * Fills in every invitation field, RSVP settings and an image, then checks the stored
     * invitation document, the uploaded file and the link shared and previewed.
     */
    @Test
    public void invitationIsWrittenWithItsImageAndSentAsALink() throws Exception {
        Tabs tabs = createEvent();
        Invitation invitation = open(tabs, Invitation.class);
        type(invitation, R.id.titleEditText, "Anna & Ben");
        type(invitation, R.id.subtitleEditText, "are getting married");
        // The title, white by default, is written over the picture.
        int[] image = new int[2], title = new int[2];
        invitation.findViewById(R.id.invitationImageView).getLocationInWindow(image);
        invitation.findViewById(R.id.titleEditText).getLocationInWindow(title);
        assertTrue(title[1] > image[1] && title[1] < image[1] + invitation.findViewById(R.id.invitationImageView).getHeight());
        type(invitation, R.id.textEditText, "Join us");
        type(invitation, R.id.timeEditText, "4 pm");
        type(invitation, R.id.placeEditText, "Rose Garden");
        idleFor(4);
        tap(invitation, R.id.rsvpButton);
        // The second RSVP option limits answers to listed guests; it is stored as "onlyForList"
        // and shown as the button's text.
        choose(1);
        assertEquals(invitation.getString(R.string.RSVP_is_only_for_guests_from_the_list), text(invitation, R.id.rsvpButton));
        tap(invitation, R.id.rsvpGuestsButton);
        // The third option of the guest-count chooser is stored as 2.
        choose(2);
        tap(invitation, R.id.rsvpDeadlineButton);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The deadline is set two months ahead through the date picker; only its day of the year
        // is compared after the round trip through a Firestore Timestamp.
        Calendar deadline = Calendar.getInstance();
        deadline.add(Calendar.MONTH, 2);
        picker.updateDate(deadline.get(Calendar.YEAR), deadline.get(Calendar.MONTH), deadline.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Any upload left by an earlier run is deleted first, so a non-empty file afterwards
        // proves this test wrote it.
        File stored = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/" + event(tabs) + "/images/invitation.jpg");
        stored.delete();
        // Photo access is granted beforehand, so the image button starts an ACTION_PICK intent and
        // no permission request.
        shadowOf(invitation.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        tap(invitation, R.id.imageButton);
        Intent pick = shadowOf(invitation).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(invitation).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(invitation)));
        idle();
        assertTrue(stored.length() > 0);

        Map<String, Object> saved = LocalStore.read(event(tabs) + "/details/invitation");
        assertEquals("Anna & Ben", saved.get("title"));
        assertEquals("are getting married", saved.get("subtitle"));
        assertEquals("Join us", saved.get("text"));
        assertEquals("4 pm", saved.get("time"));
        assertEquals("Rose Garden", saved.get("place"));
        assertEquals("onlyForList", saved.get("rsvpStatus"));
        assertEquals(2L, saved.get("rsvpGuests"));
        Calendar savedDeadline = Calendar.getInstance();
        savedDeadline.setTime(((Timestamp) saved.get("rsvpDeadline")).toDate());
        assertEquals(deadline.get(Calendar.DAY_OF_YEAR), savedDeadline.get(Calendar.DAY_OF_YEAR));
        // The stored image is the URI of the file written to the storage directory.
        assertEquals(Uri.fromFile(stored).toString(), saved.get("image"));
        // Only the presence of the background colour key is checked, not its value.
        assertTrue(saved.containsKey("invitationBackgroundColor"));

        tap(invitation, R.id.inviteNewGuestLayout);
        String link = sharedText(invitation);
        // The link must end with the last six characters of the event number; for an event path
        // "events/event1234567890" the number is "1234567890" and the link must end in "567890".
        String eventNumber = event(tabs).substring("events/event".length());
        assertTrue(link, link.startsWith("https://") && link.endsWith(eventNumber.substring(eventNumber.length() - 6)));
        // The preview opens the same link that was shared.
        tap(invitation, R.id.previewLayout);
        Intent preview = shadowOf(invitation).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, preview.getAction());
        assertEquals(link, preview.getDataString());
    }

    /**
     * Runs with the PlayServices shadow and four seeded gifts, one short of the five the gift list
     * needs.
     */
    @Test
    @Config(shadows = PlayServices.class)
    public void noAdsGoesToTheStoreAndTheGiftListNeedsFiveGifts() {
        Tabs tabs = createEvent();
        for (int i = 1; i <= 4; i++) {
            gift(tabs, i);
        }
        Invitation invitation = open(tabs, Invitation.class);
        tap(invitation, R.id.registryButton);
        // The first registry option ends with an error toast and the button falls back to the ads
        // text.
        choose(0);
        assertTrue(toast(), toast().startsWith(invitation.getString(R.string.An_error_has_occurred)));
        assertEquals(invitation.getString(R.string.Ads_can_be_displayed), text(invitation, R.id.registryButton));

        tap(invitation, R.id.registryButton);
        // The second option with only four gifts is refused with a toast, and no invitation
        // document is written.
        choose(1);
        assertEquals(invitation.getString(R.string.Please_add_at_least_5_gifts_to_your_gift_list_in_the_Purchases_tab), toast());
        assertNull(LocalStore.read(event(tabs) + "/details/invitation"));
        // A fifth gift is stored with no further tap, and after idle the screen has saved
        // "registry" itself, so it reacts to the gift list changing.
        gift(tabs, 5);
        idle();
        assertEquals("registry", LocalStore.read(event(tabs) + "/details/invitation").get("registryStatus"));
        assertEquals(invitation.getString(R.string.The_gift_list_is_shown), text(invitation, R.id.registryButton));
    }

    /**
     * A listed guest's invite shares the event's general link with the guest's id appended, and
     * the positive answer then stores the guest as invited.
     */
    @Test
    public void invitingFromTheListSharesTheGuestsLinkAndMarksThemInvited() {
        Tabs tabs = createEvent();
        store(tabs, guest("k1", "Karl", "none", 0, 0));
        Invitation invitation = open(tabs, Invitation.class);
        tap(invitation, R.id.inviteNewGuestLayout);
        String link = sharedText(invitation);
        tap(invitation, R.id.inviteFromListLayout);
        Guests guests = next(invitation, Guests.class);
        Button invite = row(rows(guests), 1).findViewById(R.id.statusButton);
        assertEquals(guests.getString(R.string.Invite), invite.getText().toString());
        invite.performClick();
        idle();
        assertEquals(link + "/k1", sharedText(guests));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("invited", stored(tabs).get(0).get("status"));
    }

    /**
     * A second session entered with the viewer password may browse but never edit or share.
     */
    @Test
    public void viewersSeeGuestsTablesAndTheInvitationButChangeNothing() {
        Tabs owner = createEvent();
        store(owner, guest("k1", "Karl", "none", 0, 0));
        Passwords passwords = open(owner, Passwords.class);
        // The viewer password is read from the owner's Passwords screen and used to enter the same
        // event as a viewer.
        String viewer = text(passwords, R.id.viewerPassword);
        Tabs tabs = enter(owner, viewer);

        Guests guests = open(tabs, Guests.class);
        assertEquals(View.INVISIBLE, guests.findViewById(R.id.addButton).getVisibility());
        View karl = row(rows(guests), 1);
        assertEquals(View.INVISIBLE, karl.findViewById(R.id.statusButton).getVisibility());
        // Clicking a guest row as a viewer must start no activity.
        karl.performClick();
        idle();
        assertNull(shadowOf(guests).getNextStartedActivity());

        Seating seating = open(tabs, Seating.class);
        assertEquals(View.INVISIBLE, seating.findViewById(R.id.addButton).getVisibility());

        Invitation invitation = open(tabs, Invitation.class);
        tap(invitation, R.id.inviteNewGuestLayout);
        // Neither invitation option starts anything for a viewer, and the guest's status stays
        // "none".
        tap(invitation, R.id.inviteFromListLayout);
        assertNull(shadowOf(invitation).getNextStartedActivity());
        assertEquals("none", stored(tabs).get(0).get("status"));
    }


    /**
     * Opens a new table editor and types title and size; it saves only when the title is empty,
     * for the validation case, and otherwise leaves saving to the caller.
     */
    private static SeatingTable addTable(Seating seating, String title, String size) {
        tap(seating, R.id.addButton);
        SeatingTable table = next(seating, SeatingTable.class);
        type(table, R.id.titleEditText, title);
        type(table, R.id.sizeEditText, size);
        if (title.isEmpty()) {
            tap(table, R.id.saveButton);
        }
        return table;
    }

    /**
     * Reads the stored tables list; the document must already exist, since read returns null for a
     * missing path and get would then throw.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> tables(Activity activity) {
        return (List<Map<String, Object>>) LocalStore.read(event(activity) + "/guests/tables").get("list");
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.titleTextView)).getText().toString();
    }

    /**
     * Presses one button of the latest AlertDialog and then lets the resulting work run.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Stores gift i at registry/gift<i> with an added date i minutes in the past, so gifts with
     * higher numbers are older.
     */
    private static void gift(Activity activity, int i) {
        Map<String, Object> gift = new HashMap<>();
        gift.put("title", "Gift " + i);
        gift.put("addedDate", new Timestamp(new Date(System.currentTimeMillis() - i * 60000L)));
        LocalStore.write(event(activity) + "/registry/gift" + i, gift, false);
    }

    /**
     * Takes the next started activity, which must be a chooser, and returns the text of the intent
     * it wraps; each call uses up one started intent.
     */
    private static String sharedText(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
