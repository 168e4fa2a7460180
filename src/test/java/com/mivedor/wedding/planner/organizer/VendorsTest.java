/*
 * Exercises the Vendors tab, the vendor editor, the catalogue search and its location screen
 * through Robolectric. It checks the views and what LocalStore holds under the event's vendors,
 * tasks and payments, and in the shared vendors/requests and vendors/actions lists. Most tests
 * start from createEvent, reach the tab through the bottom navigation with vendorsTab, and follow
 * new screens with started, which skips intents for other screens. Lists are laid out at 1080 by
 * 6000 by rows before row finds a child by its title text. The role test logs out and back in with
 * generated passwords to check what viewers and assistants may do.
 */
package com.mivedor.wedding.planner.organizer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.wedding.planner.organizer.Administration.Passwords;
import com.mivedor.wedding.planner.organizer.Password.Create;
import com.mivedor.wedding.planner.organizer.Password.Enter;
import com.mivedor.wedding.planner.organizer.Password.Password;
import com.mivedor.wedding.planner.organizer.Payments.Payment;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;
import com.mivedor.wedding.planner.organizer.Tasks.Task;
import com.mivedor.wedding.planner.organizer.Vendors.LocationClass;
import com.mivedor.wedding.planner.organizer.Vendors.Vendor;
import com.mivedor.wedding.planner.organizer.Vendors.VendorView;
import com.mivedor.wedding.planner.organizer.Vendors.VendorsFragment;
import com.mivedor.wedding.planner.organizer.Vendors.VendorsSearch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Own vendors, the vendor editor, the vendor catalogue search and the search location. */
public class VendorsTest extends AppTest {

    /**
     * Rose Hall gets one contact of each of the six types, in the order the add sheet lists them,
     * so choice k in the contact sheet later maps to expected[k].
     */
    @Test
    public void vendorsTabListsVendorsCountsThemSendsContactIntentsAndDeletes() {
        Tabs tabs = createEvent();
        View tab = vendorsTab(tabs);
        Vendor vendor = newVendor(tabs, tab, "Rose Hall");
        String[] contacts = {"555 1234", "rose@hall.example", "rosehall.example", "https://www.facebook.com/rosehall", "rosehall", "1 Rose St"};
        for (int type = 0; type < contacts.length; type++) {
            addContact(vendor, type, contacts[type]);
        }
        save(vendor);
        save(newVendor(tabs, tab, "Band of Two"));

        RecyclerView list = rows(tab, R.id.listView);
        assertEquals(4, list.getAdapter().getItemCount()); // search header, a category title, two vendors
        // The tab keeps a per-event vendor count in the profile preferences under vendorsCount
        // plus the event number; the -1 default shows whether it was written at all.
        assertEquals(2, tabs.getSharedPreferences("profile", 0).getInt("vendorsCount" + eventNumber(tabs), -1));
        // The phone entry only checks the tel: prefix; the others check the start of the data URI,
        // with the site and the Instagram handle turned into https links.
        String[] expected = {"tel:", "mailto:rose@hall.example", "https://rosehall.example", "https://www.facebook.com/rosehall",
                "https://instagram.com/rosehall", "google.navigation:q=1 Rose St"};
        for (int k = 0; k < expected.length; k++) {
            row(list, "Rose Hall").findViewById(R.id.contactButton).performClick();
            idle();
            choose(k);
            Intent sent = shadowOf(tabs).getNextStartedActivity();
            // Some contact types are sent wrapped in a chooser, and the inner intent carries the
            // data.
            if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertTrue(sent.getDataString(), sent.getDataString().startsWith(expected[k]));
        }

        // Delete mode shows a forward control on each row; choosing item 0 confirms, and both the
        // stored vendors and the count drop to 1.
        tab.findViewById(R.id.deleteButton).performClick();
        idle();
        row(rows(tab, R.id.listView), "Band of Two").findViewById(R.id.forward).performClick();
        idle();
        choose(0);
        assertEquals(1, LocalStore.list(event(tabs) + "/vendors").size());
        assertEquals(1, tabs.getSharedPreferences("profile", 0).getInt("vendorsCount" + eventNumber(tabs), -1));
    }

