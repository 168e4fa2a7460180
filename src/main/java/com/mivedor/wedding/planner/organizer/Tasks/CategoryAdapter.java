/*
 * Binds a list of string-keyed maps to a RecyclerView and picks one of four row kinds from each
 * map's "type" value: category or vendor rows, an add row, app or website suggestions, and a
 * referenced shopping item. Tapping a category or vendor row writes its ids into the hosting
 * Task's taskMap, marks the Task dirty, refreshes its UI, stores a preference flag and hides the
 * Task's list. Suggestion rows open an installed app, its Play Store page or a web address, and
 * the add row opens the category screen by name. Binding suggestion rows and clicking category
 * rows cast the context to Task, so those paths need a Task context.
 */
package com.mivedor.wedding.planner.organizer.Tasks;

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

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.util.HashMap;
import java.util.List;

public class CategoryAdapter
extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    CommonUtils helper = new CommonUtils();
    /**
     * May be null; getItemCount then reports 0, so the methods that index this list are not
     * reached.
     */
    private List<HashMap<String, Object>> items = null;

    public CategoryAdapter(Context context, List<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps type to view type: missing type gives 2, "category" or "vendor" 1, "add" 2, "app"
        // or "website" 3, "referencedShoppingItem" 4, and any other value 2; for example "website"
        // gives 3 and is bound as a suggestion row.
        if (this.items.get(position).get("type") == null) {
            return 2;
        }
        if ((this.items.get(position).get("type").toString().equals("category")) || (this.items.get(position).get("type").toString().equals("vendor"))) {
            return 1;
        }
        if (this.items.get(position).get("type").toString().equals("add")) {
            return 2;
        }
        if ((this.items.get(position).get("type").toString().equals("app")) || (this.items.get(position).get("type").toString().equals("website"))) {
            return 3;
        }
        if (this.items.get(position).get("type").toString().equals("referencedShoppingItem")) {
            return 4;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Category rows show the localized title, and vendor rows show the localized title, " - "
        // and vendorTitle; the "color" and "icon" keys must be present for both.
        if (holder.getItemViewType() == 1) {
            CategoryHolder categoryHolder = (CategoryHolder) holder;
            if (this.items.get(position).get("type").toString().equals("category")) {
                categoryHolder.titleView.setText(this.helper.getLocalizedText(this.items.get(position).get("title"), this.context));
            } else if (this.items.get(position).get("type").toString().equals("vendor")) {
                categoryHolder.titleView.setText(this.helper.getLocalizedText(this.items.get(position).get("title"), this.context) + " - " + this.items.get(position).get("vendorTitle").toString());
            }
            // The stored color has no leading "#", so one is added; a value such as "ff8800"
            // becomes "#ff8800", and Color.parseColor throws IllegalArgumentException for text it
            // cannot read.
            categoryHolder.categoryIcon.setBackgroundColor(Color.parseColor("#" + this.items.get(position).get("color")));
            // The forward arrow is always hidden for category and vendor rows.
            categoryHolder.forwardButton.setVisibility(View.GONE);
            categoryHolder.categoryIcon.setImageResource(this.helper.getIconResId(this.items.get(position).get("icon").toString(), this.context));
            this.helper.setFont(categoryHolder.titleView, "regular", this.context);
            // Tints the icon white so it stands out against the colored background set above.
            categoryHolder.categoryIcon.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        } else if (holder.getItemViewType() == 2) {
            AddItemHolder addItemHolder = (AddItemHolder) holder;
            addItemHolder.addButton.setText(R.string.Add_a_category);
            this.helper.setFont(addItemHolder.addButton, "demi", this.context);
            this.helper.setRoundedButton(addItemHolder.addButton, 15);
        } else if (holder.getItemViewType() == 3) {
            SuggestionHolder suggestionHolder = (SuggestionHolder) holder;
            String icon = this.items.get(position).get("icon").toString();
            // The icon image is loaded through the helper and tracked in the hosting Task's
            // targets list, which is why this cast needs a Task context.
            helper.loadImageWithCallback(icon, "null", suggestionHolder.iconButton, ((Task) this.context).targets, true, this.context);
            suggestionHolder.titleView.setText(this.helper.getLocalizedText(this.items.get(position).get("title"), this.context));
            suggestionHolder.descriptionView.setText(this.helper.getLocalizedText((this.items.get(position).get("description")), this.context));
            this.helper.setFont(suggestionHolder.titleView, "regular", this.context);
            this.helper.setFont(suggestionHolder.descriptionView, "regular", this.context);
        }
        // A separate if rather than else-if; each holder has only one view type, so at most one
        // branch runs for a given row.
        if (holder.getItemViewType() == 4) {
            ReferencedItemHolder referencedItemHolder = (ReferencedItemHolder) holder;
            referencedItemHolder.titleView.setText(R.string.Open_the_related_purchase);
            this.helper.setFont(referencedItemHolder.titleView, "demi", this.context);
            // Tints this row's icon black.
            referencedItemHolder.iconButton.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types 2, 3 and 4 get their own holders, while 1 and any other value get a category
        // holder; getItemViewType only returns 1 to 4, so that last fallback is not reached from
        // this adapter.
        if (viewType != 1) {
            if (viewType != 2) {
                if (viewType != 3) {
                    if (viewType != 4) {
                        return new CategoryAdapter.CategoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false));
                    }
                    return new CategoryAdapter.ReferencedItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.referenced_shopping_item, parent, false));
                }
                return new CategoryAdapter.SuggestionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_item, parent, false));
            }
            return new CategoryAdapter.AddItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.add_item, parent, false));
        }
        return new CategoryAdapter.CategoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false));
    }

    /**
     * Replaces the whole list and redraws every row; no per-item change is reported.
     */
    public void setItems(List<HashMap<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class AddItemHolder
            extends RecyclerView.ViewHolder {
        Button addButton;

        public AddItemHolder(View view) {
            super(view);
            this.addButton = (Button) view.findViewById(R.id.addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the category screen through the helper, which takes the names
                    // "Categories" and "Category".
                    CategoryAdapter.this.helper.openActivityByName("Categories", "Category", CategoryAdapter.this.context);
                }
            });
        }
    }

    public class CategoryHolder
            extends RecyclerView.ViewHolder {
        ImageButton categoryIcon;
        ImageButton forwardButton;
        RelativeLayout rootLayout;
        TextView titleView;

        public CategoryHolder(View view) {
            super(view);
            this.rootLayout = ((RelativeLayout) view.findViewById(R.id.view));
            rootLayout.setOnClickListener(new View.OnClickListener() {

                // The position is read when the tap happens, so the row's current item is used;
                // that map becomes the Task's categoryMap before the ids are copied.
                public void onClick(View v) {

                    ((Task) context).categoryMap = items.get(getAdapterPosition());

                    // A category stores its own id as categoryId and "none" as vendorId; a vendor
                    // stores its categoryId value as categoryId and its own id as vendorId. Other
                    // types change neither key, but the steps after this still run.
                    if (items.get(getAdapterPosition()).get("type").toString().equals("category")) {
                        ((Task) context).taskMap.put("categoryId", items.get(getAdapterPosition()).get("id"));
                        ((Task) context).taskMap.put("vendorId", "none");
                    } else if (items.get(getAdapterPosition()).get("type").toString().equals("vendor")) {
                        ((Task) context).taskMap.put("categoryId", items.get(getAdapterPosition()).get("categoryId"));
                        ((Task) context).taskMap.put("vendorId", items.get(getAdapterPosition()).get("id"));
                    }
                    ((Task) context).markDirty();
                    ((Task) context).refreshUi();
                    ((Task) context).preferences.edit().putInt("categoryChanged", 1).apply();
                    ((Task) context).taskList.setVisibility(View.GONE);
                }
            });
            this.categoryIcon = ((ImageButton) view.findViewById(R.id.categoryButton));
            this.titleView = ((TextView) view.findViewById(R.id.title));
            this.forwardButton = ((ImageButton) view.findViewById(R.id.forward));
            forwardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Row for "referencedShoppingItem" items; binding gives it a fixed label and a black icon, and
     * both of its click listeners leave the tap without effect.
     */
    public class ReferencedItemHolder
            extends RecyclerView.ViewHolder {
        ImageButton iconButton;
        RelativeLayout rootLayout;
        TextView titleView;
        ImageButton forwardButton;

        public ReferencedItemHolder(View view) {
            super(view);
            this.rootLayout = ((RelativeLayout) view.findViewById(R.id.view));
            rootLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
            this.iconButton = ((ImageButton) view.findViewById(R.id.iconButton));
            this.titleView = ((TextView) view.findViewById(R.id.title));

            this.forwardButton = ((ImageButton) view.findViewById(R.id.forward));
            forwardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
        }
    }

    public class SuggestionHolder
            extends RecyclerView.ViewHolder {
        ImageButton iconButton;
        RelativeLayout rootLayout;
        TextView titleView;
        TextView descriptionView;

        public SuggestionHolder(View view) {
            super(view);
            this.rootLayout = ((RelativeLayout) view.findViewById(R.id.view));
            rootLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // An "app" row first tries to launch the installed package named in
                    // "url-scheme-android"; any other type opens its "url" value with a view
                    // intent.
                    if (items.get(getAdapterPosition()).get("type").toString().equals("app")) {
                        PackageManager packageManager = context.getPackageManager();
                        Intent intent = null;
                        try {
                            // If this lookup throws, for example because the key is missing, the
                            // exception is swallowed and intent stays null.
                            intent = packageManager.getLaunchIntentForPackage(items.get(getAdapterPosition()).get("url-scheme-android").toString());
                        } catch (Exception e) {
                        }
                        // A null intent, from a missing package or a failed lookup, falls back to
                        // the Play Store page built from the "googleplay" value.
                        if (intent == null) {
                            context.startActivity(new Intent("android.intent.action.VIEW").setData(Uri.parse("https://play.google.com/store/apps/details?id=" + items.get(getAdapterPosition()).get("googleplay"))));
                        } else {
                            context.startActivity(intent);
                        }
                    } else {
                        Intent browserIntent = new Intent("android.intent.action.VIEW");
                        browserIntent.setData(Uri.parse(items.get(getAdapterPosition()).get("url").toString()));
                        context.startActivity(browserIntent);
                    }
                }
            });
            this.iconButton = ((ImageButton) view.findViewById(R.id.iconButton));
            this.titleView = ((TextView) view.findViewById(R.id.title));
            this.descriptionView = ((TextView) view.findViewById(R.id.description));
            ImageButton forwardButton = ((ImageButton) view.findViewById(R.id.forward));
        }
    }
}
