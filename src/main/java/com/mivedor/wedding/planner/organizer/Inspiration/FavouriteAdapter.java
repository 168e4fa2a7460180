/*
 * Lists favourite image URLs as cards in a RecyclerView and lets the user place one on a moodboard
 * slot. Each bound row loads its URL through Picasso into a Target. That Target is tagged on the
 * ImageView and held in the hosting Inspiration activity's moodboardImageTargets list until the
 * load succeeds or fails. Tapping a card stores the image in boardItems at selectedSlot-1, saves
 * the title, subtitle and item list to the event's inspiration board document, and hides the
 * favourites list. The context must be an Inspiration activity, because the bind and click code
 * casts it.
 */
package com.mivedor.wedding.planner.organizer.Inspiration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.SetOptions;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavouriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;

    /**
     * May be null, which gives a count of 0.
     */
    private List<String> imageUrls=null;

    String logTag="FavouriteAdapter";

    // data is passed into the constructor
    public FavouriteAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
        LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return imageUrls!=null? imageUrls.size():0;
    }



    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inspiration_item_favourite, parent, false);
        return new FavouriteViewHolder(v);
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final FavouriteViewHolder favouriteViewHolder=((FavouriteViewHolder)holder);

        // A new Target is made for each bind. The tag set below marks it as current for this view,
        // so the getTag()==this checks drop a late result from a load begun before the view was
        // bound to another position.
        final Target target=new Target() {

            @Override
            public void onBitmapFailed(Exception e,Drawable d) {


                // On failure the placeholder drawable is looked up by resource name. An
                // OutOfMemoryError while loading it is only logged, and the view keeps its current
                // image.
                int smallMainImage=context.getResources().getIdentifier("emptymainimage", "drawable", context.getPackageName());

                try{
                    Drawable drawable = context.getResources().getDrawable(smallMainImage);
                    if (favouriteViewHolder.imageView.getTag()==this) {
                        favouriteViewHolder.imageView.setImageDrawable(drawable);
                    }

                }catch(OutOfMemoryError err){

                    DebugLog.logInfo(logTag,"bitmap failed e:"+err);

                }

                // Whether the load succeeds or fails, the target is taken out of the activity's
                // list, releasing the reference that kept it alive during the load.
                if ((( Inspiration)context).moodboardImageTargets!=null){
                    (( Inspiration)context).moodboardImageTargets.remove(this);
                }

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);

                if (favouriteViewHolder.imageView.getTag()==this) {
                    favouriteViewHolder.imageView.setImageDrawable(bitmapDrawable);
                }
                if ((( Inspiration)context).moodboardImageTargets!=null){
                    (( Inspiration)context).moodboardImageTargets.remove(this);
                }

            }

        };
        favouriteViewHolder.imageView.setTag(target);
        // keep a reference so the target is not collected before loading finishes
        if ((( Inspiration)context).moodboardImageTargets!=null){
            (( Inspiration)context).moodboardImageTargets.add(target);
        }

        // An empty URL starts no load, so a recycled view keeps whatever image it already showed.
        if (imageUrls.get(position).length()>0 ){
            Picasso.get().load(imageUrls.get(position)).into(target);
        }
    }



    // stores and recycles views as they are scrolled off screen
    public class FavouriteViewHolder extends RecyclerView.ViewHolder  {
        CardView cardView;
        ImageView imageView;
        public FavouriteViewHolder(View itemView) {
            super(itemView);


            cardView=itemView.findViewById(R.id.cardView);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Taps are ignored while the row has no adapter position.
                    if (getAdapterPosition()!=RecyclerView.NO_POSITION ) {

                        // selectedSlot counts from 1, so slot 1 replaces boardItems index 0.
                        Map itemMap=new HashMap<>();
                        itemMap.put("type","image");

                        itemMap.put("image",imageUrls.get(getAdapterPosition()));

                        ((Inspiration)context).boardItems.set(((( Inspiration)context).selectedSlot-1),itemMap);

                        // The board is rebuilt from the activity's current title and subtitle text
                        // plus the full item list. SetOptions.merge keeps any other fields already
                        // in the document.
                        Map<String,Object> board=new HashMap<>();
                        board.put("title",(((Inspiration)context).titleEdit.getText().toString()));
                        board.put("subtitle",(((Inspiration)context).subtitleEdit.getText().toString()));
                        board.put("list",(((Inspiration)context).boardItems));


                        ((Inspiration)context).db.collection("events").document("event"+(((Inspiration)context).eventNumber)).collection("inspiration").document("board").set(board, SetOptions.merge()).addOnSuccessListener(new OnSuccessListener<Void>() {
                            // Analytics are recorded only after the write succeeds.
                            @Override
                            public void onSuccess(Void aVoid) {

                                ((Inspiration)context).mFirebaseAnalytics.logEvent("moodboard_changed", null);
                                ((Inspiration)context).mFirebaseAnalytics.setUserProperty("Moodboard_changed","Yes");
                            }

                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                DebugLog.logError(logTag, "Error updating document", e);
                            }

                        });

                        ((Inspiration)context).favouritesListView.setVisibility(View.GONE);

                    }

                }
            });
            imageView=itemView.findViewById(R.id.imageView);

        }


    }



    /**
     * Replaces the URL list and rebinds every row.
     */
    public void updateImages(List<String> photos){
        this.imageUrls=photos;
        notifyDataSetChanged();
    }

}
