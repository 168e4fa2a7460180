/*
 * Drives the list on the Vendor activity. Each map in the list becomes one of four row kinds,
 * picked by its "type": task rows, payment rows, add buttons or section titles. Binding reads
 * shared data straight from the hosting Vendor activity (category colour and icon, number format,
 * currency, task and payment lists), so the context must be a Vendor. Tapping a task or payment
 * row opens its editor with that row's map. Tapping its category icon toggles its done or paid
 * state in Firestore under the activity's event. Add buttons open a new task or payment editor
 * seeded with the category and vendor.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FieldValue;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.Payments.Payment;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Tasks.Task;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * All rows share one list of maps, and the required keys depend on the row kind. Task rows need
 * "status" and "id", payment rows need "pay" and "id", and add and title rows need "title". A
 * missing required key fails when it is read with toString.
 */
public class VendorItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Null until a list is passed in; getItemCount treats null as zero rows.
     */
    private List<HashMap<String, Object>> items = null;

    /**
     * Tag passed to DebugLog when a Firestore update fails.
     */
    String logTag = "VendorAdapter";
    Context context;
    CommonUtils helper = new CommonUtils();

    public VendorItemAdapter(Context context, List<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * Maps "type" to view type codes: "task" is 1, "payment" is 2 and "add" is 3. "title", any
     * other value or a missing type all become 4, which onCreateViewHolder builds as a title row.
     * For example, a map with type "note" shows as a title.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).get("type") != null) {
            if (items.get(position).get("type").toString().equals("add")) {
                return 3;
            } else if (items.get(position).get("type").toString().equals("task")) {
                return 1;
            } else if (items.get(position).get("type").toString().equals("payment")) {
                return 2;
            } else if (items.get(position).get("type").toString().equals("title")) {
                return 4;
            } else {
                return 4;
            }
        } else {
            return 4;
        }
    }

    /**
     * Branches on the holder's view type, which onCreateViewHolder matched to the holder class, so
     * each cast below fits the holder it receives.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Every styled property is reset before styling because holders are recycled. A row that
        // last showed a done task must drop its gray text, dimmed icon and done mark before this
        // task is drawn.
        if (holder.getItemViewType() == 1) {
            TaskViewHolder taskViewHolder = (TaskViewHolder) holder;
            Date currentDate = new Date();
            Date oldDate = new Date();
            Date completed = null;
            // Without a "date" the task row shows no date text.
            taskViewHolder.date.setText("");
            taskViewHolder.date.setTextColor(context.getResources().getColor(R.color.lightGray));
            // "completed" is read only when a due date exists. So a done task without a due date
            // shows the plain Completed label rather than a completion date.
            if(items.get(position).get("date") != null) {
                oldDate = ((Date) items.get(position).get("date"));
                if(items.get(position).get("completed") != null) {
                    completed = (Date) items.get(position).get("completed");
                }
                Calendar currentCal = Calendar.getInstance();
                Calendar oldCal = Calendar.getInstance();

                currentCal.setTime(currentDate);
                oldCal.setTime(oldDate);

                taskViewHolder.date.setTextColor(context.getResources().getColor(R.color.lightGray));

                taskViewHolder.date.setText(helper.capitalize(helper.formatRelativeDate((Date)items.get(position).get("date"), context)));

                if (currentCal.get(Calendar.DAY_OF_YEAR) != oldCal.get(Calendar.DAY_OF_YEAR)) { // past dates other than today are highlighted
                    // Compares only the day of the year, then the raw time. At 15:00, a task due
                    // yesterday turns pink, one due at 9:00 today stays gray, and any later day
                    // stays gray because its time is not earlier.
                    if (currentDate.getTime() > oldDate.getTime()) {
                        taskViewHolder.date.setTextColor(context.getResources().getColor(R.color.pinkColor));
                    }
                }

            }

            // The category's "color" value must be hex digits without '#', since one is prepended
            // before parsing; a stored ff8800 becomes #ff8800.
            taskViewHolder.categoryButton.setBackgroundColor(Color.parseColor("#" + ((Vendor)context).categoryMap.get("color")));

            taskViewHolder.title.setText(helper.getLocalizedText(items.get(position).get("title"), context));

            helper.setFont(taskViewHolder.title, "regular", context);
            helper.setFont(taskViewHolder.date, "regular", context);

            taskViewHolder.title.setTextColor(context.getResources().getColor(R.color.darkText));
            taskViewHolder.categoryButton.setAlpha(1.0f);
            taskViewHolder.doneButton.setVisibility(View.GONE);

        // A done task replaces the due-date text with its completion date, or with just the
        // Completed label, and switches back from pink to light gray. "status" must be present
        // because it is read with toString.
        if(items.get(position).get("status").toString().equals("done")) {
            taskViewHolder.doneButton.setVisibility(View.VISIBLE);
            taskViewHolder.title.setTextColor(context.getResources().getColor(R.color.grayColor));
            taskViewHolder.categoryButton.setAlpha(0.7f);

            if(completed != null) {
                taskViewHolder.date.setText(context.getString(R.string.Completed__) + helper.formatRelativeDate(completed, context));
            } else {
                taskViewHolder.date.setText(context.getString(R.string.Completed));
            }
            taskViewHolder.date.setTextColor(context.getResources().getColor(R.color.lightGray));
        }

            // The category's icon name is turned into a drawable id by the helper, then drawn
            // white over the category colour set above.
            taskViewHolder.categoryButton.setImageResource(helper.getIconResId(((Vendor)context).categoryMap.get("icon").toString(), context));
            taskViewHolder.forward.setImageResource(R.drawable.forward);

              taskViewHolder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);



        } else if (holder.getItemViewType() == 2) {
            // Same reset-then-style order as the task branch, with the amount and currency fields
            // also reset to the default colours.
            final PaymentViewHolder paymentViewHolder = (PaymentViewHolder) holder;

            Date currentDate = new Date();
            Date oldDate = new Date();
            Date completed = null;
            paymentViewHolder.date.setText("");
            paymentViewHolder.date.setTextColor(context.getResources().getColor(R.color.lightGray));
            if(items.get(position).get("date") != null) {
                oldDate = ((Date) items.get(position).get("date"));

                if(items.get(position).get("completed") != null) {
                    completed = (Date) items.get(position).get("completed");
                }

                Calendar currentCal = Calendar.getInstance();
                Calendar oldCal = Calendar.getInstance();

                currentCal.setTime(currentDate);
                oldCal.setTime(oldDate);

                paymentViewHolder.date.setTextColor(context.getResources().getColor(R.color.lightGray));

                paymentViewHolder.date.setText(helper.capitalize(helper.formatRelativeDate((Date) items.get(position).get("date"), context)));

                // Same overdue rule as tasks: a payment due on an earlier day turns pink, while
                // one due earlier today stays gray.
                if (currentCal.get(Calendar.DAY_OF_YEAR) != oldCal.get(Calendar.DAY_OF_YEAR)) { // past dates other than today are highlighted
                    if (currentDate.getTime() > oldDate.getTime()) {
                        paymentViewHolder.date.setTextColor(context.getResources().getColor(R.color.pinkColor));
                    }
                }

            }

            paymentViewHolder.categoryButton.setBackgroundColor(Color.parseColor("#" + ((Vendor)context).categoryMap.get("color")));


            paymentViewHolder.title.setText(helper.getLocalizedText(items.get(position).get("title"), context));

            helper.setFont(paymentViewHolder.title, "regular", context);
            helper.setFont(paymentViewHolder.date, "regular", context);
            helper.setFont(paymentViewHolder.amount, "demi", context);
            helper.setFont(paymentViewHolder.currency, "demi", context);

            paymentViewHolder.title.setTextColor(context.getResources().getColor(R.color.darkText));
            paymentViewHolder.amount.setTextColor(context.getResources().getColor(R.color.darkText));
            paymentViewHolder.categoryButton.setAlpha(1.0f);
            paymentViewHolder.doneButton.setVisibility(View.GONE);

            // "pay" is parsed from its string form as a double and formatted with the activity's
            // number format. For example, a stored 1500 shows through that format next to the
            // activity's currency.
            paymentViewHolder.amount.setText(((Vendor)context).numberFormat.format(Double.parseDouble(items.get(position).get("pay").toString())));
            paymentViewHolder.currency.setText(((Vendor)context).currency);

            // Compares "paid" to "pay" as floats. With paid 200 of 200, the row is fully paid:
            // grayed, marked done and showing its paid date. With paid 50 of 200, it keeps the due
            // date and adds a second line with the 50 already paid. With paid missing or 0, it
            // keeps the due-date text set above.
            if (items.get(position).get("paid") != null && (Float.parseFloat(items.get(position).get("paid").toString()) > 0)) {
                if (Float.parseFloat(items.get(position).get("paid").toString()) == Float.parseFloat(items.get(position).get("pay").toString())) {
                  if(completed != null) {
                      // Unlike the capitalized due-date text, the completion date is lowercased
                      // after the Paid prefix.
                      paymentViewHolder.date.setText(context.getString(R.string.Paid__) + helper.formatRelativeDate(completed, context).toLowerCase());
                  } else {
                      paymentViewHolder.date.setText(context.getString(R.string.Paid));
                  }



                  paymentViewHolder.doneButton.setVisibility(View.VISIBLE);

                  paymentViewHolder.title.setTextColor(context.getResources().getColor(R.color.grayColor));
                  paymentViewHolder.date.setTextColor(context.getResources().getColor(R.color.grayColor));
                  paymentViewHolder.amount.setTextColor(context.getResources().getColor(R.color.grayColor));
                  paymentViewHolder.categoryButton.setAlpha(0.7f);
              } else {
                  paymentViewHolder.date.setText(helper.capitalize(helper.formatRelativeDate((Date)items.get(position).get("date"), context)) + "\n" +
                          context.getString(R.string.Already_paid__) +
                          ((Vendor)context).numberFormat.format(Double.parseDouble(items.get(position).get("paid").toString())) + " " +
                          ((Vendor)context).currency);
              }
            }

            // Resolves and tints the category icon the same way as task rows.
            paymentViewHolder.categoryButton.setImageResource(helper.getIconResId(((Vendor)context).categoryMap.get("icon").toString(), context));
            paymentViewHolder.forward.setImageResource(R.drawable.forward);

            paymentViewHolder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

        } else if (holder.getItemViewType() == 3) {
            AddViewHolder addViewHolder = (AddViewHolder) holder;
            // The add row's "title" names what it adds, "task" or "payment". Any other value
            // leaves the button text as it was.
            if (items.get(position).get("title").toString().equals("task")) {
                addViewHolder.addButton.setText(context.getString(R.string.Add_a_task));
            } else if (items.get(position).get("title").toString().equals("payment")) {
                addViewHolder.addButton.setText(context.getString(R.string.Add_a_payment));
            }
            helper.setFont(addViewHolder.addButton, "demi", context);
            helper.setRoundedButton(addViewHolder.addButton, 15);

        }

        // Title rows show the raw "title" string, while task and payment titles go through
        // getLocalizedText.
        if (holder.getItemViewType() == 4) {
            TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
            titleViewHolder.title.setText(items.get(position).get("title").toString());
            titleViewHolder.title.setTextColor(context.getResources().getColor(R.color.darkText));
            helper.setFont(titleViewHolder.title, "recoleta-m", context);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each code from getItemViewType gets its own layout and holder. The default case covers 4
        // and any other code, so every row has a holder.
        switch (viewType) {
            case 1:
                View viewR = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_item_category, parent, false);
                return new TaskViewHolder(viewR);
            case 2:
                View viewRA = LayoutInflater.from(parent.getContext()).inflate(R.layout.payments_item_category, parent, false);
                return new PaymentViewHolder(viewRA);
            case 3:
                View add = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_item_50, parent, false);
                return new AddViewHolder(add);
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_title, parent, false);
                return new TitleViewHolder(view);
        }
    }

    /**
     * Keeps the caller's list reference and redraws all rows. Later changes to that list show only
     * after another notify call.
     */
    public void setItems(List<HashMap<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        public TitleViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.title);
        }

    }

    /**
     * The row and the forward arrow both open the Task editor with this row's map, while the
     * category icon toggles the task's done state.
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout row;
        TextView title;
        TextView date;
        ImageButton categoryButton;
        ImageButton doneButton;
        ImageButton forward;
        public TaskViewHolder(View viewR) {
            super(viewR);
            row = (RelativeLayout)viewR.findViewById(R.id.view);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Task.class);
                    // The row's HashMap is sent as a Serializable extra, so every value it holds
                    // must also be serializable for the intent to be written.
                    intent.putExtra("taskMap", (Serializable) items.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });
            categoryButton = (ImageButton)viewR.findViewById(R.id.categoryButton);
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the stored status: a done task becomes "undone" and anything else
                    // becomes "done". Either way "completed" is set to the server timestamp, and a
                    // preference flag records which way the task was toggled. The write targets
                    // events/event<eventNumber>/tasks/<id>, using the row's "id" and the
                    // activity's eventNumber.
                    String status = "done";
                    if(items.get(getAdapterPosition()).get("status").toString().equals("done")) {
                        status = "undone";
                        ((Vendor)context).preferences.edit().putInt("taskMarkedUndone", 1).apply();
                    } else {
                        ((Vendor)context).preferences.edit().putInt("taskMarkedDone", 1).apply();
                    }


                    ((Vendor)context).firestore.collection("events").document("event" + ((Vendor)context).eventNumber)
                            .collection("tasks")
                            .document(items.get(getAdapterPosition()).get("id").toString())
                            .update(
                                    "status", status,
                                    "completed", FieldValue.serverTimestamp())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Failures are only logged, and the row keeps its current look
                                    // since nothing here rebinds it.
                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                }
                            });
                }
            });
            doneButton = (ImageButton)viewR.findViewById(R.id.doneButton);
            title = (TextView)viewR.findViewById(R.id.title);
            date = (TextView)viewR.findViewById(R.id.date);
            forward = (ImageButton)viewR.findViewById(R.id.forward);
            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, Task.class);
                    intent.putExtra("taskMap", (Serializable) items.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * The row and the forward arrow both open the Payment editor with this row's map, while the
     * category icon toggles the payment between fully paid and unpaid.
     */
    public class PaymentViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout row;
        TextView title;
        TextView date;
        TextView amount;
        TextView currency;
        ImageButton doneButton;
        ImageButton categoryButton;
        ImageButton forward;
        public PaymentViewHolder(View viewRA) {
            super(viewRA);
            row = (RelativeLayout)viewRA.findViewById(R.id.view);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Payment.class);
                    intent.putExtra("paymentMap", (Serializable)items.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });
            categoryButton = viewRA.findViewById(R.id.categoryButton);
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When nothing, or less than the full "pay", has been paid, the whole amount
                    // is written as paid with wasPaid true. Otherwise paid drops to 0 with wasPaid
                    // false. For example, pay 200 with paid 50 becomes paid 200, and paid 200
                    // becomes paid 0. A preference flag and the server "completed" timestamp are
                    // written as for tasks, under events/event<eventNumber>/payments/<id>.
                    Boolean paid = false;
                    float amount = 0;
                    if (items.get(getAdapterPosition()).get("paid") == null || (Float.parseFloat(items.get(getAdapterPosition()).get("paid").toString()) < Float.parseFloat(items.get(getAdapterPosition()).get("pay").toString()))) {
                        amount = Float.parseFloat(items.get(getAdapterPosition()).get("pay").toString());
                        paid = true;
                        ((Vendor)context).preferences.edit().putInt("paymentMarkedUnpdaid", 1).apply();
                    } else {
                        ((Vendor)context).preferences.edit().putInt("paymentMarkedPaid", 1).apply();
                    }


                    ((Vendor)context).firestore.collection("events").document("event" + ((Vendor)context).eventNumber)
                            .collection("payments")
                            .document(items.get(getAdapterPosition()).get("id").toString())
                            .update(
                                    "paid", amount,
                                    "wasPaid", paid,
                                    "completed", FieldValue.serverTimestamp())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // As with tasks, a failed write is only logged and the row is
                                    // left unchanged.
                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                }
                            });
                }
            });
            doneButton = (ImageButton)viewRA.findViewById(R.id.doneButton);

            title = (TextView)viewRA.findViewById(R.id.title);
            date = (TextView)viewRA.findViewById(R.id.date);
            amount = (TextView)viewRA.findViewById(R.id.amount);
            currency = (TextView)viewRA.findViewById(R.id.currency);
            forward = (ImageButton)viewRA.findViewById(R.id.forward);
            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, Payment.class);
                    intent.putExtra("paymentMap", (Serializable)items.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Opens an editor for a new task or payment for this vendor, limited to fewer than 100
     * existing items of that kind.
     */
    public class AddViewHolder extends RecyclerView.ViewHolder {
        Button addButton;
        public AddViewHolder(View add) {
            super(add);
            addButton = add.findViewById(R.id.addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Task.class);
                    // taskMap is the activity's categoryMap object itself. The vendor id, the
                    // localized vendor title and the localized category title put here are stored
                    // in that map and sent as the categoryMap extra.
                    HashMap<String, Object> taskMap = ((Vendor)context).categoryMap;
                    taskMap.put("vendorId", ((Vendor)context).vendorMap.get("id"));
                    taskMap.put("vendorTitle", helper.getLocalizedText(((Vendor)context).vendorMap.get("title"), context));
                    taskMap.put("title", helper.getLocalizedText(((Vendor)context).categoryMap.get("title"), context));

                    // A kind is allowed only while the activity's list for it is loaded and has
                    // fewer than 100 entries. With 99 tasks the editor opens; with 100, or a null
                    // list, an alert shows and nothing starts. A title other than task or payment
                    // keeps the Task intent built above.
                    if(items.get(getAdapterPosition()).get("title").toString().equals("task")) {
                        if(((Vendor)context).tasks != null && ((Vendor)context).tasks.size() < 100) {
                            intent = new Intent(context, Task.class);
                        } else {
                            helper.showAlertToast(context.getString(R.string.You_have_too_many_tasks_for_one_vendor_) + "\n" + context.getString(R.string.Delete_the_old_ones_to_add_the_new_ones_tasks), context);
                            return;
                        }
                    } else if(items.get(getAdapterPosition()).get("title").toString().equals("payment")) {
                        if (((Vendor)context).payments != null && ((Vendor)context).payments.size() < 100) {
                            intent = new Intent(context, Payment.class);
                        } else {
                            helper.showAlertToast(context.getString(R.string.You_have_too_many_payments_for_one_vendor_) + "\n" + context.getString(R.string.Delete_the_old_ones_to_add_the_new_ones_payments), context);
                            return;
                        }
                    }

                    intent.putExtra("categoryMap", (Serializable) taskMap);
                    context.startActivity(intent);
                }
            });

        }

    }
}
