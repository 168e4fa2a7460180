/*
 * Fades the invitation card from its current alpha to fully opaque over two seconds, then lets
 * CountdownStepListener run the countdown; the view animation starts without a start() call.
 */
package com.mivedor.wedding.planner.organizer.Password;

class InviteFadeInRunnable implements Runnable {
    final PaywallAdapter.InviteViewHolder viewHolder;

    InviteFadeInRunnable(PaywallAdapter pA, PaywallAdapter.InviteViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void run() {
        viewHolder.notificationCard.animate()
                .alpha(1)
                .setDuration(2000)
                .setListener(new CountdownStepListener(this));
    }
}
