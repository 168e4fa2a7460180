/*
 * Shows icon names as buttons in the current category's color, with a check on the one equal to
 * the category map's "icon". Tapping an icon writes its name into that shared map, redraws every
 * row so the check moves, and sets the Category's editing flag. The context must be a Category,
 * since both binding and clicks cast it.
 */
package com.mivedor.wedding.planner.organizer.Categories;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.util.List;

public class IconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Icon names as passed to getIconResId; null yields no rows.
     */
    private List<String> items = null;
    CommonUtils helper = new CommonUtils();
    Context context;

    public IconAdapter(Context context, List<String> data) {
        this.context = context;
        this.items = data;
        LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        if(this.items != null)
            return items.size();
        return 0;
    }

    // binds the icon data to the row views
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IconHolder iholder = (IconHolder) holder;
        // The color is stored without '#', as in the category rows.
        iholder.iconButton.setBackgroundColor(Color.parseColor("#" + ((Category)context).categoryMap.get("color")));
        // Hide the check first because holders are reused; only the icon equal to the current
        // category icon shows it.
        iholder.checkButton.setVisibility(View.GONE);
        if(((Category)context).categoryMap.get("icon").toString().equals(items.get(position))) {
            iholder.checkButton.setVisibility(View.VISIBLE);
        }
        iholder.iconButton.setImageResource(helper.getIconResId(items.get(position), context));
        iholder.iconButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_item, parent, false);
        return new IconHolder(view);
    }

    // replaces the items and refreshes the list
    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    //stores and recycles views as they are scrolled off screen
    public class IconHolder extends RecyclerView.ViewHolder {
        ImageButton iconButton;
        ImageButton checkButton;
        public IconHolder(View itemView) {
            super(itemView);
            iconButton = itemView.findViewById(R.id.categoryButton);
            iconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Category)context).categoryMap.put("icon", items.get(getAdapterPosition()));
                    notifyDataSetChanged();
                    ((Category)context).editing = true;
                }
            });
            checkButton = itemView.findViewById(R.id.doneButton);
        }
    }
}
