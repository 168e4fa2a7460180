/*
 * Tests the payment list tab, its budget header and the Payment screen, starting from a fresh
 * event made by createEvent(). Payments are mostly written straight into LocalStore by
 * writePayment() under the event's payments path. The list is then reached by selecting the bottom
 * navigation tab in paymentsTab() and read back row by row through rows(). Actions use helpers
 * shared from TasksTest, and results are checked both on screen and in the stored documents. Lists
 * are laid out again after each change because their rows are rebound.
 */
package com.mivedor.wedding.planner.organizer;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.wedding.planner.organizer.Categories.Category;
import com.mivedor.wedding.planner.organizer.Payments.Payment;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.mivedor.wedding.planner.organizer.TasksTest.choose;
import static com.mivedor.wedding.planner.organizer.TasksTest.date;
import static com.mivedor.wedding.planner.organizer.TasksTest.drain;
import static com.mivedor.wedding.planner.organizer.TasksTest.enterAs;
import static com.mivedor.wedding.planner.organizer.TasksTest.laidOut;
import static com.mivedor.wedding.planner.organizer.TasksTest.list;
import static com.mivedor.wedding.planner.organizer.TasksTest.month;
import static com.mivedor.wedding.planner.organizer.TasksTest.row;
import static com.mivedor.wedding.planner.organizer.TasksTest.tapDone;
import static com.mivedor.wedding.planner.organizer.TasksTest.tapIn;
import static com.mivedor.wedding.planner.organizer.TasksTest.toast;
import static com.mivedor.wedding.planner.organizer.TasksTest.type;
import static com.mivedor.wedding.planner.organizer.TasksTest.viewIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment list with its budget bar and the payment screen, from the app's start. */
public class PaymentsTest extends AppTest {

    @Test
    public void paymentListGroupsPaymentsByDateAndMarksThemPaidAndUnpaid() {
        // clearStartingItems removes what a new event starts with, so only the payments written
        // here appear.
        Tabs tabs = createEvent();
        clearStartingItems(tabs);
        String event = event(tabs);
        // The payments are written out of date order; the list sorts them by date.
        writePayment(event, "dress", "Dress", date(2, 5, 12), 1500, 0, "other");
        writePayment(event, "band", "Band", date(1, 9, 12), 1234.56, 0, "music");
        writePayment(event, "venue", "Venue deposit", date(1, 3, 10), 2000, 500, "venue");

        RecyclerView list = paymentsTab(tabs);
        // Venue deposit and Band share the month heading of date(1, 3, 10), but each has its own
        // day row.
        assertEquals(Arrays.asList("header", month(date(1, 3, 10)), "day", "Venue deposit", "day", "Band",
                month(date(2, 5, 12)), "day", "Dress"), rows(list));

        // The category button toggles paid: on the unpaid Band it sets paid to the full 1234.56
        // and wasPaid to true.
        row(list, "Band").findViewById(R.id.categoryButton).performClick();
        idle();
        assertEquals(1234.56, LocalStore.read(event + "/payments/band").get("paid"));
        assertEquals(true, LocalStore.read(event + "/payments/band").get("wasPaid"));
        // The list is laid out again because the rows were rebound; a second tap sets paid back to
        // zero.
        row(laidOut(list), "Band").findViewById(R.id.categoryButton).performClick();
        idle();
        // Zero is read through Number, so the check holds whether it comes back as an integer or a
        // double.
        assertEquals(0.0, ((Number) LocalStore.read(event + "/payments/band").get("paid")).doubleValue(), 0);
        assertEquals(false, LocalStore.read(event + "/payments/band").get("wasPaid"));

        // Hidden paid payments leave the headings of the shown ones in place.
        row(laidOut(list), "Venue deposit").findViewById(R.id.categoryButton).performClick();
        idle();
        // Venue deposit was just marked paid; the header's paid-bills button hides paid payments,
        // removing its rows while the first month heading stays, now shown through Band's date.
        laidOut(list).getChildAt(0).findViewById(R.id.paidBillsButton).performClick();
        idle();
        assertEquals(Arrays.asList("header", month(date(1, 9, 12)), "day", "Band",
                month(date(2, 5, 12)), "day", "Dress"), rows(laidOut(list)));
    }

