/*
 * After a favourite document is deleted, tells the activity through performItemAction with
 * "-favourite" and the catalogue item id that the dialog listener kept.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import com.google.android.gms.tasks.OnSuccessListener;

class DeleteSuccessListener implements OnSuccessListener<Void> {
    final DeleteDialogListener dialogListener;

    DeleteSuccessListener(DeleteDialogListener deleteDialogListener) {
        this.dialogListener = deleteDialogListener;
    }

    @Override
    public void onSuccess(Void aVoid) {
        ((GroupCollection) dialogListener.listener.adapter.context).performItemAction(dialogListener.itemId, "-favourite");
    }
}
