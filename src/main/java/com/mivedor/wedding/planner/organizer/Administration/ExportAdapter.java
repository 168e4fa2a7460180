/*
 * Lists saved exports under a header row, backed by a list of maps where an entry whose "type" is
 * "header" becomes the header and every other entry an export row. The header's button opens an
 * action sheet of four list kinds and passes the chosen key to the host Export activity's
 * showFormatChooser, unless the activity already holds ten or more exports. Each export row shows
 * its icon, title with file format and date, and its action button offers sharing the entry's
 * "file" value or deleting it after a second confirmation sheet that calls deleteExport. The
 * context must be the Export activity, because binding and every listener cast it to read its
 * fields or call its methods.
 */
package com.mivedor.wedding.planner.organizer.Administration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

public class ExportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null, in which case getItemCount returns zero; getItemViewType and binding assume it
     * is non-null whenever rows exist.
     */
    private List<Map<String, Object>> items = null;
    CommonUtils utils = new CommonUtils();
    Context context;

    public ExportAdapter(Context context, List<Map<String, Object>> items) {

        this.context = context;
        this.items = items;
        final LayoutInflater inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        if (items != null){
            return items.size();
        }
        return 0;
    }

    // View type 2 is the header row, 1 a regular export entry.
    @Override
    public int getItemViewType(int position) {
        // A missing "type" key counts as a regular entry, so only maps explicitly marked "header"
        // get the header layout.
        if (items.get(position).get("type") != null && items.get(position).get("type").toString().equals("header")){
            return 2 ;
        } else{
            return 1 ;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder.getItemViewType() == 1){

            ExportViewHolder exportHolder = (ExportViewHolder) holder;
            // Export rows need "icon", "title", "format" and "date" keys; if one is missing, get
            // returns null and toString() throws a NullPointerException.
            exportHolder.categoryButton.setImageResource(utils.getIconResId(items.get(position).get("icon").toString(), this.context));
            // SRC_ATOP tints every opaque pixel of the icon white while keeping its transparency.
            exportHolder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

            // For title "Guests" and format "csv" the row reads "Guests (.csv)".
            exportHolder.titleView.setText(items.get(position).get("title").toString() + " (." + items.get(position).get("format").toString() + ")");

            // The "date" value must be a Firebase Timestamp, or the cast throws
            // ClassCastException; it is converted to a Date and formatted with the activity's
            // dateFormat.
            java.util.Date date = ((Timestamp) items.get(position).get("date")).toDate();
            exportHolder.dateView.setText(((Export) this.context).dateFormat.format(date));


            utils.setRoundedButton(exportHolder.actionButton, 15);

        }  else if (holder.getItemViewType() == 2){
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            utils.setRoundedButton(headerHolder.exportButton, 15);

        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // getItemViewType only returns 1 or 2, so anything that is not the header type inflates
        // the export row layout.
        if (viewType != 2) {
            final LayoutInflater inflater2 = LayoutInflater.from(parent.getContext());
            final View itemView2 = inflater2.inflate(R.layout.export_item, parent, false);
            return new ExportViewHolder(itemView2);
        } else {
            final LayoutInflater inflater2 = LayoutInflater.from(parent.getContext());
            final View itemView2 = inflater2.inflate(R.layout.export_item_header, parent, false);
            return new HeaderViewHolder(itemView2);
        }
    }

    /**
     * Binds the header's export button; all header logic lives in the button's listener, since
     * onBindViewHolder only rounds its corners.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        Button exportButton;

        public HeaderViewHolder(final View itemView) {
            super(itemView);

            TextView headerTextView = itemView.findViewById(R.id.headerTextView);

            exportButton = itemView.findViewById(R.id.exportButton);

            exportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Blocks creating a new export once the activity holds ten or more, e.g. with
                    // exactly 10 exports the toast shows and no sheet opens.
                    if (((Export) ExportAdapter.this.context).exports.size() > 9){
                        utils.showAlertToast(ExportAdapter.this.context.getString(R.string.Too_many_exports__Please__delete_some_exports_in_order_to_create_new_ones_), ExportAdapter.this.context);
                    } else {
                        // The order of these four options must match the position checks in
                        // onItemSelected below, which map 0 to 3 onto the keys "guests", "tables",
                        // "timeline" and "playlist".
                        ArrayList<String> options = new ArrayList<String>();
                        options.add(ExportAdapter.this.context.getString(R.string.Guests));
                        options.add(ExportAdapter.this.context.getString(R.string.Seating_plan));
                        options.add(ExportAdapter.this.context.getString(R.string.Timeline));
                        options.add(ExportAdapter.this.context.getString(R.string.Playlist));

                        new ActionSheet((Export) ExportAdapter.this.context, options)
                                .setTitle(ExportAdapter.this.context.getString(R.string.Export) + "\n\n" + ExportAdapter.this.context.getString(R.string.Choose_what_list_you_want_to_export_))
                                .setCancelText(ExportAdapter.this.context.getString(R.string.Cancel))
                                .setTitleColor(Color.argb(255, 170, 170, 170))
                                .setCancelColor(Color.argb(255, 21, 125, 249))
                                .setItemColor(Color.argb(255, 21, 125, 249))
                                .setTitleFont(R.font.regular)
                                .setItemFont(R.font.regular)
                                .setCancelFont(R.font.demi)
                                .show(new OnItemSelectedListener() {

                                    @Override
                                    public void onItemSelected(String text, int position) {
                                        // Positions follow the order of the options list; a
                                        // position outside 0–3 is ignored.
                                        if (position == 0){
                                            ((Export) ExportAdapter.this.context).showFormatChooser("guests");
                                        } else if (position == 1){
                                            ((Export) ExportAdapter.this.context).showFormatChooser("tables");
                                        } else if (position == 2){
                                            ((Export) ExportAdapter.this.context).showFormatChooser("timeline");
                                        } else if (position == 3){
                                            ((Export) ExportAdapter.this.context).showFormatChooser("playlist");
                                        }
                                    }


                                });

                    }
                }
            });

        }
    }

    /**
     * Holds one export row's views; the action button listener reads the row's data on each tap
     * instead of capturing it at creation, because the holder is reused for other rows.
     */
    public class ExportViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout view;
        ImageButton categoryButton;
        TextView titleView;
        TextView dateView;
        Button actionButton;

        public ExportViewHolder(final View itemView) {
            super(itemView);

            view = itemView.findViewById(R.id.view);
            categoryButton = itemView.findViewById(R.id.categoryButton);
            titleView = itemView.findViewById(R.id.title);
            dateView = itemView.findViewById(R.id.date);

            actionButton = itemView.findViewById(R.id.actionButton);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The action sheet opens only when the activity's userId is not 1; the
                    // appAction counter below is incremented either way.
                    if (((Export) ExportAdapter.this.context).userId != 1){

                        ArrayList<String> options = new ArrayList<String>();
                        options.add(ExportAdapter.this.context.getString(R.string.Download));
                        options.add(ExportAdapter.this.context.getString(R.string.Delete));

                        new ActionSheet((Export) ExportAdapter.this.context, options)
                                .setTitle(ExportAdapter.this.context.getString(R.string.Action) + "\n\n" + ExportAdapter.this.context.getString(R.string.Choose_what_you_want_to_do_with_this_export_))
                                .setCancelText(ExportAdapter.this.context.getString(R.string.Cancel))
                                .setTitleColor(Color.argb(255, 170, 170, 170))
                                .setCancelColor(Color.argb(255, 21, 125, 249))
                                .setItemColor(Color.argb(255, 21, 125, 249))
                                .setTitleFont(R.font.regular)
                                .setItemFont(R.font.regular)
                                .setCancelFont(R.font.demi)
                                .show(new OnItemSelectedListener() {

                                    @Override
                                    public void onItemSelected(String text, int position) {
                                        // Position 0 is Download and 1 is Delete, matching the
                                        // options added above.
                                        if (position == 0){

                                            Intent share = new Intent(Intent.ACTION_SEND);
                                            // The row is looked up with getAdapterPosition at tap
                                            // time rather than the bound position, so it follows
                                            // rows that moved since binding; only the "file" value
                                            // is shared, as text through the system chooser.
                                            share.putExtra(Intent.EXTRA_TEXT, items.get(ExportViewHolder.this.getAdapterPosition()).get("file").toString());;

                                            // The plain-text type lets any text-accepting app
                                            // receive it; after the chooser is launched the
                                            // activity's analytics logs an "Export" event and sets
                                            // the "export" user property to "Yes", whether or not
                                            // a target is picked.
                                            share.setType("text/plain");
                                            ((Export) ExportAdapter.this.context).startActivity(Intent.createChooser(share, ""));

                                            ((Export) ExportAdapter.this.context).analytics.logEvent("Export", null);
                                            ((Export) ExportAdapter.this.context).analytics.setUserProperty("export", "Yes");

                                        } else if (position == 1){

                                            // A second sheet with a single Delete item acts as
                                            // confirmation, and its red item colour sets it apart
                                            // from the blue options elsewhere.
                                            ArrayList<String> options2 = new ArrayList<String>();
                                            options2.add(ExportAdapter.this.context.getString(R.string.Delete));

                                            new ActionSheet((Export) ExportAdapter.this.context, options2)
                                                    .setTitle(ExportAdapter.this.context.getString(R.string.Delete) + "\n\n" + ExportAdapter.this.context.getString(R.string.Are_you_sure_you_want_to_delete_))
                                                    .setCancelText(ExportAdapter.this.context.getString(R.string.Cancel))
                                                    .setTitleColor(Color.argb(255, 170, 170, 170))
                                                    .setCancelColor(Color.argb(255, 21, 125, 249))
                                                    .setItemColor(Color.argb(255, 251, 0, 73))
                                                    .setTitleFont(R.font.regular)
                                                    .setItemFont(R.font.regular)
                                                    .setCancelFont(R.font.demi)
                                                    .show(new OnItemSelectedListener() {

                                                        @Override
                                                        public void onItemSelected(String text, int position) {
                                                            // The only item is at position 0; the "file" value
                                                            // of the row at tap time is what gets passed to the
                                                            // activity's deleteExport.
                                                            if (position == 0){

                                                                ((Export) ExportAdapter.this.context).deleteExport(items.get(ExportViewHolder.this.getAdapterPosition()).get("file").toString());

                                                            }
                                                        }


                                                    });


                                        }
                                    }


                                });

                    }
                    // Counts user actions in the app, stored under "appAction".
                    utils.putEventInt("appAction", utils.getEventInt("appAction", ExportAdapter.this.context) + 1, ExportAdapter.this.context);

                }
            });

        }
    }


    /**
     * Replaces the list reference and rebinds every row; passing null leaves the list empty.
     */
    public void setItems(List<Map<String, Object>> items){
        this.items = items;
        notifyDataSetChanged();
    }


}
