/*
 * Lists registry items with a status button per row and lets the user switch each item's
 * reservation flag in Firestore. The hosting Context must be a Share activity, because the click
 * handler casts to it to get the Firestore instance and the event number. Binding shows one of
 * three states taken from the row map, and a click writes the opposite reservation value to the
 * item's document. The handler itself neither edits the row nor redraws it, so the label changes
 * only when new rows reach the adapter.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.util.List;
import java.util.Map;

public class ReservationStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows are maps read by the keys title, purchased, reservation and id. A null list counts as
     * zero rows.
     */
    private List<Map<String, Object>> items = null;
    String logTag = "IdeasAdapter";
    CommonUtils helper = new CommonUtils();

    Context context;

    public ReservationStatusAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.items = data;
        LayoutInflater.from(context);
    }


    @Override
    public int getItemCount()
    {
        if(items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int i) {
        StatusViewHolder vh = (StatusViewHolder) holder;
        vh.titleView.setText(helper.capitalize(helper.getLocalizedText(items.get(i).get("title"), context)));


        // Flags are parsed with Boolean.parseBoolean on their string form, so only "true" in any
        // letter case counts, and purchased takes priority over reservation. Purchased "true"
        // shows Already purchased in pink. Otherwise reservation "true" shows Enabled in green,
        // and anything else, including a missing key, shows Disabled in light grey.
        if(items.get(i).get("purchased") != null && Boolean.parseBoolean(items.get(i).get("purchased").toString())) {
            vh.statusButton.setText(R.string.Already_purchased);
            vh.statusButton.setTextColor(context.getResources().getColor(R.color.pinkColor));
        } else {
            if(items.get(i).get("reservation") != null && Boolean.parseBoolean(items.get(i).get("reservation").toString())) {
                vh.statusButton.setText(R.string.Enabled);
                vh.statusButton.setTextColor(context.getResources().getColor(R.color.green));
            } else {
                vh.statusButton.setText(R.string.Disabled);
                vh.statusButton.setTextColor(context.getResources().getColor(R.color.lightGray));
            }
        }

        helper.setFont(vh.titleView, "regular", context);
        helper.setFont(vh.statusButton, "demi", context);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout, so no view type is needed.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.share_item, parent, false);

        return new StatusViewHolder(view);
    }

    public class StatusViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        Button statusButton;

        public StatusViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.title);
            statusButton = itemView.findViewById(R.id.statusButton);
            statusButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // toggle the reservation flag unless the item is already purchased
                    if(items.get(getAdapterPosition()).get("purchased") == null || !Boolean.parseBoolean(items.get(getAdapterPosition()).get("purchased").toString())) {
                        // The new value is the inverse of the current one: reservation "true"
                        // writes false, and a missing or non-true value writes true. The write
                        // goes to events/event<eventNumber>/registry/<id>, so the row must have an
                        // id.
                        Boolean enabled = true;
                        if(items.get(getAdapterPosition()).get("reservation") != null && Boolean.parseBoolean(items.get(getAdapterPosition()).get("reservation").toString())) {
                            enabled = false;
                        }

                        ((Share)context).firestore.collection("events").document("event" + ((Share)context).eventNumber)
                                .collection("registry")
                                .document(items.get(getAdapterPosition()).get("id").toString())
                                .update("reservation", enabled)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // A failed update is only logged, and the row keeps
                                        // showing its earlier state.
                                        DebugLog.logWarning(logTag, "Error updating document", e);
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Replaces the list reference without copying it and redraws every row.
     */
    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

}
