/*
 * Shows category maps in a list inside the Note screen, where picking a row writes that category,
 * or a vendor and its category, into the screen's note and then hides the list. Each map's "type"
 * value picks the row kind: "add" gives a button row that opens the category screen, and any other
 * value, null included, gives a category row. The adapter reads and writes fields and methods of
 * the hosting context directly, so the Context passed in must be a Note activity for category
 * clicks to work.
 */
package com.mivedor.wedding.planner.organizer.Inspiration;

import android.content.Context;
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

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.util.HashMap;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list of row maps. A null list counts as zero rows in getItemCount, but
     * getItemViewType and onBindViewHolder index it directly.
     */
    private List<HashMap<String,Object>> items = null;
    Context context;

    CommonUtils helper = new CommonUtils();

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageButton categoryButton;
        TextView title;
        ImageButton forwardButton;

        public CategoryViewHolder(View parent) {
            super(parent);

            container = (RelativeLayout) parent.findViewById(R.id.view);
            // The click reads the row at the holder's current adapter position, not the position
            // it was bound at, so it follows the list if rows have moved since binding.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((Note)context).categoryMap = items.get(getAdapterPosition());
                    // A vendor row stores its parent category under categoryId and its own id as
                    // vendorId. A plain category row uses its own id as categoryId and the string
                    // none as vendorId. For example, a vendor row with id v7 and categoryId c2
                    // sets categoryId=c2 and vendorId=v7. The note is then marked edited and
                    // rebound, categoryChanged=1 is saved in the profile prefs, and the list is
                    // hidden.
                    if(items.get(getAdapterPosition()).get("type")!=null&&items.get(getAdapterPosition()).get("type").toString().equals("vendor")){
                        ((Note)context).noteMap.put("categoryId",items.get(getAdapterPosition()).get("categoryId"));
                        ((Note)context).noteMap.put("vendorId",items.get(getAdapterPosition()).get("id"));
                    }else{
                        ((Note)context).noteMap.put("categoryId",items.get(getAdapterPosition()).get("id"));
                        ((Note)context).noteMap.put("vendorId","none");
                    }

                    ((Note)context).markEdited();
                    ((Note)context).bindNote();
                    ((Note)context).profilePrefs.edit().putInt("categoryChanged",1).apply();
                    ((Note)context).listView.setVisibility(View.GONE);
                }
            });

            categoryButton = (ImageButton) parent.findViewById(R.id.categoryButton);
            title = (TextView) parent.findViewById(R.id.title);

            forwardButton = (ImageButton) parent.findViewById(R.id.forward);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    public class AddViewHolder extends RecyclerView.ViewHolder {
        Button addButton;

        public AddViewHolder(View parent) {
            super(parent);

            addButton = (Button) parent.findViewById(R.id.addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the category screen by name through the helper; this row needs only a
                    // plain Context, not a Note.
                    helper.openActivityByName("Categories","Category",context);
                }
            });
        }
    }

    /**
     * Keeps the given list reference itself; setItems later replaces it.
     */
    public CategoryAdapter(Context context, List<HashMap<String,Object>> data) {
        this.context = context;
        this.items = data;
        LayoutInflater mInflater = LayoutInflater.from(context);
    }

    // General methods for setting up the list
    public void setItems(List<HashMap<String,Object>> items) {
        // Swaps in the new list and asks for a full rebind, since no per-row change information is
        // available.
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns 1 for category rows and 2 only when type equals add. onCreateViewHolder and
     * onBindViewHolder branch on these same two numbers, so all three must stay in step.
     */
    @Override
    public int getItemViewType(int position) {
        // Case for an item
        if (items.get(position).get("type") == null||!items.get(position).get("type").toString().equals("add")) {
            return 1;
        }
        // Case for a "Add" button
        else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Category row
        if(holder.getItemViewType()==1){
            CategoryViewHolder viewHolder = (CategoryViewHolder)holder;
            if(items.get(position).get("type")!=null&&items.get(position).get("type").toString().equals("vendor")){
                // Vendor rows show the localized category title, a dash, then the vendor title,
                // for example Flowers - Rose Studio. Such rows need a vendorTitle value.
                viewHolder.title.setText(helper.getLocalizedText(items.get(position).get("title"),context) + " - " + items.get(position).get("vendorTitle").toString());
            }
            else{
                viewHolder.title.setText(helper.getLocalizedText(items.get(position).get("title"), context));
            }
            // The stored color is hex digits without the hash, so a value of ff8800 becomes
            // #ff8800 here; parseColor rejects any other form.
            viewHolder.categoryButton.setBackgroundColor(Color.parseColor("#" + items.get(position).get("color")));
            viewHolder.forwardButton.setVisibility(View.GONE);
            viewHolder.categoryButton.setImageResource(helper.getIconResId(items.get(position).get("icon").toString(),context));

            helper.setFont(viewHolder.title,"regular",context);

            // Tints the icon white over the colored background; SRC_ATOP paints white only where
            // the icon itself has pixels.
            viewHolder.categoryButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
        }
        // Add button row
        else if(holder.getItemViewType()==2){
            AddViewHolder viewHolder = (AddViewHolder)holder;
            viewHolder.addButton.setText(R.string.Add_a_category);

            helper.setFont(viewHolder.addButton,"demi",context);
            helper.setRoundedButton(viewHolder.addButton,15);
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Category row
        if(viewType==1){
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
            return new CategoryViewHolder(view);
        }
        // Add button row
        else if(viewType==2){
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.add_item, parent, false);
            return new AddViewHolder(view);
        }
        // Any other type is shown as a category row
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new CategoryViewHolder(view);
    }

}
