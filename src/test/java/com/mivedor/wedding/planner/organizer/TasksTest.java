/*
 * Runs the Tasks tab, the task screen, its suggestions and category editing end to end, writing
 * tasks, payments and vendors straight into LocalStore and then checking both the laid-out rows
 * and the stored documents. Dates come from date(monthsAhead, day, hour), relative to now, so the
 * row order and month headings stay the same from run to run. Lists are forced through laidOut
 * before rows are read, because a RecyclerView has child views only after a layout pass. Several
 * helpers are package-visible static methods, and enterAs reads the role passwords from the
 * getPasswords callable and logs in through AppTest.enter.
 */
package com.mivedor.wedding.planner.organizer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.LocalStore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.wedding.planner.organizer.Categories.Category;
import com.mivedor.wedding.planner.organizer.Password.Enter;
import com.mivedor.wedding.planner.organizer.Password.Password;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import org.junit.Test;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The task list, the task screen, its suggestions and the categories, from the app's start. */
public class TasksTest extends AppTest {

    @Test
    public void taskListGroupsTasksByMonthAndDayAndTicksThemDoneAndUndone() {
        Tabs tabs = createEvent();
        // Removes the server-given tasks so the list holds only the four written below.
        clearStartingItems(tabs);
        String event = event(tabs);
        // Written out of date order: the list orders them by date.
        writeTask(event, "rings", "Buy rings", date(2, 5, 12), "other");
        writeTask(event, "cake", "Taste the cake", date(1, 9, 12), "catering");
        writeTask(event, "invitations", "Send invitations", date(1, 3, 18), "guests");
        writeTask(event, "venue", "Book the venue", date(1, 3, 10), "venue");

        RecyclerView list = tasksTab(tabs);
        // Traced: venue (day 3, 10:00) and invitations (day 3, 18:00) share one day row under next
        // month's heading, cake (day 9) has its own day row, and rings falls under the heading of
        // the month after.
        assertEquals(Arrays.asList("header", month(date(1, 3, 10)), "day", "Book the venue", "Send invitations",
                "day", "Taste the cake", month(date(2, 5, 12)), "day", "Buy rings"), rows(list));

        // The row's category button ticks the task: status becomes "done" with a completed time,
        // and the header shows 1 of 4, i.e. 25%.
        row(list, "Book the venue").findViewById(R.id.categoryButton).performClick();
        idle();
        assertEquals("done", LocalStore.read(event + "/tasks/venue").get("status"));
        assertNotNull(LocalStore.read(event + "/tasks/venue").get("completed"));
        assertEquals("25%", ((TextView) list.getChildAt(0).findViewById(R.id.percentTitle)).getText().toString());

        // The list is laid out again because the tick rebinds its rows; a second tick sets the
        // task back to "undone".
        row(laidOut(list), "Book the venue").findViewById(R.id.categoryButton).performClick();
        idle();
        assertEquals("undone", LocalStore.read(event + "/tasks/venue").get("status"));

        // Hidden done tasks leave the headings of the shown ones in place.
        row(laidOut(list), "Book the venue").findViewById(R.id.categoryButton).performClick();
        idle();
        // The header's completed-tasks button hides done tasks; the venue row goes, but the day-3
        // heading stays because invitations is still under it.
        laidOut(list).getChildAt(0).findViewById(R.id.completedTasksButton).performClick();
        idle();
        assertEquals(Arrays.asList("header", month(date(1, 3, 10)), "day", "Send invitations",
                "day", "Taste the cake", month(date(2, 5, 12)), "day", "Buy rings"), rows(laidOut(list)));
    }

