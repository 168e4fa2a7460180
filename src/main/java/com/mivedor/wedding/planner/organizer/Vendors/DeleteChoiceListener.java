/*
 * Handles the choice made in the delete action sheet that FavouriteClickListener shows for a
 * favourited vendor. Picking the first item deletes the matching document under
 * events/event<eventNumber>/vendors in Firestore, and the result goes to DeleteSuccessListener or
 * DeleteFailureListener, which read this object's fields.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import dialog.action.sheet.listener.OnItemSelectedListener;

class DeleteChoiceListener implements OnItemSelectedListener {
    final FavouriteClickListener favouriteListener;
    /**
     * Index into favouriteInitialIds taken at click time; favouriteIds is read at the same index
     * to get the document id to delete.
     */
    final int position;
    final String vendorId;

    DeleteChoiceListener(FavouriteClickListener favouriteListener, int position, String vendorId) {
        this.favouriteListener = favouriteListener;
        this.position = position;
        this.vendorId = vendorId;
    }

    @Override
    public void onItemSelected(String text, int index) {
        // Index 0 is the only option offered (Delete); any other index does nothing.
        if (index == 0) {
            ((VendorsSearch) favouriteListener.adapter.context).firestore.collection("events").document("event" + ((VendorsSearch) favouriteListener.adapter.context).eventNumber).collection("vendors").document(((VendorsSearch) favouriteListener.adapter.context).favouriteIds.get(position)).delete().addOnSuccessListener(new DeleteSuccessListener(this)).addOnFailureListener(new DeleteFailureListener(this));
        }


    }
}
