/*
 * Drives the mood board and notes screens end to end from the app's home tabs. It checks both the
 * views and the documents the app writes to LocalStore under the current event's path. Each test
 * starts at home(), reaches a screen by tapping its Home row through open(), then taps views,
 * answers dialogs with choose() and feeds picker results back through Robolectric shadows.
 * RecyclerViews must be measured and laid out by layout() before their rows can be found. Role
 * checks switch users with enter() and a password read from the Invite screen, then start screens
 * directly to see what a viewer may do.
 */
package com.mivedor.wedding.planner.organizer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.wedding.planner.organizer.Administration.Passwords;
import com.mivedor.wedding.planner.organizer.Inspiration.Inspiration;
import com.mivedor.wedding.planner.organizer.Inspiration.Note;
import com.mivedor.wedding.planner.organizer.Inspiration.Notes;
import com.mivedor.wedding.planner.organizer.Shopping.ImagesGallery;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mood board (Inspiration) and the notes (Notes, Note), from the app's start. */
public class InspirationTest extends AppTest {

    /**
     * The qualifiers give a width of 1080 px, the same fixed width that layout() measures lists
     * at.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080x1920 phone
    public void ideasAreFavouritedAndTheBoardIsFilledTitledAndShared() throws Exception {
        Tabs tabs = home();
        Inspiration inspiration = open(tabs, tabs.getString(R.string.Inspiration___Mood_Board), Inspiration.class);
        // Without layout() the RecyclerView has no attached holders, so
        // findViewHolderForAdapterPosition would return null.
        RecyclerView first = layout(inspiration.findViewById(R.id.listView));
        RecyclerView second = layout(inspiration.findViewById(R.id.listView2));
        assertEquals(3, first.getAdapter().getItemCount());
        assertEquals(3, second.getAdapter().getItemCount());
        first.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.favouriteButton).performClick();
        idle();
        second.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.favouriteButton).performClick();
        idle();
        // Favourites are stored in tap order: position 0 of the first list, then position 1 of the
        // second, which the suffix checks tie to passwordphoto1 and passwordphoto4.
        List<String> favourites = (List<String>) LocalStore.read(event(tabs) + "/inspiration/favourites").get("list");
        assertEquals(2, favourites.size());
        assertTrue(favourites.get(0).endsWith("/drawable/passwordphoto1"));
        assertTrue(favourites.get(1).endsWith("/drawable/passwordphoto4"));

        ((TabLayout) inspiration.findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab 1 was just selected; its title field saves on the Done editor action, and the title
        // is read back from the board document.
        EditText title = inspiration.findViewById(R.id.titleEditText);
        title.setText("Anna & Ben");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Anna & Ben", board(tabs).get("title"));

        // With the media permission granted, tapping a slot goes straight to its options dialog
        // instead of a permission request.
        shadowOf(inspiration.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        tap(inspiration, R.id.imageView1);
        // Option 0 starts an image picker; its Intent is answered with a generated picture, which
        // the app copies into event storage as a file.
        choose(0);
        Intent pick = shadowOf(inspiration).getNextStartedActivity();
        shadowOf(inspiration).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(inspiration)));
        idle();
        tap(inspiration, R.id.imageView2);
        // Option 2 leads to the colour picker; the colour is stored as hex without alpha, so
        // 0xffcc3366 becomes "cc3366".
        choose(2);
        ((ColorPickerView) inspiration.findViewById(R.id.colorPickerView)).setColor(0xffcc3366, true);
        tap(inspiration, R.id.colorButton);
        tap(inspiration, R.id.imageView3);
        // Option 1 shows the favourites list; its card at position 1 is the second favourite saved
        // earlier.
        choose(1);
        layout(inspiration.findViewById(R.id.favouritesListView)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardView).performClick();
        idle();

        List<Map<String, Object>> slots = (List<Map<String, Object>>) board(tabs).get("list");
        assertEquals("image", slots.get(0).get("type"));
        assertTrue(new File(Uri.parse(slots.get(0).get("image").toString()).getPath()).isFile());
        // substring(7) drops the first seven characters of the event path, so the copied file's
        // path must end with the rest of that path followed by /inspiration/1.jpg.
        assertTrue(slots.get(0).get("image").toString().endsWith(event(tabs).substring(7) + "/inspiration/1.jpg"));
        assertEquals("cc3366", slots.get(1).get("color"));
        // A favourite placed on the board keeps the same image string it has in the favourites
        // list.
        assertEquals(favourites.get(1), slots.get(2).get("image"));

        // Sharing starts a chooser that wraps ACTION_SEND; the stream is a content Uri, and the
        // rendered board is written to images/moodboard.jpg in the cache directory.
        tap(inspiration, R.id.shareButton);
        Intent chooser = shadowOf(inspiration).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertTrue(new File(inspiration.getCacheDir(), "images/moodboard.jpg").length() > 0);
    }

    @Test
    public void onlyOwnersAndAssistantsEditTheFirstSevenSlots() {
        Tabs tabs = home();
        Inspiration inspiration = open(tabs, tabs.getString(R.string.Inspiration___Mood_Board), Inspiration.class);
        shadowOf(inspiration.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ((TabLayout) inspiration.findViewById(R.id.tabs)).getTabAt(1).select();
        // For the owner, slot 7 opens the options dialog while slot 8 opens nothing, so only slots
        // 1 to 7 are editable.
        tap(inspiration, R.id.imageView7);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // reset() clears the last dialog, so the following null check refers only to the tap on
        // slot 8.
        ShadowAlertDialog.reset();
        tap(inspiration, R.id.imageView8);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The viewer password is read now, from the owner's Invite screen, before the role changes
        // to assistant.
        String viewerPassword = password(tabs, R.id.viewerPassword);
        Tabs assistant = enter(tabs, password(tabs, R.id.assistantPassword));
        inspiration = open(assistant, assistant.getString(R.string.Inspiration___Mood_Board), Inspiration.class);
        ((TabLayout) inspiration.findViewById(R.id.tabs)).getTabAt(1).select();
        // An assistant gets the same options dialog on a slot as the owner.
        tap(inspiration, R.id.imageView1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Tabs viewer = enter(assistant, viewerPassword);
        row(viewer, viewer.getString(R.string.Inspiration___Mood_Board)).performClick();
        idle();
        // A viewer's tap on the Home row starts no activity, so the screen is built directly
        // below.
        assertNull(shadowOf(viewer).getNextStartedActivity());
        // Started with the Intent CommonUtils.openActivityByName builds, as if a viewer reached it.
        inspiration = Robolectric.buildActivity(Inspiration.class, new Intent(viewer, Inspiration.class)).setup().get();
        idle();
        ((TabLayout) inspiration.findViewById(R.id.tabs)).getTabAt(1).select();
        ShadowAlertDialog.reset();
        tap(inspiration, R.id.imageView1);
        // No dialog opens, so a viewer cannot edit slots.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notesAreAddedAfterATitleEditedAndDeleted() {
        Tabs tabs = home();
        Notes notes = open(tabs, tabs.getString(R.string.Notes2), Notes.class);
        Note note = newNote(notes);
        // Done on an untitled note keeps the screen open and writes no notes document.
        tap(note, R.id.doneButton);
        assertFalse(note.isFinishing());
        assertNull(LocalStore.read(event(tabs) + "/notes/list"));

        type(note, R.id.titleEditText, "Cake tasting");
        type(note, R.id.notesEditText, "Saturday at 11");
        note.findViewById(R.id.categoryLayout).performClick();
        idle();
        // The chosen category "Catering" is stored by its id "catering".
        categoryRow(note, "Catering").performClick();
        idle();
        tap(note, R.id.doneButton);
        assertTrue(note.isFinishing());
        note = newNote(notes);
        // A new note starts in the event's "other" category.
        assertEquals("other", ((TextView) note.findViewById(R.id.categoryTitle)).getText().toString());
        type(note, R.id.titleEditText, "Band list");
        tap(note, R.id.doneButton);

        List<Map<String, Object>> stored = stored(tabs);
        assertEquals(2, stored.size());
        // The order of stored notes is not asserted, so the cake note is picked by its title.
        Map<String, Object> cake = stored.get(0).get("title").equals("Cake tasting") ? stored.get(0) : stored.get(1);
        assertEquals("catering", cake.get("categoryId"));
        assertEquals("Saturday at 11", cake.get("notes"));
        RecyclerView list = layout(notes.findViewById(R.id.listView));
        // Two notes give three adapter items, so the list holds one row besides the notes.
        assertEquals(3, list.getAdapter().getItemCount());

        note = openNote(notes, "Cake tasting").get();
        type(note, R.id.titleEditText, "Cake tasting at Rosa's");
        tap(note, R.id.doneButton);
        // Editing the title updates the existing entry, and the count stays at two.
        assertEquals(2, stored(tabs).size());
        assertTrue(titles(stored(tabs)).contains("Cake tasting at Rosa's"));

        note = openNote(notes, "Band list").get();
        tap(note, R.id.deleteButton);
        // Option 0 of the confirmation dialog deletes the note; the adapter drops from three items
        // to two.
        choose(0);
        assertEquals(1, stored(tabs).size());
        assertEquals("Cake tasting at Rosa's", stored(tabs).get(0).get("title"));
        assertEquals(2, layout(notes.findViewById(R.id.listView)).getAdapter().getItemCount());
    }

    @Test
    public void notePhotosAreUploadedAndRemovedFromStorage() throws Exception {
        Tabs tabs = home();
        Notes notes = open(tabs, tabs.getString(R.string.Notes2), Notes.class);
        Note note = newNote(notes);
        type(note, R.id.titleEditText, "Venue ideas");
        // Photos need a saved note; before Done this only shows a toast.
        tap(note, R.id.galleryAddButton);
        assertEquals(note.getString(R.string.First__save_the_note), toast());
        // Done saves the titled note, which stored() reads below, yet this screen stays open, so
        // photos are added to it next.
        tap(note, R.id.doneButton);
        assertFalse(note.isFinishing());

        shadowOf(note.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        addPhoto(note);
        addPhoto(note);
        // Each picture becomes a file in storage, and its Uri string is appended to the note's
        // images list.
        List<String> images = (List<String>) stored(tabs).get(0).get("images");
        assertEquals(2, images.size());
        for (String image : images) {
            assertTrue(new File(Uri.parse(image).getPath()).isFile());
        }
        // The counter shows how many images the note holds.
        assertEquals("2", ((TextView) note.findViewById(R.id.galleryNumberTextView)).getText().toString());

        // The note is reopened from the list as a separate activity whose controller is kept for
        // the pause and resume below.
        ActivityController<Note> opened = openNote(notes, "Venue ideas");
        tap(opened.get(), R.id.galleryImageView);
        ImagesGallery gallery = next(opened.get(), ImagesGallery.class);
        // Deleting in the gallery, confirmed with option 0, removes the first image and closes the
        // gallery.
        tap(gallery, R.id.deleteButton);
        choose(0);
        assertTrue(gallery.isFinishing());
        // Pausing and resuming the note makes it reload; the stored list then holds only the
        // second image, and the first file is gone.
        opened.pause().resume();
        idle();
        List<String> left = (List<String>) stored(tabs).get(0).get("images");
        assertEquals(images.subList(1, 2), left);
        assertFalse(new File(Uri.parse(images.get(0)).getPath()).exists());
        assertTrue(new File(Uri.parse(images.get(1)).getPath()).isFile());

        // Deleting the note empties the notes list and also removes the remaining photo file.
        tap(opened.get(), R.id.deleteButton);
        choose(0);
        assertTrue(stored(tabs).isEmpty());
        assertFalse(new File(Uri.parse(images.get(1)).getPath()).exists());
    }

    @Test
    public void viewersCannotOpenANote() {
        Tabs tabs = home();
        Notes notes = open(tabs, tabs.getString(R.string.Notes2), Notes.class);
        Note note = newNote(notes);
        type(note, R.id.titleEditText, "Cake tasting");
        tap(note, R.id.doneButton);

        // The viewer password is read from the owner's Invite screen before the role switch.
        Tabs viewer = enter(tabs, password(tabs, R.id.viewerPassword));
        row(viewer, viewer.getString(R.string.Notes2)).performClick();
        idle();
        assertNull(shadowOf(viewer).getNextStartedActivity());
        // Started with the Intent CommonUtils.openActivityByName builds, as if a viewer reached it.
        notes = Robolectric.buildActivity(Notes.class, new Intent(viewer, Notes.class)).setup().get();
        idle();
        // For a viewer the add button is hidden, and tapping an existing note starts nothing.
        assertFalse(notes.findViewById(R.id.addButton).getVisibility() == View.VISIBLE);
        noteRow(notes, "Cake tasting").performClick();
        idle();
        assertNull(shadowOf(notes).getNextStartedActivity());
    }

    /**
     * Taps add on the list and returns the Note screen it started.
     */
    private static Note newNote(Notes notes) {
        tap(notes, R.id.addButton);
        return next(notes, Note.class);
    }

