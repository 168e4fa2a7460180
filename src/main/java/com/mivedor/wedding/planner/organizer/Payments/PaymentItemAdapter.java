/*
 * Shows a mixed list of map-backed rows in a RecyclerView and picks one of four row layouts from
 * each map's "type" entry. getItemViewType turns the type string into a view-type number,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it from the same
 * map. The context must be a Payment instance: suggestion rows read its targets when bound, and
 * tapping a category or vendor row writes the chosen ids into its paymentMap, sets its
 * categoryMap, refreshes it and hides its list. Binding and click handlers share the items list,
 * so updateItems swaps that list and redraws every row.
 */
package com.mivedor.wedding.planner.organizer.Payments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.util.HashMap;
import java.util.List;

public class PaymentItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Cast to Payment during binding and clicks, and also used to look up packages and start
     * activities, so it must be a Payment instance.
     */
    Context context;
    CommonUtils utils = new CommonUtils();
    /**
     * Each map is read by its "type" key and by type-specific keys such as "title", "color",
     * "icon", "id" and "url"; a null list counts as zero rows.
     */
    private List<HashMap<String, Object>> items = null;

    public PaymentItemAdapter(Context context, List<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        if(items != null) {
            return items.size();
        }
        return 0;
    }

    /**
     * Examples: "vendor" gives 1, "website" gives 3 and "referencedShoppingItem" gives 4; a
     * missing type or an unknown one such as "note" falls through to 2, the add-row layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).get("type") != null)
        {
            if(items.get(position).get("type").toString().equals("category") || items.get(position).get("type").toString().equals("vendor"))
            {
                return 1;
            }
            else if(items.get(position).get("type").toString().equals("add"))
            {
                return 2;
            }
            else if(items.get(position).get("type").toString().equals("app")||items.get(position).get("type").toString().equals("website"))
            {
                return 3;
            }
            else if(items.get(position).get("type").toString().equals("referencedShoppingItem"))
            {
                return 4;
            }
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's view type comes from getItemViewType, so each cast below matches the holder
        // class that onCreateViewHolder built for that number.
        if (holder.getItemViewType() == 1) {
            CategoryHolder categoryHolder = (CategoryHolder) holder;
            if (items.get(position).get("type").toString().equals("category")) {
                categoryHolder.title.setText(utils.getLocalizedText(items.get(position).get("title"), context));
            } else if (items.get(position).get("type").toString().equals("vendor")) {
                // Vendor rows join the localized title and the raw vendorTitle, so "Music" and "DJ
                // Max" show as "Music - DJ Max"; a missing vendorTitle makes toString throw.
                categoryHolder.title.setText(utils.getLocalizedText(items.get(position).get("title"), context) + " - " + items.get(position).get("vendorTitle").toString());
            }
            // The stored colour has no leading '#', so "ff8800" becomes "#ff8800"; a value that
            // parseColor cannot read throws IllegalArgumentException.
            categoryHolder.iconButton.setBackgroundColor(Color.parseColor("#" + items.get(position).get("color")));
            categoryHolder.forwardButton.setVisibility(View.GONE);
            categoryHolder.iconButton.setImageResource(utils.getIconResId(items.get(position).get("icon").toString(), context));
            utils.setFont(categoryHolder.title, "regular", context);
            // SRC_ATOP draws white over the icon's opaque pixels, so the glyph shows white on the
            // category colour set above.
            categoryHolder.iconButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        } else if (holder.getItemViewType() == 2) {
            AddItemHolder addHolder = (AddItemHolder) holder;
            // Add rows ignore their map entirely; every one gets the same label, font and 15-unit
            // rounding.
            addHolder.addButton.setText(R.string.Add_a_category);
            utils.setFont(addHolder.addButton, "demi", context);
            utils.setRoundedButton(addHolder.addButton, 15);
        } else if (holder.getItemViewType() == 3) {
            SuggestionHolder suggestionHolder = (SuggestionHolder) holder;
            // The Payment instance's targets collection is passed along with the icon string, so
            // binding a suggestion row fails if the context is not a Payment.
            utils.loadImageWithCallback(items.get(position).get("icon").toString(), "null", suggestionHolder.iconButton, ((Payment) context).targets, true, context);
            suggestionHolder.title.setText(utils.getLocalizedText(items.get(position).get("title"), context));
            suggestionHolder.description.setText(utils.getLocalizedText(items.get(position).get("description"), context));
            utils.setFont(suggestionHolder.title, "regular", context);
            utils.setFont(suggestionHolder.description, "regular", context);
        }
        // This is a separate check rather than another else-if; type 4 matches none of the
        // branches above, so only this block runs for referenced rows.
        if(holder.getItemViewType() == 4) {
            ReferencedItemHolder referencedHolder = (ReferencedItemHolder) holder;
            // Referenced rows also take nothing from their map and always show a fixed label with
            // a black-tinted icon.
            referencedHolder.title.setText(R.string.Open_the_related_purchase);
            utils.setFont(referencedHolder.title, "demi", context);
            referencedHolder.iconButton.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType only returns 1 to 4, so the default case falls back to the category
        // layout just in case.
        switch (viewType) {
            case 1:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
                return new PaymentItemAdapter.CategoryHolder(v);
            case 2:
                View addItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_item, parent, false);
                return new PaymentItemAdapter.AddItemHolder(addItem);
            case 3:
                View suggestion = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_item, parent, false);
                return new PaymentItemAdapter.SuggestionHolder(suggestion);
            case 4:
                View referenced = LayoutInflater.from(parent.getContext()).inflate(R.layout.referenced_shopping_item, parent, false);
                return new PaymentItemAdapter.ReferencedItemHolder(referenced);
            default:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
                return new PaymentItemAdapter.CategoryHolder(v1);
        }
    }

    // Update dataset and notify adapter
    public void updateItems(List<HashMap<String, Object>> tempItems) {
        // The new list replaces the stored reference. notifyDataSetChanged rebinds every row, and
        // click handlers read this field at tap time, so they see the new list.
        this.items = tempItems;
        notifyDataSetChanged();
    }

    public class CategoryHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        ImageButton iconButton;
        TextView title;
        ImageButton forwardButton;

        public CategoryHolder(View itemView) {
            super(itemView);

            layout = (RelativeLayout) itemView.findViewById(R.id.view);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Payment) context).categoryMap = items.get(getAdapterPosition());
                    // Category rows store their own id as categoryId and "none" as vendorId;
                    // vendor rows store their categoryId entry and their own id as vendorId. Any
                    // other type leaves paymentMap as it was but still runs the steps below.
                    if (items.get(getAdapterPosition()).get("type").toString().equals("category")) {
                        ((Payment) context).paymentMap.put("categoryId", items.get(getAdapterPosition()).get("id"));
                        ((Payment) context).paymentMap.put("vendorId", "none");
                    } else if (items.get(getAdapterPosition()).get("type").toString().equals("vendor")) {
                        ((Payment) context).paymentMap.put("categoryId", items.get(getAdapterPosition()).get("categoryId"));
                        ((Payment) context).paymentMap.put("vendorId", items.get(getAdapterPosition()).get("id"));
                    }
                    ((Payment) context).markChanged();
                    ((Payment) context).refreshViews();
                    ((Payment) context).preferences.edit().putInt("categoryChanged", 1).apply();
                    ((Payment) context).listView.setVisibility(View.GONE);

                }
            });

            iconButton = (ImageButton) itemView.findViewById(R.id.categoryButton);
            title = (TextView) itemView.findViewById(R.id.title);
            forwardButton = (ImageButton) itemView.findViewById(R.id.forward);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }

    public class AddItemHolder extends RecyclerView.ViewHolder {
        Button addButton;

        public AddItemHolder(View itemView) {
            super(itemView);

            addButton = (Button) itemView.findViewById(R.id.addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both names are passed as strings to CommonUtils, which opens the screen from
                    // the context.
                    utils.openActivityByName("Categories", "Category", context);
                }
            });
        }
    }

    public class SuggestionHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        ImageButton iconButton;
        TextView title;
        TextView description;

        public SuggestionHolder(View itemView) {
            super(itemView);

            layout = (RelativeLayout) itemView.findViewById(R.id.view);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // App rows first try to launch the package named in "url-scheme-android";
                    // every other suggestion type, such as "website", opens its "url" entry with
                    // ACTION_VIEW.
                    if (items.get(getAdapterPosition()).get("type").toString().equals("app")) {
                        PackageManager pm = context.getPackageManager();
                        Intent launchIntent = null;
                        // Any exception here, such as a missing "url-scheme-android" entry, is
                        // swallowed and leaves launchIntent null, which leads to the store
                        // fallback.
                        try {
                            launchIntent = pm.getLaunchIntentForPackage(items.get(getAdapterPosition()).get("url-scheme-android").toString());
                        } catch (Exception e) {
                        }
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher entry; the row then opens the Google Play details
                        // page for the id in "googleplay".
                        if (launchIntent == null) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=" + items.get(getAdapterPosition()).get("googleplay"))));
                        } else {
                            context.startActivity(launchIntent);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(items.get(getAdapterPosition()).get("url").toString()));
                        context.startActivity(intent);
                    }
                }
            });

            iconButton = (ImageButton) itemView.findViewById(R.id.iconButton);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);

            ImageButton forwardButton = (ImageButton) itemView.findViewById(R.id.forward);

        }
    }

    public class ReferencedItemHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        ImageButton iconButton;
        TextView title;
        ImageButton forwardButton;

        public ReferencedItemHolder(View itemView) {
            super(itemView);
            layout = (RelativeLayout) itemView.findViewById(R.id.view);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            iconButton = (ImageButton) itemView.findViewById(R.id.iconButton);
            title = (TextView) itemView.findViewById(R.id.title);
            forwardButton = (ImageButton) itemView.findViewById(R.id.forward);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }
}
