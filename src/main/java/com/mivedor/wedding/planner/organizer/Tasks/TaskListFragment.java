/*
 * Shows an event's tasks from Firestore as a scrolling list, grouped either under month and day
 * headings or under category titles, and keeps device notifications in step with them. onCreate
 * reads the event number and sets up Firestore, onViewCreated binds the views, and onResume calls
 * loadData once the event is marked as initialised. loadData attaches two snapshot listeners, and
 * each snapshot replaces the shared tasks or categories list and calls refreshList, which rebuilds
 * the row list handed to TasksAdapter. Task snapshots also call scheduleNotifications, which works
 * on a background thread from a copy of the tasks.
 */
package com.mivedor.wedding.planner.organizer.Tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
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

public class TaskListFragment extends Fragment{
    String tag = "Tasks";
    CommonUtils utils = new CommonUtils();
    SharedPreferences preferences;
    String eventNumber;
    /**
     * Read from preferences in onCreate, with 0 when no value is stored.
     */
    int userId = 0;
    FirebaseFirestore firestore;
    /**
     * Each is replaced by a new list on every snapshot from its listener, so other methods may see
     * a list that loadData's callbacks have just swapped out.
     */
    List<Map<String, Object>> categories;
    List<Map<String, Object>> tasks;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    /**
     * Rows actually handed to the adapter: one header row first, then heading rows with a "type"
     * key and task rows without one; isFreeSlot scans this list, not tasks.
     */
    List<HashMap<String, Object>> items = new ArrayList<>();
    /**
     * In loadData, categoriesListener is given the tasks query and eventsListener the categories
     * query; onDestroy removes both.
     */
    ListenerRegistration eventsListener, categoriesListener;
    ImageButton deleteButton, addButton;
    TextView navigationTitle;
    LinearLayout navigation;
    /**
     * initialized stops onResume from calling loadData again, which would attach a second pair of
     * listeners.
     */
    Boolean deleteMode = false, showCompleted = true, initialized = false;
    /**
     * 0 lists tasks by date under month and day headings; any other value groups them under
     * category titles; nothing in this class changes it.
     */
    int sortMode = 0;
    RecyclerView listView;
    SimpleDateFormat monthFormat;
    NumberFormat numberFormat;
    TasksAdapter adapter;
    Button emptyButton;
    TextView emptyLabel;
    ImageView emptyImageView;
    ProgressBar progressBar;
    private FirebaseAnalytics analytics;

    public TaskListFragment() {
        categories = new ArrayList<>();
        tasks = new ArrayList<>();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data is loaded only after the event's "init" value is 1, so until then the list keeps
        // its loading state.
        if (!initialized && utils.getEventInt("init", getActivity()) == 1) {
            initialized = true;
            loadData();
        }

        utils.styleBottomNav(((Tabs)getActivity()).bottomNavigation, getActivity());
    }

    public void openNewTask() {
        // At most 399 existing tasks allow a new one; from 400 on, and when tasks is null, a toast
        // asks the user to delete old tasks instead.
        if (tasks != null && tasks.size() < 400) {
            utils.openActivityByName("Tasks", "Task", getActivity());
        } else {
            utils.showAlertToast(getActivity().getString(R.string.You_have_too_many_tasks_) + "\n" + getActivity().getString(R.string.Delete_the_old_ones_to_add_the_new_ones_tasks), getActivity());
        }
    }

    /**
     * Returns false when any undone task row in items falls in the same slot as date: the same day
     * and year when type is "day", otherwise the same month and year. For example, with an undone
     * task on 12 May, 12 May is not free as a "day" and any May date is not free as a month; a
     * task marked done never blocks a slot.
     */
    public Boolean isFreeSlot(Date date, String type) {
        Boolean isFree = true;
        Calendar cal = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        for (int i = 0; i < items.size(); i++) {
            // Rows without a "type" key are tasks; header, month, day and category rows all carry
            // one and are skipped.
            if (items.get(i).get("type") == null) {
                if (type.equals("day")) {
                    cal.setTime(date);
                    cal2.setTime((Date) items.get(i).get("date"));

                    if (cal.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
                            && cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                            && !items.get(i).get("status").toString().equals("done")) {
                        isFree = false;
                        break;
                    }
                } else {
                    cal.setTime(date);
                    cal2.setTime((Date) items.get(i).get("date"));

                    if (cal.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                            && cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                            && !items.get(i).get("status").toString().equals("done")) {
                        isFree = false;
                        break;
                    }
                }
            }
        }

        return isFree;
    }

