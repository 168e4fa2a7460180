/*
 * Shows a short list of link rows on a shopping item screen, one row per string in the list;
 * "tasks" and "payments" are the keys it acts on. Each row reads the hosting ItemView activity's
 * itemMap to see whether a linked task or payment already exists, and the bound title reads as
 * open or add to match. A tap on the row launches the Task or Payment screen. When a link exists,
 * only its id is passed on; otherwise a prefilled map for a new record is sent, carrying this
 * shopping item's id back as referencedShoppingItem. The context given to the constructor must be
 * that ItemView activity, because both binding and clicks cast it.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ReferencedShoppingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row keys; getItemCount treats null as an empty list.
     */
    private List<String> items = null;
    /**
     * Must be an ItemView activity, because it is cast to read itemMap and is also used to start
     * the linked screens.
     */
    Context context;

    CommonUtils textHelper = new CommonUtils();

    public ReferencedShoppingAdapter(Context context, List<String> items) {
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

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        ReferencedViewHolder holder = (ReferencedViewHolder) viewHolder;

        if (items.get(position).equals("tasks")) {

            if (((ItemView) context).itemMap.get("referencedTask") != null && ((ItemView) context).itemMap.get("referencedTask").toString().length() > 0) {
                holder.title.setText(R.string.Open_the_related_task);
            } else {
                holder.title.setText(R.string.Add_a_related_task);
            }
            holder.iconButton.setImageResource(R.drawable.tasks);
        } else if (items.get(position).equals("payments")) {

            if (((ItemView) context).itemMap.get("referencedPayment") != null && ((ItemView) context).itemMap.get("referencedPayment").toString().length() > 0) {
                holder.title.setText(R.string.Open_the_related_payment);
            } else {
                holder.title.setText(R.string.Add_a_related_payment);
            }
            holder.iconButton.setImageResource(R.drawable.payments);
        }
        textHelper.setFont(holder.title, "demi", context);
        // Tints the icon solid black over whichever drawable was set above.
        holder.iconButton.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.referenced_shopping_item, parent, false);
        return new ReferencedViewHolder(view);
    }

    /**
     * Stores the caller's list as given and redraws every row.
     */
    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class ReferencedViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;

        ImageButton iconButton;
        TextView title;
        ImageButton forwardButton;


        public ReferencedViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.view);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is read at tap time, so the row's current key is used rather
                    // than the one it had when the holder was created.
                    if (items.get(getAdapterPosition()).equals("tasks")) {

                        // A raw HashMap, so it can travel as a Serializable extra under "taskMap".
                        HashMap taskMap = new HashMap();
                        if (((ItemView) context).itemMap.get("referencedTask") != null && ((ItemView) context).itemMap.get("referencedTask").toString().length() > 0) {

                            // An existing link sends only its id, so the Task screen gets nothing
                            // else from here.
                            taskMap.put("id", ((ItemView) context).itemMap.get("referencedTask").toString());
                        } else {
                            // With no link yet, this prefills a new undone task: the purchase
                            // prefix plus the item's localized title, dated now, filed under
                            // Shopping with no vendor, and pointing back at this item's id.
                            taskMap.put("title", context.getString(R.string.Purchase__) + textHelper.getLocalizedText(((ItemView) context).itemMap.get("title"), context));
                            taskMap.put("date", new Date());
                            taskMap.put("status", "undone");
                            taskMap.put("categoryId", "Shopping");
                            taskMap.put("vendorId", "none");
                            taskMap.put("notes", "");
                            taskMap.put("referencedShoppingItem", ((ItemView) context).itemMap.get("id").toString());
                        }

                        Intent intent1 = new Intent(context, com.mivedor.wedding.planner.organizer.Tasks.Task.class);
                        intent1.putExtra("taskMap", taskMap);
                        context.startActivity(intent1);

                    } else if (items.get(getAdapterPosition()).equals("payments")) {

                        HashMap paymentMap = new HashMap();
                        if (((ItemView) context).itemMap.get("referencedPayment") != null && ((ItemView) context).itemMap.get("referencedPayment").toString().length() > 0) {

                            paymentMap.put("id", ((ItemView) context).itemMap.get("referencedPayment").toString());
                        } else {
                            // Same pattern for payments: a new payment starts unpaid, with zero
                            // pay and paid amounts and the item's localized title with no prefix.
                            paymentMap.put("title", textHelper.getLocalizedText(((ItemView) context).itemMap.get("title"), context));
                            paymentMap.put("date", new Date());
                            paymentMap.put("wasPaid", false);
                            paymentMap.put("pay", 0.0);
                            paymentMap.put("paid", 0.0);
                            paymentMap.put("categoryId", "Shopping");
                            paymentMap.put("vendorId", "none");
                            paymentMap.put("notes", "");
                            paymentMap.put("referencedShoppingItem", ((ItemView) context).itemMap.get("id").toString());
                        }

                        Intent intent1 = new Intent(context, com.mivedor.wedding.planner.organizer.Payments.Payment.class);
                        intent1.putExtra("paymentMap", paymentMap);
                        context.startActivity(intent1);
                    }
                }
            });


            iconButton = itemView.findViewById(R.id.iconButton);
            title = itemView.findViewById(R.id.title);
            forwardButton = itemView.findViewById(R.id.forward);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }
}
