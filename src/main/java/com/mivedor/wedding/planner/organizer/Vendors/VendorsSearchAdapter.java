/*
 * Binds vendor search results to a RecyclerView. An item map with a categoryId becomes a vendor
 * card with a Picasso-loaded image, a localized title and description, and a heart button whose
 * state comes from the activity's favouriteInitialIds. An item without a categoryId becomes a
 * placeholder card saying that vendors are not yet available. Card taps open VendorView with the
 * item, and heart taps go to FavouriteClickListener. The context is cast to VendorsSearch
 * throughout, and that activity also holds the shared picassoTargets collection that keeps image
 * targets reachable while they load.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;

public class VendorsSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Held by reference, not copied, and replaced by setItems; entries map keys such as id,
     * categoryId, image, title and description to values.
     */
    List<HashMap<String, Object>> items = null;
    String logTag = "VendorsSearchAdapter";
    CommonUtils utils = new CommonUtils();

    /**
     * The context must be a VendorsSearch activity, since binding and click handlers cast it.
     */
    public VendorsSearchAdapter(Context context_, List<HashMap<String, Object>> list) {
        context = context_;
        items = list;
        LayoutInflater inflater = LayoutInflater.from(context_);
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether categoryId is present: a map with categoryId "c1" gives
        // 1 (vendor card), and a map without one gives 2 (placeholder).
        if (items.get(position).get("categoryId") != null) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any type other than 1 gets the placeholder layout.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vendors_search_item, parent, false);
            return new VendorViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vendors_search_item_empty, parent, false);
            return new EmptyViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            VendorViewHolder vendorHolder = (VendorViewHolder) holder;
            // The image view's tag holds the Target from this holder's previous bind; cancelling
            // it stops an older request from drawing another item's picture into a reused row, and
            // it is dropped from picassoTargets because no callback will remove it now.
            Object oldTarget = vendorHolder.image.getTag();
            if (oldTarget instanceof Target) {
                Picasso.get().cancelRequest((Target) oldTarget);
                if (((VendorsSearch) context).picassoTargets != null) {
                    ((VendorsSearch) context).picassoTargets.remove(oldTarget);
                }
            }
            // Clears the previous picture so a reused row shows nothing until the new load
            // finishes.
            vendorHolder.image.setImageDrawable(null);
            // Picasso keeps only a weak reference to a Target, so this anonymous one is also added
            // to picassoTargets to stay reachable until one of its callbacks fires.
            Target picassoTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap drawable, Picasso.LoadedFrom from) {
                    // Wraps the bitmap with the app's resources so it scales for the screen
                    // density, then releases the strong reference.
                    BitmapDrawable u = new BitmapDrawable(context.getResources(), drawable);
                    vendorHolder.image.setImageDrawable(u);
                    if (((VendorsSearch) context).picassoTargets != null) {
                        ((VendorsSearch) context).picassoTargets.remove(this);
                    }
                }

                @Override
                public void onPrepareLoad(Drawable errorDrawable) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {
                    // The fallback image is looked up by name at run time; an OutOfMemoryError
                    // while loading it is logged and the row stays blank.
                    int resourceId = context.getResources().getIdentifier("emptymainimage", "drawable", context.getPackageName());
                    try {
                        Drawable u = context.getResources().getDrawable(resourceId);
                        vendorHolder.image.setImageDrawable(u);
                    } catch (OutOfMemoryError e2) {
                        DebugLog.logInfo(logTag, "bitmap failed e:" + e2);
                    }
                    if (((VendorsSearch) context).picassoTargets != null) {
                        ((VendorsSearch) context).picassoTargets.remove(this);
                    }
                }
            };
            if (((VendorsSearch) context).picassoTargets != null) {
                ((VendorsSearch) context).picassoTargets.add(picassoTarget);
            }
            // Tagging the view lets the next bind of this holder find and cancel this target.
            vendorHolder.image.setTag(picassoTarget);

            // A missing or empty image URL starts no load. The target then stays in
            // picassoTargets until the holder is bound again, because only its callbacks or a
            // rebind remove it.
            if (items.get(position).get("image") != null && items.get(position).get("image").toString().length() > 0) {
                Picasso.get().load(items.get(position).get("image").toString()).into(picassoTarget);
            }
            // The heart is reset to empty on every bind because holders are reused, and it is
            // filled only when this item's id is in favouriteInitialIds.
            utils.setImageButtonVisibilityForUser((ImageButton) vendorHolder.favouriteButton, context);
            vendorHolder.favouriteButton.setImageResource(R.drawable.heart);
            if (((VendorsSearch) context).favouriteInitialIds != null) {
                if ((items.get(position).get("id") != null) && ((VendorsSearch) context).favouriteInitialIds.contains(items.get(position).get("id").toString())) {
                    vendorHolder.favouriteButton.setImageResource(R.drawable.heartfilled);
                }
            }
            vendorHolder.title.setText(utils.getLocalizedText(items.get(position).get("title"), context));
            // Descriptions mark line breaks with " <n> "; for example, "Photo <n> Video" is shown
            // on two lines.
            vendorHolder.description.setText(utils.getLocalizedText(items.get(position).get("description"), context).replace(" <n> ", "\n"));

            utils.setFont(vendorHolder.title, "regular", context);
            utils.setFont(vendorHolder.description, "regular", context);
        } else if (holder.getItemViewType() == 2) {
            EmptyViewHolder eHolder = (EmptyViewHolder) holder;
            // Placeholder rows always show the same fixed texts, whatever the item holds.
            eHolder.title.setText(context.getString(R.string.We_are_very_sorry___));
            eHolder.description.setText(context.getString(R.string.Unfortunately__we_need_more_time_to_add_vendors_from_this_category_for_your_city__Share_the_app_with_your_friends__because_the_more_requests_we_get_from_your_city__the_sooner_we_will_add_vendors_));
            utils.setFont(eHolder.emoji, "regular", context);
            utils.setFont(eHolder.title, "regular", context);
            utils.setFont(eHolder.description, "regular", context);
        }


    }

    /**
     * Holder for the placeholder card; it sets no click handling.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emoji;
        TextView title;
        TextView description;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            emoji = itemView.findViewById(R.id.emojii);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
        }
    }

    /**
     * Holder for a vendor card; both click listeners are attached once here and read the current
     * adapter position when tapped, so they follow whatever item the holder is bound to.
     */
    public class VendorViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageButton favouriteButton;
        TextView title;
        TextView description;
        CardView cardView;


        public VendorViewHolder(View view) {
            super(view);
            this.cardView = view.findViewById(R.id.cardView);
            // The click handler ignores taps while getAdapterPosition() is -1.
            this.cardView.setOnClickListener(new View.OnClickListener() {

                // Records a "view" action for the tapped item's catalog id, then opens VendorView
                // with a copy of the item.
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ((VendorsSearch) context).recordVendorAction(items.get(getAdapterPosition()).get("id").toString(), "view");

                    Intent intent = new Intent(context, VendorView.class);
                    // For a favourite, the copy's id becomes the favourite document id from
                    // favouriteIds at the matching index, and the catalog id moves to initialId;
                    // for example, catalog id "v7" at index 2 with favouriteIds[2] "d9" sends id
                    // "d9" and initialId "v7".
                    HashMap<String, Object> linked = new HashMap<>(items.get(getAdapterPosition()));
                    intent.putExtra("isFavourite", false);
                    if (((VendorsSearch) context).favouriteInitialIds != null) {
                        if (((VendorsSearch) context).favouriteInitialIds.contains(items.get(getAdapterPosition()).get("id").toString())) {
                            int position = ((VendorsSearch) context).favouriteInitialIds.indexOf(items.get(getAdapterPosition()).get("id").toString());
                            linked.put("initialId", linked.get("id").toString());
                            linked.put("id", ((VendorsSearch) context).favouriteIds.get(position));

                            intent.putExtra("isFavourite", true);
                        }
                    }
                    // The HashMap is passed as a Serializable extra, so its values must be
                    // serializable.
                    intent.putExtra("vendorMap", linked);
                    context.startActivity(intent);
                    ((VendorsSearch) context).analytics.logEvent("vendors_profile", null);
                    // Logged a second time through CommonUtils, under a different event name than
                    // the direct call above.
                    utils.logEvent("vendors_profiles", ((VendorsSearch) context).analytics, context);
                }
            });
            image = (ImageView) view.findViewById(R.id.imageView);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            favouriteButton = (ImageButton) view.findViewById(R.id.favouriteButton);
            this.favouriteButton.setOnClickListener(new FavouriteClickListener(this, VendorsSearchAdapter.this));

        }
    }

    /**
     * Replaces the list reference without copying it and redraws every row.
     */
    public void setItems(List<HashMap<String, Object>> list) {
        items = list;
        notifyDataSetChanged();
    }
}
