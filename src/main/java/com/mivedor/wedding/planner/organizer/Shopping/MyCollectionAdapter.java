/*
 * Shows a shopping or registry collection in a RecyclerView. Rows whose map has an "id" are drawn
 * as item cards, and any other row is drawn as a share row. The hosting Context must be a
 * MyCollection activity, because binding and every click handler cast to it to read its type,
 * price formatting and analytics. Binding fills a holder from one row map, while the holders'
 * click listeners read the same shared list by adapter position to open the item screen, open
 * store links or share the list. setItems swaps the list and redraws every row.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.Administration.Passwords;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

public class MyCollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows are string-keyed maps, and the keys read here are id, title, description, image,
     * imageSmall, price, purchased, url and shortUrl. The list is held by reference, not copied,
     * and may be null until data arrives.
     */
    private List<Map<String, Object>> items = null;
    String logTag = "MyCollectionAdapter";
    CommonUtils helper = new CommonUtils();

    // rows with an "id" are collection items, the rest is the share row
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_SHARE = 2;

    /**
     * Must be a MyCollection activity, since it is cast to that type in binding and in the click
     * handlers; any other Context makes those casts throw ClassCastException.
     */
    Context context;

    public MyCollectionAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.items = data;
        LayoutInflater.from(context);
    }


    @Override
    public int getItemCount()
    {
        // A null list counts as empty, so no rows are shown before data is set.
        if(items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row type depends only on whether "id" is present. For example, {id:"a1", title:...}
        // becomes TYPE_ITEM, while a map with no id becomes TYPE_SHARE.
        if(items.get(position).get("id") != null) {
            return TYPE_ITEM;
        } else {
            return TYPE_SHARE;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int i) {
        if (holder.getItemViewType()==TYPE_ITEM) {
            ItemViewHolder vh = (ItemViewHolder) holder;

            // Holders are recycled, so any image load still pending for this ImageView from an
            // earlier row is cancelled before a new one starts.
            Picasso.get() .cancelRequest(vh.image);
            // The small image is preferred. The full image is loaded only when imageSmall is
            // missing or empty, and when both are missing nothing is loaded.
            if(items.get(i).get("imageSmall") != null && items.get(i).get("imageSmall").toString().length() > 0) {
                Picasso.get().load(items.get(i).get("imageSmall").toString()).into(vh.image);
            } else {
                if(items.get(i).get("image") != null && items.get(i).get("image").toString().length() > 0) {
                    Picasso.get().load(items.get(i).get("image").toString()).into(vh.image);
                }
            }
            vh.titleView.setText(helper.capitalize(helper.getLocalizedText(items.get(i).get("title"), context)));
            // The marker " <n>", with its surrounding spaces, becomes a line break in the
            // description.
            vh.descriptionView.setText(helper.getLocalizedText(items.get(i).get("description"), context).replace(" <n> ", "\n"));
            // Alpha, title colour and both purchase buttons are reset first, because a recycled
            // holder may still show a purchased row's dimmed look. The checks below then turn on
            // only what this row needs.
            vh.image.setAlpha(1f);
            vh.titleView.setTextColor(context.getResources().getColor(R.color.darkText));
            vh.purchasedButton.setVisibility(View.GONE);
            vh.purchaseButton.setVisibility(View.GONE);

            if(items.get(i).get("price") != null) {
                vh.fromTitleView.setVisibility(View.VISIBLE);
                // The price text is the activity's currency symbol followed by its number format
                // applied to convertPrice of the whole row, so any conversion rules live in the
                // activity.
                vh.priceTitleView.setText(((MyCollection)context).currencySymbol + ((MyCollection) context).numberFormat.format(((MyCollection)context).convertPrice(items.get(i))));
                vh.priceTitleView.setVisibility(View.VISIBLE);
                vh.priceLayout.setVisibility(View.VISIBLE);
            } else {
                vh.priceLayout.setVisibility(View.GONE);
            }

            // The buy button appears only for the "shopping" type, and every other type leaves
            // both purchase buttons hidden.
            if(((MyCollection)context).type.equals("shopping")) {
                vh.purchaseButton.setVisibility(View.VISIBLE);
            }

            if(((MyCollection)context).type.equals("shopping")) {
                // Here the purchased state is the string "purchased". Such a row shows the
                // purchased icon instead of the buy button, with the image at 70% opacity and a
                // grey title.
                if(items.get(i).get("purchased") != null && items.get(i).get("purchased").toString().equals("purchased")) {
                    vh.purchasedButton.setVisibility(View.VISIBLE);
                    vh.image.setAlpha(0.7f);
                    vh.titleView.setTextColor(context.getResources().getColor(R.color.lightGray));
                    vh.purchaseButton.setVisibility(View.GONE);
                }
            }


            helper.setFont(vh.titleView, "regular", context);
            helper.setFont(vh.fromTitleView, "regular", context);
            helper.setFont(vh.priceTitleView, "regular", context);
            helper.setFont(vh.descriptionView, "regular", context);
            helper.setFont(vh.purchaseButton, "demi", context);
            // Fonts and the corner radius are applied again on every bind rather than once in the
            // holder constructor.
            helper.setRoundedButton(vh.purchaseButton, 15);
        } else {
            // Any row without an id lands here. Binding only styles the share button, and its
            // action is wired in ShareViewHolder.
            ShareViewHolder vh = (ShareViewHolder) holder;
            helper.setRoundedButton(vh.shareButton, 15);
            helper.setFont(vh.shareButton, "demi", context);
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so item rows and the share row get separate layouts
        // and holder classes, and the casts in onBindViewHolder depend on that pairing.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.shopping_item_my_collection, parent, false);

            return new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.shopping_item_my_collection_share, parent, false);

            return new ShareViewHolder(view);
        }
    }

    /**
     * Holds the views of one item card and wires its two click actions. The listeners are attached
     * once per holder and look up their row through getAdapterPosition at click time, so they
     * follow the holder across rebinds.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageButton purchasedButton;
        TextView titleView;
        RelativeLayout priceLayout;
        TextView fromTitleView;
        TextView priceTitleView;
        TextView descriptionView;

        Button purchaseButton;
        RelativeLayout rootLayout;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.view);
            rootLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ItemView.class);
                    // The row is copied into a new HashMap so that adding "type" does not change
                    // the adapter's own map. The cast requires each row to be a HashMap, and the
                    // copy goes to ItemView as a Serializable extra, together with isFavourite set
                    // to true.
                    HashMap<String, Object> map = new HashMap<>((HashMap<String,Object>)items.get(getAdapterPosition()));
                    map.put("type", ((MyCollection)context).type);
                    intent.putExtra("itemMap", map);
                    intent.putExtra("isFavourite", true);
                    context.startActivity(intent);
                }
            });

            image = (ImageView) itemView.findViewById(R.id.imageView);
            purchasedButton = (ImageButton) itemView.findViewById(R.id.purchasedButton);
            titleView = (TextView)itemView.findViewById(R.id.title);
            priceLayout = (RelativeLayout) itemView.findViewById(R.id.priceLayout);
            fromTitleView = (TextView)itemView.findViewById(R.id.fromTitle);
            priceTitleView = (TextView)itemView.findViewById(R.id.priceTitle);
            descriptionView = (TextView)itemView.findViewById(R.id.description);

            purchaseButton = itemView.findViewById(R.id.purchaseButton);
            purchaseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A position of -1 means the holder currently has no adapter position, for
                    // example while its row is being removed. A row without a url does nothing on
                    // tap.
                    if(getAdapterPosition() != -1 && items.get(getAdapterPosition()).get("url") != null) {
                        // Amazon links with a short URL let the user pick the app or the website
                        if((items.get(getAdapterPosition()).get("url").toString().contains("amazon.") || items.get(getAdapterPosition()).get("url").toString().contains("amzn.")) && items.get(getAdapterPosition()).get("shortUrl") != null && items.get(getAdapterPosition()).get("shortUrl").toString().length() > 0) {
                            // The list order fixes the positions handled below: index 0 opens the
                            // row's url and index 1 opens its shortUrl.
                            ArrayList<String> itemList = new ArrayList<String>();
                            itemList.add(context.getResources().getString(R.string.Amazon_app));
                            itemList.add(context.getResources().getString(R.string.Website));

                            ActionSheet alertDialogBuilder = new ActionSheet(((MyCollection)context), itemList)
                                    .setTitle(context.getResources().getString(R.string.Go_to_store) + "\n\n" + context.getResources().getString(R.string.Choose_where_to_open_the_item))
                                    .setCancelText(context.getResources().getString(R.string.Cancel))
                                    .setCancelColor(Color.argb(255, 170, 170, 170))
                                    .setItemColor(Color.argb(255, 21, 125, 249))
                                    .setTitleColor(Color.argb(255, 21, 125, 249))
                                    .setTitleFont(R.font.regular)
                                    .setItemFont(R.font.regular)
                                    .setCancelFont(R.font.demi);

                            // The callback reads the row again through getAdapterPosition when an
                            // option is chosen, so it uses the holder's position at that moment
                            // rather than at tap time.
                            alertDialogBuilder.show(new OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(String item, int position) {
                                    DebugLog.logInfo(logTag, "position:" + position);
                                    switch (position) {
                                        case 0:
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(items.get(getAdapterPosition()).get("url").toString()));
                                            context.startActivity(intent);
                                            break;
                                        case 1:
                                            Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                            intent2.setData(Uri.parse(items.get(getAdapterPosition()).get("shortUrl").toString()));
                                            context.startActivity(intent2);
                                            break;
                                    }
                                }
                            });
                        } else {
                            // Any other url, or a matching store url without a non-empty shortUrl,
                            // opens directly with a plain ACTION_VIEW intent.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(items.get(getAdapterPosition()).get("url").toString()));
                            context.startActivity(intent);
                        }

                        // Logged once per tap on a row with a url, right after the link opens or
                        // the sheet is shown, whether or not an option is picked later. For the
                        // type "shopping" the event name is "shopping_shop_my_collection".
                        helper.logEvent(((MyCollection) context).type + "_shop_my_collection", ((MyCollection) context).analytics, context);
                    }
                }
            });
        }
    }

    /**
     * Holder for the row without an id; what its button does depends on the activity's type.
     */
    public class ShareViewHolder extends RecyclerView.ViewHolder {
        Button shareButton;


        public ShareViewHolder(@NonNull View itemView) {
            super(itemView);
            shareButton = itemView.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The "registry" type opens the Share screen directly, and every other type
                    // offers a two-option sheet.
                    if(((MyCollection)context).type.equals("registry")) {
                        Intent intent = new Intent(context, Share.class);
                        context.startActivity(intent);
                    } else {
                        ArrayList<String> itemList = new ArrayList<String>();
                        itemList.add(context.getString(R.string.Invite));
                        itemList.add(context.getResources().getString(R.string.Share_the_link));

                        ActionSheet alertDialogBuilder = new ActionSheet(context, itemList)
                                .setTitle(context.getString(R.string.Share) + "\n\n" + context.getResources().getString(R.string.Choose_how_you_want_to_share_your_shopping_list_))
                                .setCancelText(context.getString(R.string.Cancel))
                                .setCancelColor(Color.argb(255, 170, 170, 170))
                                .setItemColor(Color.argb(255, 21, 125, 249))
                                .setTitleColor(Color.argb(255, 21, 125, 249))
                                .setTitleFont(R.font.regular)
                                .setItemFont(R.font.regular)
                                .setCancelFont(R.font.demi);

                        alertDialogBuilder.show(new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(String item, int position) {
                                switch (position) {
                                    case 0:
                                        // Option 0 opens the Passwords screen.
                                        Intent intent = new Intent(context, Passwords.class);
                                        context.startActivity(intent);
                                        break;
                                    case 1:
                                        // Option 1 builds plain text from the upper-cased heading
                                        // and, for each row with an id, a blank line, its
                                        // localized title and, if it has one, ": " plus its url.
                                        // For example, rows Vase (url u) and Cups (no url) give
                                        // "<HEADING>\n\nVase: u\n\nCups". The share row has no id,
                                        // so it is skipped.
                                        String share = context.getString(R.string.Shopping_list).toUpperCase();
                                        for(int i=0; i<items.size(); i++) {
                                            if(items.get(i).get("id") != null) {
                                                share = share + "\n\n" + helper.getLocalizedText(items.get(i).get("title"), context);
                                                if (items.get(i).get("url") != null) {
                                                    share = share + ": " + items.get(i).get("url").toString();
                                                }
                                            }
                                        }
                                        // The text is sent as a text/plain ACTION_SEND intent
                                        // through a system chooser with an empty title. After
                                        // that, an analytics event and a user property record that
                                        // the list was shared.
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                                        sendIntent.setType("text/plain");
                                        context.startActivity(Intent.createChooser(sendIntent, ""));

                                        ((MyCollection)context).analytics.logEvent("Shopping_shared", null);
                                        ((MyCollection)context).analytics.setUserProperty("shopping_shared", "Yes");
                                        break;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Replaces the list reference and redraws all rows. Later edits made directly to the passed
     * list show only after another notify call.
     */
    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
