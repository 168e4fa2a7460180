/*
 * On any click of its dialog button, writes 0 to the per-event "session" counter through the
 * HomeFragment's settings helper and context.
 */
package com.mivedor.wedding.planner.organizer.home;

import android.content.DialogInterface;

/**
 * The rate dialog's "Next time" button: restarts the session count, so the dialog comes back after
 * five more sessions.
 */
class RateLaterListener implements DialogInterface.OnClickListener {
    final HomeFragment fragment;

    RateLaterListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.settings.putEventInt("session", 0, fragment.getContext());
    }
}
