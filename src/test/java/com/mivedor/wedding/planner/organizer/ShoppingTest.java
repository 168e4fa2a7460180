/*
 * Robolectric tests of the Shopping tab inside Tabs and the screens it opens: item editor, item
 * page, idea groups, image gallery, the full list and the wishlist share page. Each test creates
 * an event and seeds items directly in LocalStore through addItem, which spaces addedDate one
 * second apart so newer items come first. It then clicks through the fragment, which openShopping
 * finds by its "Shopping" tag, and the activities opened from it. Results are checked in
 * LocalStore documents, in files under the temporary "firebase-storage" folder, in started
 * intents, in profile preferences and in scheduled alarms. The list helper measures and lays out
 * each RecyclerView at a fixed size, so its rows exist as children before getChildAt is used.
 */
package com.mivedor.wedding.planner.organizer;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.wedding.planner.organizer.Administration.Passwords;
import com.mivedor.wedding.planner.organizer.Shopping.GroupCollection;
import com.mivedor.wedding.planner.organizer.Shopping.ImagesGallery;
import com.mivedor.wedding.planner.organizer.Shopping.ItemAdd;
import com.mivedor.wedding.planner.organizer.Shopping.ItemView;
import com.mivedor.wedding.planner.organizer.Shopping.MyCollection;
import com.mivedor.wedding.planner.organizer.Shopping.Share;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shopping list, the wishlist (registry), their ideas, item pages and sharing. */
public class ShoppingTest extends AppTest {

    /**
     * Checks the tab's first content, the pictures of the idea groups, the loaded profile value
     * and the newest-first order, then the second tab.
     */
    @Test
    public void shoppingTabShowsTheTopItemsTheIdeaGroupsAndLoadsTheParameters() throws InterruptedException {
        Tabs tabs = createEvent();
        View shopping = openShopping(tabs);
        // A fresh event with no items still shows one row in its own list.
        assertEquals(1, list(shopping, R.id.myListView).getAdapter().getItemCount());
        RecyclerView ideas = list(shopping, R.id.ideasListView);
        assertEquals(2, ideas.getAdapter().getItemCount());
        assertEquals("Dresses", text(ideas.getChildAt(0), R.id.title));
        assertPictureLoads(ideas.getChildAt(0).findViewById(R.id.imageView));
        // Loading the parameters stores 10 under "popularChoice" plus the event number in the
        // profile preferences.
        assertEquals(10, tabs.getSharedPreferences("profile", 0).getInt("popularChoice" + eventNumber(tabs), 0));

        // Each addItem call dates its item one second after the ones before, so Flowers, added
        // last, is the newest and must come first.
        for (String title : new String[]{"Veil", "Shoes", "Rings", "Flowers"}) {
            addItem(tabs, "shopping", title, "");
        }
        idle();
        RecyclerView items = list(shopping, R.id.myListView);
        assertEquals(4, items.getAdapter().getItemCount());
        assertEquals("Flowers", text(items.getChildAt(0), R.id.title));

        // Tab 1 has its own list, again with one row while empty, and its own idea groups, the
        // first being Kitchen.
        selectTab(shopping, 1);
        assertEquals(1, list(shopping, R.id.myListView).getAdapter().getItemCount());
        assertEquals("Kitchen", text(list(shopping, R.id.ideasListView).getChildAt(0), R.id.title));
    }