    /**
     * Builds the Note screen from the Intent the list row started. setup() takes it through
     * create, start and resume, and the controller is returned so callers can pause and resume it.
     */
    private static ActivityController<Note> openNote(Notes notes, String title) {
        noteRow(notes, title).performClick();
        idle();
        ActivityController<Note> note = Robolectric.buildActivity(Note.class, shadowOf(notes).getNextStartedActivity()).setup();
        idle();
        return note;
    }

    /**
     * Searches only the children attached after layout(), matching the title exactly; the returned
     * R.id.view is the part that takes the click. Throws AssertionError when no row matches.
     */
    private static View noteRow(Notes notes, String title) {
        RecyclerView list = layout(notes.findViewById(R.id.listView));
        for (int k = 0; k < list.getChildCount(); k++) {
            TextView view = list.getChildAt(k).findViewById(R.id.title);
            if (view != null && view.getText().toString().equals(title)) {
                return list.getChildAt(k).findViewById(R.id.view);
            }
        }
        throw new AssertionError("no note " + title);
    }

    /**
     * Same search as noteRow, over the category list inside the Note screen.
     */
    private static View categoryRow(Note note, String title) {
        RecyclerView list = layout(note.findViewById(R.id.listView));
        for (int k = 0; k < list.getChildCount(); k++) {
            TextView view = list.getChildAt(k).findViewById(R.id.title);
            if (view != null && view.getText().toString().equals(title)) {
                return list.getChildAt(k).findViewById(R.id.view);
            }
        }
        throw new AssertionError("no category " + title);
    }

