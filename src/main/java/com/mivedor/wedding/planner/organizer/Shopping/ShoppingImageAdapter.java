/*
 * Lists a shopping item's image URLs as thumbnails loaded with Picasso; a tap opens ImagesGallery
 * with the whole URL list and the tapped index.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ShoppingImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<String> items = null;
    Context context;


    public ShoppingImageAdapter(Context context, List<String> items) {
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

        // Every row uses the same layout, so one constant type is returned.
        return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        ImageViewHolder holder = (ImageViewHolder) viewHolder;

        // Holders are recycled, so any pending load for an earlier URL is cancelled before this
        // one starts; this keeps a late result from landing in the wrong row.
        Picasso.get().cancelRequest(holder.image);
        Picasso.get().load(items.get(position)).into(holder.image);

        holder.loadingBar.getIndeterminateDrawable().setColorFilter(Color.argb(255,255,255,255), PorterDuff.Mode.MULTIPLY);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_item_view_image_item, parent, false);
        return new ImageViewHolder(view);
    }

    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        ProgressBar loadingBar;
        ImageView image;

        public ImageViewHolder(View itemView) {
            super(itemView);

            loadingBar = itemView.findViewById(R.id.loadingPB);

            image = itemView.findViewById(R.id.imageView);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // -1 is RecyclerView.NO_POSITION, which is reported while the row is unbound
                    // or being removed; taps then do nothing.
                    if (getAdapterPosition() != -1) {

                        Intent intent = new Intent(context, ImagesGallery.class);

                        // The URLs are copied into an ArrayList so they can go into the Intent as
                        // a Serializable extra. For example, tapping the third thumbnail sends the
                        // full list with imageNumber 2.
                        ArrayList<String> imagesList = new ArrayList<>();
                        imagesList.addAll(items);

                        intent.putExtra("imagesList", imagesList);
                        intent.putExtra("imageNumber", getAdapterPosition());
                        context.startActivity(intent);
                    }
                }
            });

        }

    }

}
