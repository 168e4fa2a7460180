/*
 * Handles taps on a vendor row's heart button, which either removes the vendor from the event's
 * favourites or adds it. The row's catalog id is looked up in the activity's favouriteInitialIds.
 * When it is found, only user type 3 gets a delete confirmation sheet, whose choice goes to
 * DeleteChoiceListener. When it is not found, user types 2 and 3 add a copy of the row to the
 * event's vendors collection, and UpdateSuccessListener and UpdateFailureListener handle the
 * result.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import android.graphics.Color;
import android.view.View;

import com.mivedor.wedding.planner.organizer.R;

import dialog.action.sheet.ActionSheet;

import java.util.ArrayList;
import java.util.HashMap;

class FavouriteClickListener implements View.OnClickListener {
    final VendorsSearchAdapter.VendorViewHolder holder;
    final VendorsSearchAdapter adapter;

    FavouriteClickListener(VendorsSearchAdapter.VendorViewHolder holder, VendorsSearchAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // A null favouriteInitialIds skips the removal path, so every tap is treated as an add.
        if (((VendorsSearch) adapter.context).favouriteInitialIds != null) {
            if (((VendorsSearch) adapter.context).favouriteInitialIds.contains(adapter.items.get(holder.getAdapterPosition()).get("id").toString())) {
                // A favourited vendor tapped by any other user type reaches the return below and
                // nothing happens; for example, user type 2 cannot remove a favourite here.
                if (((VendorsSearch) adapter.context).userId == 3) { // REMOVE FROM FAVOURITE
                    // DeleteChoiceListener uses this index to read the document id from
                    // favouriteIds, so the two lists are expected to share indexes.
                    int position = ((VendorsSearch) adapter.context).favouriteInitialIds.indexOf(adapter.items.get(holder.getAdapterPosition()).get("id").toString());
                    ArrayList<String> options = new ArrayList<String>();
                    options.add(adapter.context.getString(R.string.Delete));

                    String message = (adapter.context.getString(R.string.Delete) + "\n\n" + adapter.context.getString(R.string.When_you_delete_the_vendor__all_related_tasks_and_payments_will_be_deleted_) + "\n" + adapter.context.getString(R.string.Are_you_sure_you_want_to_delete_));
                    final String vendorId = adapter.items.get(holder.getAdapterPosition()).get("id").toString();
                    ActionSheet choice = new ActionSheet(adapter.context, options)
                            .setTitle(message)
                            .setCancelText(adapter.context.getString(R.string.Cancel))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setCancelColor(Color.argb(255, 21, 125, 249))
                            .setItemColor(Color.argb(255, 251, 0, 73))
                            .setTitleFont(R.font.regular)
                            .setItemFont(R.font.regular)
                            .setCancelFont(R.font.demi);
                    choice.show(new DeleteChoiceListener(this, position, vendorId));
                }
                return;
            }
        }
        if ((((VendorsSearch) adapter.context).userId == 2) || (((VendorsSearch) adapter.context).userId == 3)) { // ADD VENDOR TO FAVOURITE
            // Copying the row keeps the adapter's own map unchanged while "id" is renamed to
            // "initialId" and empty notes are added.
            HashMap<String, Object> linked = new HashMap<>(adapter.items.get(holder.getAdapterPosition()));

            linked.put("initialId", linked.get("id"));
            linked.remove("id");
            linked.put("notes", "");
            adapter.utils.normalizeCategory(linked);

            // Read before the add so the success callback records the catalog id, not the id
            // Firestore generates for the new document.
            final String vendorId = linked.get("initialId").toString();
            ((VendorsSearch) adapter.context).firestore.collection("events").document("event" + ((VendorsSearch) adapter.context).eventNumber).collection("vendors").add(linked).addOnSuccessListener(new UpdateSuccessListener(this, vendorId)).addOnFailureListener(new UpdateFailureListener(this));

        }
    }
}