    @Test
    public void taskScreenAddsEditsTicksAndDeletesATaskAndRefusesAnEmptyTitle() {
        Tabs tabs = createEvent();
        clearStartingItems(tabs);
        String event = event(tabs);
        tasksTab(tabs);
        // The Tasks fragment's add button opens the task screen for a new task.
        tapIn(tabs, "Tasks", R.id.addButton);
        com.mivedor.wedding.planner.organizer.Tasks.Task task = next(tabs, com.mivedor.wedding.planner.organizer.Tasks.Task.class);

        // Done with an empty title saves nothing and turns the title label red, argb(255, 251, 0,
        // 73).
        tap(task, R.id.doneButton);
        assertEquals(0, LocalStore.list(event + "/tasks").size());
        assertEquals(Color.argb(255, 251, 0, 73), ((TextView) task.findViewById(R.id.titleLabel)).getCurrentTextColor());

        type(task, R.id.titleEditText, "Order flowers");
        pickDate(task, date(1, 12, 9));
        // The category layout fills the screen's listView with categories, and tapping Catering
        // selects id "catering".
        tap(task, R.id.categoryLayout);
        row(laidOut(task.findViewById(R.id.listView)), "Catering").performClick();
        idle();
        type(task, R.id.notesEditText, "Roses");
        // A valid save finishes the screen and leaves exactly one task document.
        tap(task, R.id.doneButton);
        assertTrue(task.isFinishing());
        List<String> ids = LocalStore.list(event + "/tasks");
        assertEquals(1, ids.size());
        Map<String, Object> saved = LocalStore.read(event + "/tasks/" + ids.get(0));
        assertEquals("Order flowers", saved.get("title"));
        assertEquals("catering", saved.get("categoryId"));
        assertEquals("Roses", saved.get("notes"));
        assertEquals("undone", saved.get("status"));
        // Only the calendar day is compared, since the picker sets just year, month and day.
        assertEquals(day(date(1, 12, 9)), day(((Timestamp) saved.get("date")).toDate()));
        // The new task also appears on the Home list.
        assertNotNull(row(laidOut(list(tabs, "Home")), "Order flowers"));

        // Opening the row edits the same document: Done saves the new title with a success toast,
        // and Done again leaves the status "done", as asserted.
        row(laidOut(list(tabs, "Tasks")), "Order flowers").performClick();
        task = next(tabs, com.mivedor.wedding.planner.organizer.Tasks.Task.class);
        type(task, R.id.titleEditText, "Order roses");
        tap(task, R.id.doneButton);
        assertEquals(task.getString(R.string.Successfully), toast());
        assertEquals("Order roses", LocalStore.read(event + "/tasks/" + ids.get(0)).get("title"));
        tap(task, R.id.doneButton);
        assertEquals("done", LocalStore.read(event + "/tasks/" + ids.get(0)).get("status"));

        // The owner sees Delete; choose(0) confirms in the action sheet, which removes the
        // document and closes the screen.
        assertTrue(task.findViewById(R.id.deleteButton).isShown());
        tap(task, R.id.deleteButton);
        choose(0);
        assertNull(LocalStore.read(event + "/tasks/" + ids.get(0)));
        assertTrue(task.isFinishing());
    }

    @Test
    public void aNewEventStartsWithTasksAndPaymentsWhoseSuggestionsOpenTheirAppOrWebsite() {
        Tabs tabs = createEvent();
        // A new event starts with server-given tasks and payments.
        assertNotNull(row(tasksTab(tabs), "Set the wedding budget"));
        assertNotNull(row(tasksTab(tabs), "Send the invitations"));
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.payments);
        idle();
        assertNotNull(row(laidOut(list(tabs, "Payments")), "Venue deposit"));

        // This task has exactly one suggestion, and tapping it starts an ACTION_VIEW intent to a
        // store page.
        row(tasksTab(tabs), "Visit venues").performClick();
        com.mivedor.wedding.planner.organizer.Tasks.Task screen = next(tabs, com.mivedor.wedding.planner.organizer.Tasks.Task.class);
        RecyclerView suggestions = laidOut(screen.findViewById(R.id.listView));
        assertEquals(1, suggestions.getAdapter().getItemCount());
        row(suggestions, "Venue finder").performClick();
        Intent app = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.venuefinder", app.getDataString());
        screen.finish();

