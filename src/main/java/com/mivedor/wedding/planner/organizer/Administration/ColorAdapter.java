/*
 * Shows a list of colour swatches, each a map with a "color" hex string (without the leading #)
 * and a "title". Binding paints each swatch as a rounded GradientDrawable, adds an outline to very
 * light colours and draws a ring around the row whose position equals the host Design activity's
 * selectedColorIndex. Tapping a swatch writes its position into that shared field, sends its
 * colour to the activity's colorPickerView and rebinds every row so the ring moves. The context
 * passed in must be a Design activity, because binding and the click listener both cast it.
 */
package com.mivedor.wedding.planner.organizer.Administration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null, in which case getItemCount reports zero rows, so binding never reads it.
     */
    private ArrayList<HashMap<String, Object>> items = null;
    CommonUtils utils = new CommonUtils();
    Context context;

    public ColorAdapter(Context context, ArrayList<HashMap<String, Object>> items) {

        this.context = context;
        this.items = items;
        final LayoutInflater inflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<HashMap<String, Object>> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items != null){
            return items.size();
        }
        return 0;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        ColorViewHolder colorHolder = (ColorViewHolder) holder;

        GradientDrawable shape = new GradientDrawable();
        // Color.parseColor needs the stored value to be 6 or 8 hex digits once "#" is prefixed,
        // e.g. "ff8800" becomes #ff8800; any other text throws IllegalArgumentException.
        shape.setColor(Color.parseColor("#" + items.get(position).get("color")));
        // 15 dp converted to pixels with the system density: at density 2.0 this is a 30 px
        // radius.
        shape.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        addStrokeIfLight(shape, Color.parseColor("#" + items.get(position).get("color")));
        colorHolder.colorButton.setBackgroundDrawable(shape);
        colorHolder.colorButton.setVisibility(View.VISIBLE);
        // Holders are recycled, so the ring is hidden on every bind and shown again only for the
        // selected row; without this reset a reused view could keep an old ring.
        colorHolder.selectionButton.setVisibility(View.INVISIBLE);

        if (((Design) this.context).selectedColorIndex == position){

            GradientDrawable selectionShape = new GradientDrawable();
            // Alpha 1 of 255 leaves the fill almost invisible so only the dark stroke shows, and
            // the 17 dp radius keeps the ring rounder than the 15 dp swatch inside it.
            selectionShape.setColor(Color.argb(1, 255, 255, 255));
            selectionShape.setCornerRadius(17 * Resources.getSystem().getDisplayMetrics().density);
            selectionShape.setStroke((int) (1 * Resources.getSystem().getDisplayMetrics().density), this.context.getResources().getColor(R.color.darkText));

            colorHolder.selectionButton.setBackgroundDrawable(selectionShape);
            colorHolder.selectionButton.setVisibility(View.VISIBLE);
        }


        colorHolder.titleView.setText(items.get(position).get("title").toString());
        utils.setFont(colorHolder.titleView, "regular", this.context);

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View itemView = inflater.inflate(R.layout.design_item, parent, false);
        return new ColorViewHolder(itemView);
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder {

        ImageButton colorButton;
        TextView titleView;
        ImageButton selectionButton;

        public ColorViewHolder(final View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);

            colorButton = itemView.findViewById(R.id.colorButton);

            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Design) getOuterAdapter().context).selectedColorIndex = getAdapterPosition();
                    ((Design) ColorAdapter.this.context).colorPickerView.setColor(Color.parseColor("#" + items.get(getAdapterPosition()).get("color").toString()), true);
                    // A full refresh rebinds both the previously selected row and the new one,
                    // which moves the ring.
                    notifyDataSetChanged();
                }
            });

            selectionButton = itemView.findViewById(R.id.selectionButton);

        }
        final ColorAdapter getOuterAdapter() {
            return ColorAdapter.this;
        }

    }

    // Very light colours get a thin outline so they stay visible on a light background.
    public void addStrokeIfLight(GradientDrawable shape, int color){
        // Sums the three 0–255 channels (maximum 765): #F0F0F0 gives 720 and gets the outline,
        // while #E0E0E0 gives 672 and does not.
        if (Color.red(color) + Color.green(color) + Color.blue(color) > 690){
            shape.setStroke((int) (1 * Resources.getSystem().getDisplayMetrics().density), this.context.getResources().getColor(R.color.lightGray));
        }
    }

}
