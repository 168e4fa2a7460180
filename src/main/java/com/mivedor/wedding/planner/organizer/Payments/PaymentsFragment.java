/*
 * Shows an event's payments as a list fed by three live Firestore listeners, on the event's
 * payments, categories and profile, and each of them rebuilds the list through refreshList.
 * loadData attaches the listeners once per view, when onResume finds the event's "init" value set
 * to 1. onDestroyView removes them and resets the initialized flag and the adapter, so the next
 * view starts from scratch. refreshList turns the payments and categories lists into typed rows
 * (header, month, day and category titles, payments) and hands them to PaymentsAdapter. Each
 * payments snapshot also schedules or cancels a reminder for every payment.
 */
package com.mivedor.wedding.planner.organizer.Payments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PaymentsFragment extends Fragment {

    String logTag = "Payments";
    CommonUtils helper = new CommonUtils();
    SharedPreferences profilePrefs;
    int userId = 0;

    LinearLayoutManager layoutManager;
    SimpleDateFormat monthFormat;
    NumberFormat numberFormat;
    String eventNumber;
    String currency = "";

    FirebaseFirestore firestore;

    /**
     * The registrations are kept so onDestroyView can detach every listener when the view goes
     * away.
     */
    ListenerRegistration categoriesListener, paymentsListener, profileListener;

    private FirebaseAnalytics analytics;

    RecyclerView paymentList;
    ProgressBar loadingBar;
    ImageView emptyImage;
    TextView emptyLabel;
    Button emptyButton;
    PaymentsAdapter adapter;
    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton deleteButton, addButton;
    /**
     * Each snapshot replaces these lists with new ones. A payment map holds the Firestore fields
     * plus "id", with "date" (and "completed" when present) converted to Date.
     */
    List<Map<String, Object>> categories = new ArrayList<>(), payments = new ArrayList<>();
    /**
     * The last list built by refreshList and handed to the adapter. It holds title rows with a
     * "type" key and the payment maps themselves.
     */
    List<HashMap<String, Object>> rows = new ArrayList<>();

    String currencyCode = "", currencySymbol = "$";
    /**
     * showPaid false hides fully paid payments in refreshList. deleteMode is flipped by the delete
     * button, which then rebuilds the list.
     */
    Boolean showPaid = true, deleteMode = false;
    /**
     * Profile values at or below zero are replaced by these floors (0.01 budget, 1 guest).
     * sortMode 0 groups rows by month and day, and any other value groups them by category.
     */
    double budget = 0.01;
    int guestCount = 1, sortMode = 0;

    public PaymentsFragment() {
        this.layoutManager = new LinearLayoutManager(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Guards loadData so the listeners are attached only once per view. onDestroyView resets it.
     */
    Boolean initialized = false;
    @Override
    public void onResume() {
        super.onResume();

        // Data loads only once the event's "init" value is 1. Until then each resume checks again.
        if (!initialized) {
            if (helper.getEventInt("init", getActivity()) == 1) {
                initialized = true;
                loadData();
            }
        }
        // The cast assumes the host activity is Tabs.
        helper.styleBottomNav(((Tabs) getActivity()).bottomNavigation, getActivity());
    }

    /**
     * Caps the list at 400 payments. With 399 stored the Payment screen opens, while at 400 or
     * more, or with a null list, a toast asks the user to delete old ones.
     */
    public void addPayment() {
        if (payments == null || payments.size() >= 400) {
            helper.showAlertToast(getActivity().getString(R.string.You_have_too_many_payments_) + "\n" + getActivity().getString(R.string.Delete_the_old_ones_to_add_the_new_ones_payments), getActivity());
        } else {
            helper.openActivityByName("Payments", "Payment", getActivity());
        }
    }

    // Returns false when the category has an unpaid payment whose day has already passed.
    public Boolean hasOverduePayments(String categoryId) {
        Date currentDate = new Date();
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(currentDate);
        Calendar paymentCal = Calendar.getInstance();

        // Iterates a copy of the current payments list.
        List<Map<String, Object>> payments2check = new ArrayList<>();
        payments2check.addAll(payments);
        for (int i = 0; i < payments2check.size(); i++) {
            // Only maps without a "type" key are treated as payments.
            if (payments2check.get(i).get("type") == null) {
                if (payments2check.get(i).get("categoryId").toString().equals(categoryId)) {
                    // A payment is unpaid when "paid" is missing or below "pay", both parsed as
                    // floats. For example paid 50 against pay 120 is unpaid.
                    if (payments2check.get(i).get("paid") == null ||
                            (Float.parseFloat(payments2check.get(i).get("paid").toString()) < Float.parseFloat(payments2check.get(i).get("pay").toString()))) {
                        Date paymentDate = (Date) payments2check.get(i).get("date");
                        paymentCal.setTime(paymentDate);
                        // The day of year must differ from today's and the time must be in the
                        // past. A payment at 09:00 on the current day, checked at 15:00, is
                        // therefore not overdue.
                        if ((currentCal.get(Calendar.DAY_OF_YEAR) != paymentCal.get(Calendar.DAY_OF_YEAR)) && (currentDate.getTime() > paymentDate.getTime())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    // Returns false when a listed payment in the same day (or month) as the given date is not fully paid.
    public Boolean hasUnpaidInPeriod(Date date, String period) {
        Calendar dateCal = Calendar.getInstance();
        Calendar paymentCal = Calendar.getInstance();
        // Reads the built rows. Title rows carry a "type", so only payment rows are checked.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).get("type") == null) {
                // "day" matches day of year and year, and any other period matches month and year.
                // With 5 March and "month", any unpaid row in that March returns false.
                if (period.equals("day")) {
                    dateCal.setTime(date);
                    paymentCal.setTime((Date) rows.get(i).get("date"));
                    if ((dateCal.get(Calendar.DAY_OF_YEAR) == paymentCal.get(Calendar.DAY_OF_YEAR)) && (dateCal.get(Calendar.YEAR) == paymentCal.get(Calendar.YEAR))) {
                        if (rows.get(i).get("paid") == null ||
                                (Float.parseFloat(rows.get(i).get("paid").toString()) < Float.parseFloat(rows.get(i).get("pay").toString()))) {
                            return false;
                        }
                    }
                } else {
                    dateCal.setTime(date);
                    paymentCal.setTime((Date) rows.get(i).get("date"));
                    if ((dateCal.get(Calendar.MONTH) == paymentCal.get(Calendar.MONTH)) && (dateCal.get(Calendar.YEAR) == paymentCal.get(Calendar.YEAR))) {
                        if (rows.get(i).get("paid") == null ||
                                (Float.parseFloat(rows.get(i).get("paid").toString()) < Float.parseFloat(rows.get(i).get("pay").toString()))) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Starts from the "other" icon and color 93A1FF. The first category whose id matches
     * overwrites both, and with no match or null categories the defaults are returned.
     */
    public Map<String, Object> getCategoryStyle(String categoryId) {
        Map<String, Object> data = new HashMap<>();
        data.put("icon", "other");
        data.put("color", "93A1FF");
        if (categories == null) {
            return data;
        }
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).get("id").equals(categoryId)) {
                data.put("icon", categories.get(i).get("icon"));
                data.put("color", categories.get(i).get("color"));
                break;
            }
        }
        return data;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // "LLLL" gives the standalone full month name in the app's language, used for month title
        // rows.
        monthFormat = new SimpleDateFormat("LLLL", new Locale(helper.getLanguage(getActivity())));

        navigationLayout = view.findViewById(R.id.navigation);
        navigationTitle = view.findViewById(R.id.navigationTitle);
        deleteButton = view.findViewById(R.id.deleteButton);
        // Flips deleteMode and redraws the list with the new state.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!deleteMode) {
                    deleteMode = true;
                } else {
                    deleteMode = false;
                }
                refreshList();
            }
        });
        addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPayment();
            }
        });

        paymentList = view.findViewById(R.id.listView);
        paymentList.setHasFixedSize(true);
        paymentList.setVerticalScrollBarEnabled(true);
        // A new layout manager is built for each view, using the attached activity.
        this.layoutManager = new LinearLayoutManager(getActivity());
        paymentList.setLayoutManager(this.layoutManager);
        loadingBar = view.findViewById(R.id.loadingPB);
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 255, 45, 85), PorterDuff.Mode.MULTIPLY);
        // The spinner stays visible until refreshList has data to show or finds no payments.
        loadingBar.setVisibility(View.VISIBLE);

        emptyImage = view.findViewById(R.id.emptyImageView);
        emptyLabel = view.findViewById(R.id.emptyLabel);
        emptyButton = view.findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPayment();
            }
        });

        helper.setupNavBar(navigationLayout, navigationTitle, deleteButton, addButton, null, "edit", getActivity());
        navigationTitle.setText(R.string.Payments);
    }

    public void loadData() {
        // Only ever turns showPaid off. It starts as true and nothing shown here sets it back.
        if (!profilePrefs.getBoolean("showPaidBills", true)) {
            showPaid = false;
        }

        // Month titles are formatted in the device's current time zone.
        monthFormat.setTimeZone(TimeZone.getDefault());

        // Payments arrive ordered by date ascending. The month and day grouping in sort mode 0
        // depends on this order.
        paymentsListener = firestore.collection("events").document("event" + eventNumber).collection("payments").orderBy("date").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                // The list is replaced before the error check, so a failed listen leaves it empty
                // and the refresh below falls into the empty branch.
                payments = new ArrayList<>();
                if (e != null) {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                    helper.showEmptyState(emptyImage, emptyLabel, emptyButton, "Payments", 0, null, getActivity());
                } else {
                    for (QueryDocumentSnapshot document : snapshots) {
                        Map<String, Object> doc = document.getData();
                        doc.put("id", document.getId());
                        // Timestamps become Date so the Calendar comparisons elsewhere in the
                        // fragment can read them.
                        doc.put("date", document.getTimestamp("date").toDate());
                        // "completed" is optional and is converted only when present.
                        if (doc.get("completed") != null) {
                            doc.put("completed", document.getTimestamp("completed").toDate());
                        }
                        payments.add(doc);
                    }
                    analytics.setUserProperty("payments", String.valueOf(payments.size()));
                }
                // Redraws first, then recomputes reminders from the same fresh list.
                refreshList();
                scheduleReminders();
            }
        });

        // Categories come unordered. Category sort mode sorts them itself.
        categoriesListener = firestore.collection("events").document("event" + eventNumber).collection("categories").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                categories = new ArrayList<>();
                if (e != null) {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                    helper.showEmptyState(emptyImage, emptyLabel, emptyButton, "Payments", 0, null, getActivity());
                } else {
                    for (QueryDocumentSnapshot document : snapshots) {
                        Map<String, Object> doc = document.getData();
                        doc.put("id", document.getId());
                        categories.add(doc);
                    }
                }
                refreshList();
            }
        });

        profileListener = firestore.collection("events").document("event" + eventNumber).collection("details").document("profile").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot document, FirebaseFirestoreException e) {
                if (e != null) {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                } else {
                    if (document != null) {
                        if (document.getData() != null) {
                            // A budget at or below zero falls back to 0.01.
                            budget = document.getDouble("budget");
                            if (budget <= 0) {
                                budget = 0.01;
                            }
                            // Guests are parsed as a float and rounded, so "12.6" gives 13. A
                            // value of 0 or less becomes 1.
                            guestCount = Math.round(Float.parseFloat(document.get("guests").toString()));
                            if (guestCount <= 0) {
                                guestCount = 1;
                            }
                            // The stored currency reads "code;name:symbol".
                            currencyCode = document.getData().get("currency").toString().split("\\;")[0];
                            currency = document.getData().get("currency").toString().split("\\;")[1].split("\\:")[0];
                            currencySymbol = document.getData().get("currency").toString().split("\\;")[1].split("\\:")[1];
                            // The parsed values are also stored through the helper's event
                            // storage.
                            helper.putEventDouble("budget", budget, getActivity());
                            helper.putEventInt("guestsNumber", guestCount, getActivity());
                            helper.putEventString("currencyCode", currencyCode, getActivity());
                            helper.putEventString("currency", currency, getActivity());
                            helper.putEventString("currencySymbol", currencySymbol, getActivity());
                        }
                    }
                }
                // Redraws even when the listen failed or the document was empty.
                refreshList();
            }
        });

        // Button visibility is applied per user after the listeners are registered.
        helper.setAdminVisibility(deleteButton, getActivity());
        helper.setImageButtonVisibilityForUser(addButton, getActivity());

        helper.logScreenOpen("Payments", analytics, getActivity());
    }

    public void refreshList() {
        // Rows are built only when both payments and categories are non-empty. Otherwise the list
        // holds just the header row.
        if (payments.size() > 0 && categories.size() > 0) {
            helper.hideEmptyState(emptyImage, emptyLabel, emptyButton);
            List<HashMap<String, Object>> paymentsList = new ArrayList<>();
            Date currentDate = new Date();

            // The first row is always a header.
            HashMap<String, Object> row = new HashMap<>();
            row.put("type", "header");
            paymentsList.add(row);

            if (sortMode == 0) {
                for (int i = 0; i < payments.size(); i++) {
                    // A payment is shown when showPaid is true, "paid" is missing, or paid differs
                    // from pay. With showPaid false, paid 100 against pay 100 is hidden, while
                    // paid 120 against pay 100 stays visible.
                    if (showPaid || payments.get(i).get("paid") == null ||
                            (Float.parseFloat(payments.get(i).get("paid").toString()) !=
                                    Float.parseFloat(payments.get(i).get("pay").toString()))) {
                        // The previous date comes from the last shown row, so payments hidden by
                        // the paid filter do not decide the headings.
                        Date previousDate = currentDate;
                        // For the first payment only the header exists, and the size check below
                        // forces titles anyway.
                        if (paymentsList.size() > 1) {
                            previousDate = (Date) paymentsList.get(paymentsList.size() - 1).get("date");
                        }
                        Date paymentDate = (Date) payments.get(i).get("date");
                        Calendar previousDateCalendar = Calendar.getInstance();
                        Calendar paymentDateCalendar = Calendar.getInstance();
                        previousDateCalendar.setTime(previousDate);
                        paymentDateCalendar.setTime(paymentDate);
                        // A new month or year adds a month title and a day title, and a new day in
                        // the same month adds only a day title. Payments on 3 May, 3 May, 9 May
                        // and 2 June give: May, day 3, payment, payment, day 9, payment, June, day
                        // 2, payment.
                        if (paymentsList.size() == 1 || paymentsList.size() == 0 ||
                                previousDateCalendar.get(Calendar.YEAR) != paymentDateCalendar.get(Calendar.YEAR) ||
                                previousDateCalendar.get(Calendar.MONTH) != paymentDateCalendar.get(Calendar.MONTH)) {

                            row = new HashMap<>();
                            row.put("type", "dateTitle");
                            row.put("title", helper.capitalize(monthFormat.format(paymentDate)));
                            row.put("date", payments.get(i).get("date"));
                            paymentsList.add(row);

                            row = new HashMap<>();
                            row.put("type", "date");
                            row.put("title", helper.formatRelativeDate(paymentDate, getContext()).toUpperCase());
                            row.put("date", payments.get(i).get("date"));
                            paymentsList.add(row);

                        } else if (paymentDateCalendar.get(Calendar.DAY_OF_YEAR) != previousDateCalendar.get(Calendar.DAY_OF_YEAR)) {
                            row = new HashMap<>();
                            row.put("type", "date");
                            row.put("title", helper.formatRelativeDate(paymentDate, getContext()).toUpperCase());
                            row.put("date", payments.get(i).get("date"));
                            paymentsList.add(row);
                        }

                        // The payment map itself gets icon and color added, so the entries in
                        // payments change too.
                        row = (HashMap<String, Object>) payments.get(i);
                        Map<String, Object> temp = getCategoryStyle(row.get("categoryId").toString());
                        row.put("icon", temp.get("icon"));
                        row.put("color", temp.get("color"));

                        paymentsList.add(row);
                    }
                }
            } else {
                // This is the same list object as categories, so sorting reorders the categories
                // field itself.
                List<Map<String, Object>> paymentCategories = categories;
                Collections.sort(paymentCategories, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                        // Categories are ordered by their localized title, ignoring case.
                        return helper.getLocalizedText(lhs.get("title"), getContext()).compareToIgnoreCase(helper.getLocalizedText(rhs.get("title"), getContext()));
                    }
                });
                for (int i = 0; i < paymentCategories.size(); i++) {
                    List<HashMap<String, Object>> categoryPayments = new ArrayList<>();
                    for (int j = 0; j < payments.size(); j++) {
                        if (showPaid || payments.get(j).get("paid") == null ||
                                (Float.parseFloat(payments.get(j).get("paid").toString()) !=
                                        Float.parseFloat(payments.get(j).get("pay").toString()))) {
                            // In this mode a payment whose categoryId matches no category is not
                            // shown.
                            if (payments.get(j).get("categoryId").toString().equals(paymentCategories.get(i).get("id").toString())) {

                                row = (HashMap<String, Object>) payments.get(j);
                                Map<String, Object> temp = getCategoryStyle(row.get("categoryId").toString());
                                row.put("icon", temp.get("icon"));
                                row.put("color", temp.get("color"));
                                categoryPayments.add(row);
                            }
                        }
                    }
                    // Categories with no visible payments get no title row.
                    if (categoryPayments.size() > 0) {
                        row = new HashMap<>();
                        row.put("type", "categoryTitle");
                        row.put("title", helper.getLocalizedText(paymentCategories.get(i).get("title"), getContext()));
                        row.put("id", paymentCategories.get(i).get("id"));
                        paymentsList.add(row);
                        paymentsList.addAll(categoryPayments);
                    }
                }
            }

            rows = paymentsList;
            loadingBar.setVisibility(View.GONE);
        } else {
            List<HashMap<String, Object>> paymentsList = new ArrayList<>();

            HashMap<String, Object> row = new HashMap<>();
            row.put("type", "header");
            paymentsList.add(row);

            // The empty state needs an existing adapter and no payments. On the first refresh of a
            // view, or when categories are empty but payments exist, the spinner stays up.
            if (adapter != null && payments != null && categories != null) {
                if (payments.size() == 0) {
                    loadingBar.setVisibility(View.GONE);
                    helper.showEmptyState(emptyImage, emptyLabel, emptyButton, "Payments", 0, null, getContext());
                }
            }

            rows = paymentsList;
        }

        // The adapter is built on the first refresh of each view and later only receives the new rows.
        if (adapter == null) {
            adapter = new PaymentsAdapter(this, getContext(), rows);
            try {
                paymentList.setAdapter(adapter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            adapter.setItems(rows);
        }
    }

    public void scheduleReminders() {
        Calendar currentDate = Calendar.getInstance();
        Calendar notificationDate = Calendar.getInstance();
        List<Map<String, Object>> paymentsList = new ArrayList<>();
        // Works on a copy of the payments list.
        paymentsList.addAll(payments);
        for (int i = 0; i < paymentsList.size(); i++) {
            // Unpaid payments may get a reminder. Payments with paid at or above pay have their
            // reminder cancelled by payment id.
            if (paymentsList.get(i).get("paid") == null ||
                    (Float.parseFloat(paymentsList.get(i).get("paid").toString()) <
                            Float.parseFloat(paymentsList.get(i).get("pay").toString()))) {
                notificationDate.setTime((Date) paymentsList.get(i).get("date"));
                // A reminder is scheduled when the date is in the future, or is on today's day of
                // year and less than 86,400,000 ms (one day) past. A payment at 09:00 today,
                // checked at 15:00, is 6 hours past and still scheduled.
                if (
                        (currentDate.getTimeInMillis() - ((Date) paymentsList.get(i).get("date")).getTime() < 0) ||
                                ((currentDate.get(Calendar.DAY_OF_YEAR) == notificationDate.get(Calendar.DAY_OF_YEAR)) &&
                                        (currentDate.getTimeInMillis() - ((Date) paymentsList.get(i).get("date")).getTime() < 86400000))
                ) {
                    // A failure for one payment is logged and the loop moves on to the next.
                    try {
                        helper.scheduleNotification(getActivity().getString(R.string.Payment), "\uD83D\uDCB5 " + helper.getLocalizedText(paymentsList.get(i).get("title"), getActivity()), 0, (Date) paymentsList.get(i).get("date"), paymentsList.get(i).get("id").toString(), getActivity());
                    } catch (Exception e) {
                        DebugLog.logInfo(logTag, "schedule exc:" + e);
                    }
                }
            } else {
                try {
                    helper.cancelNotification(paymentsList.get(i).get("id").toString(), getActivity());
                } catch (Exception e) {
                    DebugLog.logInfo(logTag, "cancel notif exc:" + e);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "profile" preferences hold the event number used to build every Firestore path as
        // "event" plus that number.
        profilePrefs = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = profilePrefs.getString("eventNumber", "");
        userId = profilePrefs.getInt("userId", 0);
        firestore = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(getActivity());

        currency = helper.getEventString("currency", getActivity());

        Calendar.getInstance();
        // Amounts format with no fraction digits in the app language, so 1234.56 shows as "1,235"
        // in English.
        numberFormat = NumberFormat.getNumberInstance(new Locale(helper.getLanguage(getActivity())));
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payments, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each registration is removed so snapshots stop redrawing a view that no longer exists.
        if (categoriesListener != null) {
            categoriesListener.remove();
        }
        if (paymentsListener != null) {
            paymentsListener.remove();
        }
        if (profileListener != null) {
            profileListener.remove();
        }
        // Resetting these lets the next onResume reload the data and the next refresh attach a new
        // adapter to the new RecyclerView.
        initialized = false;
        adapter = null;
    }
}
