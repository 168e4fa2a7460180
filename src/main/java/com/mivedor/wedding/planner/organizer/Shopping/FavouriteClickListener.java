/*
 * Handles taps on an item card's heart button in one of two ways: it removes the item's favourite
 * document after an ActionSheet confirmation, or it stores a new favourite document in Firestore.
 * Removal continues in DeleteDialogListener and then DeleteSuccessListener or
 * DeleteFailureListener. Adding continues in UpdateSuccessListener or UpdateFailureListener. Every
 * path reads its state from the adapter's GroupCollection context.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.graphics.Color;
import android.view.View;

import com.google.firebase.firestore.FieldValue;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.util.ArrayList;
import java.util.HashMap;

class FavouriteClickListener implements View.OnClickListener {

    /**
     * Used to read the clicked row's position at click time rather than at bind time.
     */
    final GroupCollectionAdapter.ItemViewHolder holder;
    /**
     * Gives access to the rows, context, tag and utils, and the follow-up listeners reach these
     * through this field.
     */
    final GroupCollectionAdapter adapter;

    FavouriteClickListener(GroupCollectionAdapter.ItemViewHolder itemHolder, GroupCollectionAdapter groupCollectionAdapter) {
        holder = itemHolder;
        adapter = groupCollectionAdapter;
    }

    // Removes an existing favourite after confirmation, otherwise adds the item as a favourite
    @Override
    public void onClick(View v) {
        // An item counts as a favourite when its id is in initialIds. If that list is null, every
        // tap falls to the add check.
        if (((GroupCollection) adapter.context).initialIds != null && ((GroupCollection) adapter.context).initialIds.contains(adapter.items.get(holder.getAdapterPosition()).get("id").toString())) {
            // Only userId 3 may delete, so for any other user a tap on a favourite does nothing.
            if (((GroupCollection) adapter.context).userId == 3) {
                // Index into initialIds. DeleteDialogListener uses it on the parallel memberIds
                // list to find the favourite document to delete.
                int position = ((GroupCollection) adapter.context).initialIds.indexOf(adapter.items.get(holder.getAdapterPosition()).get("id").toString());
                ArrayList<String> buttonsList = new ArrayList<>();
                buttonsList.add(adapter.context.getString(R.string.Delete));
                String title = adapter.context.getString(R.string.Delete) + "\n\n" + adapter.context.getString(R.string.When_you_delete_an_item_from_the_shopping_list__all_related_tasks_and_payments_will_be_deleted_) + "\n" + adapter.context.getString(R.string.Are_you_sure_you_want_to_delete_);
                // Registry groups get a shorter wishlist warning in place of the one about related
                // tasks and payments.
                if (((GroupCollection) adapter.context).groupMap.get("type").toString().equals("registry")) {
                    title = adapter.context.getString(R.string.Delete) + "\n\n" + adapter.context.getString(R.string.Are_you_sure_you_want_to_delete_this_item_from_your_wishlist_);
                }
                DebugLog.logInfo(adapter.tag, "delete favourite:" + adapter.items.get(holder.getAdapterPosition()));
                String itemId = adapter.items.get(holder.getAdapterPosition()).get("id").toString();
                new dialog.action.sheet.ActionSheet(adapter.context, buttonsList)
                        .setTitle(title)
                        .setCancelText(adapter.context.getString(R.string.Cancel))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 251, 0, 73))
                        .setTitleFont(R.font.regular)
                        .setItemFont(R.font.regular)
                        .setCancelFont(R.font.demi)
                        .show(new DeleteDialogListener(this, position, itemId));
            }
        } else if (((GroupCollection) adapter.context).userId == 2 || ((GroupCollection) adapter.context).userId == 3) {
            // Copies the row so the adapter's map stays unchanged. The row must be a HashMap for
            // this cast to succeed.
            HashMap<String, Object> obj = new HashMap<>((HashMap<String, Object>) adapter.items.get(holder.getAdapterPosition()));
            // The catalogue id moves to "initialId", so add() gives the new document its own
            // generated id.
            obj.put("initialId", obj.get("id"));
            obj.remove("id");
            // Firestore replaces serverTimestamp with the server's time when the write is applied.
            obj.put("addedDate", FieldValue.serverTimestamp());
            // Only shopping favourites get a purchase field. For example, {id: "x7", title: …} is
            // stored as {initialId: "x7", title: …, addedDate, purchased: "not"}.
            if (((GroupCollection) adapter.context).groupMap.get("type").toString().equals("shopping")) {
                obj.put("purchased", "not");
            }
            final String itemId = obj.get("initialId").toString();
            ((GroupCollection) adapter.context).firestore
                    .collection("events")
                    .document("event" + ((GroupCollection) adapter.context).eventNumber)
                    .collection(((GroupCollection) adapter.context).groupMap.get("type").toString())
                    .add(obj)
                    .addOnSuccessListener(new UpdateSuccessListener(this, itemId))
                    .addOnFailureListener(new UpdateFailureListener(this));
        }
    }
}
