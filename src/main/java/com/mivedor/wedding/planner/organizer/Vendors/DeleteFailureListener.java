/*
 * Reports a failed favourite deletion by showing the generic error toast and logging a warning
 * with the exception, reaching the adapter's context, utils and log tag through the
 * DeleteChoiceListener that started the delete.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

class DeleteFailureListener implements com.google.android.gms.tasks.OnFailureListener {
    final DeleteChoiceListener choiceListener;

    DeleteFailureListener(DeleteChoiceListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    @Override
    public void onFailure(Exception e) {
        choiceListener.favouriteListener.adapter.utils.showErrorToast(choiceListener.favouriteListener.adapter.context.getString(R.string.An_error_has_occurred), choiceListener.favouriteListener.adapter.context);
        DebugLog.logWarning(choiceListener.favouriteListener.adapter.logTag, "Error deleting document", e);
    }
}
