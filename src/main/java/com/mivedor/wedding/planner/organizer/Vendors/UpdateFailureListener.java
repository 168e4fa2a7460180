/*
 * Reports a failed attempt to add a vendor to the event's favourites by logging a warning with the
 * exception and showing the generic error toast, reaching the adapter's tag, utils and context
 * through the FavouriteClickListener.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

class UpdateFailureListener implements com.google.android.gms.tasks.OnFailureListener {
    final FavouriteClickListener favouriteListener;

    UpdateFailureListener(FavouriteClickListener favouriteListener) {
        this.favouriteListener = favouriteListener;
    }

    @Override
    public void onFailure(Exception e) {
        DebugLog.logWarning(favouriteListener.adapter.logTag, "Error updating document", e);
        favouriteListener.adapter.utils.showErrorToast(favouriteListener.adapter.context.getString(R.string.An_error_has_occurred), favouriteListener.adapter.context);
    }
}
