/*
 * Shows image URLs, each with a heart button, inside the Inspiration activity, and reads and
 * changes that activity's favourites list, user id, event number and Firestore handle directly.
 * Each bind loads its image through Picasso into a new Target that is also held in the activity's
 * moodboardImageTargets list until the load ends. Tapping the heart removes or adds the URL in the
 * shared favourites list and writes the whole list, with merge, to the favourites document under
 * the current event's inspiration collection. The Context must be an Inspiration activity.
 */
package com.mivedor.wedding.planner.organizer.Inspiration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.SetOptions;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InspirationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Image URLs, one per row. An empty string binds a row without starting a load.
     */
    private List<String> items = null;
    String TAG = "InspirationAdapter";
    CommonUtils helper = new CommonUtils();
    Context context;

    public class InspirationViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageButton favouriteButton;
        /**
         * The Target from this holder's latest bind. A rebind keeps it so it can cancel that load
         * and drop it from the activity list before starting a new one.
         */
        Target imageTarget;

        public InspirationViewHolder(View parent) {
            super(parent);

            CardView cardView = parent.findViewById(R.id.cardView);
            imageView = parent.findViewById(R.id.imageView);
            favouriteButton = parent.findViewById(R.id.favouriteButton);

            favouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is -1 when the holder has no current position, and that
                    // check guards the list lookup. A URL already in favourites is removed only
                    // when userId is 3; with any other id, tapping a favourite does nothing.
                    if (getAdapterPosition()!=-1 && ((Inspiration)context).favourites != null && ((Inspiration)context).favourites.contains(items.get(getAdapterPosition()))) {
                        //remove from favourites
                        if(((Inspiration)context).userId==3) {
                            ((Inspiration)context).favourites.remove(items.get(getAdapterPosition()));

                            // The local list is changed before the write. The whole list is stored
                            // under the key list, and merge keeps any other fields of the
                            // document. On failure the handler only shows a toast and logs, so the
                            // local change stays in place.
                            Map<String,Object> map = new HashMap<>();
                            map.put("list",((Inspiration)context).favourites);
                            ((Inspiration)context).db.collection("events").document("event"+((Inspiration)context).eventNumber)
                                    .collection("inspiration").document("favourites")
                                    .set(map, SetOptions.merge())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            //successfully removed a favourite
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            helper.showAlertToast(context.getString(R.string.An_error_has_occurred),context);
                                            DebugLog.logError(TAG, "Error removing favourite", e);
                                        }
                                    });

                        }
                    } else {
                        // The add branch skips a -1 position or a null favourites list, and
                        // adding does not check for a duplicate URL.
                        if(getAdapterPosition()!=-1 && ((Inspiration)context).favourites != null && (((Inspiration)context).userId==2||((Inspiration)context).userId==3)) {
                            //add to favourites
                            ((Inspiration)context).favourites.add(items.get(getAdapterPosition()));

                            // Adding is allowed for userId 2 or 3. The URL goes on the end of the
                            // shared list, which is then written whole, the same way as on
                            // removal.
                            Map<String,Object> map = new HashMap<>();
                            map.put("list",((Inspiration)context).favourites);
                            ((Inspiration)context).db.collection("events").document("event"+((Inspiration)context).eventNumber)
                                    .collection("inspiration").document("favourites")
                                    .set(map, SetOptions.merge())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            //successfully added a favourite
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            helper.showAlertToast(context.getString(R.string.An_error_has_occurred),context);
                                            DebugLog.logError(TAG, "Error adding favourite", e);
                                        }
                                    });
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the context for casts to Inspiration in click and bind code, and keeps the given list
     * reference itself.
     */
    public InspirationAdapter(Context context, List<String> data) {
        this.context = context;
        this.items = data;
        LayoutInflater mInflater = LayoutInflater.from(context);
    }

    // General methods for setting up the list
    public void setItems(List<String> items) {
        // Replaces the list and asks for a full rebind.
        this.items = items;

        this.notifyDataSetChanged();
    }
    public void appendItems(List<String> newItems) {
        int insertIndex = items.size()+1;
        int newItemsCount = newItems.size();
        this.items = newItems;

        this.notifyItemRangeInserted(insertIndex, newItemsCount);
    }

    @Override public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * A new Target is built for each bind, and it writes into this holder's views. That is why the
     * earlier Target is cancelled below before the new one is used.
     */
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final InspirationViewHolder viewHolder = (InspirationViewHolder) holder;

        //set image
        Target imageTarget = new Target() {
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                // Looks up the drawable named emptymainimage by name at runtime. If showing it
                // runs out of memory, the error is logged and the view keeps its current drawable.
                // Either way the Target then leaves the activity list.
                int emptyImageId = context.getResources().getIdentifier("emptymainimage","drawable",context.getPackageName());
                try{
                    Drawable errorImage = context.getResources().getDrawable(emptyImageId);
                    viewHolder.imageView.setImageDrawable(errorImage);
                }catch(OutOfMemoryError err){
                    DebugLog.logInfo(TAG,"bitmap failed e:"+err);
                }

                //remove this from the activity's list of image targets
                if(((Inspiration)context).moodboardImageTargets!=null){
                    ((Inspiration)context).moodboardImageTargets.remove(this);
                }
            }

            // The heart is made visible only after a bitmap loads; a failed load leaves its
            // visibility as it was. The Target is then removed from the activity list.
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(),bitmap);
                viewHolder.imageView.setImageDrawable(drawable);

                viewHolder.favouriteButton.setVisibility(View.VISIBLE);

                //remove this from the activity's list of image targets
                if(((Inspiration)context).moodboardImageTargets!=null){
                    ((Inspiration)context).moodboardImageTargets.remove(this);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // Cancels the earlier load on a recycled holder and drops its Target from the activity
        // list, so an image meant for an old row cannot land in this one.
        if(viewHolder.imageTarget!=null){
            Picasso.get().cancelRequest(viewHolder.imageTarget);
            if(((Inspiration)context).moodboardImageTargets!=null){
                ((Inspiration)context).moodboardImageTargets.remove(viewHolder.imageTarget);
            }
        }
        // Picasso holds only a weak reference to a Target. The strong references kept here and in
        // the activity list stop the Target from being collected before its callback runs.
        viewHolder.imageTarget = imageTarget;

        //keep a reference to this target in the activity's list of image targets
        if(((Inspiration)context).moodboardImageTargets!=null) {
            ((Inspiration)context).moodboardImageTargets.add(imageTarget);
        }

        // An empty URL starts no load. The row then keeps whatever drawable it last showed, and
        // this Target stays in the activity list until the next rebind removes it.
        if(items.get(position).length()>0){
            Picasso.get().load(items.get(position)).into(imageTarget);
        }

        // Resets the heart to the white outline first, because a recycled holder may still show
        // the filled state. A URL found in favourites then switches it to the filled icon tinted
        // with heartColor.
        viewHolder.favouriteButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        viewHolder.favouriteButton.setImageResource(R.drawable.heart);

        if(((Inspiration)context).favourites!=null&&((Inspiration)context).favourites.contains(items.get(position))) {
            viewHolder.favouriteButton.setImageResource(R.drawable.heartfilled);
            viewHolder.favouriteButton.setColorFilter(context.getResources().getColor(R.color.heartColor), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one row kind, so viewType is ignored.
        View portal = LayoutInflater.from(parent.getContext()).inflate(R.layout.inspiration_item, parent, false);
        return new InspirationViewHolder(portal);
    }

}
