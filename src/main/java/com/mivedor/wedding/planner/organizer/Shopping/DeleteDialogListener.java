/*
 * Receives the ActionSheet choice made when removing a favourite and, on Delete, deletes the
 * favourite document from events/event<N>/<group type>, then reports the outcome through
 * DeleteSuccessListener or DeleteFailureListener.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

class DeleteDialogListener implements dialog.action.sheet.listener.OnItemSelectedListener {
    final FavouriteClickListener listener;
    final int index;
    final String itemId;

    DeleteDialogListener(FavouriteClickListener favouriteClickListener, int index, String itemId) {
        this.listener = favouriteClickListener;
        this.index = index;
        this.itemId = itemId;
    }
    @Override
    public void onItemSelected(String BS_TAG, int BS_INDEX) {
        // Index 0 is the sheet's only button, Delete, so any other index does nothing. The
        // document id is memberIds at index, and index is the item's position in initialIds.
        if (BS_INDEX == 0) {
            ((GroupCollection) listener.adapter.context).firestore
                    .collection("events")
                    .document("event" + ((GroupCollection) listener.adapter.context).eventNumber)
                    .collection(((GroupCollection) listener.adapter.context).groupMap.get("type").toString())
                    .document(((GroupCollection) listener.adapter.context).memberIds.get(index))
                    .delete()
                    .addOnSuccessListener(new DeleteSuccessListener(this))
                    .addOnFailureListener(new DeleteFailureListener(this));
        }
    }
}