    @Test
    public void budgetBarSumsPaidAndScheduledPaymentsAgainstTheProfileBudget() {
        Tabs tabs = createEvent();
        clearStartingItems(tabs);
        String event = event(tabs);
        // The profile is merged, so its currency stays in place for the next line to read.
        setProfile(event, 10000.0, 40.0);
        writePayment(event, "venue", "Venue", date(1, 3, 10), 1000, 1000, "venue");
        writePayment(event, "band", "Band", date(1, 9, 12), 2000, 500, "music");
        writePayment(event, "dress", "Dress", date(2, 5, 12), 3000, 0, "other");
        // The symbol is the part after ':' in the second ';'-separated field of the currency
        // string.
        String symbol = LocalStore.read(event + "/details/profile").get("currency").toString().split(";")[1].split(":")[1];

        // Paid 1,000 + 500 of the budget 10,000; scheduled 1,500 + 3,000; 6,000 for 40 guests.
        View header = paymentsTab(tabs).getChildAt(0);
        // 15% is 1,500 paid over the 10,000 budget; the 8,500 available is 10,000 minus 1,500, and
        // the 150 per guest is 6,000 divided by 40.
        assertEquals("15%", text(header, R.id.percentTitle));
        assertEquals(tabs.getString(R.string.budget_available_1) + symbol + "8,500" + tabs.getString(R.string.budget_available_2)
                + symbol + "1,500" + tabs.getString(R.string.budget_available_3), text(header, R.id.progressTitle));
        assertEquals(symbol + "4,500", text(header, R.id.totalPaymentsTitle));
        assertEquals(tabs.getString(R.string.Scheduled_payments_), text(header, R.id.totalPaymentsLabel));
        assertEquals(symbol + "150", text(header, R.id.perGuestTitle));

        // A budget of 5,000 is exceeded by the 6,000 planned.
        setProfile(event, 5000.0, 40.0);
        // The header is rebuilt from the new profile, so the list is laid out again before row 0
        // is read.
        header = laidOut(list(tabs, "Payments")).getChildAt(0);
        // 1,500 of 5,000 is 30% and 3,500 remains; since 6,000 is more than 5,000, the scheduled
        // label gains the lowercased warning in parentheses.
        assertEquals("30%", text(header, R.id.percentTitle));
        assertEquals(tabs.getString(R.string.budget_available_1) + symbol + "3,500" + tabs.getString(R.string.budget_available_2)
                + symbol + "1,500" + tabs.getString(R.string.budget_available_3), text(header, R.id.progressTitle));
        assertEquals(tabs.getString(R.string.Scheduled_payments_) + "(" + tabs.getString(R.string.The_budget_will_be_exceeded).toLowerCase() + ")",
                text(header, R.id.totalPaymentsLabel));
    }

