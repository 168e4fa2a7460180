package com.mivedor.wedding.planner.organizer.Password;

/**
 * Moves the tile to the entry after the first occurrence of the current color in secondPalette.
 * For example, "277da1" at index 1 goes to "f9844a", which maps back to index 0, so the cycle
 * repeats.
 */
class SecondPaletteAdvanceRunnable implements Runnable {
    final ColorCycleListener colorCycleListener;

    SecondPaletteAdvanceRunnable(ColorCycleListener colorCycleListener) {
        this.colorCycleListener = colorCycleListener;
    }

    @Override
    public void run() {
        colorCycleListener.adapter.animateBackgroundColor(colorCycleListener.imageView, colorCycleListener.color,
                colorCycleListener.adapter.secondPalette.get(colorCycleListener.adapter.secondPalette.indexOf(colorCycleListener.color) + 1));
    }
}
