/*
 * Runs after a vendor copy has been added to the event's vendors collection, and records a
 * "favourite" action for the catalog vendor id passed in by FavouriteClickListener.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import com.google.firebase.firestore.DocumentReference;
import com.mivedor.wedding.planner.organizer.R;

class UpdateSuccessListener implements com.google.android.gms.tasks.OnSuccessListener<DocumentReference> {
    final FavouriteClickListener favouriteListener;
    final String vendorId;

    UpdateSuccessListener(FavouriteClickListener favouriteListener, String vendorId) {
        this.favouriteListener = favouriteListener;
        this.vendorId = vendorId;
    }

    @Override
    public void onSuccess(DocumentReference documentReference) {
        // The success toast appears only on the first add, because the vendorAddedToFavourite
        // preference is then set to 1 and later adds skip it; the action below is recorded every
        // time.
        if (((VendorsSearch) favouriteListener.adapter.context).preferences.getInt("vendorAddedToFavourite", 0) != 1) {
            ((VendorsSearch) favouriteListener.adapter.context).preferences.edit().putInt("vendorAddedToFavourite", 1).apply();
            favouriteListener.adapter.utils.showSuccessToast(favouriteListener.adapter.context.getString(R.string.Successfully), favouriteListener.adapter.context);
        }

        ((VendorsSearch) favouriteListener.adapter.context).recordVendorAction(vendorId, "favourite");
    }
}
