/*
 * Delayed step of the first-palette colour chain: animates the same view from the colour just
 * reached to the entry after it, and that animation's end triggers the chain listener again.
 */
package com.mivedor.wedding.planner.organizer.Password;

class FirstPaletteAdvanceRunnable implements Runnable {
    final ColorCycleListener colorCycleListener;

    FirstPaletteAdvanceRunnable(ColorCycleListener colorCycleListener) {
        this.colorCycleListener = colorCycleListener;
    }

    @Override
    public void run() {
        colorCycleListener.adapter.animateBackgroundColor(colorCycleListener.imageView, colorCycleListener.color,
                colorCycleListener.adapter.firstPalette.get(colorCycleListener.adapter.firstPalette.indexOf(colorCycleListener.color) + 1));
    }
}
