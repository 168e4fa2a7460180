/*
 * Shows color swatches as toggleable filter chips whose selection lives in the hosting
 * GroupCollection's selectedColors, not in the adapter. Binding looks up each color key in
 * GroupCollection.colorsParameters to get its hex value and paints three nested rings, with the
 * outer ring showing whether the color is selected. A tap adds or removes the key in
 * selectedColors and then redraws every row. The context passed in must be a GroupCollection
 * activity, because both binding and clicks cast to it.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.util.List;
import java.util.Map;

/**
 * ColorFilterAdapter Adapter for the color filter of the Shopping Section of the Wedding
 * Planner.
 */

public class ColorFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Vars
    Context context;
    /**
     * Color keys: each one is both the lookup key into colorsParameters and the value stored in
     * selectedColors.
     */
    private List<String> colors = null;
    CommonUtils helper = new CommonUtils();

    // Constructor
    public ColorFilterAdapter(Context context, List<String> colors) {
        this.context = context;
        this.colors = colors;
        LayoutInflater mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of throwing.
        return colors != null ? colors.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single constant view type is enough.
        return 1;
    }

    /* Colors View Holder*/
    public class ColorViewHolder extends RecyclerView.ViewHolder {

        // Vars
        RelativeLayout container;
        /**
         * Three stacked TextViews form the chip: the outer ring (backgroundView), a white middle
         * ring and the inner swatch, rounded to radii 15, 13 and 11 in onBindViewHolder.
         */
        TextView backgroundView, whiteBackgroundView, colorView;

        // Get Vars Associated To View
        public ColorViewHolder(View itemView) {
            super(itemView);

            // Get Views
            container = itemView.findViewById(R.id.view);
            backgroundView = itemView.findViewById(R.id.background);
            whiteBackgroundView = itemView.findViewById(R.id.whiteBackground);
            colorView = itemView.findViewById(R.id.color);

            // View Click Listener
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 is RecyclerView.NO_POSITION, returned while the holder is detached or
                    // awaiting layout; indexing colors with it would throw.
                    if (getAdapterPosition() != -1) {
                        // Toggle: a key already in selectedColors is removed and any other key is
                        // added, so a second tap clears the selection.
                        if (((GroupCollection)context).selectedColors.contains(colors.get(getAdapterPosition()))) {
                            ((GroupCollection) context).selectedColors.remove(colors.get(getAdapterPosition()));
                        } else {
                            ((GroupCollection) context).selectedColors.add(colors.get(getAdapterPosition()));
                        }

                        // All rows are refreshed because the ring color is only computed in
                        // onBindViewHolder from the shared selection.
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
                .inflate(R.layout.filter_color_item, parent, false);

        // Setup ViewHolder
        return new ColorViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Get View Holder
        ColorViewHolder convertView = (ColorViewHolder) holder;

        // Assign Values
        Map<String, Object> map = (Map<String, Object>) ((GroupCollection)context).colorsParameters.get(colors.get(position));

        // Set Color
        convertView.colorView.setBackgroundColor(Color.parseColor("#" + map.get("color").toString()));

        // Set Selected Color
        if (((GroupCollection)context).selectedColors.contains(colors.get(position))) {
            // When selected, the outer ring takes the swatch's own color, e.g. "ff0000" draws a
            // red ring around a red swatch.
            convertView.backgroundView.setBackgroundColor(Color.parseColor("#" + map.get("color").toString()));
            // For exactly "ffffff" the ring is switched to black so it stands apart from the white
            // middle ring; the string match is exact and case-sensitive.
            if (map.get("color").toString().equals("ffffff")) {
                convertView.backgroundView.setBackgroundColor(Color.parseColor("#000000"));
            }
        } else {
            // Unselected chips get a light gray outer ring.
            convertView.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.lightGrayColor));
        }

        // Rounding is reapplied on every bind, and the radii shrink inward so the rings nest.
        helper.setRoundedTextView(convertView.backgroundView, 15);
        helper.setRoundedTextView(convertView.whiteBackgroundView, 13);
        helper.setRoundedTextView(convertView.colorView, 11);

    }

    // Set New Items
    public void setItems(List<String> items) {
        // Only the list reference is replaced; selections stay in GroupCollection keyed by color
        // name, so they survive a new list.
        colors = items;
        notifyDataSetChanged();
    }

}
