/*
 * Runs when the invitation card's fade-in ends: it pins the card's alpha at 1, shows "2" on the
 * button, and one second later hands off to the runnable that shows "3".
 */
package com.mivedor.wedding.planner.organizer.Password;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;

class CountdownStepListener extends AnimatorListenerAdapter {
    final InviteFadeInRunnable runnable;

    CountdownStepListener(InviteFadeInRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        runnable.viewHolder.notificationCard.setAlpha(1);
        runnable.viewHolder.notificationButton.setText("2");

        new Handler().postDelayed(new CountdownThreeRunnable(this), 1000);
    }
}
