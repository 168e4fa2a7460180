/*
 * Shows shopping idea cards, each with an image and a localized title, inside ShoppingFragment,
 * and opens a GroupCollection screen when a card is tapped. Items are maps read through the
 * "image" and "title" keys. The click handler does not read the tapped item; it takes the group at
 * the same position from the host's shoppingGroups or registryGroups, depending on the host's
 * selected tab. The item list must therefore stay index-aligned with the group list of the current
 * tab.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IdeaAdapter Adapter for shopping ideas of the Shopping Section of the Wedding
 * Planner.
 */

public class IdeaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Vars
    Context context;
    /**
     * Host fragment that supplies the tab layout, both group lists and the scrolling of the ideas
     * list.
     */
    ShoppingFragment host;
    private List<Map<String, Object>> items = null;
    CommonUtils helper = new CommonUtils();

    // Constructor
    public IdeaAdapter(ShoppingFragment activity, Context context, List<Map<String, Object>> items) {
        this.host = activity;
        this.context = context;
        this.items = items;
        LayoutInflater mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero cards.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Get View Holder
        final IdeaViewHolder convertView = (IdeaViewHolder) holder;

        // Cancel Previous Image Request
        Picasso.get().cancelRequest(convertView.imageView);

        // Load Products Image URL
        if (items.get(position).get("image") != null && items.get(position).get("image").toString().length() > 0) {
            // The image only loads for a non-empty URL. The request for this view is cancelled
            // just before, so a slow load started for the row's previous occupant cannot land on
            // this card.
            Picasso.get().load(items.get(position).get("image").toString()).into(convertView.imageView);
        }

        // Image Transparency
        convertView.imageView.setAlpha(1.0f);

        // Title
        convertView.titleView.setText(helper.getLocalizedText(items.get(position).get("title"), context));

        // Fonts
        helper.setFont(convertView.titleView, "demi", context);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate View
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shopping_item_idea, parent, false);

        // Setup ViewHolder
        return new IdeaViewHolder(view);

    }

    /* Idea View Holder*/
    public class IdeaViewHolder extends RecyclerView.ViewHolder {

        // Vars
        CardView card;
        ImageView imageView;
        TextView titleView;

        // Get Vars Associated To View
        public IdeaViewHolder(View itemView) {
            super(itemView);

            // Get Views
            card = itemView.findViewById(R.id.cardView);
            imageView = itemView.findViewById(R.id.imageView);
            titleView = itemView.findViewById(R.id.title);

            // View Click Listener
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != -1) {

                        // First scrolls the ideas list to the tapped card, using its layout
                        // position, before opening the group.
                        host.scrollIdeasToPosition(getLayoutPosition());

                        // The map starts empty, so when the selected tab is neither 0 nor 1,
                        // GroupCollection receives an empty map.
                        HashMap<String, Object> groupMap = new HashMap<>();
                        if (host.tabLayout.getSelectedTabPosition() == 0) {
                            // The host's stored map is changed in place: "type" is written into
                            // the same object held in shoppingGroups, not into a copy.
                            groupMap = (HashMap<String, Object>) host.shoppingGroups.get(getAdapterPosition());
                            groupMap.put("type", "shopping");
                        } else if (host.tabLayout.getSelectedTabPosition() == 1) {
                            groupMap = (HashMap<String, Object>) host.registryGroups.get(getAdapterPosition());
                            // The registry tab tags the group "registry", so the opened screen can
                            // tell which list the group came from.
                            groupMap.put("type", "registry");
                        }

                        // The map travels as the Serializable extra "groupMap", which is why it is
                        // cast to HashMap.
                        Intent intent = new Intent(context, GroupCollection.class);
                        intent.putExtra("groupMap", groupMap);
                        context.startActivity(intent);

                    }
                }
            });

        }

    }

    // Set New Items
    public void setItems(List<Map<String, Object>> items) {
        // Swaps the list reference and redraws every card.
        this.items = items;
        notifyDataSetChanged();
    }

}