    @Test
    public void vendorEditorRefusesAnEmptyTitleSavesEditsListsAndTicksTasksAndPaymentsAndDeletes() {
        Tabs tabs = createEvent();
        View tab = vendorsTab(tabs);
        // An empty title is refused: nothing is stored and the editor stays open.
        Vendor vendor = newVendor(tabs, tab, "");
        saveButton(vendor).performClick();
        idle();
        assertTrue(LocalStore.list(event(tabs) + "/vendors").isEmpty());
        assertFalse(vendor.isFinishing());

        type(vendor.findViewById(R.id.titleEditText), "Band of Two");
        // Picking Music in the category list stores the id music rather than the label.
        vendor.findViewById(R.id.categoryLayout).performClick();
        idle();
        row(rows(vendor.findViewById(android.R.id.content), R.id.categoriesListView), "Music").findViewById(R.id.view).performClick();
        type(vendor.findViewById(R.id.notesEditText), "Plays jazz");
        save(vendor);
        String id = LocalStore.list(event(tabs) + "/vendors").get(0);
        assertEquals("music", LocalStore.read(event(tabs) + "/vendors/" + id).get("categoryId"));

        // Reopening the saved vendor and changing only the title keeps the notes, and the save
        // goes to the same document id.
        row(rows(tab, R.id.listView), "Band of Two").findViewById(R.id.view).performClick();
        idle();
        vendor = started(tabs, Vendor.class);
        type(vendor.findViewById(R.id.titleEditText), "Band of Three");
        save(vendor);
        Map<String, Object> stored = LocalStore.read(event(tabs) + "/vendors/" + id);
        assertEquals("Band of Three", stored.get("title"));
        assertEquals("Plays jazz", stored.get("notes"));

        // The task and the payment are created from the vendor screen and stored with its
        // vendorId; tapping each row's category button marks the task done and the payment paid
        // with its 500.
        addRow(vendor, R.string.Add_a_task);
        Task task = next(vendor, Task.class);
        type(task.findViewById(R.id.titleEditText), "Send the playlist");
        task.findViewById(R.id.doneButton).performClick();
        idle();
        addRow(vendor, R.string.Add_a_payment);
        Payment payment = next(vendor, Payment.class);
        type(payment.findViewById(R.id.titleEditText), "Deposit");
        type(payment.findViewById(R.id.payEditText), "500");
        payment.findViewById(R.id.doneButton).performClick();
        idle();
        RecyclerView details = rows(vendor.findViewById(android.R.id.content), R.id.listView);
        row(details, "Send the playlist").findViewById(R.id.categoryButton).performClick();
        row(details, "Deposit").findViewById(R.id.categoryButton).performClick();
        idle();
        Map<String, Object> ticked = withTitle(event(tabs) + "/tasks", "Send the playlist");
        assertEquals(id, ticked.get("vendorId"));
        assertEquals("done", ticked.get("status"));
        Map<String, Object> paid = withTitle(event(tabs) + "/payments", "Deposit");
        assertEquals(id, paid.get("vendorId"));
        assertEquals(500.0, ((Number) paid.get("paid")).doubleValue(), 0);

        // Deleting the vendor deletes its task and payment too; other items stay.
        int tasks = LocalStore.list(event(tabs) + "/tasks").size();
        // The delete button is visible to the owner; the role test shows it hidden for an
        // assistant.
        assertEquals(View.VISIBLE, vendor.findViewById(R.id.deleteButton).getVisibility());
        vendor.findViewById(R.id.deleteButton).performClick();
        idle();
        choose(0);
        assertNull(LocalStore.read(event(tabs) + "/vendors/" + id));
        assertTrue(vendor.isFinishing());
        assertNull(withTitle(event(tabs) + "/tasks", "Send the playlist"));
        assertNull(withTitle(event(tabs) + "/payments", "Deposit"));
        // Only the linked task is removed, so the task count falls by exactly one while the
        // event's other tasks remain.
        assertEquals(tasks - 1, LocalStore.list(event(tabs) + "/tasks").size());
    }