    @Test
    public void paymentScreenAddsEditsMarksPaidAndDeletesAPaymentAndRefusesNoTitleOrAmount() {
        Tabs tabs = createEvent();
        clearStartingItems(tabs);
        String event = event(tabs);
        paymentsTab(tabs);
        tapIn(tabs, "Payments", R.id.addButton);
        Payment payment = next(tabs, Payment.class);

        type(payment, R.id.titleEditText, "Florist");
        // A title with no amount is refused: nothing is stored and the amount label turns the
        // asserted colour.
        tapDone(payment);
        assertEquals(0, LocalStore.list(event + "/payments").size());
        assertEquals(Color.argb(255, 251, 0, 73), ((TextView) payment.findViewById(R.id.payTitle)).getCurrentTextColor());
        // An amount with no title is refused the same way, and the title label takes that colour.
        type(payment, R.id.titleEditText, "");
        type(payment, R.id.payEditText, "1500");
        tapDone(payment);
        assertEquals(0, LocalStore.list(event + "/payments").size());
        assertEquals(Color.argb(255, 251, 0, 73), ((TextView) payment.findViewById(R.id.titleLabel)).getCurrentTextColor());

        type(payment, R.id.titleEditText, "Florist");
        type(payment, R.id.paidEditText, "500");
        tap(payment, R.id.categoryLayout);
        RecyclerView picker = laidOut(payment.findViewById(R.id.listView));
        // The picker's last row holds the add button, which opens the Category screen; it is
        // closed without saving before Catering is chosen.
        picker.getChildAt(picker.getChildCount() - 1).findViewById(R.id.addButton).performClick();
        next(payment, Category.class).finish();
        row(picker, "Catering").performClick();
        idle();
        type(payment, R.id.notesEditText, "Roses and peonies");
        // Saved with paid 500 below the 1,500 amount, so wasPaid is false; the new payment also
        // shows on the Home list.
        tapDone(payment);
        assertTrue(payment.isFinishing());
        List<String> ids = LocalStore.list(event + "/payments");
        assertEquals(1, ids.size());
        Map<String, Object> saved = LocalStore.read(event + "/payments/" + ids.get(0));
        assertEquals("Florist", saved.get("title"));
        assertEquals(1500.0, ((Number) saved.get("pay")).doubleValue(), 0);
        assertEquals(500.0, ((Number) saved.get("paid")).doubleValue(), 0);
        assertEquals(false, saved.get("wasPaid"));
        assertEquals("catering", saved.get("categoryId"));
        assertEquals("Roses and peonies", saved.get("notes"));
        assertNotNull(row(laidOut(list(tabs, "Home")), "Florist"));

        row(laidOut(list(tabs, "Payments")), "Florist").performClick();
        payment = next(tabs, Payment.class);
        // Done on the reopened payment records it as paid in full: paid becomes the 1,500 amount
        // and wasPaid true.
        tapDone(payment);
        assertEquals(1500.0, ((Number) LocalStore.read(event + "/payments/" + ids.get(0)).get("paid")).doubleValue(), 0);
        assertEquals(true, LocalStore.read(event + "/payments/" + ids.get(0)).get("wasPaid"));
        // A changed title is saved in place, with the Successfully toast.
        type(payment, R.id.titleEditText, "Florist deposit");
        tapDone(payment);
        assertEquals(payment.getString(R.string.Successfully), toast());
        assertEquals("Florist deposit", LocalStore.read(event + "/payments/" + ids.get(0)).get("title"));

        // The owner sees the delete button; option 0 confirms, the document is removed and the
        // screen closes.
        assertTrue(payment.findViewById(R.id.deleteButton).isShown());
        tap(payment, R.id.deleteButton);
        choose(0);
        assertNull(LocalStore.read(event + "/payments/" + ids.get(0)));
        assertTrue(payment.isFinishing());
    }

    @Test
    public void theFourHundredthPaymentIsRefusedWithAnAlert() {
        Tabs tabs = createEvent();
        clearStartingItems(tabs);
        String event = event(tabs);
        // Writes 399 payments one minute apart; with that many, add still opens the Payment
        // screen, which is closed at once.
        for (int i = 0; i < 399; i++) {
            writePayment(event, "payment" + i, "Payment " + i, new Date(date(1, 3, 10).getTime() + i * 60000L), 10, 0, "other");
        }
        paymentsTab(tabs);
        drain(tabs);
        tapIn(tabs, "Payments", R.id.addButton);
        next(tabs, Payment.class).finish();

        // The 400th stored payment makes add start nothing and show the two-line toast instead.
        writePayment(event, "payment399", "Payment 399", date(1, 4, 10), 10, 0, "other");
        idle();
        drain(tabs);
        tapIn(tabs, "Payments", R.id.addButton);
        assertNull(shadowOf(tabs).getNextStartedActivity());
        assertEquals(tabs.getString(R.string.You_have_too_many_payments_) + "\n"
                + tabs.getString(R.string.Delete_the_old_ones_to_add_the_new_ones_payments), toast());
    }

