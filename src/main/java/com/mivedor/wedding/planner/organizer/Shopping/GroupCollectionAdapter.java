/*
 * Feeds a RecyclerView of rows built from maps, choosing for each row between a header with filter
 * and sort controls, an empty-result message and a priced item card. Nearly all shared state comes
 * from the Context, which must be a GroupCollection: group settings in groupMap, favourite
 * catalogue ids in initialIds with matching document ids in memberIds, filter adapters, layout
 * managers and formatting values. Header buttons call back into that activity for sorting and
 * filtering, item taps open ItemView, and the heart button hands off to FavouriteClickListener.
 * Both setItems and toggleFilters redraw every row through notifyDataSetChanged.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupCollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows are field maps, and a map's "type" key decides its view type. The list may be null,
     * which getItemCount treats as zero rows.
     */
    List<Map<String, Object>> items = null;
    /**
     * Must be a GroupCollection, because nearly every callback casts it. Any other Context fails
     * with ClassCastException at first use.
     */
    Context context;
    /**
     * Log tag that the favourite, delete and update listeners also use.
     */
    String tag = "GroupCollectionAdapter";
    /**
     * Helper for fonts, toasts, event logging and button visibility, which the Firestore listeners
     * also reach through the adapter.
     */
    CommonUtils utils = new CommonUtils();

    /**
     * Keeps the given list reference, so rows always read the current contents of that list.
     */
    public GroupCollectionAdapter(Context ctx, List<Map<String, Object>> dataItems) {
        context = ctx;
        items = dataItems;
        LayoutInflater.from(ctx);
    }
    /**
     * Replaces the list reference and rebinds every row, since no finer change notification is
     * sent.
     */
    public void setItems(List<Map<String, Object>> dataItems) {
        items = dataItems;
        notifyDataSetChanged();
    }
    /**
     * Holder for the header row. Its buttons only forward to the adapter or the activity, and the
     * two filter lists receive their adapters later in onBindViewHolder.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView headerImage;
        TextView headerTitle;
        TextView headerDescription;
        LinearLayout filtersLayout;
        ImageButton filtersIconButton;
        Button filtersButton;
        ImageButton sortingIconButton;
        Button sortingButton;
        LinearLayout filtersListLayout;
        TextView priceTitle;
        RecyclerView pricesList;
        TextView colorsTitle;
        RecyclerView colorsList;
        Button searchButton;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerImage = (ImageView) itemView.findViewById(R.id.headerImageView);
            headerTitle = (TextView) itemView.findViewById(R.id.headerTextView);
            headerDescription = (TextView) itemView.findViewById(R.id.headerText);
            filtersLayout = (LinearLayout) itemView.findViewById(R.id.filtersLayout);
            RelativeLayout filtersButtonLayout = (RelativeLayout) itemView.findViewById(R.id.filtersButtonLayout);
            filtersIconButton = (ImageButton) itemView.findViewById(R.id.filtersImageButton);
            // The icon and text filter buttons both open or close the filter lists through
            // toggleFilters.
            filtersIconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFilters();
                }
            });
            filtersButton = (Button) itemView.findViewById(R.id.filtersButton);
            filtersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFilters();
                }
            });
            // Both sorting buttons open the activity's sort dialog.
            sortingIconButton = (ImageButton) itemView.findViewById(R.id.sortingImageButton);
            sortingIconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GroupCollection)context).showSortDialog();
                }
            });
            sortingButton = (Button) itemView.findViewById(R.id.sortingButton);
            sortingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GroupCollection)context).showSortDialog();
                }
            });
            filtersListLayout = (LinearLayout) itemView.findViewById(R.id.filtersListsLayout);
            priceTitle = (TextView) itemView.findViewById(R.id.priceTitle);
            pricesList = (RecyclerView) itemView.findViewById(R.id.pricesListView);
            // Tells the RecyclerView that its own size does not depend on its contents, so it can
            // skip re-measuring itself when items change.
            pricesList.setHasFixedSize(true);
            colorsTitle = (TextView) itemView.findViewById(R.id.colorsTitle);
            colorsList = (RecyclerView) itemView.findViewById(R.id.colorsListView);
            colorsList.setHasFixedSize(true);
            searchButton = (Button) itemView.findViewById(R.id.searchButton);
            // This row only triggers filtering; the filtering itself is done by the activity.
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GroupCollection)context).applyFilters();
                }
            });
        }
    }
    /**
     * Holder for a regular item card. Row taps open the item detail screen, and the heart button
     * is wired once here.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout root;
        FrameLayout imageFrame;
        CardView tagCard;
        ImageButton tagButton;
        TextView fromLabel;
        TextView priceLabel;
        ImageView image;
        ImageButton favouriteButton;
        TextView title;
        LinearLayout colorsLayout;
        CardView color1Card;
        CardView color2Card;
        CardView color3Card;
        CardView color4Card;
        CardView color5Card;
        TextView colorLabel;

        public ItemViewHolder(View v) {
            super(v);
            root = (RelativeLayout) v.findViewById(R.id.view);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    utils.forceGarbageCollection();
                    Intent in = new Intent(context, ItemView.class);
                    // Copies the row so the keys added below never reach the adapter's list, and
                    // the cast requires rows to be HashMap instances. The position is read at
                    // click time, so it stays correct after rows move.
                    HashMap<String, Object> objMap = new HashMap<>((HashMap<String, Object>) items.get(getAdapterPosition()));
                    ((GroupCollection)context).performItemAction(objMap.get("id").toString(), "view");
                    // Regular rows have no "type" key, since that absence is what makes them view
                    // type 3. The group type and image ratio are therefore added for the detail
                    // screen.
                    objMap.put("type", ((GroupCollection)context).groupMap.get("type").toString());
                    objMap.put("ratio", ((GroupCollection)context).ratio);
                    in.putExtra("isFavourite", false);
                    // Items already saved as favourites open with the stored document id
                    if (((GroupCollection)context).initialIds != null && ((GroupCollection)context).initialIds.contains(items.get(getAdapterPosition()).get("id").toString())) {
                        int position = ((GroupCollection) context).initialIds.indexOf(items.get(getAdapterPosition()).get("id").toString());
                        objMap.put("initialId", objMap.get("id").toString());
                        // initialIds and memberIds are parallel lists. For example, with
                        // initialIds ["a","b"] and memberIds ["m1","m2"], item "b" opens with id
                        // "m2" and initialId "b".
                        objMap.put("id", ((GroupCollection)context).memberIds.get(position));
                        in.putExtra("isFavourite", true);
                    }
                    // The whole map travels as a Serializable extra, so every value in it must be
                    // serializable.
                    in.putExtra("itemMap", objMap);
                    context.startActivity(in);
                    // Logs an event whose name comes from the group type, for example
                    // "shopping_view".
                    utils.logEvent(((GroupCollection)context).groupMap.get("type").toString() + "_view", ((GroupCollection)context).analytics, context);
                }
            });
            imageFrame = (FrameLayout) v.findViewById(R.id.frameLayout);
            tagCard = (CardView) v.findViewById(R.id.tagCardView);
            tagButton = (ImageButton) v.findViewById(R.id.tagImageButton);
            fromLabel = (TextView) v.findViewById(R.id.fromTitle);
            priceLabel = (TextView) v.findViewById(R.id.priceTitle);
            image = (ImageView) v.findViewById(R.id.imageView);
            favouriteButton = (ImageButton) v.findViewById(R.id.favouriteButton);
            // One listener per holder. It reads the holder's position when clicked, so recycled
            // holders need no rewiring.
            favouriteButton.setOnClickListener(new FavouriteClickListener(this, GroupCollectionAdapter.this));
            title = (TextView) v.findViewById(R.id.title);
            colorsLayout = (LinearLayout) v.findViewById(R.id.colorsLayout);
            color1Card = (CardView) v.findViewById(R.id.color1);
            color2Card = (CardView) v.findViewById(R.id.color2);
            color3Card = (CardView) v.findViewById(R.id.color3);
            color4Card = (CardView) v.findViewById(R.id.color4);
            color5Card = (CardView) v.findViewById(R.id.color5);
            colorLabel = (TextView) v.findViewById(R.id.colorTitle);
        }
    }
    /**
     * Holder for the row shown when a search returns no results.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emojiView;
        TextView titleView;
        TextView descriptionView;
        public EmptyViewHolder(View v) {
            super(v);
            emojiView = (TextView) v.findViewById(R.id.emojii);
            titleView = (TextView) v.findViewById(R.id.title);
            descriptionView = (TextView) v.findViewById(R.id.description);
        }
    }
    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }
    // 1 = empty result, 2 = header, 3 = regular item
    @Override
    public int getItemViewType(int position) {
        // Any non-null type other than "empty" makes a header, so only maps without a "type" key
        // become items. Unlike getItemCount, this method needs items to be non-null.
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
    /**
     * Binds according to the holder's view type. Item rows reset every view they change, because
     * holders are recycled across positions.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 2) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
            // Using a Target rather than loading straight into the ImageView lets a failed load
            // fall back to a bundled header image chosen by group type.
            final Target target = new Target() {

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // Finds the fallback by resource name: "emptyshoppingheader" by default and
                    // "emptyregistryheader" for registry groups.
                    int identifier = context.getResources().getIdentifier("emptyshoppingheader", "drawable", context.getPackageName());
                    if (((GroupCollection)context).groupMap.get("type").toString().equals("registry")) {
                        identifier = context.getResources().getIdentifier("emptyregistryheader", "drawable", context.getPackageName());
                    }
                    // An OutOfMemoryError while loading the fallback is only logged, and the
                    // header keeps whatever image it already had.
                    try {
                        Drawable d = context.getResources().getDrawable(identifier);
                        headerHolder.headerImage.setImageDrawable(d);
                    } catch (OutOfMemoryError err) {
                        DebugLog.logInfo(tag, "bitmap failed e:" + err);
                    }
                    // Each callback removes the target from picassoTargets once it has fired,
                    // which releases the strong reference added below.
                    if (((GroupCollection)context).picassoTargets != null) {
                        ((GroupCollection)context).picassoTargets.remove(this);
                    }
                }

                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    BitmapDrawable d = new BitmapDrawable(context.getResources(), bitmap);
                    headerHolder.headerImage.setImageDrawable(d);
                    if (((GroupCollection)context).picassoTargets != null) {
                        ((GroupCollection)context).picassoTargets.remove(this);
                    }
                }
            };
            // Picasso keeps only a weak reference to a Target, so the activity's list holds it
            // until a callback runs. When that list is null, the target can be collected before
            // the image arrives.
            if (((GroupCollection)context).picassoTargets != null) {
                ((GroupCollection)context).picassoTargets.add(target);
            }
            // groupMap must contain "imageHeader", because calling toString on a missing value
            // throws before the load starts.
            Picasso.get().load(((GroupCollection)context).groupMap.get("imageHeader").toString()).into(target);
            // The title is localized from groupMap's "title" value, and the text is set again on
            // every bind.
            headerHolder.headerTitle.setText(utils.getLocalizedText(((GroupCollection)context).groupMap.get("title"), context));
            // The filter lists follow the activity's filtersApplied flag, which toggleFilters
            // flips.
            if (!((GroupCollection)context).filtersApplied) {
                headerHolder.filtersListLayout.setVisibility(View.GONE);
            } else {
                headerHolder.filtersListLayout.setVisibility(View.VISIBLE);
            }
            if (((GroupCollection)context).groupMap.get("prices") != null) {
                headerHolder.priceTitle.setVisibility(View.VISIBLE);
                headerHolder.pricesList.setVisibility(View.VISIBLE);
            } else {
                headerHolder.priceTitle.setVisibility(View.GONE);
                headerHolder.pricesList.setVisibility(View.GONE);
            }
            if (((GroupCollection)context).groupMap.get("colors") != null) {
                headerHolder.colorsTitle.setVisibility(View.VISIBLE);
                headerHolder.colorsList.setVisibility(View.VISIBLE);
            } else {
                headerHolder.colorsTitle.setVisibility(View.GONE);
                headerHolder.colorsList.setVisibility(View.GONE);
            }
            // The filters bar appears when the group defines prices, colors or both. For example,
            // prices alone show the bar and the price list but hide the color list.
            if (((GroupCollection)context).groupMap.get("prices") != null || ((GroupCollection)context).groupMap.get("colors") != null) {
                headerHolder.filtersLayout.setVisibility(View.VISIBLE);
            } else {
                headerHolder.filtersLayout.setVisibility(View.GONE);
            }
            // SRC_ATOP tints only the icon's opaque pixels, and the tint is reapplied on each
            // bind.
            headerHolder.filtersIconButton.setColorFilter(context.getResources().getColor(R.color.buttonGreen), PorterDuff.Mode.SRC_ATOP);
            // Both filter lists use layout managers owned by the activity rather than new ones on
            // each bind.
            headerHolder.pricesList.setLayoutManager(((GroupCollection)context).itemLayoutManager);
            // The price adapter is created only once and kept on the activity as callback. Later
            // binds only refresh its items from priceSteps.
            if (((GroupCollection)context).callback == null) {
                ((GroupCollection)context).callback = new PriceFilterAdapter((GroupCollection)context, ((GroupCollection)context).priceSteps);
                try {
                    headerHolder.pricesList.setAdapter(((GroupCollection)context).callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Posted to the list's message queue, so the refresh runs after this bind finishes
                // rather than during it.
                headerHolder.pricesList.post(new Runnable() {
                    @Override
                    public void run() {
                        ((GroupCollection)context).callback.setItems(((GroupCollection)context).priceSteps);
                    }
                });
            }
            headerHolder.colorsList.setLayoutManager(((GroupCollection)context).filterLayoutManager);
            // The color filter adapter follows the same create-once pattern, kept on the activity
            // as itemListener and filled from colors.
            if (((GroupCollection)context).itemListener == null) {
                ((GroupCollection)context).itemListener = new ColorFilterAdapter((GroupCollection)context, ((GroupCollection)context).colors);
                try {
                    headerHolder.colorsList.setAdapter(((GroupCollection)context).itemListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                headerHolder.colorsList.post(new Runnable() {
                    @Override
                    public void run() {
                        ((GroupCollection)context).itemListener.setItems(((GroupCollection)context).colors);
                    }
                });
            }
            utils.setFont(headerHolder.headerTitle, "demi", context);
            utils.setFont(headerHolder.headerDescription, "regular", context);
            utils.setFont(headerHolder.filtersButton, "demi", context);
            utils.setFont(headerHolder.sortingButton, "demi", context);
            utils.setFont(headerHolder.priceTitle, "regular", context);
            utils.setFont(headerHolder.colorsTitle, "regular", context);
            utils.setFont(headerHolder.searchButton, "demi", context);
            // The search button gets corner radius 15 on every bind, along with the fonts above.
            utils.setRoundedButton(headerHolder.searchButton, 15);
        } else if (holder.getItemViewType() == 1) {
            EmptyViewHolder emptyHolder = (EmptyViewHolder)holder;
            // The title is a fixed string, while the description comes from string resources.
            emptyHolder.titleView.setText("We are sorry :(((");
            emptyHolder.descriptionView.setText(context.getResources().getString(R.string.Sorry__there_are_no_results_for_your_search__Can_you_change_your_search_parameters_and_try_again__));
            utils.setFont(emptyHolder.emojiView, "regular", context);
            utils.setFont(emptyHolder.titleView, "regular", context);
            utils.setFont(emptyHolder.descriptionView, "regular", context);
        } else {
            ItemViewHolder itemHolder = (ItemViewHolder)holder;
            // Cancels any load still aimed at this recycled ImageView, so an older row's image
            // cannot arrive after the new one.
            Picasso.get().cancelRequest(itemHolder.image);
            // The tag starts hidden, and popularity takes priority over an offer. For example,
            // "0-favourites" of 12 with popularChoice 10 shows the popular tag even when "offer"
            // is "true".
            itemHolder.tagCard.setVisibility(View.INVISIBLE);
            // The favourite count is parsed from its string form, so a non-integer value throws
            // NumberFormatException.
            if (items.get(position).get("0-favourites") != null && Integer.parseInt(items.get(position).get("0-favourites").toString()) >= ((GroupCollection)context).popularChoice) {
                itemHolder.tagButton.setImageDrawable(context.getResources().getDrawable(R.drawable.popular));
                itemHolder.tagButton.setColorFilter(context.getResources().getColor(R.color.orangeColor), PorterDuff.Mode.SRC_ATOP);
                itemHolder.tagCard.setVisibility(View.VISIBLE);
            } else if (items.get(position).get("offer") != null && Boolean.parseBoolean(items.get(position).get("offer").toString())) {
                itemHolder.tagButton.setImageDrawable(context.getResources().getDrawable(R.drawable.sale));
                itemHolder.tagButton.setColorFilter(context.getResources().getColor(R.color.heartColor), PorterDuff.Mode.SRC_ATOP);
                itemHolder.tagCard.setVisibility(View.VISIBLE);
            }
            // Prefers the small image and falls back to the full one. When both are missing or
            // empty, no load is started.
            if (items.get(position).get("imageSmall") != null && items.get(position).get("imageSmall").toString().length() > 0) {
                Picasso.get().load(items.get(position).get("imageSmall").toString()).into(itemHolder.image);
            } else if (items.get(position).get("image") != null && items.get(position).get("image").toString().length() > 0) {
                Picasso.get().load(items.get(position).get("image").toString()).into(itemHolder.image);
            }
            // Only a ratio other than 1 changes the frame. The "H," prefix makes ConstraintLayout
            // compute height from width, so a ratio of 2 gives "H,1:2", a frame twice as tall as
            // it is wide.
            if (((GroupCollection)context).ratio != 1) {
                ConstraintLayout.LayoutParams con = (ConstraintLayout.LayoutParams) itemHolder.imageFrame.getLayoutParams();
                con.dimensionRatio = "H,1:" + ((GroupCollection)context).ratio;
                itemHolder.imageFrame.setLayoutParams(con);
            }
            if (items.get(position).get("price") != null) {
                itemHolder.fromLabel.setVisibility(View.VISIBLE);
                // Shows the activity's currency symbol followed by computePrice's result formatted
                // with priceFormat. The shown figure is therefore computed from the whole row, not
                // just the raw "price" value.
                itemHolder.priceLabel.setText(((GroupCollection)context).currencySymbol + ((GroupCollection)context).priceFormat.format(((GroupCollection)context).computePrice(items.get(position))));
                itemHolder.priceLabel.setVisibility(View.VISIBLE);
            } else {
                itemHolder.fromLabel.setVisibility(View.GONE);
                itemHolder.priceLabel.setVisibility(View.GONE);
            }
            // The "colors" value must be a list of strings, and it is copied into a new list
            // before use.
            if (items.get(position).get("colors") != null) {
                List<String> colors = new ArrayList<>();
                colors.addAll((List<String>) items.get(position).get("colors"));
                // Swatches are shown only when there are two or more colors. With exactly one
                // color, the swatch layout is hidden.
                if (colors.size() > 1) {
                    // All five swatches and the overflow label are hidden first, then shown again
                    // only for colors that are found. This way a recycled row keeps nothing from
                    // its previous item.
                    itemHolder.colorsLayout.setVisibility(View.VISIBLE);
                    itemHolder.color1Card.setVisibility(View.GONE);
                    itemHolder.color2Card.setVisibility(View.GONE);
                    itemHolder.color3Card.setVisibility(View.GONE);
                    itemHolder.color4Card.setVisibility(View.GONE);
                    itemHolder.color5Card.setVisibility(View.GONE);
                    itemHolder.colorLabel.setVisibility(View.GONE);
                    // At most five color swatches; the rest is shown as "+N"
                    for (int i = 0; i < colors.size(); i++) {
                        // For example, seven colors fill swatches 1 to 5 and the label shows "+2".
                        if (i >= 5) {
                            itemHolder.colorLabel.setText("+" + (colors.size() - 5));
                            itemHolder.colorLabel.setVisibility(View.VISIBLE);
                            break;
                        }
                        // Finds the swatch by the ids color1 to color5, which are the same views
                        // held in color1Card to color5Card.
                        int colorID = ((GroupCollection)context).resources.getIdentifier("color" + (i + 1), "id", context.getPackageName());
                        CardView colorCard = (CardView) itemHolder.itemView.findViewById(colorID);
                        // Color names map to parameter maps in colorsParameters. A name with no
                        // entry leaves its swatch hidden but still uses up its slot.
                        Map color = (Map) ((GroupCollection) context).colorsParameters.get(colors.get(i));
                        if (color != null) {
                            // The stored "color" value is a hex string without the leading "#",
                            // which is prepended here because Color.parseColor requires it.
                            colorCard.setCardBackgroundColor(Color.parseColor("#" + color.get("color").toString()));
                            colorCard.setVisibility(View.VISIBLE);
                            // The value "ffffff" gets a white background with a 1dp light gray
                            // stroke and a 15dp corner radius, both scaled by display density,
                            // which gives the swatch an outline.
                            if (color.get("color").toString().equals("ffffff")) {
                                GradientDrawable gradientDrawable = new GradientDrawable();
                                gradientDrawable.setColor(context.getResources().getColor(R.color.white));
                                gradientDrawable.setCornerRadius(15f * Resources.getSystem().getDisplayMetrics().density);
                                gradientDrawable.setStroke((int)(1f * Resources.getSystem().getDisplayMetrics().density), context.getResources().getColor(R.color.lightGray));
                                colorCard.setBackground(gradientDrawable);
                            }
                        }
                    }
                } else {
                    itemHolder.colorsLayout.setVisibility(View.GONE);
                    itemHolder.colorLabel.setVisibility(View.GONE);
                }
            } else {
                itemHolder.colorsLayout.setVisibility(View.GONE);
                itemHolder.color1Card.setVisibility(View.GONE);
                itemHolder.color2Card.setVisibility(View.GONE);
                itemHolder.color3Card.setVisibility(View.GONE);
                itemHolder.color4Card.setVisibility(View.GONE);
                itemHolder.color5Card.setVisibility(View.GONE);
                itemHolder.colorLabel.setVisibility(View.GONE);
            }
            // The title is localized from the row's "title" value and then capitalized.
            itemHolder.title.setText(utils.capitalize(utils.getLocalizedText(items.get(position).get("title"), context)));
            itemHolder.image.setAlpha(1f);
            itemHolder.title.setTextColor(context.getResources().getColor(R.color.darkText));
            utils.setImageButtonVisibilityForUser(itemHolder.favouriteButton, context);
            // The heart is reset to empty before the check below, because a recycled holder may
            // still show a filled heart.
            itemHolder.favouriteButton.setImageResource(R.drawable.heart);
            // The heart is filled only when the row's id is in initialIds. FavouriteClickListener
            // uses the same test to choose between delete and add.
            if (((GroupCollection)context).initialIds != null && items.get(position).get("id") != null && ((GroupCollection)context).initialIds.contains(items.get(position).get("id").toString())) {
                itemHolder.favouriteButton.setImageResource(R.drawable.heartfilled);
            }
            utils.setFont(itemHolder.fromLabel, "regular", context);
            utils.setFont(itemHolder.priceLabel, "regular", context);
            utils.setFont(itemHolder.title, "demi", context);
            utils.setFont(itemHolder.colorLabel, "regular", context);
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the view types from getItemViewType: 1 inflates the empty layout, 2 the header, and
        // any other value the item card.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vendors_search_item_empty, parent, false);
            return new EmptyViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_collection_header, parent, false);
            return new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_collection_item_price, parent, false);
            return new ItemViewHolder(v);
        }
    }
    /**
     * Flips the activity's filtersApplied flag and rebinds all rows. Only the header reads this
     * flag, and it hides or shows the filter lists accordingly.
     */
    public void toggleFilters() {
        if (((GroupCollection)context).filtersApplied) {
            ((GroupCollection)context).filtersApplied =  false;
        } else {
            ((GroupCollection)context).filtersApplied =  true;
        }
        notifyDataSetChanged();
    }
}