    @Test
    public void catalogueSearchListsNearbyVendorsLogsTheSearchAndKeepsFavourites() {
        Tabs tabs = createEvent();
        // searchFromNewYork saves New York as the search city; the search opens on venues and logs
        // one request with categoryId venue.
        VendorsSearch search = searchFromNewYork(tabs);
        RecyclerView list = rows(search.findViewById(android.R.id.content), R.id.listView);
        assertEquals(Arrays.asList("Brooklyn Loft", "Hudson Garden Hall"), titles(list));
        List<String> requests = LocalStore.list("vendors/requests/list");
        assertEquals(1, requests.size());
        assertEquals("venue", LocalStore.read("vendors/requests/list/" + requests.get(0)).get("categoryId"));

        // Favouriting a catalogue vendor copies it into the event's own vendors, with initialId
        // set to the catalogue id, and counts the favourite under vendors/actions.
        row(list, "Brooklyn Loft").findViewById(R.id.favouriteButton).performClick();
        idle();
        List<String> own = LocalStore.list(event(tabs) + "/vendors");
        assertEquals(1, own.size());
        assertEquals("brooklyn-loft", LocalStore.read(event(tabs) + "/vendors/" + own.get(0)).get("initialId"));
        assertEquals(1L, LocalStore.read("vendors/actions/list/brooklyn-loft").get("favourite"));
        // A second tap on the same heart asks for confirmation; item 0 removes the copy and sets
        // the favourite count back to 0.
        row(rows(search.findViewById(android.R.id.content), R.id.listView), "Brooklyn Loft").findViewById(R.id.favouriteButton).performClick();
        idle();
        choose(0);
        assertTrue(LocalStore.list(event(tabs) + "/vendors").isEmpty());
        assertEquals(0L, LocalStore.read("vendors/actions/list/brooklyn-loft").get("favourite"));

        // The card opens the vendor page, whose list is hidden at first; after the favourite it
        // has one row, which opens the event's copy in Vendor.
        row(rows(search.findViewById(android.R.id.content), R.id.listView), "Hudson Garden Hall").findViewById(R.id.cardView).performClick();
        idle();
        VendorView page = next(search, VendorView.class);
        assertEquals("Hudson Garden Hall", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.listView).getVisibility());
        page.findViewById(R.id.contactButton).performClick();
        idle();
        choose(0);
        assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
        page.findViewById(R.id.favouriteButton).performClick();
        idle();
        // Actions are stored under the catalogue id, hudson-hall for this vendor, and view, phone
        // and favourite were each counted once.
        Map<String, Object> actions = LocalStore.read("vendors/actions/list/hudson-hall");
        assertEquals(Arrays.asList(1L, 1L, 1L), Arrays.asList(actions.get("view"), actions.get("phone"), actions.get("favourite")));
        assertEquals(1, LocalStore.list(event(tabs) + "/vendors").size());
        RecyclerView pageTabs = rows(page.findViewById(android.R.id.content), R.id.listView);
        assertEquals(1, pageTabs.getAdapter().getItemCount());
        pageTabs.getChildAt(0).findViewById(R.id.view).performClick();
        idle();
        Vendor details = next(page, Vendor.class);
        assertEquals("Hudson Garden Hall", ((EditText) details.findViewById(R.id.titleEditText)).getText().toString());

