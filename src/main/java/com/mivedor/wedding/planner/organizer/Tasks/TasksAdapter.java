/*
 * Renders a task list screen as a RecyclerView of five row kinds built from maps: a statistics
 * header with two tabs and a show/hide-completed button, month or category titles, day titles, and
 * task rows in one of two layouts. getItemViewType picks the kind from each map's "type" key and,
 * for task maps without one, from the fragment's sortMode; onCreateViewHolder inflates the
 * matching layout and onBindViewHolder styles it from the map. The adapter shares state with its
 * TaskListFragment: it reads sortMode, deleteMode, userId, showCompleted, tasks and numberFormat,
 * writes showCompleted and sortMode, and calls refreshList so the fragment rebuilds the list. Row
 * taps open the Task activity, toggle a task's status or delete it in Firestore under
 * events/event{eventNumber}/tasks.
 */
package com.mivedor.wedding.planner.organizer.Tasks;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FieldValue;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Holders are typed per row kind, so each bind branch casts holder to the class that
 * onCreateViewHolder created for the same view type number.
 */
public class TasksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Сервисы
    String logTag = "TasksAdapter";
    /**
     * Used for resources, fonts and inflating tab views, and read again by click listeners at tap
     * time to start the Task activity.
     */
    Context context;
    /**
     * One helper per adapter; every font, icon, localized text and relative date in the rows goes
     * through it.
     */
    CommonUtils uiHelper = new CommonUtils();
    // Переменные для вывода списка
    private List<HashMap<String, Object>> items = null;
    // Переменные с данными из TaskListFragment
    TaskListFragment fragment;

    /**
     * items is kept by reference, so later changes to that list show up on the next bind; taps
     * call context.startActivity without FLAG_ACTIVITY_NEW_TASK, so context is expected to be an
     * Activity.
     */
    public TasksAdapter(TaskListFragment fragment, Context context, List<HashMap<String, Object>> items) {
        this.fragment = fragment;
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    /**
     * Maps carrying a "type" key are structural rows: "dateTitle" and "categoryTitle" give 1,
     * "header" gives 5, any other value gives 2. Maps without it are tasks: sortMode 0 gives 3,
     * any other sortMode gives 4. Example: with the second tab selected sortMode is 1, so a task
     * map returns 4 and binds as TaskDateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).get("type") != null) {
            if (items.get(position).get("type").toString().equals("dateTitle") || items.get(position).get("type").toString().equals("categoryTitle")) {
                return 1;
            } else if (items.get(position).get("type").toString().equals("header")) {
                return 5;
            }
            // Any unrecognised type string also lands here, so such a map must still carry "title"
            // and a Date under "date" for the type 2 bind.
            return 2;
        } else
            // В зависимости от выбранного вида списка выбираем для каждой строки шаблон разметки
            if (fragment.sortMode == 0) {
                return 3;
            }
        return 4;


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The returned number must match a branch of onBindViewHolder; any type other than 1, 2, 3
        // and 5 reaches the final else and gets the category-list layout.
        if (viewType == 1) {
            // Заголовок с ячейкой
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_title, parent, false);
            return new TitleViewHolder(view);
        } else
            if (viewType == 2) {
            // Заголовок с датой
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_date, parent, false);
            return new DateViewHolder(view);
        } else if (viewType == 3) {
            // Отображение списка по дате
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_item_date, parent, false);
            // Type 3 pairs the tasks_item_date layout with TaskViewHolder, which has no date text
            // field.
            return new TaskViewHolder(view);
        } else if (viewType == 5) {
            // Заголовок
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_item_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            // Отображение списка по категориям
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_item_category, parent, false);
            // Type 4 pairs tasks_item_category with TaskDateViewHolder, which adds dateView.
            return new TaskDateViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every branch resets the colours it may change before applying its conditions, because
        // holders are recycled between rows; without the reset a row bound after an overdue or
        // done one would keep its pink or gray styling.
        if (holder.getItemViewType() == 1) {
            // Заголовок с ячейкой
            TitleViewHolder titleHolder = (TitleViewHolder) holder;
            // Title maps must carry a non-null "title", since toString() is called on it.
            titleHolder.titleView.setText(items.get(position).get("title").toString());
            titleHolder.titleView.setTextColor(context.getResources().getColor(R.color.darkText));
            // A "date" value marks a month title from the date list; its absence marks a category
            // title, whose "id" is passed to the fragment instead.
            if (items.get(position).get("date")!=null) {
                // По дате
                Date date = new Date();
                Date objDate = (Date) items.get(position).get("date");
                Calendar Cal1 = Calendar.getInstance();
                Calendar Cal2 = Calendar.getInstance();
                Cal1.setTime(date);
                Cal2.setTime(objDate);
                // Pink means a past month: the current month differs, the title date is earlier
                // than now, and the fragment doesn't report the month as a free slot. Only the
                // MONTH field is compared, not the year. Example: today in March, a January title
                // turns pink unless isFreeSlot returns true, while a March title stays dark.
                if ((Cal1.get(Calendar.MONTH)!=Cal2.get(Calendar.MONTH))&& date.getTime()>objDate.getTime()&&(!fragment.isFreeSlot(objDate, "month"))) {
                    titleHolder.titleView.setTextColor(context.getResources().getColor(R.color.pinkColor));
                }
            } else {
                // По категориям
                if (!fragment.hasOverdueTasks(items.get(position).get("id").toString())) {
                    // For category titles the colour follows fragment.hasOverdueTasks for the
                    // row's "id": pink when it returns false, dark text otherwise.
                    titleHolder.titleView.setTextColor(context.getResources().getColor(R.color.pinkColor));
                }
            }
            uiHelper.setFont(titleHolder.titleView, "recoleta-m", context);
        } else
            if (holder.getItemViewType() == 2) {
            // Заголовок с датой
            DateViewHolder dateHolder = (DateViewHolder) holder;
            dateHolder.titleView.setText(items.get(position).get("title").toString());
            dateHolder.titleView.setTextColor(context.getResources().getColor(R.color.darkText));
            Date date = new Date();
            // Day titles always need a Date under "date"; Calendar.setTime on null throws
            // NullPointerException.
            Date objDate = (Date) items.get(position).get("date");
            Calendar Cal1 = Calendar.getInstance();
            Calendar Cal2 = Calendar.getInstance();
            Cal1.setTime(date);
            Cal2.setTime(objDate);
            // Same rule as month titles at day granularity, using DAY_OF_YEAR and isFreeSlot with
            // "day": yesterday's title is pink unless it is a free slot, today's stays dark.
            if((Cal1.get(Calendar.DAY_OF_YEAR)!=Cal2.get(Calendar.DAY_OF_YEAR))&& date.getTime()>objDate.getTime()&&(!fragment.isFreeSlot(objDate, "day"))) {
                dateHolder.titleView.setTextColor(context.getResources().getColor(R.color.pinkColor));
            }
            uiHelper.setFont(dateHolder.titleView, "demi", context);
        } else if (holder.getItemViewType() == 3) {
            // Отображение списка по дате
            TaskViewHolder taskHolder = (TaskViewHolder) holder;

            // Color.parseColor needs "color" as hex digits without the '#', e.g. "ff8800" becomes
            // "#ff8800"; a missing or malformed value throws IllegalArgumentException during bind.
            taskHolder.categoryButton.setBackgroundColor(Color.parseColor("#" + items.get(position).get("color")));
            taskHolder.titleView.setText(uiHelper.getLocalizedText(items.get(position).get("title"), context));
            uiHelper.setFont(taskHolder.titleView, "regular", context);
            // Если это режим просмотра заданий для гостя, не показываем кнопку со стрелкой
            if (fragment.userId==1) taskHolder.forwardButton.setVisibility(View.INVISIBLE);
            // Если статус "сделано", то цвет текста меняется на серый (а остальное параметры по умолчанию),
            // иначе установка параметров по умолчанию
            taskHolder.titleView.setTextColor(context.getResources().getColor(R.color.darkText));
            taskHolder.categoryButton.setAlpha(1f);
            // Defaults first: dark title, opaque icon, hidden tick; the done branch below then
            // overrides all three.
            taskHolder.doneButton.setVisibility(View.GONE);
            // Task maps must have "status"; only the exact string "done" renders as completed, any
            // other value as open.
            if (items.get(position).get("status").toString().equals("done")) {
                taskHolder.doneButton.setVisibility(View.VISIBLE);
                taskHolder.titleView.setTextColor(context.getResources().getColor(R.color.grayColor));
                taskHolder.categoryButton.setAlpha(0.7f);
            }
            // The "icon" name is turned into a drawable resource id by CommonUtils.getIconResId.
            taskHolder.categoryButton.setImageResource(uiHelper.getIconResId(items.get(position).get("icon").toString(), context));
            // В зависимости от режима, меняет кнопку
            taskHolder.forwardButton.setImageResource(R.drawable.forward);
            // The arrow is restored on every bind, so leaving delete mode brings it back once the
            // rows rebind.
            if (fragment.deleteMode) {
                taskHolder.forwardButton.setImageResource(R.drawable.deleteitem);
            }
            // Красим иконку категории
            taskHolder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else if (holder.getItemViewType() == 4) {
                // Отображение списка по категориям
                TaskDateViewHolder taskHolder = (TaskDateViewHolder) holder;
                Date objDate;
                // objCompleteDate stays null unless both "date" and "completed" are present, so a
                // done task without a due date shows the plain Completed label.
                Date objCompleteDate = null;
                Date date = new Date();
                // Если передана дата, то отображаем её
                if (items.get(position).get("date")!=null) {
                    objDate = (Date) items.get(position).get("date");
                    // Если это завершённое задание, то передаём дату завершения
                    if (items.get(position).get("completed")!=null) {
                        objCompleteDate = (Date) items.get(position).get("completed");
                    }
                    Calendar Cal1 = Calendar.getInstance();
                    Calendar Cal2 = Calendar.getInstance();
                    Cal1.setTime(date);
                    Cal2.setTime(objDate);
                    taskHolder.dateView.setTextColor(context.getResources().getColor(R.color.lightGray));
                    // The due date is shown as capitalised relative text, light gray unless the
                    // check below marks it overdue.
                    taskHolder.dateView.setText(uiHelper.capitalize(uiHelper.formatRelativeDate((Date) objDate, context)));
                    // Overdue means earlier than now and not on the current day of year; unlike
                    // day titles no free-slot check applies. Example: a task due yesterday turns
                    // pink, one due earlier today stays gray.
                    if((Cal1.get(Calendar.DAY_OF_YEAR)!=Cal2.get(Calendar.DAY_OF_YEAR))&& date.getTime()>objDate.getTime()) {
                        taskHolder.dateView.setTextColor(context.getResources().getColor(R.color.pinkColor));
                    }
                } else {
                    // Cleared explicitly so a recycled holder does not keep the previous row's
                    // date text.
                    taskHolder.dateView.setText("");
                    taskHolder.dateView.setTextColor(context.getResources().getColor(R.color.lightGray));
                }
                taskHolder.categoryButton.setBackgroundColor(Color.parseColor("#" + items.get(position).get("color")));
                taskHolder.titleView.setText(uiHelper.getLocalizedText(items.get(position).get("title"), context));
                uiHelper.setFont(taskHolder.titleView, "regular", context);
                uiHelper.setFont(taskHolder.dateView, "regular", context);
                // Если это режим просмотра заданий для гостя, не показываем кнопку со стрелкой
                if (fragment.userId==1) taskHolder.forwardButton.setVisibility(View.INVISIBLE);
                // Если статус "сделано", то цвет текста меняется на серый (а остальное параметры по умолчанию),
                // иначе установка параметров по умолчанию
                taskHolder.titleView.setTextColor(context.getResources().getColor(R.color.darkText));
                taskHolder.categoryButton.setAlpha(1f);
                taskHolder.doneButton.setVisibility(View.GONE);
                // For done tasks the date line is replaced by completion text and forced back to
                // light gray, overriding any overdue pink set above.
                if (items.get(position).get("status").toString().equals("done")) {
                    taskHolder.doneButton.setVisibility(View.VISIBLE);
                    taskHolder.titleView.setTextColor(context.getResources().getColor(R.color.grayColor));
                    taskHolder.categoryButton.setAlpha(0.7f);
                    if (objCompleteDate!=null) {
                        // The text is the Completed__ string followed by the relative completion
                        // date.
                        taskHolder.dateView.setText(context.getString(R.string.Completed__) + uiHelper.formatRelativeDate((Date) objCompleteDate, context));
                    } else {
                        taskHolder.dateView.setText(context.getString(R.string.Completed));
                    }
                    taskHolder.dateView.setTextColor(context.getResources().getColor(R.color.lightGray));
                }
                taskHolder.categoryButton.setImageResource(uiHelper.getIconResId(items.get(position).get("icon").toString(), context));
                // В зависимости от режима, меняет кнопку
                taskHolder.forwardButton.setImageResource(R.drawable.forward);
                if (fragment.deleteMode) {
                    taskHolder.forwardButton.setImageResource(R.drawable.deleteitem);
                }
                // Красим иконку категории
                taskHolder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else if (holder.getItemViewType() == 5) {
            // Шапка с информацией
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // getLayoutTransition() returns null when the layout declares none, so this relies on
            // totalLayout having one; enabling CHANGING lets the progress bar animate when its
            // width changes below.
            headerHolder.totalLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            // Tab styling runs only when the TabLayout holds exactly two tabs; with any other
            // count the tabs keep their default look.
            if (headerHolder.tabLayout.getTabCount() == 2) {
                for(int i = 0; i < headerHolder.tabLayout.getTabCount(); i++) {
                    TextView tv = null;
                    tv = (TextView) headerHolder.tabLayout.getTabAt(i).getCustomView();
                    // Tabs start without a custom view; the first bind inflates a selected or
                    // unselected TextView per tab, and later binds only recolour and refont the
                    // existing one.
                    if (tv != null) {
                        if (headerHolder.tabLayout.getSelectedTabPosition() == i) {
                            tv.setTextColor(context.getResources().getColor(R.color.darkText));
                            uiHelper.setFont(tv, "demi", context);
                        } else {
                            tv.setTextColor(context.getResources().getColor(R.color.lightGray));
                            uiHelper.setFont(tv, "regular", context);
                        }
                    } else {
                        if (headerHolder.tabLayout.getSelectedTabPosition() == i) {
                            // Inflated with a null parent because setCustomView attaches the view
                            // to the tab itself.
                            TextView tabTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_textview_selected, null);
                            uiHelper.setFont(tabTextView, "demi", context);

                            headerHolder.tabLayout.getTabAt(i).setCustomView(tabTextView);
                        } else {
                            TextView tabTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_textview_notselected, null);
                            uiHelper.setFont(tabTextView, "regular", context);
                            headerHolder.tabLayout.getTabAt(i).setCustomView(tabTextView);
                        }
                    }
                }
            }
            // A new listener is added on every bind of the header and removes itself after its first
            // run (its resize requests another layout pass). It recalculates progress after a
            // layout pass, once the width is known.
            headerHolder.totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        headerHolder.totalLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Progress needs at least one task; with tasks null or empty the texts and
                        // bar width keep whatever the layout or an earlier pass set. context is
                        // checked because this callback runs after a layout pass, after the bind
                        // has returned.
                        if (fragment.tasks != null && fragment.tasks.size() > 0&&context!=null) {
                            // Counts tasks whose "status" is exactly "done"; each task map in
                            // fragment.tasks must have a status.
                            int count = 0;
                            for (int i = 0; i < fragment.tasks.size(); i++) {
                                if ((fragment.tasks.get(i).get("status").toString()).equals("done")) count++;
                            }
                            // Worked example: 3 done of 8 gives 37.5, shown as 38% after
                            // Math.round, and the progress text reads 3 of 8 in the fragment's
                            // numberFormat.
                            float percent = (float)count / (float)fragment.tasks.size() * 100;
                            int intPercent = Math.round(percent);
                            headerHolder.percentView.setText(fragment.numberFormat.format(intPercent) + "%");
                            headerHolder.progressView.setText(context.getString(R.string.tasks_completed_1)+
                                    fragment.numberFormat.format(count)+
                                    context.getString(R.string.tasks_completed_2)+
                                    fragment.numberFormat.format(fragment.tasks.size())+
                                    context.getString(R.string.tasks_completed_3));
                            if (!Float.isNaN(percent)) {
                                // The cast requires progressLayout to sit directly inside a
                                // RelativeLayout.
                                RelativeLayout.LayoutParams progressViewLayoutParams = (RelativeLayout.LayoutParams) headerHolder.progressLayout.getLayoutParams();
                                // Width scales the total width by the unrounded percent: a 400 px
                                // totalLayout at 37.5% gives a 150 px progressLayout.
                                progressViewLayoutParams.width = Math.round(headerHolder.totalLayout.getWidth() * (percent / 100));
                                headerHolder.progressLayout.setLayoutParams(progressViewLayoutParams);
                            }
                        }
                    }
                }
            );

            // Показать выполненные задания, если выбрано пользователем
            if (fragment.showCompleted==true) {
                // Only the hide label is set here; when showCompleted is false the button keeps
                // the label from the layout or from its own click handler.
                headerHolder.completedTasksButton.setText(R.string.Hide_completed_tasks);
            }
            // Если нет заданий, то не показываем вкладки
            if (fragment.tasks!=null && fragment.tasks.size()==0) {
                // An empty but non-null task list hides the tabs and button with INVISIBLE,
                // keeping their space; a null list leaves them visible.
                headerHolder.tabLayout.setVisibility(View.INVISIBLE);
                headerHolder.completedTasksButton.setVisibility(View.INVISIBLE);
            } else {
                headerHolder.tabLayout.setVisibility(View.VISIBLE);
                headerHolder.completedTasksButton.setVisibility(View.VISIBLE);
            }
            uiHelper.setFont(headerHolder.titleView, "demi", context);
            uiHelper.setFont(headerHolder.percentView, "regular", context);
            uiHelper.setFont(headerHolder.progressView, "regular", context);
            uiHelper.setFont(headerHolder.completedTasksButton, "demi", context);
            // Runs on every header bind, after the custom tab views have been styled above.
            uiHelper.setTabColors(headerHolder.tabLayout, context);
        }
    }

    @Override
    public int getItemCount() {
        // Null items count as empty, so the adapter can exist before setItems supplies data.
        if (items!=null) return items.size();
        return 0;
    }

    // Методы для обычных заголовков списка (тип 1)
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public TitleViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
        }
    }
    // Методы для заголовков списка с датой (тип 2)
    public class DateViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public DateViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
        }
    }
    // Методы для строк с заданиями по дате (тип 3)
    public class TaskViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        ImageButton categoryButton,forwardButton,doneButton;
        TextView titleView;

        public TaskViewHolder(View view) {
            super(view);
            // Listeners are attached once here rather than on bind; they look up the row through
            // getAdapterPosition() at tap time, so a recycled holder acts on the row it currently
            // shows.
            container = (RelativeLayout) view.findViewById(R.id.view);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // -1 is RecyclerView.NO_POSITION, seen while the holder is being removed or
                    // the data is changing; userId 1 blocks opening the task.
                    if (getAdapterPosition()!=-1&&fragment.userId!=1) {
                        Intent intent = new Intent(context, Task.class);
                        // The whole row map goes out as the "taskMap" extra; the cast works
                        // because HashMap is Serializable, provided every value in it is too.
                        intent.putExtra("taskMap", (Serializable) items.get(getAdapterPosition()));
                        context.startActivity(intent);
                    }
                }
            });
            categoryButton = (ImageButton) view.findViewById(R.id.categoryButton);
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the category icon flips status: "done" becomes "undone", anything
                    // else becomes "done". Before the write a 1 is stored under taskMarkedUndone
                    // or taskMarkedDone, recording only that the action happened, not which task.
                    if (getAdapterPosition()!=-1&&fragment.userId !=1){
                        String status;
                        // Меняем статус
                        if (items.get(getAdapterPosition()).get("status").toString().equals("done")) {
                            // Записываем в настройку, что задание отмечено как невыполненное
                            fragment.preferences.edit().putInt("taskMarkedUndone", 1).apply();
                            status ="undone";
                        } else {
                            // Записываем в настройку, что задание отмечено как выполненное
                            fragment.preferences.edit().putInt("taskMarkedDone", 1).apply();
                            status ="done";
                        }
                        // Записываем информацию в базу
                        fragment.firestore.collection("events").document("event"+fragment.eventNumber).collection("tasks").document(items.get(getAdapterPosition()).get("id").toString())
                                .update("status", status,"completed", FieldValue.serverTimestamp())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    // Runs after events/event{eventNumber}/tasks/{id} accepted the
                                    // new status plus a server timestamp in "completed", written
                                    // when undoing too. Nothing happens here: items is not
                                    // changed, so the row's look changes only once new items are
                                    // supplied.
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // Failures are only logged; the user sees no message,
                                        // unlike a failed delete.
                                        DebugLog.logWarning(logTag, "Error updating document", e);
                                    }
                                });
                    }
                }
            });
            doneButton=(ImageButton) view.findViewById(R.id.doneButton);
            titleView = (TextView) view.findViewById(R.id.title);
            forwardButton = (ImageButton) view.findViewById(R.id.forward);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In delete mode the arrow deletes the task document; otherwise it opens the
                    // task like a row tap. The userId check applies only to opening.
                    if (getAdapterPosition()!=-1) {
                        if(fragment.deleteMode) {
                            // Same document path as the status toggle; the row stays in items
                            // until a new list is supplied.
                            fragment.firestore.collection("events").document("event" + fragment.eventNumber).collection("tasks").document(items.get(getAdapterPosition()).get("id").toString())
                                    .delete()
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            DebugLog.logInfo(logTag, "success delete");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // A failed delete shows an error toast as well as
                                            // logging.
                                            uiHelper.showErrorToast(context.getString(R.string.An_error_has_occurred), context);
                                            DebugLog.logWarning(logTag, "Error updating document", e);
                                        }
                                    });
                        } else if (fragment.userId !=1){
                            Intent intent = new Intent(context, Task.class);
                            intent.putExtra("taskMap", (Serializable) items.get(getAdapterPosition()));
                            context.startActivity(intent);
                        }
                    }
                }
            });

        }
    }
    // Методы для строк с заданиями по категориям (тип 4)
    public class TaskDateViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        ImageButton categoryButton,forwardButton,doneButton;
        TextView titleView, dateView;

        /**
         * Same listeners as TaskViewHolder; the only addition is dateView for the due or
         * completion date.
         */
        public TaskDateViewHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.view);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition()!=-1&&fragment.userId!=1) {
                        Intent intent = new Intent(context, Task.class);
                        intent.putExtra("taskMap", (Serializable) items.get(getAdapterPosition()));
                        context.startActivity(intent);
                    }
                }
            });
            categoryButton = (ImageButton) view.findViewById(R.id.categoryButton);
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same status flip and preference flags as the date-list holder, writing to
                    // the same Firestore path.
                    if (getAdapterPosition()!=-1&&fragment.userId !=1){
                        String status;
                        // Меняем статус
                        if (items.get(getAdapterPosition()).get("status").toString().equals("done")) {
                            // Записываем в настройку, что задание отмечено как невыполненное
                            fragment.preferences.edit().putInt("taskMarkedUndone", 1).apply();
                            status ="undone";
                        } else {
                            // Записываем в настройку, что задание отмечено как выполненное
                            fragment.preferences.edit().putInt("taskMarkedDone", 1).apply();
                            status ="done";
                        }
                        // Записываем информацию в базу
                        fragment.firestore.collection("events").document("event"+fragment.eventNumber).collection("tasks").document(items.get(getAdapterPosition()).get("id").toString())
                                .update("status", status, "completed", FieldValue.serverTimestamp())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // Only logged, as in TaskViewHolder.
                                        DebugLog.logWarning(logTag, "Error updating document", e);
                                    }
                                });
                    }
                }
            });
            doneButton=(ImageButton) view.findViewById(R.id.doneButton);
            titleView = (TextView) view.findViewById(R.id.title);
            dateView = (TextView) view.findViewById(R.id.date);
            forwardButton = (ImageButton) view.findViewById(R.id.forward);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition()!=-1) {
                        // Delete mode wins over opening, exactly as in TaskViewHolder.
                        if (fragment.deleteMode) {
                            fragment.firestore.collection("events").document("event" + fragment.eventNumber).collection("tasks").document(items.get(getAdapterPosition()).get("id").toString())
                                    .delete()
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            DebugLog.logInfo(logTag, "success delete");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // Toast plus log, matching the other holder's delete
                                            // failure.
                                            uiHelper.showErrorToast(context.getString(R.string.An_error_has_occurred), context);
                                            DebugLog.logWarning(logTag, "Error updating document", e);
                                        }
                                    });
                        } else if (fragment.userId !=1) {
                            Intent intent = new Intent(context, Task.class);
                            intent.putExtra("taskMap", (Serializable) items.get(getAdapterPosition()));
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }
    // Шапка со статистикой и вкладками (тип 5)
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView percentView;
        TextView progressView;
        RelativeLayout totalLayout, progressLayout;
        Button completedTasksButton;
        TabLayout tabLayout;

        public HeaderViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.statisticsTitle);
            totalLayout = (RelativeLayout) view.findViewById(R.id.totalLayout);
            progressLayout = (RelativeLayout) view.findViewById(R.id.progressLayout);
            percentView = (TextView) view.findViewById(R.id.percentTitle);
            progressView = (TextView) view.findViewById(R.id.progressTitle);
            tabLayout = (TabLayout) view.findViewById(R.id.tabs);

            // Обработать нажатие на ссылку "Показать/скрыть выполненные"
            completedTasksButton = (Button) view.findViewById(R.id.completedTasksButton);
            // Toggling flips showCompleted on the fragment, updates the label, stores the new
            // value under "showCompletedTasks" in preferences and then asks the fragment to
            // rebuild the list.
            completedTasksButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Проверяем какое значение у переменной
                    // Если "показать все задания", то меняет на "показать невыполненные"
                    if (fragment.showCompleted) {
                        fragment.showCompleted = false;
                        completedTasksButton.setText(R.string.Show_completed_tasks);
                    } else {
                        fragment.showCompleted = true;
                        completedTasksButton.setText(R.string.Hide_completed_tasks);
                    }
                    // Сохраняем настройку в SharedPreferences
                    fragment.preferences.edit().putBoolean("showCompletedTasks", fragment.showCompleted).apply();
                    fragment.refreshList();
                }
            });
            // Selecting a tab recolours the custom tab views, then stores the tab index as
            // sortMode: index 0 makes task rows type 3, any other index type 4 in getItemViewType
            // once refreshList rebuilds the list.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        for(int i = 0; i < tabLayout.getTabCount(); i++) {
                            // Tabs without a custom view yet are skipped; the header bind creates
                            // them.
                            if (tabLayout.getTabAt(i).getCustomView() != null) {
                                TextView tv = null;
                                tv = (TextView) tabLayout.getTabAt(i).getCustomView();
                                if (tv != null) {
                                    if (tabLayout.getSelectedTabPosition() == i) {
                                        tv.setTextColor(context.getResources().getColor(R.color.darkText));
                                        uiHelper.setFont(tv, "demi", context);
                                    } else {
                                        tv.setTextColor(context.getResources().getColor(R.color.lightGray));
                                        uiHelper.setFont(tv, "regular", context);
                                    }
                                }
                            }
                        }
                        fragment.sortMode = tabLayout.getSelectedTabPosition();
                        fragment.refreshList();
                    }

                    // Unselect and reselect need nothing, since onTabSelected restyles every tab.
                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                }
            );
        }
    }

    /**
     * Replaces the list reference and rebinds every row; existing holders keep their listeners,
     * which read the new list through items at tap time.
     */
    public void setItems(List<HashMap<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
