/*
 * Feeds a RecyclerView on a Category screen with a mixed list of row maps. Each map has a "type"
 * value that picks one of five layouts: task rows, payment rows, "add" buttons, vendor rows and
 * section titles. getItemViewType turns the tag into a number, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder casts the holder back by that same number, so the three
 * must stay in step. The context is cast to Category throughout, and its category map supplies
 * each row's color and icon. Holders handle taps by opening detail screens, toggling a task or
 * payment in Firestore, or showing a contact sheet; setItems swaps the whole list.
 */
package com.mivedor.wedding.planner.organizer.Categories;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FieldValue;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.Payments.Payment;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Tasks.Task;
import com.mivedor.wedding.planner.organizer.Vendors.Vendor;
import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Row maps in display order; null means an empty list. Each row kind reads its own string
     * keys, such as "type", "title", "date", "completed", "status", "pay", "paid", "id" and
     * "contacts".
     */
    private List<HashMap<String, Object>> items = null;
    String tag = "CategoryAdapter";
    /**
     * Shared helper for fonts, relative dates, localized text, icon lookup, rounded buttons and
     * toasts.
     */
    CommonUtils helper = new CommonUtils();
    /**
     * Must be a Category instance, because binding and every click handler cast it. Through it
     * they read the category map, number format, currency symbol, preferences, Firestore handle,
     * event number and item lists. Any other context type throws ClassCastException on the first
     * bind.
     */
    Context context;

    //data is passed into the constructor
    public CategoryAdapter(Context context, List<HashMap<String, Object>> data) {
        this.context = context;
        this.items = data;
        LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so RecyclerView never asks getItemViewType or
        // onBindViewHolder about a position in it.
        if(items != null)
            return items.size();
        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        // Maps "add" to 3, "task" to 1, "payment" to 2, "vendor" to 5 and "title" to 4. A missing
        // or unknown type also yields 4, so a map like {"type": "note", "title": "Misc"} is drawn
        // as a plain "Misc" header.
        if(items.get(position).get("type") != null) {
            if(items.get(position).get("type").toString().equals("add"))
                return 3;
            else if(items.get(position).get("type").toString().equals("task"))
                return 1;
            else if(items.get(position).get("type").toString().equals("payment"))
                return 2;
            else if(items.get(position).get("type").toString().equals("vendor"))
                return 5;
            else if(items.get(position).get("type").toString().equals("title"))
                return 4;
        }
        return 4;
    }

    // binds the item data to the row views
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Task row: shows the due date as relative text, the category color and icon on the round
        // button, and a faded, checked look when status is "done".
        if(holder.getItemViewType() == 1) {
            TaskHolder tholder = (TaskHolder) holder;
            Date d = new Date();
            Date ddate1 = null;
            Date ddate2 = null;

            // "date" and "completed" must hold java.util.Date values, or the casts throw
            // ClassCastException.
            if (items.get(position).get("date") != null) {
                ddate1 = (Date) items.get(position).get("date");
                // The completion date is read only inside this branch, so a done task with no due
                // date falls back to plain "Completed" even when a completion time is stored.
                if (items.get(position).get("completed") != null)
                    ddate2 = (Date) items.get(position).get("completed");
                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                cal1.setTime(d);
                cal2.setTime(ddate1);
                tholder.dateText.setTextColor(context.getResources().getColor(R.color.lightGray));
                tholder.dateText.setText(helper.capitalize(helper.formatRelativeDate(ddate1, context)));
                // A due date on a different day of the year than today that lies in the past
                // counts as overdue and turns pink. A due date earlier today stays light gray.
                if (cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR)) {
                    if (d.getTime() > ddate1.getTime()) {
                        tholder.dateText.setTextColor(context.getResources().getColor(R.color.pinkColor));
                    }
                }
            }
            // The stored color has no leading '#', so a value like "f4a261" becomes "#f4a261".
            // parseColor throws IllegalArgumentException for text it cannot read as a color.
            tholder.categoryButton.setBackgroundColor(Color.parseColor("#" + ((Category) context).categoryMap.get("color")));
            tholder.titleText.setText(helper.getLocalizedText(items.get(position).get("title"), context));
            helper.setFont(tholder.titleText, "regular", context);
            helper.setFont(tholder.dateText, "regular", context);
            tholder.titleText.setTextColor(context.getResources().getColor(R.color.darkText));
            // Reset the alpha, title color and check mark before the status test because holders
            // are reused. Otherwise a row last bound as done would pass its faded look to an
            // undone task.
            tholder.categoryButton.setAlpha(1.0f);
            tholder.doneButton.setVisibility(View.GONE);
            // "status" must be present, or toString throws. A done task replaces the due text with
            // "Completed" plus the relative completion time, and grays its title.
            if (items.get(position).get("status").toString().equals("done")) {
                tholder.doneButton.setVisibility(View.VISIBLE);
                tholder.titleText.setTextColor(context.getResources().getColor(R.color.grayColor));
                tholder.categoryButton.setAlpha(0.7f);
                if (ddate2 != null) {
                    tholder.dateText.setText(context.getString(R.string.Completed__) + helper.formatRelativeDate(ddate2, context));
                } else {
                    tholder.dateText.setText(context.getString(R.string.Completed));
                }
                tholder.dateText.setTextColor(context.getResources().getColor(R.color.lightGray));
            }

            tholder.categoryButton.setImageResource(helper.getIconResId(((Category) context).categoryMap.get("icon").toString(), context));
            tholder.forwardButton.setImageResource(R.drawable.forward);
            // The white SRC_ATOP filter paints the icon white on top of the category-colored
            // background.
            tholder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        } else  if(holder.getItemViewType() == 2) {
            // Payment row: uses the same due-date coloring as tasks, plus an amount in the
            // category's number format and currency symbol.
            PaymentHolder pholder = (PaymentHolder) holder;
            Date d = new Date();
            Date ddate1 = null;
            Date ddate2 = null;

            if(items.get(position).get("date") != null) {
                ddate1 = (Date) items.get(position).get("date");
                if(items.get(position).get("completed") != null) {
                    ddate2 = (Date) items.get(position).get("completed");
                }
                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                cal1.setTime(d);
                cal2.setTime(ddate1);
                pholder.dateText.setTextColor(context.getResources().getColor(R.color.lightGray));
                pholder.dateText.setText(helper.capitalize(helper.formatRelativeDate(ddate1, context)));
                if(cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR)) {
                    if(d.getTime() > ddate1.getTime()) {
                        pholder.dateText.setTextColor(context.getResources().getColor(R.color.pinkColor));
                    }
                }
            }

            pholder.categoryButton.setBackgroundColor(Color.parseColor("#" + ((Category)context).categoryMap.get("color")));
            pholder.titleText.setText(helper.getLocalizedText(items.get(position).get("title"), context));
            helper.setFont(pholder.titleText, "regular", context);
            helper.setFont(pholder.dateText, "regular", context);
            helper.setFont(pholder.amountText, "demi", context);
            helper.setFont(pholder.currencyText, "demi", context);
            pholder.titleText.setTextColor(context.getResources().getColor(R.color.darkText));
            pholder.amountText.setTextColor(context.getResources().getColor(R.color.darkText));
            pholder.categoryButton.setAlpha(1.0f);
            pholder.doneButton.setVisibility(View.GONE);

            // "pay" is stored in any type whose text parses as a number. It is parsed through
            // toString, so a missing "pay" throws here.
            pholder.amountText.setText(((Category)context).numberFormat.format(Double.parseDouble(items.get(position).get("pay").toString())));
            pholder.currencyText.setText(((Category)context).currencySymbol);

            // There are three cases. With no "paid" value or 0, the row keeps its due date and
            // normal colors. If "paid" equals "pay" (compared as floats), the row shows "Paid"
            // with the completion time and is grayed. Any other positive amount is a partial
            // payment.
            if(items.get(position).get("paid") != null && Float.parseFloat(items.get(position).get("paid").toString()) > 0) {
                if(Float.parseFloat(items.get(position).get("paid").toString()) == Float.parseFloat(items.get(position).get("pay").toString())) {
                        if(ddate2 != null) {
                            pholder.dateText.setText(context.getString(R.string.Paid__) + helper.formatRelativeDate(ddate2, context).toLowerCase());
                        } else {
                            pholder.dateText.setText(context.getString(R.string.Paid));
                        }
                    pholder.doneButton.setVisibility(View.VISIBLE);
                    pholder.titleText.setTextColor(context.getResources().getColor(R.color.grayColor));
                    pholder.dateText.setTextColor(context.getResources().getColor(R.color.grayColor));
                    pholder.amountText.setTextColor(context.getResources().getColor(R.color.grayColor));
                    pholder.categoryButton.setAlpha(0.7f);
                } else {
                    // Partial payment adds a second line. For example, pay 500 and paid 200 show
                    // the relative due date, a newline, then the already-paid label followed by
                    // 200 and the currency symbol.
                    pholder.dateText.setText(helper.capitalize(helper.formatRelativeDate(ddate1, context)) + "\n" + context.getString(R.string.Already_paid__) + ((Category)context).numberFormat.format(Double.parseDouble(items.get(position).get("paid").toString())) + " " + ((Category)context).currencySymbol);
                }
            }

            pholder.categoryButton.setImageResource(helper.getIconResId(((Category) context).categoryMap.get("icon").toString(), context));
            pholder.forwardButton.setImageResource(R.drawable.forward);
            pholder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        } else if(holder.getItemViewType() == 3) {
            AddHolder aholder = (AddHolder) holder;
            // In an add row, the "title" value, not "type", says what the button adds: "task",
            // "payment" or "vendor". Any other value leaves the layout's own button text.
            if(items.get(position).get("title").toString().equals("task")) {
                aholder.addButton.setText(context.getString(R.string.Add_a_task));
            } else if(items.get(position).get("title").toString().equals("payment")) {
                aholder.addButton.setText(context.getString(R.string.Add_a_payment));
            } else if(items.get(position).get("title").toString().equals("vendor")) {
                aholder.addButton.setText(context.getString(R.string.Add_a_vendor));
            }
            helper.setFont(aholder.addButton, "demi", context);
            helper.setRoundedButton(aholder.addButton, 15);
        } else if(holder.getItemViewType() == 5) {
            VendorHolder vholder = (VendorHolder) holder;
            // Vendor row: shows the localized title and category icon, plus a contact button that
            // appears only when contacts exist.
            vholder.titleText.setText(helper.getLocalizedText(items.get(position).get("title"), context));
            vholder.categoryButton.setBackgroundColor(Color.parseColor("#" + ((Category) context).categoryMap.get("color")));
            vholder.categoryButton.setImageResource(helper.getIconResId(((Category) context).categoryMap.get("icon").toString(), context));
            vholder.contactButton.setVisibility(View.GONE);
            // The contact button is shown only when "contacts" holds a non-empty list of contact
            // maps. The cast expects an ArrayList of maps.
            if(items.get(position).get("contacts") != null) {
                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) items.get(position).get("contacts");
                if(list != null) {
                    if(list.size() > 0)
                        vholder.contactButton.setVisibility(View.VISIBLE);
                }
            }
            vholder.contactButton.setText(context.getString(R.string.Contact));
            helper.setFont(vholder.titleText, "regular", context);
            helper.setFont(vholder.contactButton, "demi", context);
            helper.setRoundedButton(vholder.contactButton, 15);
            vholder.forwardButton.setImageResource(R.drawable.forward);
            vholder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        } else if(holder.getItemViewType() == 4) {
            TitleHolder tholder = (TitleHolder) holder;
            // Title rows, including rows with unknown types, show "title" exactly as stored,
            // without the localization the other rows apply.
            tholder.titleText.setText(items.get(position).get("title").toString());
            tholder.titleText.setTextColor(context.getResources().getColor(R.color.darkText));
            helper.setFont(tholder.titleText, "recoleta-m", context);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        // i is a value from getItemViewType: 1 task, 2 payment, 3 add, 5 vendor. Both 4 and any
        // other value fall through to the title layout. Each layout must contain every view id its
        // holder looks up, or the constructor gets null views.
        if(i == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_item_category, parent, false);
            return new TaskHolder(view);
        }
        if(i == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.payments_item_category, parent, false);
            return new PaymentHolder(view);
        }

        if(i == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_item_50, parent, false);
            return new AddHolder(view);
        }
        if(i == 5) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vendors_item, parent, false);
            return new VendorHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_title, parent, false);
        return new TitleHolder(view);
    }

    //stores and recycles views as they are scrolled off screen
    public class TaskHolder extends RecyclerView.ViewHolder {
        /**
         * Views of one task row. The listeners are attached once in the constructor and look up
         * the current row's map only when clicked.
         */
        RelativeLayout layout;
        ImageButton categoryButton;
        ImageButton doneButton;
        TextView titleText;
        TextView dateText;
        ImageButton forwardButton;
        public TaskHolder(View itemView) {
            super(itemView);
            // Tapping the row body opens the Task screen with the row's map as the "taskMap"
            // extra, exactly as the forward arrow does.
            layout = (RelativeLayout) itemView.findViewById(R.id.view);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Task.class);
                    // getAdapterPosition() is resolved when the click happens, not when the listener is attached.
                    // The holder is reused across rows, so the click always opens the row it
                    // currently shows.
                    intent.putExtra("taskMap", (Serializable)items.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });
            categoryButton = itemView.findViewById(R.id.categoryButton);
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between "done" and "undone", where any status other than "done"
                    // becomes "done". The update goes to events/event<N>/tasks/<id> and stamps
                    // "completed" with server time in both directions. It also sets a profile
                    // preference flag to 1; only the Firestore document changes here, not the
                    // local map.
                    String status = items.get(getAdapterPosition()).get("status").toString();
                    if(status.equals("done")){
                        status = "undone";
                        ((Category)context).profilePrefs.edit().putInt("taskMarkedUndone", 1).apply();
                    } else {
                        status = "done";
                        ((Category)context).profilePrefs.edit().putInt("taskMarkedDone", 1).apply();
                    }

                    ((Category)context).fs.collection("events").document("event" + ((Category)context).eventNumber).collection("tasks").document(items.get(getAdapterPosition()).get("id").toString())
                            .update("status", status, "completed", FieldValue.serverTimestamp())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // A failed update is only logged, and the user sees no
                                    // message.
                                    DebugLog.logWarning(tag, "Error updating document", e);
                                }
                            });
                }
            });
            // Check mark icon; its visibility is set on every bind from the task status.
            doneButton = itemView.findViewById(R.id.doneButton);
            titleText = (TextView) itemView.findViewById(R.id.title);
            dateText = (TextView) itemView.findViewById(R.id.date);
            forwardButton = itemView.findViewById(R.id.forward);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Task.class);
                    intent.putExtra("taskMap", (Serializable)items.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });
        }
    }

    //stores and recycles views as they are scrolled off screen
    public class PaymentHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        ImageButton categoryButton;
        ImageButton doneButton;
        TextView titleText;
        TextView dateText;
        TextView amountText;
        TextView currencyText;
        ImageButton forwardButton;

        public PaymentHolder(View itemView) {
            super(itemView);
            // Tapping the row body or the forward arrow opens the Payment screen with the row's
            // map as the "paymentMap" extra.
            layout = (RelativeLayout) itemView.findViewById(R.id.view);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Payment.class);
                    intent.putExtra("paymentMap", (Serializable)items.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });
            categoryButton = itemView.findViewById(R.id.categoryButton);
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The defaults cover the reset path: paid 0 and wasPaid false.
                    double paid = 0;
                    Boolean wasPaid = false;
                    // When nothing or less than the full amount is recorded, the tap marks the
                    // payment fully paid by writing paid equal to pay and wasPaid true. Otherwise
                    // it resets paid to 0 and wasPaid to false. For example, pay 300 and paid 100
                    // writes 300, and a second tap writes 0. The write goes to
                    // events/event<N>/payments/<id> and stamps "completed" with server time either
                    // way.
                    if(items.get(getAdapterPosition()).get("paid") == null || Float.parseFloat(items.get(getAdapterPosition()).get("paid").toString()) < Float.parseFloat(items.get(getAdapterPosition()).get("pay").toString())) {
                        paid = Double.parseDouble(items.get(getAdapterPosition()).get("pay").toString());
                        wasPaid = true;
                        ((Category)context).profilePrefs.edit().putInt("paymentMarkedUnpdaid", 1).apply();
                    } else {
                        ((Category)context).profilePrefs.edit().putInt("paymentMarkedPaid", 1).apply();
                    }

                    ((Category)context).fs.collection("events").document("event" + ((Category)context).eventNumber).collection("payments").document(items.get(getAdapterPosition()).get("id").toString())
                            .update("paid", paid, "wasPaid", wasPaid, "completed", FieldValue.serverTimestamp())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Failures are logged only; the local map is untouched either
                                    // way.
                                    DebugLog.logWarning(tag, "Error updating document", e);
                                }
                            });
                }
            });
            doneButton = (ImageButton) itemView.findViewById(R.id.doneButton);
            titleText = (TextView) itemView.findViewById(R.id.title);
            dateText = (TextView) itemView.findViewById(R.id.date);
            amountText = (TextView) itemView.findViewById(R.id.amount);
            currencyText = (TextView) itemView.findViewById(R.id.currency);
            forwardButton = itemView.findViewById(R.id.forward);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Payment.class);
                    intent.putExtra("paymentMap", (Serializable)items.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });
        }
    }

    public class AddHolder extends RecyclerView.ViewHolder {
        Button addButton;
        public AddHolder(View itemView) {
            super(itemView);
            // The button's click opens the editor for a new item, subject to a per-category limit.
            addButton = (Button) itemView.findViewById(R.id.addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts as a Task intent, so a title other than the three known kinds still
                    // opens the task editor.
                    Intent intent = new Intent(context, Task.class);
                    HashMap<String, Object> categoryMap = ((Category)context).categoryMap;
                    if(items.get(getAdapterPosition()).get("title").toString().equals("task")) {
                        intent = new Intent(context, Task.class);
                        // Each category is capped at 100 tasks, 100 payments and 30 vendors. At or
                        // above the cap, or when Category has no list loaded (null), a toast
                        // explains and nothing opens. For example, 99 tasks lets the editor open,
                        // while 100 blocks it.
                        int lastAdded = 100;
                        if(((Category)context).tasks == null || ((Category)context).tasks.size() >= lastAdded) {
                            helper.showAlertToast(context.getString(R.string.You_have_too_many_tasks_for_one_category_) + "\n" + context.getString(R.string.Delete_the_old_ones_to_add_the_new_ones_tasks), context);
                            return;
                        }
                    } else if(items.get(getAdapterPosition()).get("title").toString().equals("payment")) {
                        intent = new Intent(context, Payment.class);
                        int lastAdded = 100;
                        if(((Category)context).payments == null || ((Category)context).payments.size() >= lastAdded) {
                            helper.showAlertToast(context.getString(R.string.You_have_too_many_payments_for_one_category_) + "\n" + context.getString(R.string.Delete_the_old_ones_to_add_the_new_ones_payments), context);
                            return;
                        }
                    } else if(items.get(getAdapterPosition()).get("title").toString().equals("vendor")) {
                        intent = new Intent(context, Vendor.class);
                        int lastAdded = 30;
                        if(((Category)context).vendors == null || ((Category)context).vendors.size() >= lastAdded) {
                            helper.showAlertToast(context.getString(R.string.You_have_too_many_vendors_for_one_category_) + "\n" + context.getString(R.string.Delete_the_old_ones_to_add_the_new_ones_vendors), context);
                            return;
                        }
                    }
                    // A new item gets only the category map, with no item map.
                    intent.putExtra("categoryMap", categoryMap);
                    context.startActivity(intent);
                }
            });
        }
    }

    //stores and recycles views as they are scrolled off screen
    public class VendorHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        ImageButton categoryButton;
        TextView titleText;
        Button contactButton;
        ImageButton forwardButton;
        public VendorHolder(View itemView) {
            super(itemView);
            // Tapping the row body or the forward arrow opens the Vendor screen with the row's map
            // as the "vendorMap" extra.
            layout = (RelativeLayout) itemView.findViewById(R.id.view);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Vendor.class);
                    intent.putExtra("vendorMap", (Serializable)items.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });
            // The category button here is only decorative; vendor rows attach no click handler to
            // it.
            categoryButton = itemView.findViewById(R.id.categoryButton);
            titleText = (TextView) itemView.findViewById(R.id.title);
            contactButton = itemView.findViewById(R.id.contactButton);
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds one sheet label per contact in stored order: "person - contact" when
                    // a non-empty person is set, otherwise the contact text alone. Because the
                    // order matches, the index the sheet reports points straight into the same
                    // contact list.
                    ArrayList<String> list = new ArrayList<String>();
                    ArrayList<HashMap<String, Object>> map = (ArrayList<HashMap<String, Object>>) items.get(getAdapterPosition()).get("contacts");
                    // The button is visible only for a non-empty contact list, so the list is
                    // expected to be non-null here.
                    for (int i = 0; i < map.size(); i++){
                        String title = map.get(i).get("contact").toString();
                        String contact = map.get(i).get("contact").toString();
                        if(map.get(i).get("person") != null && map.get(i).get("person").toString().length() > 0) {
                            title = map.get(i).get("person").toString() + " - " + contact;
                        }
                        list.add(title);
                    }
                    ActionSheet contactSheet = new ActionSheet(context, list);

                    contactSheet.setTitle(context.getString(R.string.Contact));
                    contactSheet.setCancelText(context.getString(R.string.Cancel));
                    // Sheet colors as ARGB: a gray title, with blue cancel text and items.
                    contactSheet.setTitleColor(Color.argb(255, 170, 170, 170));
                    contactSheet.setCancelColor(Color.argb(255, 21, 125, 249));
                    contactSheet.setItemColor(Color.argb(255, 21, 125, 249));
                    contactSheet.setTitleFont(R.font.regular);
                    contactSheet.setItemFont(R.font.regular);
                    contactSheet.setCancelFont(R.font.demi);
                    contactSheet.show(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(String text, int i) {
                            // Picks the action by contact "type": phone dials a tel: URI, mail
                            // sends to a mailto: URI, website views the address, and address views
                            // a google.navigation query. Any other type keeps ACTION_SEND with an
                            // empty Uri.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            String url = "";
                            if(map.get(i).get("type").toString().equals("phone")) {
                                intent = new Intent(Intent.ACTION_DIAL);
                                url = "tel:" + map.get(i).get("contact").toString();
                            } else if (map.get(i).get("type").toString().equals("mail")) {
                                intent = new Intent(Intent.ACTION_SENDTO);
                                url = "mailto:" + map.get(i).get("contact").toString();
                            } else if (map.get(i).get("type").toString().equals("website")) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                url = map.get(i).get("contact").toString();
                                if(!url.contains("http"))
                                    url = "https://" + url;
                            } else if (map.get(i).get("type").toString().equals("address")) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                url = "google.navigation:q=" + map.get(i).get("contact").toString();
                            }
                            intent.setData(Uri.parse(url));
                            // If no installed app handles the intent, startActivity throws
                            // ActivityNotFoundException, and nothing here catches it.
                            context.startActivity(intent);
                        }
                    });
                }
            });
            forwardButton = itemView.findViewById(R.id.forward);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Vendor.class);
                    intent.putExtra("vendorMap", (Serializable)items.get(getAdapterPosition()));
                    context.startActivity(intent);
                }
            });
        }
    }

    //stores and recycles views as they are scrolled off screen
    public class TitleHolder extends RecyclerView.ViewHolder {
        /**
         * Section header; holds only the title text and has no click handling.
         */
        TextView titleText;
        public TitleHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title);
        }
    }

    // replaces the items and refreshes the list
    public void setItems(List<HashMap<String, Object>> items) {
        // Keeps a reference to the given list rather than a copy and redraws every row. Later
        // changes to that list show only after another notify call.
        this.items = items;
        notifyDataSetChanged();
    }
}
