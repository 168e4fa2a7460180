/*
 * On click, stores 1 under the per-event "askedForRating" key, then passes the fragment's context
 * to settings.rateApp.
 */
package com.mivedor.wedding.planner.organizer.home;

import android.content.DialogInterface;

/**
 * The rate dialog's "Rate" button: opens the store page and records that the user was asked.
 */
class RateListener implements DialogInterface.OnClickListener {
    final HomeFragment fragment;

    RateListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is written before rateApp runs.
        fragment.settings.putEventInt("askedForRating", 1, fragment.getContext());
        fragment.settings.rateApp(fragment.getContext());
    }
}
