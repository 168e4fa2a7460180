/*
 * Reports a failed favourite deletion with a generic error toast and a warning log, reaching the
 * context, utils and tag through the dialog listener's FavouriteClickListener.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

class DeleteFailureListener implements OnFailureListener {
    final DeleteDialogListener dialogListener;

    DeleteFailureListener(DeleteDialogListener deleteDialogListener) {
        this.dialogListener = deleteDialogListener;
    }
    @Override
    public void onFailure(Exception e) {
        // No local state is changed here, so the item stays in initialIds and its heart stays
        // filled.
        dialogListener.listener.adapter.utils.showErrorToast(dialogListener.listener.adapter.context.getString(R.string.An_error_has_occurred), dialogListener.listener.adapter.context);
        DebugLog.logWarning(dialogListener.listener.adapter.tag, "Error deleting document", e);
    }
}
