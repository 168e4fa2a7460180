/*
 * Backs the list screen of ShoppingFragment, whose selected tab sets the mode: tab 0 is the
 * shopping list and tab 1 the registry. Each map in the list becomes one of three rows, chosen by
 * its "type" key: an empty-state row, a "Show more" row that opens MyCollection, or an item row
 * with image and title that opens ItemView. The fragment's tabLayout and userId are read on every
 * bind and click, so the rows follow the current tab without rebuilding the adapter. Taps pass the
 * mode on as "shopping" or "registry".
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Map<String, Object>> items = null;
    /**
     * Read for its selected tab and userId, so its tabLayout must be set before any row binds or
     * is tapped.
     */
    ShoppingFragment screen;
    Context context;

    CommonUtils textHelper = new CommonUtils();

    public ShoppingItemAdapter(ShoppingFragment screen, Context context, List<Map<String, Object>> items) {
        this.screen = screen;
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
    public int getItemViewType(int position) {

        if (items.get(position).get("type") != null) {
            if (items.get(position).get("type").toString().equals("empty")) {

                return 1;
            } else {
                return 2;
            }
        } else {
            return 3;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        if (viewHolder.getItemViewType() == 1) {

            EmptyViewHolder holder = (EmptyViewHolder) viewHolder;

            // On a tab other than 0 or 1, the title text is left unchanged.
            if (screen.tabLayout.getSelectedTabPosition() == 0) {
                holder.emptyTitle.setText(R.string.Your_shopping_list_is_empty_now_);

                // userId 2 or 3 gets a second line inviting them to add items, plus the manual-add
                // button below; other users see only the first line and no button.
                if (screen.userId == 2 || screen.userId == 3) {
                    holder.emptyTitle.setText(context.getString(R.string.Your_shopping_list_is_empty_now_) + "\n" + context.getString(R.string.Add_new_items_to_it_from_Best_Ideas_or_manually_));
                }

            } else if (screen.tabLayout.getSelectedTabPosition() == 1) {
                holder.emptyTitle.setText(R.string.This_wishlist_is_empty_now_);

                if (screen.userId == 2 || screen.userId == 3) {
                    holder.emptyTitle.setText(context.getString(R.string.This_wishlist_is_empty_now_) + "\n" + context.getString(R.string.Add_new_items_to_it_from_Best_Ideas_or_manually_));
                }
            }

            holder.manuallyButton.setText(R.string.Add_manually);
            // Hidden first, so a recycled holder does not keep the button visible for a user
            // outside 2 and 3.
            holder.manuallyButton.setVisibility(View.GONE);

            if (screen.userId == 2 || screen.userId == 3) {
                holder.manuallyButton.setVisibility(View.VISIBLE);
            }

            textHelper.setFont(holder.emptyTitle, "regular", context);
            textHelper.setFont(holder.manuallyButton, "demi", context);
        }

        if (viewHolder.getItemViewType() == 2) {

            MoreViewHolder holder = (MoreViewHolder) viewHolder;
            holder.moreTitle.setText(R.string.Show_more);
            textHelper.setFont(holder.moreTitle, "demi", context);

        } else if (viewHolder.getItemViewType() == 3) {

            ItemViewHolder holder = (ItemViewHolder) viewHolder;

            // Cancels any pending load meant for this recycled holder's previous row before
            // starting a new one.
            Picasso.get().cancelRequest(holder.image);
            // Prefers the small image URL and falls back to the full one; a key counts only when
            // it is non-null and its string is non-empty.
            if (items.get(position).get("imageSmall") != null && items.get(position).get("imageSmall").toString().length() > 0) {
                Picasso.get().load(items.get(position).get("imageSmall").toString()).into(holder.image);
            } else if (items.get(position).get("image") != null && items.get(position).get("image").toString().length() > 0) {
                Picasso.get().load(items.get(position).get("image").toString()).into(holder.image);
            }
            holder.title.setText(textHelper.capitalize(textHelper.getLocalizedText(items.get(position).get("title"), context)));

            // Reset to the unpurchased look first, because a recycled holder may still be dimmed
            // from an earlier purchased row.
            holder.image.setAlpha(1.0f);
            holder.title.setTextColor(context.getResources().getColor(R.color.darkText));
            holder.purchasedButton.setVisibility(View.GONE);

            // Purchased items are dimmed to 0.7 alpha, with a light gray title and a visible
            // badge, but only on tab 0; on any other tab they keep the normal look set above.
            if (screen.tabLayout.getSelectedTabPosition() == 0) {
                if (items.get(position).get("purchased") != null && items.get(position).get("purchased").toString().equals("purchased")) {
                    holder.purchasedButton.setVisibility(View.VISIBLE);
                    holder.image.setAlpha(0.7f);
                    holder.title.setTextColor(context.getResources().getColor(R.color.lightGray));
                }
            }

            textHelper.setFont(holder.title, "regular", context);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_item_empty, parent, false);
            return new EmptyViewHolder(view);

        } else if (viewType == 2) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_item_more, parent, false);
            return new MoreViewHolder(view);

        } else {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_item, parent, false);
            return new ItemViewHolder(view);
        }

    }

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {

        TextView emptyTitle;
        Button manuallyButton;

        public EmptyViewHolder(View itemView) {
            super(itemView);

            emptyTitle = itemView.findViewById(R.id.emptyTitle);
            manuallyButton = itemView.findViewById(R.id.manuallyButton);
            manuallyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Starts ItemAdd with a map holding only the target list's type; on a tab
                    // other than 0 or 1, the map is sent empty.
                    Intent intent1 = new Intent(context, ItemAdd.class);

                    HashMap itemMap = new HashMap();
                    if (screen.tabLayout.getSelectedTabPosition() == 0) {
                        itemMap.put("type", "shopping");
                    } else if (screen.tabLayout.getSelectedTabPosition() == 1) {
                        itemMap.put("type", "registry");
                    }

                    intent1.putExtra("itemMap", itemMap);
                    context.startActivity(intent1);
                }
            });
        }
    }

    public class MoreViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        TextView moreTitle;

        public MoreViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.view);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens MyCollection for the full list of the current tab; a tab other than 0
                    // or 1 sends no type extra.
                    Intent intent1 = new Intent(context, MyCollection.class);
                    if (screen.tabLayout.getSelectedTabPosition() == 0) {
                        intent1.putExtra("type", "shopping");
                    } else if (screen.tabLayout.getSelectedTabPosition() == 1) {
                        intent1.putExtra("type", "registry");
                    }
                    context.startActivity(intent1);
                }
            });

            moreTitle = itemView.findViewById(R.id.moreTitle);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;

        ImageView image;
        ImageButton purchasedButton;
        TextView title;


        public ItemViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.view);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position = getAdapterPosition();
                    // The row may already be unbound or removed when the tap arrives, and there is
                    // then no item to open.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    Intent intent = new Intent(context, ItemView.class);

                    // A shallow copy, so adding "type" does not change the map held in the list;
                    // the cast requires each row map to be a HashMap.
                    HashMap itemMap = new HashMap((HashMap) items.get(position));
                    if (screen.tabLayout.getSelectedTabPosition() == 0) {
                        itemMap.put("type", "shopping");
                    } else if (screen.tabLayout.getSelectedTabPosition() == 1) {
                        itemMap.put("type", "registry");
                    }

                    intent.putExtra("itemMap", itemMap);
                    // Every item opened from this list is flagged with isFavourite set to true.
                    intent.putExtra("isFavourite", true);
                    context.startActivity(intent);
                }
            });

            image = itemView.findViewById(R.id.imageView);
            purchasedButton = itemView.findViewById(R.id.purchasedButton);
            title = itemView.findViewById(R.id.title);
        }
    }
}