    /**
     * Starts at true and returns false as soon as it finds an undone task in the given category
     * whose date is earlier than now and whose day of year differs from today's. Undone tasks
     * dated earlier today therefore leave the result true, and so does a category with no such
     * task.
     */
    public Boolean hasOverdueTasks(String categoryId) {
        Boolean hasOverdue = true;
        Date now = new Date();
        Date taskDate;
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        Calendar cal2 = Calendar.getInstance();
        List<Map<String, Object>> tasksNew = new ArrayList<>();
        tasksNew.addAll(tasks);

        for (int i = 0; i < tasksNew.size(); i++) {
            if (tasksNew.get(i).get("type") == null
                    && tasksNew.get(i).get("categoryId").toString().equals(categoryId)
                    && !tasksNew.get(i).get("status").toString().equals("done")
            ) {
                taskDate = (Date) tasksNew.get(i).get("date");
                cal2.setTime(taskDate);
                // Only the day of year is compared, not the year, so a task on the same calendar
                // day of an earlier year is passed over here.
                if (cal.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR)) {
                    if (now.getTime() > taskDate.getTime()) {
                        hasOverdue = false;
                        break;
                    }
                }
            }
        }

        return hasOverdue;
    }

    /**
     * Looks up the icon and colour of the category with this id; when categories is null or no id
     * matches, the defaults set just below are returned.
     */
    public Map<String, Object> categoryStyle(String categoryId) {
        Map<String, Object> category = new HashMap<>();
        category.put("icon", "other");
        category.put("color", "93A1FF");

        if (categories != null) {
            for (int y = 0; y < categories.size(); y++) {
                if (categories.get(y).get("id").equals(categoryId)) {
                    category.put("icon", categories.get(y).get("icon"));
                    category.put("color", categories.get(y).get("color"));
                    break;
                }
            }
        }

        return category;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        
        // Month names such as the heading text in refreshList use the app's chosen language rather
        // than the device locale.
        monthFormat = new SimpleDateFormat("LLLL",new Locale(utils.getLanguage(getActivity())));
        
        navigation = (LinearLayout)v.findViewById(R.id.navigation);
        navigationTitle = (TextView)v.findViewById(R.id.navigationTitle);
        
        deleteButton = (ImageButton)v.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips delete mode and rebuilds the list; the adapter holds this fragment, which
                // is how the rows can follow the mode.
                if (deleteMode == false) {
                    deleteMode = true;
                } else {
                    deleteMode = false;
                }
                refreshList();
            }
        });
        addButton = (ImageButton)v.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewTask();
            }
        });
        
        listView = (RecyclerView)v.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(true);
        // Replaces the manager created at field initialisation, which was built before the
        // fragment had an activity.
        layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);

        progressBar = (ProgressBar)v.findViewById(R.id.loadingPB);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.argb(255,255,45,85), PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.VISIBLE);

        emptyImageView = (ImageView)v.findViewById(R.id.emptyImageView);
        emptyLabel = (TextView)v.findViewById(R.id.emptyLabel);
        emptyButton = (Button)v.findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewTask();
            }
        });

        utils.setupNavBar(navigation, navigationTitle, deleteButton, addButton, null, "edit", getActivity());

        navigationTitle.setText(R.string.Tasks);

        // When the view is recreated after data has already loaded, the existing adapter is
        // reattached and the rows rebuilt instead of waiting for a new snapshot.
        if (adapter != null) {
            listView.setAdapter(adapter);
            refreshList();
        }
    }

    /**
     * Needs preferences and firestore from onCreate and monthFormat and the views from
     * onViewCreated, so it must run after both.
     */
    public void loadData() {
        if (!preferences.getBoolean("showCompletedTasks", true)) {
            showCompleted = false;
        }
        monthFormat.setTimeZone(TimeZone.getDefault());
        // Tasks arrive ordered by date; refreshList's date grouping relies on this order, since it
        // only compares each task with the row shown before it.
        categoriesListener = firestore.collection("events").document("event" + eventNumber).collection("tasks").orderBy("date").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value,
                                 FirebaseFirestoreException e) {
                Map<String, Object>element;
                // The list is replaced before the error check, so a failed snapshot leaves the
                // fragment with no tasks and the empty state shown.
                tasks = new ArrayList<>();
                if (e != null) {
                    DebugLog.logWarning(tag, "Listen failed.", e);
                    utils.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Tasks", 0,  null, getActivity());
                } else {
                    for (QueryDocumentSnapshot doc : value) {
                        element = doc.getData();
                        element.put("id", doc.getId());
                        // Firestore timestamps become Date objects here; every later reader casts
                        // "date" straight to Date, so each task document needs a date field.
                        element.put("date", doc.getTimestamp("date").toDate());
                        // The optional completion time is converted only when the field is
                        // present.
                        if (element.get("completed") != null) {
                            element.put("completed", doc.getTimestamp("completed").toDate());
                        }
                        tasks.add(element);
                    }
                    analytics.setUserProperty("tasks", String.valueOf(tasks.size()));
                }
                refreshList();
                // Runs on every task snapshot, so notifications are rescheduled or cancelled each
                // time any task changes.
                scheduleNotifications();
            }
        });

        eventsListener = firestore.collection("events").document("event" + eventNumber).collection("categories").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value,
                                 FirebaseFirestoreException e) {
                Map<String, Object>element;
                // A category change also rebuilds the rows, since icons, colours and group titles
                // come from this list.
                categories = new ArrayList<>();
                if (e != null) {
                    DebugLog.logWarning(tag, "Listen failed.", e);
                    utils.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Tasks", 0,  null, getActivity());
                } else {
                    for (QueryDocumentSnapshot doc : value) {
                        element = doc.getData();
                        element.put("id", doc.getId());
                        categories.add(element);
                    }
                }
                refreshList();
            }
        });

        utils.setAdminVisibility(deleteButton,getActivity());
        utils.setImageButtonVisibilityForUser(addButton, getActivity());
        utils.logScreenOpen("Tasks", analytics, getActivity());
    }

    // Reloading list
    public void refreshList() {
        Date taskDate = new Date(), lastTaskDate = new Date();
        Calendar cal = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        // Rows are built only once both lists have content; until categories arrive, tasks stay
        // hidden and the progress bar keeps spinning.
        if (tasks.size() > 0 && categories.size() > 0) {
            utils.hideEmptyState(emptyImageView, emptyLabel, emptyButton);

            List<HashMap<String, Object>> itemsNew = new ArrayList<>();
            HashMap<String, Object> element = new HashMap<>();

            // Header
            element.put("type", "header");
            itemsNew.add(element);

            // Date mode. For tasks dated 30 Mar, 2 Apr and 2 Apr, the rows are: header, "March",
            // the 30 Mar day title, the task, "April", the 2 Apr day title, then both April tasks
            // with no heading between them.
            if (sortMode == 0) {
                for (int i = 0; i < tasks.size(); i++) {
                    if (showCompleted || !tasks.get(i).get("status").toString().equals("done")) {
                        // The previous date comes from the last shown row, so tasks hidden as
                        // done do not decide the month and day headings.
                        if (itemsNew.size() > 1) {
                            lastTaskDate = (Date) itemsNew.get(itemsNew.size() - 1).get("date");
                        }
                        taskDate = (Date) tasks.get(i).get("date");
                        cal.setTime(lastTaskDate);
                        cal2.setTime(taskDate);

                        // The first shown task always opens a month heading; after that a new
                        // month or year opens a month and a day heading, and a new day within the
                        // same month adds only a day heading.
                        if (itemsNew.size() == 1
                                ||  itemsNew.size() == 0
                                || cal.get(Calendar.YEAR) != cal2.get(Calendar.YEAR) || cal.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)
                        ) {
                            // New month element
                            element = new HashMap<>();
                            element.put("type", "dateTitle");
                            element.put("title", utils.capitalize(monthFormat.format(taskDate)));
                            element.put("date", tasks.get(i).get("date"));
                            itemsNew.add(element);

                            // New day element
                            element = new HashMap<>();
                            element.put("type", "date");
                            element.put("title", utils.formatRelativeDate(taskDate,getContext()).toUpperCase());
                            element.put("date", tasks.get(i).get("date"));
                            itemsNew.add(element);
                        } else if (cal.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR)) {
                            // New day element
                            element = new HashMap<>();
                            element.put("type", "date");
                            element.put("title", utils.formatRelativeDate(taskDate,getContext()).toUpperCase());
                            element.put("date", tasks.get(i).get("date"));
                            itemsNew.add(element);
                        }

                        // The task's own map is reused as the row and gets the category icon and
                        // colour written into it, so these keys also appear in the tasks list.
                        element = (HashMap<String, Object>) tasks.get(i);
                        Map<String, Object> categoryStyle = categoryStyle(element.get("categoryId").toString());
                        element.put("icon", categoryStyle.get("icon"));
                        element.put("color", categoryStyle.get("color"));

                        itemsNew.add(element);
                    }
                }
            } else {
                // This names the same list as categories, so the sort below reorders the shared
                // categories list itself, by localised title ignoring case.
                List<Map<String, Object>> categoriesNew = categories;
                Collections.sort(categoriesNew, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                        return utils.getLocalizedText(lhs.get("title"),getContext()).compareToIgnoreCase(utils.getLocalizedText(rhs.get("title"),getContext()));
                    }
                });

                for (int i = 0; i < categoriesNew.size(); i++) {
                    List<Map<String, Object>> list = new ArrayList<>();

                    for (int j = 0; j < tasks.size(); j++) {
                        if (showCompleted || !tasks.get(j).get("status").toString().equals("done")) {
                            if (tasks.get(j).get("categoryId").toString().equals(categoriesNew.get(i).get("id").toString())) {
                                element = (HashMap<String, Object>) tasks.get(j);
                                Map<String, Object> categoryStyle = categoryStyle(element.get("categoryId").toString());
                                element.put("icon", categoryStyle.get("icon"));
                                element.put("color", categoryStyle.get("color"));
                                list.add(element);
                            }
                        }
                    }

                    // Categories with no visible tasks get no title row, and tasks whose
                    // categoryId matches no category are left out of this mode.
                    if (list.size() > 0) {
                        element = new HashMap<>();
                        element.put("type", "categoryTitle");
                        element.put("title", utils.getLocalizedText(categoriesNew.get(i).get("title"),getContext()));
                        element.put("id", categoriesNew.get(i).get("id"));
                        itemsNew.add(element);
                        itemsNew.addAll((List) list);
                    }
                }
            }

            items = itemsNew;
            progressBar.setVisibility(View.GONE);
        } else {
            // Only the header row is shown while either list is empty.
            List<HashMap<String, Object>> itemsNew = new ArrayList<>();
            HashMap<String, Object> element = new HashMap<>();

            // Header
            element.put("type", "header");
            itemsNew.add(element);

            // The empty state is shown only when tasks are truly empty and an adapter already
            // exists; if tasks exist but categories are still empty, the loader stays up.
            if (adapter != null && tasks != null && categories != null) {
                if (tasks.size() == 0) {
                    progressBar.setVisibility(View.GONE);
                    utils.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Tasks", 0, null, getContext());
                }
            }

            items = itemsNew;
        }
 
        // The first call creates the adapter; later calls pass the new rows to setItems on the
        // same adapter.
        if (adapter == null) {
            adapter = new TasksAdapter(this, getContext(), items);

            try {
                listView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            adapter.setItems(items);
        }
    }

    /**
     * Runs the loop on AsyncTask's background executor from a copy of tasks, so a snapshot that
     * swaps the list meanwhile does not disturb the loop.
     */
    public void scheduleNotifications() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Calendar cal = Calendar.getInstance();
                List<Map<String, Object>> tasksNew = new ArrayList<>();
                tasksNew.addAll(tasks);

                for (int i = 0; i < tasksNew.size(); i++) {
                    DebugLog.logInfo(tag, "schedule task");
                    // Undone tasks may get a notification at their due time; done tasks have any
                    // notification with their id cancelled.
                    if (tasksNew.get(i) != null && !tasksNew.get(i).get("status").toString().equals("done")) {
                        Calendar calTaskDate = Calendar.getInstance();
                        calTaskDate.setTime((Date) tasksNew.get(i).get("date"));

                        // Schedules when the task is still in the future, or when it shares
                        // today's day of year and fell due less than 24 hours ago. For example, at
                        // 15:00 a task due at 09:00 today is 6 hours past and is scheduled, while
                        // one due yesterday is not.
                        if ((cal.getTimeInMillis() - ((Date) tasksNew.get(i).get("date")).getTime()) < 0
                                || (cal.get(Calendar.DAY_OF_YEAR) == calTaskDate.get(Calendar.DAY_OF_YEAR)
                                && (cal.getTimeInMillis() - ((Date) tasksNew.get(i).get("date")).getTime()) < (1000 * 60 * 60 * 24))
                        ) {
                            try {
                                utils.scheduleNotification(getActivity().getString(R.string.Task), "🗓 " + utils.getLocalizedText(tasksNew.get(i).get("title"),getActivity()), 0, (Date) tasksNew.get(i).get("date"), tasksNew.get(i).get("id").toString(),getActivity());
                            } catch (Exception e) {
                                DebugLog.logInfo(tag, "schedule exc:" + e);
                            }
                        }
                    } else {
                        try {
                            utils.cancelNotification(tasksNew.get(i).get("id").toString(),getContext());
                        } catch (Exception e) {
                            DebugLog.logInfo(tag, "cancel notif exc:" + e);
                        }
                    }
                }

                DebugLog.logInfo(tag, "reloadList notifications async finish");
            }
        });

        DebugLog.logInfo(tag, "reloadList notifications finish");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Event number and user id come from the "profile" preferences; the event number defaults
        // to an empty string, which still gives a path for the Firestore documents.
        preferences = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        userId = preferences.getInt("userId", 0);
        firestore = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(getActivity());
        String currency = utils.getEventString("currency", getActivity());
        Calendar cal = Calendar.getInstance();
        // Whole numbers only, in the app's chosen language: both minimum and maximum fraction
        // digits are zero.
        numberFormat = NumberFormat.getNumberInstance(new Locale(utils.getLanguage(getActivity())));
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tasks, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each listener is removed only when loadData has run and set it, which stops snapshots
        // from reaching a destroyed fragment.
        if (eventsListener != null) {
            eventsListener.remove();
        }
        if (categoriesListener != null) {
            categoriesListener.remove();
        }
    }
}