        // A suggestion that is no longer served, listed first, leaves the others shown.
        for (String id : LocalStore.list(event(tabs) + "/tasks")) {
            if ("Set the wedding budget".equals(LocalStore.read(event(tabs) + "/tasks/" + id).get("title"))) {
                // With the merge flag true, only the suggestions field of the budget task is
                // replaced, with an unknown id placed first.
                Map<String, Object> retiredFirst = new HashMap<>();
                retiredFirst.put("suggestions", Arrays.asList("retired-guide", "budget-guide"));
                LocalStore.write(event(tabs) + "/tasks/" + id, retiredFirst, true);
            }
        }
        idle();
        // The known suggestion is still listed and opens its web page.
        row(laidOut(list(tabs, "Tasks")), "Set the wedding budget").performClick();
        screen = next(tabs, com.mivedor.wedding.planner.organizer.Tasks.Task.class);
        row(laidOut(screen.findViewById(R.id.listView)), "Budget guide").performClick();
        assertEquals("https://budget-guide.example/wedding", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void categoriesAreAddedFromThePickerAndEditedOrDeletedFromATask() {
        Tabs tabs = createEvent();
        String event = event(tabs);
        // A task, a vendor and a payment, all in category "venue", so its category screen can list
        // them and its deletion can remove them.
        writeTask(event, "venue", "Book the venue", date(1, 3, 10), "venue");
        Map<String, Object> other = new HashMap<>();
        other.put("title", "Hudson Hall");
        other.put("categoryId", "venue");
        // The same map is reused: it gets a new title, a date and a pay amount before being
        // written as the payment.
        LocalStore.write(event + "/vendors/hall", other, false);
        other.put("title", "Hall deposit");
        other.put("date", new Timestamp(date(1, 4, 10)));
        other.put("pay", 1234.56);
        LocalStore.write(event + "/payments/hall", other, false);
        tasksTab(tabs);
        tapIn(tabs, "Tasks", R.id.addButton);
        com.mivedor.wedding.planner.organizer.Tasks.Task task = next(tabs, com.mivedor.wedding.planner.organizer.Tasks.Task.class);
        tap(task, R.id.categoryLayout);
        RecyclerView picker = laidOut(task.findViewById(R.id.listView));
        // The category list's last row holds the add button, which opens the Category screen.
        picker.getChildAt(picker.getChildCount() - 1).findViewById(R.id.addButton).performClick();
        Category category = next(task, Category.class);

        // Done without a title adds nothing: the count stays at the new event's 6 categories.
        tapDone(category);
        assertEquals(6, LocalStore.list(event + "/categories").size());
        type(category, R.id.titleEditText, "Flowers");
        RecyclerView icons = laidOut(category.findViewById(R.id.iconsListView));
        // The icon at adapter position 10 is stored as "flowers"; tapping the color button twice
        // must still leave a 6-character color value.
        icons.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.categoryButton).performClick();
        tap(category, R.id.colorButton);
        tap(category, R.id.colorButton);
        tapDone(category);
        assertTrue(category.isFinishing());
        // Saving finishes the screen, adds a seventh category and shows it in the task's picker.
        assertEquals(7, LocalStore.list(event + "/categories").size());
        Map<String, Object> added = withTitle(event + "/categories", "Flowers");
        assertEquals("flowers", added.get("icon"));
        assertEquals(6, added.get("color").toString().length());
        assertNotNull(row(laidOut(task.findViewById(R.id.listView)), "Flowers"));
        task.finish();

        row(laidOut(list(tabs, "Tasks")), "Book the venue").performClick();
        task = next(tabs, com.mivedor.wedding.planner.organizer.Tasks.Task.class);
        tap(task, R.id.categoryLayout);
        category = next(task, Category.class);
        // Opened from a task using "venue", the category screen lists that category's task, vendor
        // and payment.
        RecyclerView uses = laidOut(category.findViewById(R.id.listView));
        assertNotNull(row(uses, "Book the venue"));
        assertNotNull(row(uses, "Hudson Hall"));
        // Ticking the payment row sets paid to its pay amount, 1234.56.
        row(uses, "Hall deposit").findViewById(R.id.categoryButton).performClick();
        idle();
        assertEquals(1234.56, LocalStore.read(event + "/payments/hall").get("paid"));
        // The rename is saved under the same id, "venue".
        type(category, R.id.titleEditText, "Ceremony venue");
        tapDone(category);
        assertEquals("Ceremony venue", LocalStore.read(event + "/categories/venue").get("title"));
        // Deleting the category is confirmed with choose(0), and it takes that category's items
        // with it.
        tap(category, R.id.deleteButton);
        choose(0);
        assertNull(LocalStore.read(event + "/categories/venue"));
        assertTrue(category.isFinishing());
        // Its tasks, payments and vendors go with it; other categories' items stay.
        for (String kind : new String[]{"tasks", "payments", "vendors"}) {
            for (String id : LocalStore.list(event + "/" + kind)) {
                assertFalse("venue".equals(LocalStore.read(event + "/" + kind + "/" + id).get("categoryId")));
            }
        }
        assertNull(LocalStore.read(event + "/tasks/venue"));
        assertFalse(LocalStore.list(event + "/tasks").isEmpty());
    }

