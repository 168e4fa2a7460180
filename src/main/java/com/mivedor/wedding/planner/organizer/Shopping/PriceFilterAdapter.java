/*
 * Renders price-range chips for the GroupCollection filter. Selection is stored in
 * GroupCollection.selectedPriceRanges as row indexes, not as values from priceLevels. Labels come
 * from GroupCollection.formatPriceRange for the row's position. A tap toggles that index and
 * redraws every chip. The context must be a GroupCollection, since binding and clicks cast to it.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.util.List;

/**
 * PriceFilterAdapter Adapter for the price filter of the Shopping Section of the Wedding
 * Planner.
 */

public class PriceFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Vars
    Context context;
    /**
     * Only the size of this list matters here; binding and clicks work from the position, not from
     * the element values.
     */
    private List<Integer> priceLevels = null;
    CommonUtils helper = new CommonUtils();

    // Constructor
    public PriceFilterAdapter(Context context, List<Integer> priceLevels) {
        this.context = context;
        this.priceLevels = priceLevels;
        LayoutInflater mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero chips.
        return priceLevels != null ? priceLevels.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // All chips share one layout, so the view type is constant.
        return 1;
    }

    /* Price View Holder*/
    public class PriceViewHolder extends RecyclerView.ViewHolder {

        // Vars
        CardView background;
        TextView titleView;

        // Get Vars Associated To View
        public PriceViewHolder(View itemView) {
            super(itemView);

            // Get Views
            background = itemView.findViewById(R.id.background);
            titleView = itemView.findViewById(R.id.title);

            // View Click Listener
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 is RecyclerView.NO_POSITION for a detached holder; acting on it would
                    // toggle a non-existent range.
                    if (getAdapterPosition() != -1) {

                        // The (Integer) casts make contains, remove and add take the position as
                        // an object. On a List, remove then deletes the element equal to the
                        // position, not the element at that index; e.g. with selections [2, 0],
                        // tapping row 0 removes the 0.
                        if (((GroupCollection)context).selectedPriceRanges.contains(getAdapterPosition())) {
                            ((GroupCollection) context).selectedPriceRanges.remove((Integer) getAdapterPosition());
                        } else {
                            ((GroupCollection) context).selectedPriceRanges.add((Integer) getAdapterPosition());
                        }

                        // Every chip is redrawn because selection colors are only set in
                        // onBindViewHolder.
                        notifyDataSetChanged();

                    }
                }
            });

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate View
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filter_price_item, parent, false);

        // Setup ViewHolder
        return new PriceViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Get View Holder
        PriceViewHolder convertView = (PriceViewHolder) holder;

        // Set Selection
        if (((GroupCollection)context).selectedPriceRanges.contains((Integer) position)) {
            // Selected ranges use the redHeart color and others light gray; the selection is
            // re-read from GroupCollection on each bind.
            convertView.background.setCardBackgroundColor(context.getResources().getColor(R.color.redHeart));
        } else {
            convertView.background.setCardBackgroundColor(context.getResources().getColor(R.color.lightGrayColor));
        }

        // Set Text
        String title = ((GroupCollection)context).formatPriceRange((Integer) position);
        // The label is built by GroupCollection from the row index alone.
        convertView.titleView.setText(title);

        helper.setFont(convertView.titleView, "demi", context);

    }

    // Set New Items
    public void setItems(List<Integer> items) {
        // Swapping the list keeps the selected indexes, so they point to the same positions in the
        // new list.
        priceLevels = items;
        notifyDataSetChanged();
    }

}