    /**
     * Checks that the title is required, then that an item is saved with its image and that
     * editing it replaces its fields.
     */
    @Test
    public void itemAddRefusesAMissingTitleSavesTheItemWithItsImageAndEditsIt() throws IOException {
        Tabs tabs = createEvent();
        View shopping = openShopping(tabs);
        shopping.findViewById(R.id.addButton).performClick();
        ItemAdd add = next(tabs, ItemAdd.class);

        // Saving without a title writes nothing and changes the title label's colour.
        tap(add, R.id.saveButton);
        assertTrue(LocalStore.list(event(tabs) + "/shopping").isEmpty());
        assertEquals(0xFFFB0049, ((TextView) add.findViewById(R.id.titleLabel)).getCurrentTextColor());

        type(add, R.id.titleEditText, "Veil");
        type(add, R.id.descriptionEditText, "Long, ivory");
        type(add, R.id.linkEditText, "https://www.amazon.com/dp/veil");
        // pickImage grants photo access, taps the gallery button and returns a 40x30 PNG.
        pickImage(add);
        tap(add, R.id.saveButton);
        idle();

        List<String> ids = LocalStore.list(event(tabs) + "/shopping");
        assertEquals(1, ids.size());
        String path = event(tabs) + "/shopping/" + ids.get(0);
        assertEquals("Long, ivory", LocalStore.read(path).get("description"));
        // A new shopping item starts as "not" purchased.
        assertEquals("not", LocalStore.read(path).get("purchased"));
        // The image is uploaded next to the item's document path with ".jpg" appended, and the
        // item stores that file's URI.
        File image = storageFile(path + ".jpg");
        assertTrue(image.isFile());
        assertEquals(Uri.fromFile(image).toString(), LocalStore.read(path).get("image"));

        // its page asks the server for the store link with the associate tag
        list(shopping, R.id.myListView).getChildAt(0).findViewById(R.id.view).performClick();
        ItemView page = next(tabs, ItemView.class);
        // Opening the page rewrites the stored url with a tag query parameter added to the typed
        // link.
        assertEquals("https://www.amazon.com/dp/veil?tag=associateus-20", LocalStore.read(path).get("url"));
        tap(page, R.id.editButton);
        ItemAdd edit = next(page, ItemAdd.class);
        assertEquals("Veil", ((EditText) edit.findViewById(R.id.titleEditText)).getText().toString());
        type(edit, R.id.titleEditText, "Ivory veil");
        // A link on another host is stored exactly as typed.
        type(edit, R.id.linkEditText, "https://shop.example/ivory-veil");
        tap(edit, R.id.saveButton);
        assertEquals("Ivory veil", LocalStore.read(path).get("title"));
        assertEquals("https://shop.example/ivory-veil", LocalStore.read(path).get("url"));
    }

    /**
     * Covers the region filter, the colour filter and adding and removing a favourite, together
     * with its shared counter.
     */
    @Test
    public void ideasShowTheEventsMarketsFilterByColourAndFavouritesAreCopiedAndRemoved() {
        Tabs tabs = createEvent();
        View shopping = openShopping(tabs);
        list(shopping, R.id.ideasListView).getChildAt(0).findViewById(R.id.cardView).performClick();
        GroupCollection ideas = next(tabs, GroupCollection.class);
        // Row 0 of the grid is the header with the filter and search buttons, so items start at
        // child 1.
        RecyclerView grid = list(ideas.getWindow().getDecorView(), R.id.listView);
        // lace-dress (us) and red-dress (ww) after the header; berlin-dress (de) is not for a US event
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Lace dress", text(grid.getChildAt(1), R.id.title));
        assertEquals("Red dress", text(grid.getChildAt(2), R.id.title));

        grid.getChildAt(0).findViewById(R.id.filtersButton).performClick();
        idle();
        RecyclerView colors = list(list(ideas.getWindow().getDecorView(), R.id.listView).getChildAt(0), R.id.colorsListView);
        // Child 1 of the colour list is picked, and the search that follows keeps only Red dress.
        colors.getChildAt(1).findViewById(R.id.view).performClick(); // red
        grid.getChildAt(0).findViewById(R.id.searchButton).performClick();
        idle();
        grid = list(ideas.getWindow().getDecorView(), R.id.listView);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Red dress", text(grid.getChildAt(1), R.id.title));

        // A favourite copies the idea into the event's shopping list, with its idea id as
        // initialId, and raises the idea's favourite counter.
        grid.getChildAt(1).findViewById(R.id.favouriteButton).performClick();
        idle();
        List<String> ids = LocalStore.list(event(tabs) + "/shopping");
        assertEquals(1, ids.size());
        assertEquals("red-dress", LocalStore.read(event(tabs) + "/shopping/" + ids.get(0)).get("initialId"));
        assertEquals(1L, LocalStore.read("shopping/items/list/red-dress").get("0-favourites"));

        // A second tap opens a sheet; its first entry removes the copy and brings the counter back
        // to 0.
        list(ideas.getWindow().getDecorView(), R.id.listView).getChildAt(1).findViewById(R.id.favouriteButton).performClick();
        idle();
        chooseInSheet(0);
        assertTrue(LocalStore.list(event(tabs) + "/shopping").isEmpty());
        assertEquals(0L, LocalStore.read("shopping/items/list/red-dress").get("0-favourites"));
    }

