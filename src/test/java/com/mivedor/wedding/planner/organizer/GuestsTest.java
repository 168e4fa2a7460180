/*
 * Tests the guest list, the single-guest editor and the contacts picker by tapping their views and
 * reading the event's guests/list document. All guests live in that one document, whose list field
 * holds a map per guest; store writes it directly and stored reads it back, so tests seed data
 * without the screens and check what the screens saved. open creates an event and starts a screen
 * directly, draining screens the app started first. rows, row and rowName read the RecyclerView,
 * where on Guests position 0 is the header with counts, filters and search and guests start at 1,
 * while the contacts picker lists contacts from position 0.
 */
package com.mivedor.wedding.planner.organizer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.LocalStore;
import com.mivedor.wedding.planner.organizer.Guests.Guest;
import com.mivedor.wedding.planner.organizer.Guests.Guests;
import com.mivedor.wedding.planner.organizer.Guests.GuestsContacts;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Guest list (Guests), a guest by hand (Guest) and guests from contacts (GuestsContacts). */
@Config(qualifiers = "h1600dp")
public class GuestsTest extends AppTest {

    @Test
    public void guestsAreAddedByHandAndEditedFromTheirRow() {
        Guests guests = open(Guests.class);
        // All three fields empty.
        Guest empty = addByHand(guests, "", "", "");
        tap(empty, R.id.saveButton);
        assertFalse(empty.isFinishing());
        // The list document must not exist at all: a refused save writes nothing.
        assertNull("an empty name is refused", LocalStore.read(event(guests) + "/guests/list"));

        Guest anna = addByHand(guests, "Anna", "2", "1");
        tap(anna, R.id.statusButton);
        // Item 3 of the status sheet; the stored status below shows it gives confirmed for a guest
        // whose status is none.
        choose(3);
        tap(anna, R.id.saveButton);
        assertTrue(anna.isFinishing());
        // A name only: blank companions and kids, and the status left at none.
        tap(addByHand(guests, "bob", "", ""), R.id.saveButton);

        RecyclerView list = rows(guests);
        // Three adapter items: the header at 0 and the two guests.
        assertEquals(3, list.getAdapter().getItemCount());
        // The row joins name, +companions and +kids, so 2 companions and 1 kid give "Anna +2, +1
        // kids".
        assertEquals("Anna +2, +1 kids", rowName(list, 1));
        row(list, 1).findViewById(R.id.view).performClick();
        idle();
        Guest edit = next(guests, Guest.class);
        assertEquals("Anna", ((EditText) edit.findViewById(R.id.nameEditText)).getText().toString());
        type(edit, R.id.guestsEditText, "3");
        tap(edit, R.id.saveButton);

        // Numbers come back as Long though typed as text; kids keeps the 1 from the first save,
        // and the list keeps the order guests were added.
        List<Map<String, Object>> stored = stored(guests);
        assertEquals(2, stored.size());
        assertEquals("Anna", stored.get(0).get("name"));
        assertEquals(3L, stored.get(0).get("guests"));
        assertEquals(1L, stored.get(0).get("kids"));
        assertEquals("confirmed", stored.get(0).get("status"));
        assertEquals("bob", stored.get(1).get("name"));
        assertEquals("none", stored.get(1).get("status"));
        assertEquals("Anna +3, +1 kids", rowName(rows(guests), 1));
    }

    @Test
    public void guestListChangesStatusFiltersAndDeletes() {
        Guests guests = open(Guests.class);
        // Ann's confirmedGuest status means she confirmed herself.
        store(guests, guest("a1", "Ann", "confirmedGuest", 0, 0), guest("b2", "Bert", "none", 1, 0),
                guest("c3", "Dana", "invited", 0, 0));
        // The guest confirmed it herself: the app asks first, then offers the other statuses.
        row(rows(guests), 1).findViewById(R.id.statusButton).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Item 2 on Ann's sheet gives declined.
        choose(2);
        assertEquals("declined", stored(guests).get(0).get("status"));

        // The same item 2 on Bert's sheet gives confirmed, so the sheet's items depend on the
        // guest's current status.
        row(rows(guests), 2).findViewById(R.id.statusButton).performClick();
        idle();
        choose(2);
        assertEquals("confirmed", stored(guests).get(1).get("status"));

        Button confirmed = row(rows(guests), 0).findViewById(R.id.confirmedGuestsButton);
        // Hiding confirmed guests drops Bert, now confirmed, leaving the header and two rows; the
        // setting is saved in the profile preferences and the label switches to the Show text.
        confirmed.performClick();
        idle();
        assertEquals(3, rows(guests).getAdapter().getItemCount());
        assertFalse(guests.getSharedPreferences("profile", 0).getBoolean("showConfirmedGuests", true));
        assertEquals(guests.getString(R.string.Show_confirmed_guests), confirmed.getText().toString());

        EditText search = row(rows(guests), 0).findViewById(R.id.searchEditText);
        search.setText("an");
        // The search runs on the Done action; "an" keeps both Ann and Dana, so matching ignores
        // case, as Ann has only a capital A.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Ann", rowName(rows(guests), 1));
        assertEquals("Dana", rowName(rows(guests), 2));
        search.setText("zz");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(guests.getString(R.string.No_results), toast());

        // Dana is still at position 2 after the search that found nothing, so such a search leaves
        // the earlier results shown.
        row(rows(guests), 2).findViewById(R.id.view).performClick();
        idle();
        Guest dana = next(guests, Guest.class);
        // Deleting asks through a sheet whose item 0 confirms; the editor closes and Dana leaves
        // the stored list, leaving Ann then Bert.
        tap(dana, R.id.deleteButton);
        choose(0);
        assertTrue(dana.isFinishing());
        assertEquals(2, stored(guests).size());
        assertEquals("Bert", stored(guests).get(1).get("name"));
    }