    @Test
    public void onlyTheOwnerDeletesPaymentsAndViewersNeitherAddNorEditThem() {
        Tabs tabs = createEvent();
        // Starting items are kept here, so rows are found by title.
        String event = event(tabs);
        writePayment(event, "venue", "Venue deposit", date(1, 3, 10), 2000, 0, "venue");
        writePayment(event, "band", "Band", date(1, 9, 12), 900, 0, "music");

        RecyclerView list = paymentsTab(tabs);
        assertEquals(View.VISIBLE, viewIn(tabs, "Payments", R.id.deleteButton).getVisibility());
        // In delete mode, the owner's forward icon on a row removes the payment without a dialog.
        tapIn(tabs, "Payments", R.id.deleteButton);
        row(laidOut(list), "Band").findViewById(R.id.forward).performClick();
        idle();
        assertNull(LocalStore.read(event + "/payments/band"));

        // An assistant may add but not delete, both in the list and on the Payment screen.
        Tabs assistant = enterAs(tabs, "assistant");
        list = paymentsTab(assistant);
        assertEquals(View.VISIBLE, viewIn(assistant, "Payments", R.id.addButton).getVisibility());
        assertEquals(View.INVISIBLE, viewIn(assistant, "Payments", R.id.deleteButton).getVisibility());
        drain(assistant);
        row(list, "Venue deposit").performClick();
        Payment payment = next(assistant, Payment.class);
        assertFalse(payment.findViewById(R.id.deleteButton).isShown());
        payment.finish();

        // A viewer has neither button; tapping a row opens nothing, and the category button leaves
        // paid at the 0 written as an int, read back as 0L.
        Tabs viewer = enterAs(assistant, "viewer");
        list = paymentsTab(viewer);
        drain(viewer);
        assertEquals(View.INVISIBLE, viewIn(viewer, "Payments", R.id.addButton).getVisibility());
        assertEquals(View.INVISIBLE, viewIn(viewer, "Payments", R.id.deleteButton).getVisibility());
        row(list, "Venue deposit").performClick();
        row(list, "Venue deposit").findViewById(R.id.categoryButton).performClick();
        idle();
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals(0L, LocalStore.read(event + "/payments/venue").get("paid"));
    }

    // --- steps shared by the tests ---

    private static void writePayment(String event, String id, String title, Date date, double pay, int paid, String categoryId) {
        // Writes a payment document directly, with completed set to the same date. wasPaid is true
        // only when pay equals paid: 1000 and 1000 gives true, 2000 and 500 gives false.
        Map<String, Object> payment = new HashMap<>();
        payment.put("title", title);
        payment.put("date", new Timestamp(date));
        payment.put("completed", new Timestamp(date));
        payment.put("pay", pay);
        payment.put("paid", paid);
        payment.put("wasPaid", pay == paid);
        payment.put("categoryId", categoryId);
        payment.put("vendorId", "none");
        payment.put("referencedShoppingItem", "");
        payment.put("notes", "");
        LocalStore.write(event + "/payments/" + id, payment, false);
    }

    /** The profile's budget and guests, as the Profile screen saves them. */
    private static void setProfile(String event, double budget, double guests) {
        Map<String, Object> profile = new HashMap<>();
        profile.put("budget", budget);
        profile.put("guests", guests);
        LocalStore.write(event + "/details/profile", profile, true);
        // idle() lets the open list pick up the new profile before the test reads the header.
        idle();
    }

    private static RecyclerView paymentsTab(Tabs tabs) {
        ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.payments);
        // idle() lets the tab switch finish before the Payments list is laid out.
        idle();
        return laidOut(list(tabs, "Payments"));
    }

    /** Each row of the payment list: "header", a month title, "day" for a date row, or the payment's title. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The view type at adapter position i matches child i only while the list is
            // unscrolled and every row is attached.
            int type = list.getAdapter().getItemViewType(i);
            rows.add(type == 5 ? "header" : type == 2 ? "day" : text(list.getChildAt(i), R.id.title));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
