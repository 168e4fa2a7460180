/*
 * After a favourite document is added, shows a success toast once per group type and then notifies
 * the activity through performItemAction with "favourite".
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.mivedor.wedding.planner.organizer.R;

class UpdateSuccessListener implements OnSuccessListener<DocumentReference> {
    final FavouriteClickListener listener;
    final String itemId;

    UpdateSuccessListener(FavouriteClickListener favouriteClickListener, String itemId) {
        this.listener = favouriteClickListener;
        this.itemId = itemId;
    }
    // The success message is shown only the first time an item of this type is added
    @Override
    public void onSuccess(DocumentReference documentReference) {
        // The preference key is the group type plus "AddedToFavourite", for example
        // "shoppingAddedToFavourite". A missing key reads as 0, so the first add shows the toast
        // and stores 1, and later adds skip the toast.
        if (((GroupCollection) listener.adapter.context).profilePrefs.getInt(((GroupCollection) listener.adapter.context).groupMap.get("type").toString() + "AddedToFavourite", 0) != 1) {
            ((GroupCollection) listener.adapter.context).profilePrefs.edit().putInt(((GroupCollection) listener.adapter.context).groupMap.get("type").toString() + "AddedToFavourite", 1).apply();
            listener.adapter.utils.showSuccessToast(listener.adapter.context.getString(R.string.Successfully), listener.adapter.context);
        }
        ((GroupCollection) listener.adapter.context).performItemAction(itemId, "favourite");
    }
}
