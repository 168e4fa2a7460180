/*
 * Shows the guests seated at one table in a RecyclerView. A row whose map has type "guestsTitle"
 * becomes a header row. Every other row becomes a guest row with a status icon, a name with added
 * guest and kid counts, and an Edit button. The list comes from the constructor or from
 * updateGuests. A choice in the Edit button's action sheet reaches updateGuestSeating, which edits
 * the matching entry in the hosting SeatingTable's guestList, writes that whole list to Firestore
 * and asks the activity to rebuild its guest list. The context must be a SeatingTable activity,
 * because the click and update code casts it.
 */
package com.mivedor.wedding.planner.organizer.Guests;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

public class SeatingTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;

    /**
     * Row data. It may be null, in which case getItemCount reports 0. Rows are read by the keys
     * "type", "status", "name", "guests", "kids", "kidsSameTable" and "id".
     */
    private List<Map<String, Object>> guests=null;

    String logTag="SeatingTableAdapter";
    CommonUtils appUtils=new CommonUtils();
    // data is passed into the constructor
    public SeatingTableAdapter(Context context, List<Map<String, Object>> guests) {

        this.context = context;
        this.guests = guests;
        LayoutInflater.from(context);
    }

    /**
     * Replaces the whole list and rebinds every row, with no per-item change notices.
     */
    public void updateGuests(List<Map<String, Object>> guests){
        this.guests=guests;
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return guests!=null? guests.size():0;
    }

    @Override
    public int getItemViewType(int position) {

        // A map with type "guestsTitle" gives view type 1, the header. Any other map, including
        // one with no "type" key, gives 2, a guest row.
        if (guests.get(position).get("type")!=null && guests.get(position).get("type").toString().equals("guestsTitle")){
            return 1;
        }else
            return 2;
    }


    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 inflates the title layout and anything else falls to the guest layout, matching
        // the two values getItemViewType returns.
        switch (viewType) {
            case 1:

                View v1 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listview_item_title, parent, false);
                return new TitleViewHolder(v1);
            default:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.guests_item, parent, false);
                return new GuestViewHolder(v);

        }
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if ( holder.getItemViewType()==1){
            final TitleViewHolder titleViewHolder=((TitleViewHolder)holder);


            // The header text is fixed and does not depend on the row's map.
            titleViewHolder.titleView.setText(context.getString(R.string.Guests_at_the_table));

            appUtils.setFont(titleViewHolder.titleView,"recoleta-m",context);

        }else{
            final GuestViewHolder guestViewHolder = ((GuestViewHolder) holder);

            // The status picks the background color and icon. A status outside the listed strings
            // sets neither, so a recycled button keeps the color and image of the row it showed
            // before.
            if (guests.get(position).get("status").toString().equals("none")){
                guestViewHolder.circleButton.setBackgroundColor(context.getResources().getColor(R.color.lightGrayColor));
                guestViewHolder.circleButton.setImageResource(R.drawable.questioncircled);
            }else if (guests.get(position).get("status").toString().equals("invited")){
                guestViewHolder.circleButton.setBackgroundColor(context.getResources().getColor(R.color.yellow));
                guestViewHolder.circleButton.setImageResource(R.drawable.invitations);
            }else if (guests.get(position).get("status").toString().equals("declined") || guests.get(position).get("status").toString().equals("declinedGuest")){
                guestViewHolder.circleButton.setBackgroundColor(context.getResources().getColor(R.color.red));
                guestViewHolder.circleButton.setImageResource(R.drawable.undonecircled);
            }else if (guests.get(position).get("status").toString().equals("confirmed") || guests.get(position).get("status").toString().equals("confirmedGuest")){
                guestViewHolder.circleButton.setBackgroundColor(context.getResources().getColor(R.color.buttonGreen));
                guestViewHolder.circleButton.setImageResource(R.drawable.donecircled);
            }

            String name=guests.get(position).get("name").toString();

            // The extra party size is appended to the name, so name "Ana" with guests "2" reads
            // "Ana +2". A count of 0 adds nothing.
            if (Integer.parseInt(guests.get(position).get("guests").toString())>0){
                name+=" +"+Integer.parseInt(guests.get(position).get("guests").toString());
            }
            // Kids are shown only when their count is positive and kidsSameTable parses as true.
            // With guests 2 and kids 1 the text becomes "Ana +2, +" followed by the rsvpkids1
            // text, then 1, then the rsvpkids2 text. With guests 0 the comma is left out.
            if (guests.get(position).get("kids")!=null && Integer.parseInt(guests.get(position).get("kids").toString())>0 && guests.get(position).get("kidsSameTable")!=null && Boolean.parseBoolean(guests.get(position).get("kidsSameTable").toString())){
                if (Integer.parseInt(guests.get(position).get("guests").toString())>0){
                    name+=", +"+context.getString(R.string.rsvpkids1)+Integer.parseInt(guests.get(position).get("kids").toString())+context.getString(R.string.rsvpkids2);
                }else{
                    name+=" +"+context.getString(R.string.rsvpkids1)+Integer.parseInt(guests.get(position).get("kids").toString())+context.getString(R.string.rsvpkids2);
                }
            }
            guestViewHolder.nameView.setText(name);
            guestViewHolder.statusButton.setText(context.getString(R.string.Edit));

            appUtils.setFont(guestViewHolder.nameView,"regular",context);
            appUtils.setFont(guestViewHolder.statusButton,"demi",context);
            appUtils.setRoundedButton(guestViewHolder.statusButton,15);
            appUtils.setButtonVisibilityForUser(guestViewHolder.statusButton,context);

            // Guest rows here always hide the forward arrow.
            guestViewHolder.forwardButton.setVisibility(View.GONE);
            guestViewHolder.forwardButton.setImageResource(R.drawable.forward);
            // The white SRC_ATOP filter draws the status icon in white over the colored background
            // set above.
            guestViewHolder.circleButton.setColorFilter(Color.parseColor("#ffffff"), android.graphics.PorterDuff.Mode.SRC_ATOP);

        }
    }



    // stores and recycles views as they are scrolled off screen
    public class GuestViewHolder extends RecyclerView.ViewHolder  {
        TextView nameView;
        ImageButton circleButton, forwardButton;
        Button statusButton;
        public GuestViewHolder(View itemView) {
            super(itemView);




            RelativeLayout parent=(RelativeLayout)itemView.findViewById(R.id.view);
            circleButton=itemView.findViewById(R.id.circleButton);
            nameView=itemView.findViewById(R.id.name);
            statusButton=itemView.findViewById(R.id.statusButton);
            statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    // The click is ignored while the row has no adapter position (during removal
                    // or rebinding) and when the activity's userId is 1.
                    if (getAdapterPosition()!=RecyclerView.NO_POSITION && ((SeatingTable)context).userId!=1) {
                        // The id is taken now, so the sheet's callback acts on this guest even if
                        // rows shift before an item is chosen.
                        final String guestId=guests.get(getAdapterPosition()).get("id").toString();

                        ArrayList<String> menuItems = new ArrayList<>();

                        // The kids entry is offered only when the guest has a positive kid count.
                        // It is a toggle: it offers removal when kidsSameTable is true and adding
                        // otherwise. Removing the guest is always offered, as the last entry.
                        if (guests.get(getAdapterPosition()).get("kids")!=null && Integer.parseInt(guests.get(getAdapterPosition()).get("kids").toString())>0){
                            if (guests.get(getAdapterPosition()).get("kidsSameTable")!=null && Boolean.parseBoolean(guests.get(getAdapterPosition()).get("kidsSameTable").toString()) ){
                                menuItems.add(context.getString(R.string.Remove_the_guest_s_kids_from_the_table));
                            }else {
                                menuItems.add(context.getString(R.string.Add_the_guest_s_kids_to_the_table));
                            }
                        }

                        menuItems.add(context.getString(R.string.Remove_the_guest_from_the_table));

                        new ActionSheet((SeatingTable)context, menuItems)
                                .setTitle(context.getString(R.string.Edit_the_guest))
                                .setCancelText(context.getString(R.string.Cancel))
                                .setTitleColor(Color.argb(255,170,170,170))
                                .setCancelColor(Color.argb(255, 21, 125, 249))
                                .setItemColor(Color.argb(255, 21, 125, 249))
                                .setTitleFont(R.font.regular)
                                .setItemFont(R.font.regular)
                                .setCancelFont(R.font.demi)

                                .show(new OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(String text, int position) {
                                        // The choice is matched by its displayed text, so the
                                        // three menu strings must stay distinct. The kids argument
                                        // is the new kidsSameTable value, and remove=true clears
                                        // the table instead.
                                        if (text.equals(context.getString(R.string.Remove_the_guest_s_kids_from_the_table))){
                                            updateGuestSeating(guestId,false,false);
                                        }else if (text.equals(context.getString(R.string.Add_the_guest_s_kids_to_the_table))){
                                            updateGuestSeating(guestId,true,false);
                                        }else if (text.equals(context.getString(R.string.Remove_the_guest_from_the_table))){
                                            updateGuestSeating(guestId,false,true);
                                        }
                                    }

                                });


                        // Adds one to the stored app-action count each time the sheet is opened,
                        // whether or not an item is then chosen.
                        appUtils.putEventInt("appAction",appUtils.getEventInt("appAction",context)+1,context);
                    }
                }
            });

            forwardButton=itemView.findViewById(R.id.forward);

        }


    }


    /**
     * Edits the first guestList entry whose id equals guestId. With remove it deletes the entry's
     * "table" key; otherwise it stores kids as "kidsSameTable". If no id matches, nothing changes
     * locally, but the list is still written and refreshed.
     */
    public void updateGuestSeating(String guestId, boolean kids, boolean remove){

        for (int i=0;i<((SeatingTable)context).guestList.size();i++){
            if (((SeatingTable)context).guestList.get(i).get("id").toString().equals(guestId)){

                // The map is edited in place, so the set call below stores the same object back at
                // index i.
                Map<String,Object> localGuest= ((SeatingTable)context).guestList.get(i);

                if (remove){
                    localGuest.remove("table");

                }else{
                    localGuest.put("kidsSameTable",kids);
                }

                ((SeatingTable)context).guestList.set(i, localGuest);

                // Only the first matching id is edited.
                break;
            }
        }

        ((SeatingTable)context).firestore.collection("events").document("event"+((SeatingTable)context).eventNumber).collection("guests").document("list").update("list",((SeatingTable)context).guestList)
        .addOnSuccessListener(new OnSuccessListener<Void>() {
            // Success needs no work, because the change was made to the local list before the
            // write.
            @Override
            public void onSuccess(Void aVoid) {

            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed write is only logged and not rolled back. The local list already holds
                // the change before updateGuestList runs.
                DebugLog.logError(logTag, "Error updating document", e);
            }

        });

        ((SeatingTable)context).updateGuestList();
    }


    // stores and recycles views as they are scrolled off screen
    public class TitleViewHolder extends RecyclerView.ViewHolder  {
        TextView titleView;



        public TitleViewHolder(View itemView) {
            super(itemView);



            titleView = itemView.findViewById(R.id.title);
        }
    }

}
