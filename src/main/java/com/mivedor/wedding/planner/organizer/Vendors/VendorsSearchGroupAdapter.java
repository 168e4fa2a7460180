/*
 * Shows vendor categories as cards, each with a Picasso-loaded image and a localized title. The
 * activity's categoryId marks the selected category: its title is drawn fully opaque while the
 * others are dimmed. Tapping a card scrolls to it through snapToItem, stores its categoryId in the
 * activity, redraws all cards and asks the activity to refresh the search. The context must be a
 * VendorsSearch activity, since it is cast to one throughout.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class VendorsSearchGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Private here, unlike in VendorsSearchAdapter, but still held by reference and replaced by
     * setItems.
     */
    private List<HashMap<String, Object>> items = null;
    String logTag = "VendorsSearchGroupAdapter";
    CommonUtils utils = new CommonUtils();

    public VendorsSearchGroupAdapter(Context context_, List<HashMap<String, Object>> list) {
        context = context_;
        items = list;
        LayoutInflater inflater = LayoutInflater.from(context_);
    }

    /**
     * There is one card layout, so every position reports type 1.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vendors_search_group_item, parent, false);
        return new GroupViewHolder(view);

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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder groupHolder = (GroupViewHolder) holder;
        // Cancels the previous target of a reused holder and drops it from picassoTargets, so an
        // older image cannot land on a different category card.
        Object oldTarget = groupHolder.image.getTag();
        if (oldTarget instanceof Target) {
            Picasso.get().cancelRequest((Target) oldTarget);
            if (((VendorsSearch) context).picassoTargets != null) {
                ((VendorsSearch) context).picassoTargets.remove(oldTarget);
            }
        }
        // Cleared so a reused card shows no stale image while the new one loads.
        groupHolder.image.setImageDrawable(null);
        // Same Target lifetime scheme as in VendorsSearchAdapter: the target is held in
        // picassoTargets until one of its callbacks removes it or the holder is bound again.
        Target picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap drawable, Picasso.LoadedFrom from) {
                BitmapDrawable u = new BitmapDrawable(context.getResources(), drawable);
                groupHolder.image.setImageDrawable(u);
                if (((VendorsSearch) context).picassoTargets != null) {
                    ((VendorsSearch) context).picassoTargets.remove(this);
                }
            }

            @Override
            public void onPrepareLoad(Drawable errorDrawable) {
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable drawable) {

                // Falls back to the drawable named emptymainimage; an OutOfMemoryError while
                // loading it is only logged.
                int resourceId = context.getResources().getIdentifier("emptymainimage", "drawable", context.getPackageName());
                try {
                    Drawable u = context.getResources().getDrawable(resourceId);
                    groupHolder.image.setImageDrawable(u);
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
        groupHolder.image.setTag(picassoTarget);

        if (items.get(position).get("image") != null && items.get(position).get("image").toString().length() > 0) {
            Picasso.get().load(items.get(position).get("image").toString()).into(picassoTarget);
        }
        // Every card starts dimmed at alpha 0.5, and only the one whose categoryId equals the
        // activity's categoryId is raised to 1; the activity's categoryId must not be null, since
        // equals is called on it.
        groupHolder.title.setAlpha(0.5f);
        if (((VendorsSearch) context).categoryId.equals(items.get(position).get("categoryId"))) {
            groupHolder.title.setAlpha(1f);
        }
        // A title containing a space may wrap to two lines, while a single word is kept to one;
        // for example, "Wedding venues" gets 2 and "Photographers" gets 1.
        if (utils.getLocalizedText(items.get(position).get("title"), context).contains(" ")) {
            groupHolder.title.setMaxLines(2);
        } else {
            groupHolder.title.setMaxLines(1);
        }
        groupHolder.title.setText(utils.getLocalizedText(items.get(position).get("title"), context));
        utils.setFont(groupHolder.title, "demi", context);
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        CardView cardView;
        ImageView image;

        public GroupViewHolder(View itemView) {
            super(itemView);

            this.cardView = itemView.findViewById(R.id.cardView);
            this.cardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // categoryId is stored before notifyDataSetChanged and refreshSearch so that
                    // both the redraw and the new search use the new selection.
                    if (getAdapterPosition() != -1) { // wrong click
                        ((VendorsSearch) context).snapToItem(getAdapterPosition());
                        ((VendorsSearch) context).categoryId = items.get(getAdapterPosition()).get("categoryId").toString();
                        notifyDataSetChanged();
                        ((VendorsSearch) context).refreshSearch();
                    }


                }
            });


            image = (ImageView) itemView.findViewById(R.id.imageView);
            title = (TextView) itemView.findViewById(R.id.title);


        }
    }

    /**
     * Replaces the list reference and redraws every card.
     */
    public void setItems(List<HashMap<String, Object>> list) {
        items = list;
        notifyDataSetChanged();
    }


}
