/*
 * Shows a list of string keys as rows on a VendorView screen, all using one layout and one holder
 * type. A "details" key gets the vendor-details label and the vendor icon. Tapping that row starts
 * the Vendor activity and passes it the screen's vendorMap.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.util.List;

/**
 * The context must be a VendorView, because the row click casts it to read vendorMap.
 */
public class VendorDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> items = null;

    Context context;
    CommonUtils helper = new CommonUtils();


    public VendorDetailsAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before any keys are supplied.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;

        // Only the "details" key sets the text and icon. Any other key keeps whatever the recycled
        // row last showed.
        if(items.get(position).equals("details")) {
            detailsViewHolder.title.setText(context.getString(R.string.View_vendor_details));
            detailsViewHolder.iconButton.setImageResource(R.drawable.vendors);
        }

        helper.setFont(detailsViewHolder.title, "demi", context);
        // The icon is tinted black on every bind, whatever key the row holds.
        detailsViewHolder.iconButton.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewRA = LayoutInflater.from(parent.getContext()).inflate(R.layout.referenced_shopping_item, parent, false);
        return new DetailsViewHolder(viewRA);
    }

    /**
     * Replaces the list reference and redraws every row, with no per-item change events.
     */
    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class DetailsViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout row;
        TextView title;
        ImageButton iconButton;
        ImageButton forward;

        public DetailsViewHolder(View viewRA) {
            super(viewRA);
            row = (RelativeLayout)viewRA.findViewById(R.id.view);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's position at click time, which can differ
                    // from the position it was bound at.
                    if(items.get(getAdapterPosition()).equals("details")) {
                        Intent intent = new Intent(context, Vendor.class);
                        intent.putExtra("vendorMap", ((VendorView) context).vendorMap);
                        context.startActivity(intent);
                    }
                }
            });
            iconButton = (ImageButton)viewRA.findViewById(R.id.iconButton);
            title = (TextView)viewRA.findViewById(R.id.title);
            forward = (ImageButton)viewRA.findViewById(R.id.forward);
            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }
}
