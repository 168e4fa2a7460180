/*
 * After Firestore confirms the deletion, records a "-favourite" action for the catalog vendor id
 * that DeleteChoiceListener captured when the sheet was opened.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

class DeleteSuccessListener implements com.google.android.gms.tasks.OnSuccessListener<Void> {
    final DeleteChoiceListener choiceListener;

    DeleteSuccessListener(DeleteChoiceListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    @Override
    public void onSuccess(Void aVoid) {
        ((VendorsSearch) choiceListener.favouriteListener.adapter.context).recordVendorAction(choiceListener.vendorId, "-favourite");
    }
}