    @Test
    public void theFourHundredthTaskIsRefusedWithAnAlert() {
        Tabs tabs = createEvent();
        clearStartingItems(tabs);
        String event = event(tabs);
        // 399 tasks one minute apart; with that many, add still opens the task screen, which is
        // closed at once.
        for (int i = 0; i < 399; i++) {
            writeTask(event, "task" + i, "Task " + i, new Date(date(1, 3, 10).getTime() + i * 60000L), "other");
        }
        tasksTab(tabs);
        tapIn(tabs, "Tasks", R.id.addButton);
        next(tabs, com.mivedor.wedding.planner.organizer.Tasks.Task.class).finish();

        // The 400th task is written directly; idle lets the list pick it up, and drain discards
        // screens started so far.
        writeTask(event, "task399", "Task 399", date(1, 3, 10), "other");
        idle();
        drain(tabs);
        tapIn(tabs, "Tasks", R.id.addButton);
        // Now add starts nothing and shows the too-many-tasks alert as a two-line toast.
        assertNull(shadowOf(tabs).getNextStartedActivity());
        assertEquals(tabs.getString(R.string.You_have_too_many_tasks_) + "\n"
                + tabs.getString(R.string.Delete_the_old_ones_to_add_the_new_ones_tasks), toast());
    }

    @Test
    public void onlyTheOwnerDeletesTasksAndViewersNeitherAddNorEditThem() {
        Tabs tabs = createEvent();
        String event = event(tabs);
        writeTask(event, "venue", "Book the venue", date(1, 3, 10), "venue");
        writeTask(event, "cake", "Taste the cake", date(1, 9, 12), "catering");

        // Owner (the event's creator): delete mode removes a task.
        RecyclerView list = tasksTab(tabs);
        // The creator is the owner: the delete button shows, and in delete mode a row's forward
        // button removes that task.
        assertEquals(View.VISIBLE, viewIn(tabs, "Tasks", R.id.deleteButton).getVisibility());
        tapIn(tabs, "Tasks", R.id.deleteButton);
        row(laidOut(list), "Taste the cake").findViewById(R.id.forward).performClick();
        idle();
        assertNull(LocalStore.read(event + "/tasks/cake"));

        // Assistant: adds and edits, but has no delete.
        Tabs assistant = enterAs(tabs, "assistant");
        list = tasksTab(assistant);
        assertEquals(View.VISIBLE, viewIn(assistant, "Tasks", R.id.addButton).getVisibility());
        assertEquals(View.INVISIBLE, viewIn(assistant, "Tasks", R.id.deleteButton).getVisibility());
        row(list, "Book the venue").performClick();
        com.mivedor.wedding.planner.organizer.Tasks.Task task = next(assistant, com.mivedor.wedding.planner.organizer.Tasks.Task.class);
        assertFalse(task.findViewById(R.id.deleteButton).isShown());
        task.finish();

        // Viewer: no add, no delete, rows neither open nor tick.
        Tabs viewer = enterAs(assistant, "viewer");
        list = tasksTab(viewer);
        // Discards any screen Home opened on its own, so the null check below covers only the
        // taps.
        drain(viewer);
        assertEquals(View.INVISIBLE, viewIn(viewer, "Tasks", R.id.addButton).getVisibility());
        assertEquals(View.INVISIBLE, viewIn(viewer, "Tasks", R.id.deleteButton).getVisibility());
        // For a viewer neither tapping the row nor its tick starts a screen, and the status stays
        // "undone".
        row(list, "Book the venue").performClick();
        row(list, "Book the venue").findViewById(R.id.categoryButton).performClick();
        idle();
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals("undone", LocalStore.read(event + "/tasks/venue").get("status"));
    }

    // --- steps shared by the tests ---

