/*
 * Robolectric tests that reach each administration screen by tapping its row on the home tab and
 * check what the screen stores. Results are read from LocalStore documents under the current
 * event, the "profile" and "common" shared preferences, exported files and a countdown widget.
 * store() seeds a "list" document, and profile(), exports() and eventString() read results back.
 * Export checks open the written .xlsx or .docx with Apache POI and compare the cells as text.
 * RecyclerView rows are reached only after layout() has measured the list.
 */
package com.mivedor.wedding.planner.organizer;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.wedding.planner.organizer.Administration.Design;
import com.mivedor.wedding.planner.organizer.Administration.Export;
import com.mivedor.wedding.planner.organizer.Administration.Passwords;
import com.mivedor.wedding.planner.organizer.Administration.Preferences;
import com.mivedor.wedding.planner.organizer.Administration.Profile;
import com.mivedor.wedding.planner.organizer.Administration.Region;
import com.mivedor.wedding.planner.organizer.Password.Paywall;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wedding details, language and region, design, settings and export, from the app's start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws; surefire gives each class its own JVM, so the modes never mix
public class AdministrationTest extends AppTest {

    /**
     * Checks that a save with only the budget typed keeps the stored budget at 0. It then sets a
     * date 100 days ahead at 23:30 and 80 guests, and checks the saved profile and the home
     * screen's day count and alert.
     */
    @Test
    public void profileSavesDateBudgetAndGuestsAndHomeShowsThem() {
        Tabs tabs = home();
        // Before details are saved the home row shows its alert button; at the end it is expected
        // to be INVISIBLE.
        assertEquals(View.VISIBLE, homeRow(tabs, "Wedding details").findViewById(R.id.alertButton).getVisibility());
        tapHomeRow(tabs, "Wedding details");
        Profile profile = next(tabs, Profile.class);
        // The screen keeps the ISO code that the shopping screens convert prices with.
        assertEquals(profile(tabs).get("currency").toString().split(";")[0], eventString(tabs, "currencyCode"));
        type(profile, R.id.budgetEditText, "12000");
        tap(profile, R.id.saveButton);
        // This first save comes before any date is picked and leaves the stored budget at 0.
        assertEquals(0.0, ((Number) profile(tabs).get("budget")).doubleValue(), 0);

        Calendar date = Calendar.getInstance();
        // Only the day of year is compared later, so this Calendar's time part doesn't matter; the
        // time comes from the picker.
        date.add(Calendar.DAY_OF_YEAR, 100);
        tap(profile, R.id.dateTextView);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The date picker's OK leads on to a time picker, taken as the latest dialog.
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(23, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(profile, R.id.guestsEditText, "80");
        tap(profile, R.id.saveButton);

        assertEquals(12000.0, ((Number) profile(tabs).get("budget")).doubleValue(), 0);
        assertEquals(80.0, ((Number) profile(tabs).get("guests")).doubleValue(), 0);
        Calendar saved = Calendar.getInstance();
        saved.setTime(((Timestamp) profile(tabs).get("date")).toDate());
        assertEquals(date.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
        assertEquals(23, saved.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, saved.get(Calendar.MINUTE));
        assertEquals(View.INVISIBLE, homeRow(tabs, "Wedding details").findViewById(R.id.alertButton).getVisibility());
        // toDays truncates: a date 100 days ahead at 23:30, seen from 10:00, is 100 days and 13.5
        // hours away and shows "100".
        assertEquals(String.valueOf(TimeUnit.MILLISECONDS.toDays(saved.getTimeInMillis() - System.currentTimeMillis())),
                ((TextView) homeView(tabs).findViewById(R.id.daysTitle)).getText().toString());
    }

    /**
     * Picks country 4, currency 2 and language 1. It then checks the stored codes, the two
     * language preferences, and that a countdown widget's text is redrawn.
     */
    @Test
    public void regionSavesCountryCurrencyAndLanguageAndRefreshesTheWidget() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int widget = shadowOf(widgets).createWidget(CountdownWidget.class, R.layout.countdown_widget);
        Tabs tabs = home();
        tapHomeRow(tabs, "Language and region");
        Region region = next(tabs, Region.class);
        ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.widgetText)).setText("old");
        pick(region, R.id.countryTextView, 4);
        pick(region, R.id.currencyTextView, 2);
        pick(region, R.id.languageTextView, 1);
        assertTrue(((TextView) region.findViewById(R.id.countryTextView)).getText().toString().endsWith(" Germany"));
        tap(region, R.id.backButton);
        assertFalse("unsaved picks ask before leaving", region.isFinishing());
        tap(region, R.id.saveButton);
        // Matched with a regex, so only the "DE;" start and the ":Germany" end are fixed.
        assertTrue(profile(tabs).get("country").toString().matches("DE;.*:Germany"));
        assertEquals("de", eventString(tabs, "amazonCountry"));
        assertEquals("GBP;\u00a3:\u00a3", profile(tabs).get("currency"));
        // Language index 1 is stored as "es" under both keys of the "common" preferences.
        assertEquals("es", tabs.getSharedPreferences("common", 0).getString("language", null));
        assertEquals("es", tabs.getSharedPreferences("common", 0).getString("selectedLanguage", null));
        assertFalse("old".equals(((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.widgetText)).getText().toString()));
    }

    /**
     * Checks that upload does nothing before a photo is picked and that a picked gallery image is
     * stored as a file under the event. It also checks that a chosen colour is saved to the
     * profile and to an invitation that already exists.
     */
    @Test
    public void designUploadsTheCroppedMainPhotoAndSavesTheColours() throws Exception {
        Tabs tabs = home();
        LocalStore.write(event(tabs) + "/details/invitation", new HashMap<>(), false); // an invitation saved before
        tapHomeRow(tabs, "Design");
        Design design = next(tabs, Design.class);
        tap(design, R.id.uploadButton);
        // Nothing has been picked yet, so upload writes no images/main document.
        assertTrue(LocalStore.read(event(tabs) + "/images/main") == null);

        shadowOf(design.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        tap(design, R.id.galleryButton);
        Intent pick = shadowOf(design).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the test picture as the pick result.
        shadowOf(design).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(design)));
        idle();
        tap(design, R.id.uploadButton);
        String image = LocalStore.read(event(tabs) + "/images/main").get("image").toString();
        assertTrue(new File(Uri.parse(image).getPath()).isFile());
        // substring(7) drops the first seven characters of the event path; the stored file path
        // repeats the rest under /events/.
        assertTrue(image.endsWith("/events/" + event(tabs).substring(7) + "/images/main.jpg"));
        // Once a main photo exists the home screen hides its photo button.
        assertEquals(View.GONE, homeView(tabs).findViewById(R.id.photoButton).getVisibility());

        RecyclerView swatches = layout(design.findViewById(R.id.listView));
        // Swatch 8 is the invitation background colour, as the id check below confirms.
        swatches.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.colorButton).performClick();
        ColorPickerView picker = design.findViewById(R.id.colorPickerView);
        // 0xff336699 is stored as "336699": the alpha byte is dropped and the RGB part kept as six
        // hex digits.
        picker.setColor(0xff336699, true);
        // The screen's own colour button, below the picker (each swatch's button has the same id).
        ViewGroup form = (ViewGroup) picker.getParent();
        form.getChildAt(form.indexOfChild(picker) + 1).performClick();
        tap(design, R.id.saveButton);
        List<Map<String, Object>> colors = (List<Map<String, Object>>) profile(tabs).get("colors");
        assertEquals("invitationBackgroundColor", colors.get(8).get("id"));
        assertEquals("336699", colors.get(8).get("color"));
        // The invitation stored earlier receives the same colour under the swatch id.
        assertEquals("336699", LocalStore.read(event(tabs) + "/details/invitation").get("invitationBackgroundColor"));
    }

    /**
     * Turns suggestions and notifications off and saves, then turns notifications back on through
     * the battery-exemption prompt. Finally it opens the support mail chooser.
     */
    @Test
    public void settingsSaveTheChoicesAskForBatteryExemptionAndWriteToSupport() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        Tabs tabs = home();
        tapHomeRow(tabs, "Settings");
        Preferences settings = next(tabs, Preferences.class);
        tap(settings, R.id.suggestionsButton);
        tap(settings, R.id.notificationsButton);
        tap(settings, R.id.backButton);
        assertFalse("unsaved changes ask before leaving", settings.isFinishing());
        tap(settings, R.id.saveButton);
        assertEquals("disabled", new CommonUtils().getEventString("suggestionsEnabled", settings));
        assertEquals("disabled", new CommonUtils().getEventString("notificationsEnabled", settings));

        // Turning notifications back on first asks for the battery exemption. The value becomes
        // "enabled" only after the power manager reports the exemption and the result comes back.
        tap(settings, R.id.notificationsButton);
        Intent prompt = shadowOf(settings).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        shadowOf((PowerManager) settings.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(settings.getPackageName(), true);
        shadowOf(settings).receiveResult(prompt, Activity.RESULT_OK, null);
        idle();
        assertEquals("enabled", new CommonUtils().getEventString("notificationsEnabled", settings));

        tap(settings, R.id.supportButton);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The support mail is an ACTION_SENDTO intent wrapped in a chooser.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /**
     * Exports the guest list to .xlsx and checks the file's cells. It then shares and deletes the
     * file, and checks that ten stored exports block a new one.
     */
    @Test
    public void exportWritesTheGuestsListsSharesAndDeletesTheFile() throws Exception {
        Tabs tabs = home();
        // Stored as Bob then anna, but the file lists anna first, so the export sorts names
        // without regard to case.
        store(tabs, "guests/list", guest("Bob", 1, 0, "confirmed", null), guest("anna", 2, 1, "none", null));
        // Reached through the paid path: the purchase, then the app's own subscription check.
        Export export = openExport(tabs);
        export(export, 0, 0);
        RecyclerView list = layout(export.findViewById(R.id.listView));
        // Row 0 is the header holding the export button; row 1 is the new file.
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(tabs.getString(R.string.Guests) + " (.xlsx)", ((TextView) row.findViewById(R.id.title)).getText().toString());
        String link = exports(tabs).get(0).get("file").toString();
        assertTrue(link.contains("/export/" + event(tabs).substring(7) + "/guests-"));
        // A null table comes out as an empty cell; numbers are compared as the rounded text read()
        // gives them.
        assertEquals(Arrays.asList(Arrays.asList("Name", "Guests", "Kids", "Status", "Table"),
                Arrays.asList("anna", "2", "1", "none", ""), Arrays.asList("Bob", "1", "0", "confirmed", "")), read(link));

        row.findViewById(R.id.actionButton).performClick();
        idle();
        // Item 0 of the action menu shares the file link as plain text.
        choose(0);
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        row.findViewById(R.id.actionButton).performClick();
        idle();
        // Item 1 asks to delete and item 0 of the follow-up confirms; the entry, the file and its
        // row all go.
        choose(1);
        choose(0);
        assertTrue(exports(tabs).isEmpty());
        assertFalse(new File(Uri.parse(link).getPath()).exists());
        assertEquals(1, layout(export.findViewById(R.id.listView)).getAdapter().getItemCount());

        // Ten stored entries, all pointing at the deleted link, fill the export list.
        List<Map<String, Object>> ten = new ArrayList<>();
        for (int k = 0; k < 10; k++) {
            ten.add(exported(link));
        }
        store(tabs, "export/list", ten.toArray(new Map[0]));
        layout(export.findViewById(R.id.listView)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.exportButton).performClick();
        idle();
        assertEquals(tabs.getString(R.string.Too_many_exports__Please__delete_some_exports_in_order_to_create_new_ones_), toast());
        // The refused export leaves the list at ten entries.
        assertEquals(10, exports(tabs).size());
    }

    /**
     * Seeds guests, tables, a timeline and a playlist, then checks the exported cells for each
     * list type, switching between .xlsx and .docx.
     */
    @Test
    public void exportedRowsMatchTheTablesTimelineAndPlaylistInBothFormats() throws Exception {
        Tabs tabs = home();
        // Guests point at tables by id; the guests export shows the table title instead, so Anna's
        // "t1" becomes "Friends".
        store(tabs, "guests/list", guest("Bob", 1, 0, "confirmed", "t2"), guest("Anna", 2, 1, "confirmed", "t1"),
                guest("Carl", 0, 0, "none", "t1"));
        store(tabs, "guests/tables", table("t2", 2, "Family", "8"), table("t1", 1, "Friends", "10"));
        store(tabs, "timeline/list", moment("Dinner", 19, "Main hall"), moment("Ceremony", 15, ""));
        store(tabs, "playlist/list", track("First dance", "Anna Band", 1), track("Party", "DJ Ben", 2));
        Export export = openExport(tabs);

        export(export, 0, 1);
        assertEquals(Arrays.asList("Anna", "2", "1", "confirmed", "Friends"), read(exportedFile(tabs, "guests")).get(1));
        export(export, 1, 0);
        // Table rows follow the table number, not the stored order. Each lists its guests' names
        // joined by ", ": t1 holds Anna and Carl.
        assertEquals(Arrays.asList(Arrays.asList("Number", "Table", "Seats", "Guests"), Arrays.asList("1", "Friends", "10", "Anna, Carl"),
                Arrays.asList("2", "Family", "8", "Bob")), read(exportedFile(tabs, "tables")));
        export(export, 2, 1);
        // Moments are stored Dinner first but exported by time: Ceremony at 15:00, then Dinner at
        // 19:00.
        assertEquals(Arrays.asList(Arrays.asList("Time", "Event", "Notes", "Timeline"), Arrays.asList("15:00", "Ceremony", "", "1"),
                Arrays.asList("19:00", "Dinner", "Main hall", "1")), read(exportedFile(tabs, "timeline")));
        export(export, 3, 0);
        assertEquals(Arrays.asList(Arrays.asList("Track", "Artist", "Playlist"), Arrays.asList("First dance", "Anna Band", "1"),
                Arrays.asList("Party", "DJ Ben", "2")), read(exportedFile(tabs, "playlist")));
        // One header row plus the four files made above.
        assertEquals(5, layout(export.findViewById(R.id.listView)).getAdapter().getItemCount());
    }

    /**
     * A viewer entering with the viewer password gets an error toast on export and adds nothing to
     * the list. An action tap on an existing export opens no dialog.
     */
    @Test
    public void viewersCanNeitherExportNorShareOrDeleteExports() {
        Tabs tabs = home();
        store(tabs, "export/list", exported("file:///exports/export/guests-1.xlsx")); // made by the owner
        // The viewer password is read from the owner's Invite screen and used to enter the event.
        Tabs viewer = enter(tabs, password(tabs, R.id.viewerPassword));
        // A viewer's own phone: the subscription gate is only for events created on the install.
        tapHomeRow(viewer, viewer.getString(R.string.Export_data));
        Export export = next(viewer, Export.class);
        export(export, 0, 0);
        assertEquals(export.getString(R.string.An_error_has_occurred), toast());
        assertEquals(1, exports(viewer).size());

        // Cleared so that the null check below only sees a dialog opened by this tap.
        ShadowAlertDialog.reset();
        layout(export.findViewById(R.id.listView)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.actionButton).performClick();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The first tap on the row lands on Paywall; after the purchase, a second tap on the same row
     * reaches Export.
     */
    private static Export openExport(Tabs tabs) {
        tapHomeRow(tabs, tabs.getString(R.string.Export_data));
        d.a.a.a.a.i.recordPurchaseForTests("wedding.planner.plus");
        next(tabs, Paywall.class);
        tapHomeRow(tabs, tabs.getString(R.string.Export_data));
        return next(tabs, Export.class);
    }

    /** Header, list type (0 guests, 1 tables, 2 timeline, 3 playlist), format (0 xlsx, 1 docx). */
    private static void export(Export export, int type, int format) {
        layout(export.findViewById(R.id.listView)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.exportButton).performClick();
        idle();
        choose(type);
        choose(format);
    }

    /** The cells of the exported file's first sheet or table, as text. */
    private static List<List<String>> read(String link) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(Uri.parse(link).getPath())) {
            if (link.endsWith(".xlsx")) {
                for (Row row : new XSSFWorkbook(in).getSheetAt(0)) {
                    List<String> cells = new ArrayList<>();
                    for (Cell cell : row) {
                        // Numeric cells are rounded to whole numbers, so 2.0 reads as "2" and
                        // compares equal to text cells.
                        cells.add(cell.getCellType() == CellType.NUMERIC ? String.valueOf(Math.round(cell.getNumericCellValue())) : cell.getStringCellValue());
                    }
                    rows.add(cells);
                }
            } else {
                // Word files are read from their first table, one string per cell.
                for (XWPFTableRow row : new XWPFDocument(in).getTables().get(0).getRows()) {
                    List<String> cells = new ArrayList<>();
                    for (XWPFTableCell cell : row.getTableCells()) {
                        cells.add(cell.getText());
                    }
                    rows.add(cells);
                }
            }
        }
        return rows;
    }

    /**
     * The current event's export entries, taken from the "list" field of its export/list document.
     */
    private static List<Map<String, Object>> exports(Activity activity) {
        return (List<Map<String, Object>>) LocalStore.read(event(activity) + "/export/list").get("list");
    }

    /**
     * The file link of the first export of this type; fails the test when there is none.
     */
    private static String exportedFile(Activity activity, String type) {
        for (Map<String, Object> entry : exports(activity)) {
            if (entry.get("type").equals(type)) {
                return entry.get("file").toString();
            }
        }
        throw new AssertionError("no export of " + type);
    }

    /**
     * An export entry shaped like the ones the app stores: a guests .xlsx dated now and pointing
     * at link.
     */
    private static Map<String, Object> exported(String link) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", "guests");
        entry.put("format", "xlsx");
        entry.put("date", Timestamp.now());
        entry.put("file", link);
        return entry;
    }

    /**
     * Replaces the document's "list" with the items, held in a mutable list, then calls idle().
     */
    private static void store(Activity activity, String doc, Map<String, Object>... items) {
        Map<String, Object> list = new HashMap<>();
        list.put("list", new ArrayList<>(Arrays.asList(items)));
        LocalStore.write(event(activity) + "/" + doc, list, false);
        idle();
    }

    /**
     * The id is the lower-cased name, so "Bob" gets "bob". Companions go under "guests", and a
     * null table stays null.
     */
    private static Map<String, Object> guest(String name, int companions, int kids, String status, String table) {
        Map<String, Object> guest = new HashMap<>();
        guest.put("id", name.toLowerCase());
        guest.put("name", name);
        guest.put("guests", companions);
        guest.put("kids", kids);
        guest.put("status", status);
        guest.put("table", table);
        return guest;
    }

    /**
     * Size is text and the shape is always circle; number sets the export order, as the tables
     * check shows.
     */
    private static Map<String, Object> table(String id, int number, String title, String size) {
        Map<String, Object> table = new HashMap<>();
        table.put("id", id);
        table.put("number", number);
        table.put("title", title);
        table.put("size", size);
        table.put("shape", "circle");
        return table;
    }

    /**
     * Dated a year ahead at hour:00, with the same time as text in dateTimezone (15 gives
     * "15:00"); every moment belongs to timeline 1.
     */
    private static Map<String, Object> moment(String title, int hour, String notes) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.YEAR, 1);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 0);
        Map<String, Object> moment = new HashMap<>();
        moment.put("id", title.toLowerCase());
        moment.put("title", title);
        moment.put("notes", notes);
        moment.put("date", new Timestamp(at.getTime()));
        moment.put("dateTimezone", String.format(Locale.ENGLISH, "%02d:00", hour));
        moment.put("timeline", 1);
        return moment;
    }

    /**
     * A track in the given playlist; its id is the lower-cased title.
     */
    private static Map<String, Object> track(String title, String artist, int playlist) {
        Map<String, Object> track = new HashMap<>();
        track.put("id", title.toLowerCase());
        track.put("track", title);
        track.put("artist", artist);
        track.put("playlist", playlist);
        return track;
    }


    /**
     * Opens the Invite screen and returns the text of the password view with the given id.
     */
    private static String password(Tabs tabs, int id) {
        tapHomeRow(tabs, "Invite");
        return ((TextView) next(tabs, Passwords.class).findViewById(id)).getText().toString();
    }



    /**
     * Taps the field, then clicks item index in the list of the AppCompat AlertDialog that the tap
     * opens.
     */
    private static void pick(Activity activity, int id, int index) {
        tap(activity, id);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    /**
     * The view of the fragment tagged "Home" in the tabs.
     */
    private static View homeView(Tabs tabs) {
        return tabs.getSupportFragmentManager().findFragmentByTag("Home").getView();
    }

    /**
     * A RecyclerView binds rows only after measure and layout. A width of 1080 and a height of up
     * to 20000 let every row here get a view holder, so findViewHolderForAdapterPosition finds it.
     */
    private static RecyclerView layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        idle();
        return rv;
    }


    // ---- helpers ----

    private static String eventString(Activity activity, String key) {
        // Per-event keys end with the event number, so "currencyCode" is looked up as currencyCode
        // plus that number in "profile".
        return activity.getSharedPreferences("profile", 0).getString(key + eventNumber(activity), null);
    }

    /**
     * The event's details/profile document.
     */
    private static Map<String, Object> profile(Activity activity) {
        return LocalStore.read(event(activity) + "/details/profile");
    }

}
