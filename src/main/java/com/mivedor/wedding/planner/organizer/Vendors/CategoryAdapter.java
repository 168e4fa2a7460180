/*
 * Displays a list of map-backed rows as either a category/vendor row or an "add" button row,
 * choosing the layout for each row from the map's "type" value. Category and vendor rows show a
 * localized title and a white-tinted icon on a colored background. Tapping one pushes the chosen
 * map back into the hosting Vendor activity, which must be the Context passed in. The add row
 * opens another screen through the helper, and setItems swaps in a new list and redraws every row.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import android.content.Context;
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

import com.mivedor.wedding.planner.organizer.R;

import java.util.HashMap;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Rows in display order; each map is read for "type", "title", "vendorTitle", "color", "icon"
     * and "id". While this is null the adapter reports zero rows.
     */
    private List<HashMap<String, Object>> items = null;

    //appHelper
    com.mivedor.wedding.planner.organizer.CommonUtils appHelper = new com.mivedor.wedding.planner.organizer.CommonUtils();

    public CategoryAdapter(Context context, List<HashMap<String, Object>> items){
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }
    @Override
    public int getItemCount() {
        int elementCount = 0;
        if (items != null) {
            elementCount = items.size();
        }
        return elementCount;
    }

    @Override
    public int getItemViewType(int position) {
        // "category" and "vendor" map to view type 1 (the tappable row). "add", any other value or
        // a missing "type" all give 2, so a row of unknown type is drawn as the add button.
        int itemType = 2;
        if(items.get(position).get("type") != null){
            if(items.get(position).get("type").toString().equals("category") || items.get(position).get("type").toString().equals("vendor")){
                itemType = 1;
            } else if (items.get(position).get("type").toString().equals("add")){
                itemType = 2;
            }
        } else {
            itemType = 2;
        }

        return itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        switch (viewType) {
            // View types follow getItemViewType: 1 inflates the category row layout and 2 the add
            // row layout.
            case 1:
                View view1 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.category_item, parent, false);
                RecyclerView.ViewHolder viewholder1 = new CategoryAdapter.CategoryViewHolder(view1);
                return viewholder1;

            case 2:
                View add = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.add_item, parent, false);
                RecyclerView.ViewHolder addViewholder = new CategoryAdapter.AddViewHolder(add);
                return addViewholder;

            default:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.category_item, parent, false);
                RecyclerView.ViewHolder viewHolder = new CategoryAdapter.CategoryViewHolder(view);
                return viewHolder;
        }
    }

    /**
     * Holder for the single add button; its click handler is attached once here rather than on
     * each bind because it does not depend on the row's position.
     */
    public class AddViewHolder extends RecyclerView.ViewHolder {
        Button addButton;

        public AddViewHolder(View itemView) {
            super(itemView);

            addButton = itemView.findViewById(R.id.addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appHelper.openActivityByName("Categories", "Category", context);
                }
            });
        }
    }

    /**
     * Holder for category and vendor rows. The tap handler reads getAdapterPosition() when the
     * click happens, so it picks the map at the row's current position even after setItems has
     * replaced the list.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageButton categoryIcon, forwardButton;
        TextView titleText;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.view);
            // Casts the context to Vendor, so this adapter only works when the Context is that
            // activity. The selected map becomes the activity's categoryMap and its "id" is copied
            // into vendorMap under "categoryId" before enableEditing and populateViews run. The
            // "categoryChanged" preference is then set to 1 and the category list is hidden.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Vendor)context).categoryMap = items.get(getAdapterPosition());
                    ((Vendor)context).vendorMap.put("categoryId", items.get(getAdapterPosition()).get("id"));
                    ((Vendor)context).enableEditing();
                    ((Vendor)context).populateViews();
                    ((Vendor)context).preferences.edit().putInt("categoryChanged", 1).apply();
                    ((Vendor)context).categoriesListView.setVisibility(View.GONE);
                }
            });

            categoryIcon =  itemView.findViewById(R.id.categoryButton);

            titleText = itemView.findViewById(R.id.title);

            forwardButton = itemView.findViewById(R.id.forward);
            // The forward arrow is set to GONE in onBindViewHolder for every category row.
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }

            });

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            CategoryViewHolder newHolder = (CategoryViewHolder) holder;
            // A "category" row shows only the localized title. A "vendor" row appends " - " and
            // the map's "vendorTitle", giving for example "Title - VendorTitle".
            if(items.get(position).get("type").toString().equals("category")){
                newHolder.titleText.setText(appHelper.getLocalizedText(items.get(position).get("title"), context));
            } else if(items.get(position).get("type").toString().equals("vendor")){
                newHolder.titleText.setText(appHelper.getLocalizedText(items.get(position).get("title"), context) + " - " + items.get(position).get("vendorTitle").toString());
            }
            // The stored "color" is a hex string without the leading "#", so "ff8800" becomes
            // "#ff8800". The icon image drawn over that background is tinted white further down.
            newHolder.categoryIcon.setBackgroundColor(Color.parseColor("#" + items.get(position).get("color")));
            newHolder.forwardButton.setVisibility(View.GONE);
            newHolder.categoryIcon.setImageResource(appHelper.getIconResId(items.get(position).get("icon").toString(), context));

            appHelper.setFont(newHolder.titleText, "regular", context);
            newHolder.categoryIcon.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

        } else if (holder.getItemViewType() == 2) {
            // Add rows take nothing from their map; every one gets the same label, the "demi" font
            // and rounded corners through the helper with the value 15.
            AddViewHolder newHolder = (AddViewHolder) holder;

            newHolder.addButton.setText(R.string.Add_a_category);
            appHelper.setFont(newHolder.addButton, "demi", context);
            appHelper.setRoundedButton(newHolder.addButton, 15);
        }

    }

    /**
     * Stores the given list reference, not a copy, and redraws all rows, so later changes the
     * caller makes to that list also show on the next redraw.
     */
    public void setItems(List<HashMap<String, Object>> newItems){
        this.items = newItems;
        notifyDataSetChanged();
    }

}