    /** A day of the month monthsAhead months from now, at the given hour. */
    static Date date(int monthsAhead, int day, int hour) {
        // The month is added before the day is set, so from January 31 next month's date first
        // rolls to the end of February before the day is replaced; seconds and milliseconds keep
        // the current time's values.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, monthsAhead);
        date.set(Calendar.DAY_OF_MONTH, day);
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, 0);
        return date.getTime();
    }

    static String month(Date date) {
        // "LLLL" gives the standalone English month name, and its first letter is uppercased, e.g.
        // "March".
        String month = new SimpleDateFormat("LLLL", Locale.ENGLISH).format(date);
        return month.substring(0, 1).toUpperCase() + month.substring(1);
    }

    private static String day(Date date) {
        // Formats only the calendar day, so two times on the same day compare equal.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
    }

    /**
     * Writes a complete task with merge false and status "undone", and returns the map.
     */
    private static Map<String, Object> writeTask(String event, String id, String title, Date date, String categoryId) {
        Map<String, Object> task = new HashMap<>();
        task.put("title", title);
        task.put("date", new Timestamp(date));
        task.put("categoryId", categoryId);
        task.put("vendorId", "none");
        task.put("referencedShoppingItem", "");
        task.put("status", "undone");
        task.put("notes", "");
        LocalStore.write(event + "/tasks/" + id, task, false);
        return task;
    }

    /**
     * Selects the Tasks tab, idles so its fragment binds, then lays out its list.
     */
    private static RecyclerView tasksTab(Tabs tabs) {
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tasks);
        idle();
        return laidOut(list(tabs, "Tasks"));
    }

    static RecyclerView list(Tabs tabs, String tab) {
        // The tabs' fragments share the listView id, so the tab tag picks which one.
        return (RecyclerView) viewIn(tabs, tab, R.id.listView);
    }

    /** A view of one tab's fragment (the tabs' fragments share view ids). */
    static View viewIn(Tabs tabs, String tab, int id) {
        // The tag is the fragment's tab name, such as "Home", "Tasks" or "Payments"; a tab whose
        // fragment was never added makes this throw.
        return tabs.getSupportFragmentManager().findFragmentByTag(tab).getView().findViewById(id);
    }

    static void tapIn(Tabs tabs, String tab, int id) {
        viewIn(tabs, tab, id).performClick();
        idle();
    }

    /**
     * The 20000-pixel height lets every row of these lists become a child; rows beyond it would
     * not be bound.
     */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** Each row of the task list: "header", a month title, "day" for a date row, or the task's title. */
    private static List<String> rows(RecyclerView list) {
        // Child index i is used as the adapter position, which holds because the list is laid out
        // from its top; view type 5 maps to "header" and 2 to "day".
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            int type = list.getAdapter().getItemViewType(i);
            rows.add(type == 5 ? "header" : type == 2 ? "day" : title(list.getChildAt(i)));
        }
        return rows;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    /** The row of a list whose title reads text, or null. */
    static View row(RecyclerView list, String text) {
        // Returns null when no row matches, unlike AppTest.homeRow, which throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && text.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The screen's own Done button (list rows reuse the id doneButton for their tick). */
    static void tapDone(Activity activity) {
        ((View) activity.findViewById(R.id.donePB).getParent()).findViewById(R.id.doneButton).performClick();
        idle();
    }


    /**
     * Opens the screen's date picker, sets the given date and confirms it.
     */
    private static void pickDate(Activity activity, Date date) {
        tap(activity, R.id.dateTextView);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Forgets the screens started so far (Home may open one on its own, such as the paywall). */
    static void drain(Activity activity) {
        // Loops until no started intent is left, idling after each one, since idling can queue
        // more.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            idle();
        }
    }



    /**
     * A co-planner joins the event on their own phone: the owner's passwords come from the server
     * (as the Passwords screen gets them), then the app's Enter screen logs in with the role's one.
     */
    static Tabs enterAs(Tabs before, String role) {
        // The callable returns a map with one key per role, e.g. "assistant" gives
        // "assistantPassword".
        String eventNumber = before.getSharedPreferences("profile", 0).getString("eventNumber", null);
        Task<HttpsCallableResult> passwords = FirebaseFunctions.getInstance().getHttpsCallable("getPasswords").call(eventNumber);
        idle();
        // enter clears the profile and signs out before logging in, so the previous Tabs' event
        // number must be read first.
        return enter(before, ((Map<?, ?>) passwords.getResult().getData()).get(role + "Password").toString());
    }
}