    @Test
    public void statusCountsInTheHeader() {
        Guests guests = open(Guests.class);
        // Each guest counts as one person plus companions, and a status with the Guest suffix
        // counts as its plain status: Ann 1+1 and Ben 1 make the 3 confirmed, Eve 1+2 the 3 not
        // invited.
        store(guests, guest("1", "Ann", "confirmed", 1, 2), guest("2", "Ben", "confirmedGuest", 0, 3),
                guest("3", "Cid", "invited", 1, 0), guest("4", "Dan", "declinedGuest", 0, 0),
                guest("5", "Eve", "none", 2, 0), guest("6", "Fay", "declined", 0, 1));
        View header = row(rows(guests), 0);
        // 10 people: 3 confirmed (with 5 kids; Fay's kid is not confirmed), 2 invited, 2 declined,
        // 3 not invited. The bars stack: confirmed, + invited, + declined.
        assertEquals("30%", ((TextView) header.findViewById(R.id.percentTitle)).getText().toString());
        assertEquals("Confirmed: 3 of 10 guests+5 kids", ((TextView) header.findViewById(R.id.progressTitle)).getText().toString());
        int width = header.findViewById(R.id.totalLayout).getWidth();
        assertTrue(width > 0);
        // The 1-pixel tolerance absorbs rounding of the stacked widths 3/10, 5/10 and 7/10 of the
        // total bar.
        assertEquals(width * 3 / 10, header.findViewById(R.id.progressLayout).getLayoutParams().width, 1);
        assertEquals(width * 5 / 10, header.findViewById(R.id.invitedLayout).getLayoutParams().width, 1);
        assertEquals(width * 7 / 10, header.findViewById(R.id.declinedLayout).getLayoutParams().width, 1);
    }

