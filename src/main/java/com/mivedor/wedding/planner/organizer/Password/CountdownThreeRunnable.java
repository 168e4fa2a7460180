/*
 * Final countdown step, run one second after the card finishes fading in; it sets the invitation
 * button's text to "3".
 */
package com.mivedor.wedding.planner.organizer.Password;

class CountdownThreeRunnable implements Runnable {
    final CountdownStepListener listener;

    CountdownThreeRunnable(CountdownStepListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.runnable.viewHolder.notificationButton.setText("3");
    }
}