        // Unfavouriting from the page removes the copy and finishes the page.
        page.findViewById(R.id.favouriteButton).performClick();
        idle();
        choose(0);
        assertTrue(LocalStore.list(event(tabs) + "/vendors").isEmpty());
        assertTrue(page.isFinishing());
    }

    @Test
    @Config(shadows = ThreadNotingGeocoder.class)
    public void locationScreenCentresOnTheCountryRefusesUnknownPlacesAndSavesTheCityTheSearchUses() {
        Tabs tabs = createEvent();
        vendorsTab(tabs);
        LocationClass location = started(tabs, LocationClass.class);
        assertEquals(39.8283, camera(location).latitude, 0.001);
        // Save before any city is chosen only shows the prompt toast.
        tap(location, R.id.saveButton);
        assertEquals(location.getString(R.string.Mark_your_city_on_the_map_or_enter_its_name), toast());

        search(location, "Atlantis");
        assertEquals(location.getString(R.string.Cannot_find_the_city__Check_the_spelling_or_indicate_the_nearest_major_city_), toast());
        // After the permission is denied, a dialog appears whose positive button opens the app's
        // details page in system settings.
        tap(location, R.id.locationButton);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(location).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(location).getNextStartedActivity(); // the system's permission dialog
        // No system dialog runs here, so the denial is delivered by calling the result method
        // directly.
        location.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(location).getNextStartedActivity().getAction());

        search(location, "New York");
        assertEquals(40.7128, camera(location).latitude, 0.001);
        // The place lookups (the country, Atlantis, New York) ran off the UI thread.
        assertEquals(Arrays.asList(false, false, false), ThreadNotingGeocoder.onMainThread);
        // Saving stores the city as float latitude and longitude keys suffixed with the event
        // number, then starts VendorsSearch.
        tap(location, R.id.saveButton);
        SharedPreferences profile = tabs.getSharedPreferences("profile", 0);
        assertEquals(40.7128f, profile.getFloat("latitude" + eventNumber(tabs), 0), 0.0001f);
        assertEquals(-74.006f, profile.getFloat("longitude" + eventNumber(tabs), 0), 0.0001f);
        // The search is built from the intent the location screen started and kept as a
        // controller, so it can be paused and resumed after each city change.
        ActivityController<VendorsSearch> screen = Robolectric.buildActivity(VendorsSearch.class, shadowOf(location).getNextStartedActivity()).setup();
        idle();
        VendorsSearch search = screen.get();
        assertEquals(Arrays.asList("Brooklyn Loft", "Hudson Garden Hall"), titles(rows(search.findViewById(android.R.id.content), R.id.listView)));

        tap(search, R.id.changeCityButton);
        location = next(search, LocationClass.class);
        search(location, "Chicago");
        tap(location, R.id.saveButton);
        assertTrue(location.isFinishing());
        // Resuming the search rereads the saved city, so Chicago's list replaces New York's.
        screen.pause().resume();
        idle();
        assertEquals(Arrays.asList("Lakeside Manor"), titles(rows(search.findViewById(android.R.id.content), R.id.listView)));

        // No catalogue vendor is near a far city.
        tap(search, R.id.changeCityButton);
        location = next(search, LocationClass.class);
        search(location, "los angeles");
        tap(location, R.id.saveButton);
        screen.pause().resume();
        idle();
        // With no match, the list holds a single row whose title is the apology text.
        assertEquals(Arrays.asList(search.getString(R.string.We_are_very_sorry___)), titles(rows(search.findViewById(android.R.id.content), R.id.listView)));
    }

    @Test
    public void searchKeepsVendorsWithinHalfADegreeOfTheGroupsCategory() {
        Tabs tabs = createEvent();
        VendorsSearch search = searchFromNewYork(tabs);
        View screen = search.findViewById(android.R.id.content);
        // Valley Barn (longitude 1.2 away), Harbor House (latitude 0.7 away) and Lakeside Manor are venues too.
        assertEquals(Arrays.asList("Brooklyn Loft", "Hudson Garden Hall"), titles(rows(screen, R.id.listView)));

        // Choosing a group in the groups list rebuilds the vendor list for that category around
        // the same city.
        row(rows(screen, R.id.groupsListView), "Catering").findViewById(R.id.cardView).performClick();
        idle();
        assertEquals(Arrays.asList("City Catering"), titles(rows(screen, R.id.listView)));

        row(rows(screen, R.id.groupsListView), "Music").findViewById(R.id.cardView).performClick();
        idle();
        assertEquals(Arrays.asList(search.getString(R.string.We_are_very_sorry___)), titles(rows(screen, R.id.listView)));
        // An empty result is also logged, under vendors/requests/empty, with the category that was
        // asked for.
        List<String> empty = LocalStore.list("vendors/requests/empty");
        assertEquals(1, empty.size());
        assertEquals("music", LocalStore.read("vendors/requests/empty/" + empty.get(0)).get("categoryId"));
    }

    @Test
    public void aHundredthVendorIsTheLast() {
        Tabs tabs = createEvent();
        // 99 vendors are written straight to the store with the fields the list reads; the 100th
        // goes through the editor, and the next Add is refused with a two-line toast and starts no
        // Vendor.
        for (int k = 1; k <= 99; k++) {
            Map<String, Object> earlier = new HashMap<>();
            earlier.put("title", "Vendor " + k);
            earlier.put("categoryId", "other");
            earlier.put("notes", "");
            earlier.put("contacts", new ArrayList<>());
            LocalStore.write(event(tabs) + "/vendors/v" + k, earlier, false);
        }
        View tab = vendorsTab(tabs);
        save(newVendor(tabs, tab, "Vendor 100"));
        assertEquals(100, LocalStore.list(event(tabs) + "/vendors").size());

        tab.findViewById(R.id.addButton).performClick();
        idle();
        assertNull(started(tabs, Vendor.class, false));
        assertEquals(tabs.getString(R.string.You_have_too_many_vendors_) + "\n" + tabs.getString(R.string.Delete_the_old_ones_to_add_the_new_ones_vendors), toast());
    }

    @Test
    public void searchIsNotOfferedOutsideItsMarkets() {
        // A German event hides the search block and starts no location prompt.
        Tabs tabs = createEventIn("Germany", "English");
        View tab = vendorsTab(tabs);
        assertEquals(View.GONE, tab.findViewById(R.id.searchVendorsLayout).getVisibility());
        assertNull(started(tabs, LocationClass.class, false));
    }

    @Test
    public void searchIsNotOfferedInOtherLanguages() {
        // A United States event in Deutsch also hides the search, so both the country and the
        // language have to match.
        Tabs tabs = createEventIn("United States", "Deutsch");
        View tab = vendorsTab(tabs);
        assertEquals(View.GONE, tab.findViewById(R.id.searchVendorsLayout).getVisibility());
        assertNull(started(tabs, LocationClass.class, false));
    }

    @Test
    public void viewersOnlyLookAndAssistantsEditButDoNotDelete() {
        Tabs tabs = createEvent();
        save(newVendor(tabs, vendorsTab(tabs), "Rose Hall"));
        // passwords[0] is the viewer password and passwords[1] the assistant password, read from
        // Passwords after the owner names the event.
        String[] passwords = passwordsAfterNamingTheEvent(tabs);

        tabs = enter(tabs, passwords[0]);
        View tab = vendorsTab(tabs);
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.addButton).getVisibility());
        // A viewer can neither add nor enter delete mode, and opening a row starts nothing.
        assertFalse(tab.findViewById(R.id.deleteButton).isEnabled());
        row(rows(tab, R.id.listView), "Rose Hall").findViewById(R.id.view).performClick();
        idle();
        assertNull(started(tabs, Vendor.class, false));

        tabs = enter(tabs, passwords[1]);
        tab = vendorsTab(tabs);
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.addButton).getVisibility());
        // An assistant cannot add, but the tab's delete button is enabled; inside the editor the
        // delete button is hidden, and the assistant's saved notes still reach the store.
        assertTrue(tab.findViewById(R.id.deleteButton).isEnabled());
        row(rows(tab, R.id.listView), "Rose Hall").findViewById(R.id.view).performClick();
        idle();
        Vendor vendor = started(tabs, Vendor.class);
        assertEquals(View.INVISIBLE, vendor.findViewById(R.id.deleteButton).getVisibility());
        type(vendor.findViewById(R.id.notesEditText), "Call after 5");
        save(vendor);
        assertEquals("Call after 5", LocalStore.read(event(tabs) + "/vendors/" + LocalStore.list(event(tabs) + "/vendors").get(0)).get("notes"));
    }

    // --- steps ---

    private static View vendorsTab(Tabs tabs) {
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.vendors);
        idle();
        // After the tab switch, the fragment is found by type among the support fragments; without
        // a VendorsFragment the test fails.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VendorsFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no Vendors tab");
    }

    /** The activity of the given type that `from` started, skipping others (the paywall, a prompt). */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        return started(from, type, true);
    }

    /**
     * Drains started intents in order until one names the wanted class, and the intents before it
     * are lost to later calls. With required false, finding none returns null instead of failing.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type, boolean required) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                // setup() brings the activity to resumed, and idle lets its first loads finish.
                T activity = Robolectric.buildActivity(type, intent).setup().get();
                idle();
                return activity;
            }
        }
        assertFalse("no " + type.getSimpleName() + " started", required);
        return null;
    }

    private static RecyclerView rows(View root, int id) {
        RecyclerView list = root.findViewById(id);
        // EXACTLY specs give the list a real 1080 by 6000 size, so the adapter binds enough rows
        // for the tests' short lists to be children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only laid-out children are scanned, and rows without a title view, such as headers, are
        // skipped.
        for (int k = 0; k < list.getChildCount(); k++) {
            TextView title = list.getChildAt(k).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static View row(RecyclerView list, String title) {
        for (int k = 0; k < list.getChildCount(); k++) {
            TextView text = list.getChildAt(k).findViewById(R.id.title);
            // The first child whose title matches exactly is returned; the error lists the titles
            // that were seen.
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(k);
            }
        }
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    private static void type(EditText edit, String text) {
        // Focus is requested before the text is set, as when the user types into the field.
        edit.requestFocus();
        edit.setText(text);
        idle();
    }



    /** The add button (or the empty state's) opens a new vendor, titled as given. */
    private static Vendor newVendor(Tabs tabs, View tab, String title) {
        // started skips any other screen the tap may open.
        tab.findViewById(R.id.addButton).performClick();
        idle();
        Vendor vendor = started(tabs, Vendor.class);
        type(vendor.findViewById(R.id.titleEditText), title);
        return vendor;
    }

    /** The screen's own save button (task rows hold check marks under the same id). */
    private static Button saveButton(Vendor vendor) {
        // The save button sits immediately before the donePB progress view in the same parent, so
        // it is found by that index rather than by id.
        ViewGroup parent = (ViewGroup) vendor.findViewById(R.id.donePB).getParent();
        return (Button) parent.getChildAt(parent.indexOfChild(vendor.findViewById(R.id.donePB)) - 1);
    }

    private static void save(Vendor vendor) {
        saveButton(vendor).performClick();
        idle();
    }

    /** Adds a contact of the type at `type` in the sheet (phone, mail, website, Facebook, Instagram, address). */
    private static void addContact(Vendor vendor, int type, String text) {
        RecyclerView contacts = rows(vendor.findViewById(android.R.id.content), R.id.contactsListView);
        // The last contacts row holds the add button, so the new contact appears just above it,
        // second from last.
        contacts.getChildAt(contacts.getChildCount() - 1).findViewById(R.id.addButton).performClick();
        idle();
        // The sheet's label is read from its adapter before choosing and then compared with the
        // new row's label, which proves the right type was added.
        String label = ((TextView) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getView(type, null, contacts)).getText().toString();
        choose(type);
        contacts = rows(vendor.findViewById(android.R.id.content), R.id.contactsListView);
        View row = contacts.getChildAt(contacts.getChildCount() - 2);
        assertEquals(label, ((TextView) row.findViewById(R.id.titleLabel)).getText().toString());
        type(row.findViewById(R.id.contactEditText), text);
    }

    /** Taps the vendor screen's "add a task" or "add a payment" row. */
    private static void addRow(Vendor vendor, int text) {
        // Every laid-out row's addButton is checked for the wanted text, because both add rows
        // share that id.
        RecyclerView details = rows(vendor.findViewById(android.R.id.content), R.id.listView);
        for (int k = 0; k < details.getChildCount(); k++) {
            Button add = details.getChildAt(k).findViewById(R.id.addButton);
            if (add != null && add.getText().toString().equals(vendor.getString(text))) {
                add.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + vendor.getString(text));
    }

    private static LatLng camera(LocationClass location) {
        // Waits for background lookups so the camera has moved; idle then runs the getMapAsync
        // callback before the target is returned.
        waitForBackground();
        final LatLng[] target = new LatLng[1];
        ((MapFragment) location.getFragmentManager().findFragmentById(R.id.mapView))
                .getMapAsync(map -> target[0] = map.getCameraPosition().target);
        idle();
        return target[0];
    }

    /** Types a place into the location screen and presses the keyboard's Done. */
    private static void search(LocationClass location, String place) {
        EditText city = location.findViewById(R.id.editText);
        type(city, place);
        // The Done action starts the lookup, and waiting afterwards lets its toast or camera move
        // happen before the checks.
        city.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForBackground();
    }

    /** Vendors tab -> the location prompt -> New York -> the search (venues first). */
    private static VendorsSearch searchFromNewYork(Tabs tabs) {
        vendorsTab(tabs);
        LocationClass location = started(tabs, LocationClass.class);
        search(location, "New York");
        // Save with a found city starts VendorsSearch from the location screen.
        tap(location, R.id.saveButton);
        return next(location, VendorsSearch.class);
    }

    /** Start -> Create with a country and a language from the pickers -> Tabs. */
    private static Tabs createEventIn(String country, String language) {
        Password password = launch();
        tap(password, R.id.startButton);
        Create create = next(password, Create.class);
        pick(create, R.id.countryTextView, country);
        pick(create, R.id.languageTextView, language);
        tap(create, R.id.dateTextView);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at zero, so 5 is June; the wedding falls one year ahead.
        date.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 5, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(create, R.id.createButton);
        idleFor(2);
        return next(create, Tabs.class);
    }

    private static void pick(Activity create, int field, String name) {
        tap(create, field);
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int k = 0; k < options.getAdapter().getCount(); k++) {
            // Options are matched on the text after a space at their end, so anything before the
            // name in the label is ignored.
            if (options.getAdapter().getItem(k).toString().endsWith(" " + name)) {
                options.performItemClick(null, k, k);
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + name);
    }

    /** Home's Log out row: the owner is first asked to name the event, on Passwords. */
    private static String[] passwordsAfterNamingTheEvent(Tabs tabs) {
        // Logging out the owner of an unnamed event opens Passwords first. Saving a title shows
        // the viewer and assistant passwords, which are read before the screen is finished.
        logOut(tabs);
        Passwords passwords =
                started(tabs, Passwords.class);
        type(passwords.findViewById(R.id.eventTitle), "Anna and Ben");
        tap(passwords, R.id.saveButton);
        String[] result = {((TextView) passwords.findViewById(R.id.viewerPassword)).getText().toString(),
                ((TextView) passwords.findViewById(R.id.assistantPassword)).getText().toString()};
        passwords.finish();
        return result;
    }

    /** Logs out on Home, then enters the event again with a password from the start screen. */
    private static Tabs enter(Tabs tabs, String password) {
        logOut(tabs);
        // The old Tabs must be finishing; the start screen is launched again, and the new Tabs is
        // taken from the intents that Enter started.
        assertTrue(tabs.isFinishing());
        Password start = launch();
        tap(start, R.id.enterButton);
        Enter enter = next(start, Enter.class);
        type(enter.findViewById(R.id.password), password);
        tap(enter, R.id.enterButton);
        // idleFor(2) gives the password check longer than a single idle before Tabs is looked for.
        idleFor(2);
        return started(enter, Tabs.class);
    }

    private static void logOut(Tabs tabs) {
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.home);
        idle();
        // Home is found by its fragment tag rather than by type, and its Log out row is then found
        // by title.
        RecyclerView home = rows(tabs.getSupportFragmentManager().findFragmentByTag("Home").getView(), R.id.listView);
        row(home, tabs.getString(R.string.Log_out)).findViewById(R.id.view).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
