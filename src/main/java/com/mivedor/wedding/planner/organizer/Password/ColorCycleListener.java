/*
 * When a colour animation ends, finds the colour it reached in the adapter's two palettes and, if
 * a later entry exists, schedules the step to that next entry one second later.
 */
package com.mivedor.wedding.planner.organizer.Password;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.widget.ImageView;

class ColorCycleListener extends AnimatorListenerAdapter {
    final PaywallAdapter adapter;
    final String color;
    final ImageView imageView;

    ColorCycleListener(PaywallAdapter adapter, String color, ImageView imageView) {
        this.adapter = adapter;
        this.color = color;
        this.imageView = imageView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The last entry ends the chain; indexOf takes the first match, so reaching a repeated
        // colour jumps back to its earlier position.
        if(adapter.firstPalette.contains(color) && adapter.firstPalette.indexOf(color) < adapter.firstPalette.size() - 1)
            new Handler().postDelayed(new FirstPaletteAdvanceRunnable(this), 1000);
        if(adapter.secondPalette.contains(color) && adapter.secondPalette.indexOf(color) < adapter.secondPalette.size() - 1)
            new Handler().postDelayed(new SecondPaletteAdvanceRunnable(this), 1000);
    }
}
