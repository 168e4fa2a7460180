/*
 * Lists contacts by name and lets the user pick up to 100 of them to add as guests. The selection
 * lives in the host GuestsContacts activity's contactsToAdd collection, and the context is cast to
 * that activity. Each bind colors a row green when its map is in that collection. Each tap toggles
 * membership, rebinds every row, and then updates the activity's add button with the count or
 * hides it.
 */
package com.mivedor.wedding.planner.organizer.Guests;

import android.content.Context;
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
import java.util.Map;

public class GuestsContactsAdapter extends RecyclerView.Adapter
        <RecyclerView.ViewHolder> {
    /**
     * Rows to show, held by reference. Each map must have a "name" entry, whose toString becomes
     * the row label.
     */
    private List<Map<String, Object>> items = null;
    Context context;
    CommonUtils utils = new CommonUtils();

    // data is passed into the constructor
    public GuestsContactsAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.items = data;
        LayoutInflater mInflater = LayoutInflater.from(context);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        if (items != null)
            return items.size();
        else
            return 0;
    }
    
    /**
     * Replaces the list reference and rebinds every row. contactsToAdd is not touched, so a row in
     * the new list stays marked when an equal map is already selected.
     */
    public void updateItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    // binds a contact row and marks it when it is selected for adding
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ContactViewHolder myHolder = (ContactViewHolder) holder;
        myHolder.nameText.setText( items.get( position).get("name").toString());
        
        // Selection is tested with contains, so a row counts as chosen when an equal map is in
        // contactsToAdd; maps compare equal by their entries, not by identity.
        if (((GuestsContacts) context).contactsToAdd.contains( items.get( position)))
            myHolder.circleButton.setBackgroundColor( context.getResources().getColor( R.color.buttonGreen));
        else
            myHolder.circleButton.setBackgroundColor( context.getResources().getColor( R.color.lightGrayColor));
        
        utils.setFont(myHolder.nameText, "regular", context);
    }   
    
    // inflates the row layout
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is a single view type, so every row uses the contacts item layout.
        View view = LayoutInflater.from(parent.getContext())
                .inflate( R.layout.guests_contacts_item, parent, false);
        ContactViewHolder holder = new ContactViewHolder(view);
        return holder;
    }

    /**
     * Holds one contact row. Its click handler reads the position at tap time and edits the
     * activity's selection.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        ImageButton circleButton;
        TextView nameText;

        public ContactViewHolder(View itemView) {
            super(itemView);

            rootLayout = (RelativeLayout) itemView.findViewById( R.id.view);
            rootLayout.setOnClickListener( new
                                             View.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(View v) {
                                                                                        // Taps are ignored when userId is 1, or when
                                                                                        // the row no longer has an adapter position.
                                                                                        if (((GuestsContacts) context).userId != 1 && getAdapterPosition() != RecyclerView.NO_POSITION) {
                                                                                            // toggle the contact's selection
                                                                                            if (((GuestsContacts) context).contactsToAdd.contains( items.get( getAdapterPosition())))
                                                                                                ((GuestsContacts) context).contactsToAdd.remove( items.get( getAdapterPosition()));
                                                                                            else {
                                                                                                // A new contact is added only while fewer than 100
                                                                                                // are selected, so at most 100 can be chosen, as
                                                                                                // the toast text and the add button allow. Past
                                                                                                // that a warning toast is shown.
                                                                                                if (((GuestsContacts) context).contactsToAdd != null && ((GuestsContacts) context).contactsToAdd.size() < 100)
                                                                                                    ((GuestsContacts) context).contactsToAdd.add( items.get( getAdapterPosition()));
                                                                                                else
                                                                                                    utils.showAlertToast( context.getString( R.string.You_can_add_up_to_100_guests_at_once), context);
                                                                                            }
                                                                                            
                                                                                            // Rebinds every row so that the tapped row's badge
                                                                                            // color follows the new selection.
                                                                                            notifyDataSetChanged();
                                                                                            
                                                                                            // Example: with 3 contacts chosen, the button shows
                                                                                            // the Add_chosen_guests text followed by " (3)".
                                                                                            // Removing the last chosen contact hides the button
                                                                                            // with GONE.
                                                                                            if (((GuestsContacts) context).contactsToAdd != null && ((GuestsContacts) context).contactsToAdd.size() > 0) {
                                                                                                ((GuestsContacts) context).addButton.setText( context.getString( R.string.Add_chosen_guests) + " (" + ((GuestsContacts) context).contactsToAdd.size() + ")");
                                                                                                ((GuestsContacts) context).addButton.setVisibility( View.VISIBLE);
                                                                                            } else
                                                                                                ((GuestsContacts) context).addButton.setVisibility( View.GONE);
                                                                                        }
                                                                                        
                                                                                    }
                                                                                }
            );

            circleButton = (ImageButton) itemView.findViewById( R.id.circleButton);

            nameText = (TextView) itemView.findViewById( R.id.name);

        }

    }
}