    /**
     * Checks the counters and stored state behind each button on an idea's item page, plus the
     * intents it starts.
     */
    @Test
    public void itemPageFavouritesMarksPurchasedOpensTheStoreSharesAndShowsTheGallery() {
        Tabs tabs = createEvent();
        View shopping = openShopping(tabs);
        list(shopping, R.id.ideasListView).getChildAt(0).findViewById(R.id.cardView).performClick();
        GroupCollection ideas = next(tabs, GroupCollection.class);
        list(ideas.getWindow().getDecorView(), R.id.listView).getChildAt(1).findViewById(R.id.view).performClick();
        ItemView page = next(ideas, ItemView.class);
        assertEquals("Lace dress", text(page.getWindow().getDecorView(), R.id.title));
        // Opening the page counts one view on the idea's shared document.
        assertEquals(1L, LocalStore.read("shopping/items/list/lace-dress").get("0-views"));

        tap(page, R.id.favouriteButton);
        List<String> ids = LocalStore.list(event(tabs) + "/shopping");
        assertEquals(1, ids.size());
        String path = event(tabs) + "/shopping/" + ids.get(0);
        assertEquals("lace-dress", LocalStore.read(path).get("initialId"));
        // Favouriting here copies the idea and raises its favourite counter to 13.
        assertEquals(13L, LocalStore.read("shopping/items/list/lace-dress").get("0-favourites"));

        // Marking purchased changes both the copy and the idea's purchase counter, and the button
        // switches to offering the reverse.
        tap(page, R.id.purchasedButton);
        assertEquals("purchased", LocalStore.read(path).get("purchased"));
        assertEquals(1L, LocalStore.read("shopping/items/list/lace-dress").get("0-purchases"));
        assertEquals(page.getString(R.string.Mark_as_unpurchased), text(page.getWindow().getDecorView(), R.id.purchasedButton));

        tap(page, R.id.shopButton);
        Intent store = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://shop.example/lace-dress", store.getDataString());

        tap(page, R.id.shareButton);
        // The second sheet entry shares the item's link through a chooser.
        chooseInSheet(1);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals("https://shop.example/lace-dress", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        tap(page, R.id.imageView);
        ImagesGallery gallery = next(page, ImagesGallery.class);
        assertEquals(1, list(gallery.getWindow().getDecorView(), R.id.listView).getAdapter().getItemCount());
    }

    /**
     * Three items with links plus one extra row make four rows in the tab list; child 3 opens the
     * full collection.
     */
    @Test
    public void myCollectionListsTheWholeListAndItsShareRowSendsItOrInvites() {
        Tabs tabs = createEvent();
        addItem(tabs, "shopping", "Veil", "https://shop.example/veil");
        addItem(tabs, "shopping", "Shoes", "https://shop.example/shoes");
        addItem(tabs, "shopping", "Rings", "https://shop.example/rings");
        View shopping = openShopping(tabs);
        list(shopping, R.id.myListView).getChildAt(3).findViewById(R.id.view).performClick();
        MyCollection collection = next(tabs, MyCollection.class);
        RecyclerView rows = list(collection.getWindow().getDecorView(), R.id.listView);
        assertEquals(4, rows.getAdapter().getItemCount());

        // In the collection the share row is again child 3; its sheet is shown again for each tap.
        rows.getChildAt(3).findViewById(R.id.shareButton).performClick();
        idle();
        chooseInSheet(1);
        Intent send = shadowOf(collection).getNextStartedActivity();
        // The sent text is a heading followed by one "title: url" pair per item, separated by
        // blank lines, newest first: Rings, Shoes, Veil.
        assertEquals("SHOPPING LIST\n\nRings: https://shop.example/rings\n\nShoes: https://shop.example/shoes\n\nVeil: https://shop.example/veil",
                ((Intent) send.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        rows.getChildAt(3).findViewById(R.id.shareButton).performClick();
        idle();
        // The first sheet entry opens Passwords to invite someone.
        chooseInSheet(0);
        assertEquals(Passwords.class.getName(), shadowOf(collection).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Steps through the wishlist onboarding after a visit to the Share page and checks the status
     * stored after each confirmation.
     */
    @Test
    public void registryOnboardingOpensTheStoreAndSavesEachStepOnTheServer() {
        Tabs tabs = createEvent();
        addItem(tabs, "registry", "Mixer", "");
        View shopping = openShopping(tabs);
        selectTab(shopping, 1);
        shopping.findViewById(R.id.shareButton).performClick();
        next(tabs, Share.class); // asks the server for the registry status

        // A fresh Tabs is started after the Share visit, and its Shopping tab shows the onboarding
        // on the wishlist tab.
        tabs = next(launch(), Tabs.class);
        shopping = openShopping(tabs);
        selectTab(shopping, 1);
        assertEquals(View.VISIBLE, shopping.findViewById(R.id.onboardingLayout).getVisibility());
        assertEquals(tabs.getString(R.string.I_have_created_a_wishlist_now), text(shopping, R.id.confirmButton));
        shopping.findViewById(R.id.onboardingButton).performClick();
        idle();
        // The first onboarding button opens a store page with the tag parameter.
        assertEquals("https://www.amazon.com/wedding?tag=associateus-20", shadowOf(tabs).getNextStartedActivity().getDataString());

        // Each button press moves the stored status one step: registryCreated, then
        // itemMightBeAdded, then itemAdded, after which the list replaces the onboarding.
        shopping.findViewById(R.id.confirmButton).performClick();
        idle();
        assertEquals("registryCreated", registryStatus(tabs));
        assertEquals(tabs.getString(R.string.Add_the_first_gift), text(shopping, R.id.onboardingTitle));
        shopping.findViewById(R.id.onboardingButton).performClick();
        idle();
        assertEquals("itemMightBeAdded", registryStatus(tabs));
        shopping.findViewById(R.id.confirmButton).performClick();
        idle();
        assertEquals("itemAdded", registryStatus(tabs));
        assertEquals(View.GONE, shopping.findViewById(R.id.onboardingLayout).getVisibility());
        assertEquals(View.VISIBLE, shopping.findViewById(R.id.myListView).getVisibility());
    }

    /**
     * Checks that the Share page saves its texts and wallpaper, toggles an item's reservation,
     * sends the link, marks the list as shared and cancels its reminders.
     */
    @Test
    public void sharePageSavesItsTextsAndWallpaperTogglesReservationsAndSendsTheLink() throws IOException {
        Tabs tabs = createEvent();
        String mixer = addItem(tabs, "registry", "Mixer", "");
        addItem(tabs, "registry", "Kettle", "");
        View shopping = openShopping(tabs);
        selectTab(shopping, 1);
        shopping.findViewById(R.id.shareButton).performClick();
        Share share = next(tabs, Share.class);
        // The share code is the last six characters of the event number; it names the wallpaper
        // folder and ends the shared link.
        String code = eventNumber(tabs).substring(eventNumber(tabs).length() - 6);

        type(share, R.id.titleEditText, "Anna & Tom");
        type(share, R.id.welcomeEditText, "Thank you!");
        type(share, R.id.registryEditText, "ourwedding.example");
        pickImage(share);
        tap(share, R.id.saveButton);
        idle();
        Map<String, Object> page = LocalStore.read(event(tabs) + "/registry/share");
        assertEquals("Anna & Tom", page.get("title"));
        assertEquals("Thank you!", page.get("welcome"));
        assertEquals("https://ourwedding.example", page.get("link"));
        File wallpaper = storageFile("registry/shared/" + code + "/wallpaper.jpg");
        assertTrue(wallpaper.isFile());
        assertEquals(Uri.fromFile(wallpaper).toString(), page.get("image"));

        // Both wishlist items are rows, newest first, so child 1 is Mixer; its status button
        // switches Mixer's reservation from true to false.
        RecyclerView rows = list(share.getWindow().getDecorView(), R.id.listView);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(share.getString(R.string.Enabled), text(rows.getChildAt(1), R.id.statusButton));
        rows.getChildAt(1).findViewById(R.id.statusButton).performClick();
        idle();
        assertEquals(false, LocalStore.read(event(tabs) + "/registry/" + mixer).get("reservation"));

        // The reminder is scheduled by background work, so the test waits for it before checking
        // the alarms.
        waitForBackground();
        assertTrue(wishlistReminders().contains("registryListNotShared1"));
        tap(share, R.id.shareButton);
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals("https://weddi-planner.web.app/registry/" + code,
                ((Intent) send.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // A shared list is marked so, and its "not shared yet" reminders are cancelled.
        assertEquals("shared", share.getSharedPreferences("profile", 0).getString("registryListShared" + eventNumber(share), null));
        assertFalse(wishlistReminders().contains("registryListNotShared1"));
    }

    /**
     * Uses the userId stored in the profile preferences to switch roles, relaunching Tabs after
     * each change so the role is read again.
     */
    @Test
    public void editorsMayFavouriteAndShareOnlyTheOwnerRemovesAndViewersMayNeither() {
        Tabs tabs = createEvent();
        addItem(tabs, "registry", "Mixer", "");
        // the role Enter's login stores for an assistant
        tabs.getSharedPreferences("profile", 0).edit().putInt("userId", 2).commit();
        tabs = next(launch(), Tabs.class);
        View shopping = openShopping(tabs);
        selectTab(shopping, 1);
        assertEquals(View.VISIBLE, shopping.findViewById(R.id.shareButton).getVisibility());
        list(shopping, R.id.ideasListView).getChildAt(0).findViewById(R.id.cardView).performClick();
        GroupCollection ideas = next(tabs, GroupCollection.class);
        list(ideas.getWindow().getDecorView(), R.id.listView).getChildAt(1).findViewById(R.id.favouriteButton).performClick();
        idle();
        assertEquals(2, LocalStore.list(event(tabs) + "/registry").size());
        // The latest dialog is kept, so the test can show that a second favourite tap opens no new
        // dialog: the assistant cannot remove.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list(ideas.getWindow().getDecorView(), R.id.listView).getChildAt(1).findViewById(R.id.favouriteButton).performClick();
        idle();
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());

        // With userId 1 the add button and the heart are hidden, the share button is gone, and a
        // click on the heart still leaves two wishlist items.
        tabs.getSharedPreferences("profile", 0).edit().putInt("userId", 1).commit();
        tabs = next(launch(), Tabs.class);
        shopping = openShopping(tabs);
        assertEquals(View.INVISIBLE, shopping.findViewById(R.id.addButton).getVisibility());
        selectTab(shopping, 1);
        assertEquals(View.GONE, shopping.findViewById(R.id.shareButton).getVisibility());
        list(shopping, R.id.ideasListView).getChildAt(0).findViewById(R.id.cardView).performClick();
        ideas = next(tabs, GroupCollection.class);
        View heart = list(ideas.getWindow().getDecorView(), R.id.listView).getChildAt(2).findViewById(R.id.favouriteButton);
        assertEquals(View.INVISIBLE, heart.getVisibility());
        heart.performClick();
        idle();
        assertEquals(2, LocalStore.list(event(tabs) + "/registry").size());
    }

    private static String registryStatus(Activity activity) {
        return (String) LocalStore.read(event(activity) + "/details/registry").get("registryStatus");
    }

    /**
     * Switches the bottom navigation to the shopping item and returns the view of the fragment
     * tagged "Shopping"; that fragment must be attached by then or the lookup fails.
     */
    private static View openShopping(Tabs tabs) {
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.shoppinglist);
        idle();
        return tabs.getSupportFragmentManager().findFragmentByTag("Shopping").getView();
    }

    private static void selectTab(View shopping, int index) {
        ((TabLayout) shopping.findViewById(R.id.tabs)).getTabAt(index).select();
        idle();
    }

    /** The RecyclerView with that id under root, laid out so its rows are children. */
    private static RecyclerView list(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        // The width is exactly 1080 and the height at most 5000, so only rows that fit within 5000
        // become children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }


    /** An item as ItemAdd stores it, added a second after the previous one. */
    private static String addItem(Activity activity, String type, String title, String url) {
        Map<String, Object> item = new HashMap<>();
        item.put("title", title);
        item.put("description", "");
        item.put("initialUrl", url);
        item.put("url", url);
        item.put("image", "");
        item.put("initialId", "");
        item.put("group", "");
        item.put("addedDate", new Timestamp(new Date(System.currentTimeMillis() + 1000L * LocalStore.list(event(activity) + "/" + type).size())));
        item.put(type.equals("shopping") ? "purchased" : "reservation", type.equals("shopping") ? "not" : true);
        String id = type + LocalStore.list(event(activity) + "/" + type).size();
        LocalStore.write(event(activity) + "/" + type + "/" + id, item, false);
        return id;
    }

    /** Grants photo access, taps the gallery button and returns a small PNG as the picked image. */
    private static void pickImage(Activity activity) throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        tap(activity, R.id.galleryButton);
        File png = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery button must start an activity for result; its intent is answered with the
        // PNG's file URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
    }

    /** Waits for Picasso, which decodes on its own threads, to put a picture into the view. */
    private static void assertPictureLoads(ImageView view) throws InterruptedException {
        // Polls at most 100 times with 50 ms sleeps, about five seconds, before asserting that a
        // drawable has arrived.
        for (int round = 0; round < 100 && view.getDrawable() == null; round++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(view.getDrawable());
    }

    /** The identifiers of the wishlist's scheduled reminders. */
    private static List<String> wishlistReminders() {
        List<String> found = new ArrayList<>();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Every scheduled alarm's saved intent is read for its "identifier" extra, and only
            // the wishlist "not shared" reminders are kept.
            String identifier = shadowOf(alarm.operation).getSavedIntent().getStringExtra("identifier");
            if (identifier.startsWith("registryListNotShared")) {
                found.add(identifier);
            }
        }
        return found;
    }

    private static File storageFile(String path) {
        // Uploads appear under "firebase-storage" in the JVM's temporary directory, at the same
        // path as in storage.
        return new File(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"), path);
    }

    private static void chooseInSheet(int index) {
        // Clicks an item of the latest AlertDialog, which is how the bottom sheets here are
        // reached, and then runs the work that follows.
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sheet).clickOnItem(index);
        idle();
    }
}