    @Test
    public void theListIsCappedAt500Guests() {
        Guests guests = open(Guests.class);
        // 500 guests fill the list to its cap.
        Map<String, Object>[] many = new Map[500];
        for (int i = 0; i < 500; i++) {
            many[i] = guest("g" + i, "Guest " + i, "none", 0, 0);
        }
        store(guests, many);
        // Kept so the check below can tell that no new add menu opened.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(guests, R.id.addButton);
        assertEquals(guests.getString(R.string.You_have_too_many_guests), toast());
        assertSame("no add menu", before, ShadowAlertDialog.getLatestAlertDialog());

        List<Map<String, Object>> fewer = stored(guests);
        // Dropping one guest leaves 499, and the add menu opens with its two items: item 0 picks
        // from contacts and item 1 adds by hand, as the other tests use them.
        fewer.remove(0);
        store(guests, fewer.toArray(new Map[0]));
        tap(guests, R.id.addButton);
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    @Test
    public void contactsArePickedAndMergedIntoTheList() {
        // Registers Contacts under the contacts authority so the app's queries reach it; the
        // permission is granted next so the screen reads contacts instead of asking.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Guests guests = open(Guests.class);
        shadowOf(guests.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        store(guests, guest("k1", "Karl", "invited", 1, 0));
        tap(guests, R.id.addButton);
        choose(0);
        GuestsContacts contacts = next(guests, GuestsContacts.class);
        RecyclerView list = rows(contacts);
        // Only contacts with a phone number are listed.
        assertEquals(3, list.getAdapter().getItemCount());
        // Picks the first and third contacts listed, skipping the one at position 1.
        row(list, 0).performClick();
        row(rows(contacts), 2).performClick();
        // The button's label adds the number of picks in parentheses.
        assertEquals(contacts.getString(R.string.Add_chosen_guests) + " (2)",
                ((Button) contacts.findViewById(R.id.addGuestsButton)).getText().toString());
        // Going back with contacts picked asks first; staying keeps the picks.
        tap(contacts, R.id.backButton);
        assertFalse(contacts.isFinishing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(contacts, R.id.addGuestsButton);

        assertTrue(contacts.isFinishing());
        // Contacts merge with the existing guest into one list sorted by name, with Karl between
        // the two picks.
        List<Map<String, Object>> stored = stored(guests);
        assertEquals(3, stored.size());
        assertEquals("Ada Lovelace", stored.get(0).get("name"));
        assertEquals("none", stored.get(0).get("status"));
        // A guest added from contacts gets a new six-character id and status none, while Karl
        // keeps his own status.
        assertEquals(6, stored.get(0).get("id").toString().length());
        assertEquals("Karl", stored.get(1).get("name"));
        assertEquals("invited", stored.get(1).get("status"));
        assertEquals("Zoe Ng", stored.get(2).get("name"));
        // Four items: the header and the three guests.
        assertEquals(4, rows(guests).getAdapter().getItemCount());
    }

    @Test
    public void olderGuestDocumentsAreMigratedIntoTheList() {
        Tabs tabs = createEvent();
        String event = event(tabs);
        // Guests written as separate documents with no id field, the layout the screen moves into
        // the list document.
        LocalStore.write(event + "/guests/x7Kq", guest(null, "Old Ann", "invited", 1, 0), false);
        LocalStore.write(event + "/guests/p2Lm", guest(null, "Old Bo", "confirmedGuest", 0, 2), false);

        Guests guests = open(tabs, Guests.class);
        assertEquals(guests.getString(R.string.Make_sure_you_have_the_latest_version_of_the_app_to_sync_your_guest_list), toast());
        List<Map<String, Object>> stored = stored(guests);
        assertEquals(2, stored.size());
        // Only the list document is left in the collection, so the old per-guest documents are
        // removed once copied.
        assertEquals(1, LocalStore.list(event + "/guests").size());
        // Each moved guest takes its old document id as its id, which is how Ann is found whatever
        // the order.
        Map<String, Object> ann = stored.get(0).get("id").equals("x7Kq") ? stored.get(0) : stored.get(1);
        assertEquals("Old Ann", ann.get("name"));
        assertEquals("invited", ann.get("status"));
        assertEquals(3, rows(guests).getAdapter().getItemCount());
        // Zero companions add no "+0" part, so Bo's row shows only the kids.
        assertEquals("Old Bo +2 kids", rowName(rows(guests), 2));
    }

    /** Contacts with a phone number, and one without. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row holds id, display name and phone; the second person has no phone, so phone
         * lookups never return them.
         */
        static final String[][] PEOPLE = {{"1", "Ada Lovelace", "+44 20 1234"}, {"2", "Ben No-Phone", null},
                {"3", "Carla Diaz", "+34 91 555"}, {"4", "Zoe Ng", "+65 6123"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contacts URI lists everyone with id and name; any other URI is answered as a
            // phone lookup.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                for (String[] person : PEOPLE) {
                    cursor.addRow(new Object[]{person[0], person[1]});
                }
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] person : PEOPLE) {
                // The phone lookup returns a person who has a phone and whose id equals args[0];
                // without selection args this throws.
                if (person[2] != null && person[0].equals(args[0])) {
                    cursor.addRow(new Object[]{person[0], person[1], person[2]});
                }
            }
            return cursor;
        }

        /**
         * Returning true marks the provider ready; the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Creates an event and opens the screen the way Home does once its subscription gate is passed
     * (HomeAdapter: new Intent(context, Guests.class)). Events made on this install need the
     * subscription, whose paywall and gate are jobs-home's tests; going round it keeps these tests
     * on the guest list.
     */
    static <T extends Activity> T open(Class<T> type) {
        return open(createEvent(), type);
    }

    static <T extends Activity> T open(Activity from, Class<T> type) {
        // Started with a plain Intent and no extras, as Home starts the screen.
        T activity = Robolectric.buildActivity(type, new Intent(from, type)).setup().get();
        idle();
        // Screens started earlier (Home opens the paywall for a new event) are not this test's.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            idle();
        }
        return activity;
    }

    /**
     * Item 1 of the add menu is adding by hand; empty strings leave a field blank.
     */
    private static Guest addByHand(Guests guests, String name, String companions, String kids) {
        tap(guests, R.id.addButton);
        choose(1);
        Guest guest = next(guests, Guest.class);
        type(guest, R.id.nameEditText, name);
        type(guest, R.id.guestsEditText, companions);
        type(guest, R.id.kidsEditText, kids);
        return guest;
    }

    /**
     * The id is left out when null, as in the older per-document layout; counts go in as Integer,
     * whereas saves made by the screens read back as Long.
     */
    static Map<String, Object> guest(String id, String name, String status, int companions, int kids) {
        Map<String, Object> guest = new HashMap<>();
        if (id != null) {
            guest.put("id", id);
        }
        guest.put("name", name);
        guest.put("status", status);
        guest.put("guests", companions);
        guest.put("kids", kids);
        return guest;
    }

    @SafeVarargs
    static void store(Activity activity, Map<String, Object>... guests) {
        Map<String, Object> list = new HashMap<>();
        list.put("list", new ArrayList<>(java.util.Arrays.asList(guests)));
        LocalStore.write(event(activity) + "/guests/list", list, false);
        idle();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> stored(Activity activity) {
        return (List<Map<String, Object>>) LocalStore.read(event(activity) + "/guests/list").get("list");
    }




    static RecyclerView rows(Activity activity) {
        // idle after the lookup lets pending adapter updates bind before rows are read.
        RecyclerView list = activity.findViewById(R.id.listView);
        idle();
        return list;
    }

    static View row(RecyclerView list, int position) {
        // Only bound positions have a view holder; any other position throws a
        // NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowName(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.name)).getText().toString();
    }
}
