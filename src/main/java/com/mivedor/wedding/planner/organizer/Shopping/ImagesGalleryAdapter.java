/*
 * Binds each image URL to a zoomable PhotoView page, loading it with Picasso while a white loading
 * spinner shows. It backs the ImagesGallery pager. The list is held by reference and swapped
 * through setImages, which redraws every page.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * ImagesGalleryAdapter Adapter for the images gallery of the Shopping Section of the Wedding
 * Planner.
 */

public class ImagesGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Vars
    private List<String> images = null;

    // Constructor
    public ImagesGalleryAdapter(Context context, List<String> images) {
        this.images = images;
        LayoutInflater mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // There is no null check, so the list must be set before the RecyclerView asks for a
        // count; ImagesGallery finishes before creating this adapter when its list is null.
        return images.size();
    }

    /* Images Gallery Holder*/
    public class ImageViewHolder extends RecyclerView.ViewHolder {

        // Vars
        ProgressBar loadingBar;
        PhotoView photoView;

        // Get Vars Associated To View
        public ImageViewHolder(View itemView) {
            super(itemView);

            // Get Views
            loadingBar = itemView.findViewById(R.id.loadingPB);
            // Zoomable image view; zoom is capped at twice the original size on each bind.
            photoView = itemView.findViewById(R.id.image);

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate View
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shopping_images_gallery_item, parent, false);

        // Setup ViewHolder
        return new ImageViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Get View Holder
        final ImageViewHolder convertView = (ImageViewHolder) holder;

        // Photo View Setup And Cancel Previous Request
        convertView.photoView.setMaximumScale(2.0f);
        // Cancels any pending load for this recycled view, so a late image from its previous page
        // cannot overwrite the new one.
        Picasso.get().cancelRequest(convertView.photoView);

        // Load Image
        if (images.get(position) != null && images.get(position).toString().length() > 0) {
            // Null or empty entries skip loading.
            Picasso.get().load(images.get(position)).into(convertView.photoView);
        }

        // Loading Bar
        convertView.loadingBar.getIndeterminateDrawable().setColorFilter(Color.argb(255,255,255,255), PorterDuff.Mode.MULTIPLY);

    }

    // Set New Items
    public void setImages(List<String> images) {
        // Replaces the list reference and redraws every page.
        this.images = images;
        notifyDataSetChanged();
    }

}
