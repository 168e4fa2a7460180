/*
 * Reports a failed favourite add by logging a warning under the adapter's tag and then showing a
 * generic error toast.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

class UpdateFailureListener implements OnFailureListener {
    final FavouriteClickListener listener;

    UpdateFailureListener(FavouriteClickListener favouriteClickListener) {
        this.listener = favouriteClickListener;
    }
    @Override
    public void onFailure(Exception e) {
        DebugLog.logWarning(listener.adapter.tag, "Error updating document", e);
        // No document was written, so performItemAction is not called and the heart stays empty.
        listener.adapter.utils.showErrorToast(listener.adapter.context.getString(R.string.An_error_has_occurred), listener.adapter.context);
    }
}