    /**
     * Checks that the add button starts ACTION_PICK, answers it with a picture from picture(),
     * then runs the main looper so the note is saved with the new image.
     */
    private static void addPhoto(Note note) throws Exception {
        tap(note, R.id.galleryAddButton);
        Intent pick = shadowOf(note).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(note).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(note)));
        idle();
    }

    private static List<Map<String, Object>> stored(Activity activity) {
        // Expects the notes document to exist; before the first note is saved there is none.
        return (List<Map<String, Object>>) LocalStore.read(event(activity) + "/notes/list").get("list");
    }

    private static List<Object> titles(List<Map<String, Object>> notes) {
        List<Object> titles = new java.util.ArrayList<>();
        for (Map<String, Object> note : notes) {
            titles.add(note.get("title"));
        }
        return titles;
    }



    // ---- helpers ----


    private static String password(Tabs tabs, int id) {
        // Opens the screen behind the Home row titled "Invite" and reads the password shown in the
        // given view.
        Passwords passwords = open(tabs, "Invite", Passwords.class);
        return ((TextView) passwords.findViewById(id)).getText().toString();
    }

    /** Taps the Home row with the title and returns the screen it opens. */
    private static <T extends Activity> T open(Tabs tabs, String title, Class<T> type) {
        row(tabs, title).performClick();
        idle();
        return next(tabs, type);
    }

    private static View row(Tabs tabs, String title) {
        // The clickable part of a Home row is its R.id.view child, as in the notes and category
        // rows.
        return homeRow(tabs, title).findViewById(R.id.view);
    }

    private static Map<String, Object> board(Activity activity) {
        return LocalStore.read(event(activity) + "/inspiration/board");
    }


    /**
     * Measures at exactly 1080 px wide and up to 20000 px high so every row is bound and attached,
     * then lays out at the measured height. idle() lets posted work finish.
     */
    private static RecyclerView layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        idle();
        return rv;
    }

}
