/*
 * Cross-fading slideshow built from two stacked ImageViews in a FrameLayout. setResourceIds clears
 * both views and shows the first drawable. With two or more drawables it also schedules
 * swapRunnable on the main-thread handler. Each run advances the index, shows the next drawable on
 * the other view and fades the old one out, then posts itself again. showImage gives every image a
 * new random zoom and pan. The schedule stops when the view leaves the window and resumes when it
 * is attached again.
 */
package com.mivedor.wedding.planner.organizer.Other;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Background slideshow: shows the drawables given to setResourceIds one after another, each slowly
 * zooming and panning, and cross-fades to the next one every swapMs. With no drawables it shows
 * nothing. setResourceIds starts the show, so the other setters are called before it.
 */
public class KenBurnsView extends FrameLayout {

    // Two image views take turns: one shows the current image while the next fades in over it.
    private final ImageView[] imageViews = new ImageView[2];
    /**
     * Bound to the main looper, so swaps run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private List<Integer> resourceIds = new ArrayList<>();
    private int swapMs = 10000;
    private int fadeInOutMs = 500;
    /**
     * Index into resourceIds of the image on screen; activeView says which of the two views shows
     * it.
     */
    private int imageIndex = 0;
    private int activeView = 0;

    private final Runnable swapRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps around: with three images the index goes 0, 1, 2, 0.
            imageIndex = (imageIndex + 1) % resourceIds.size();
            ImageView previous = imageViews[activeView];
            // Flips between 0 and 1, so the next image goes into the view that is not showing.
            activeView = 1 - activeView;
            showImage(imageViews[activeView], resourceIds.get(imageIndex));
            // The old view fades from whatever alpha it has, so a view swapped out during its own
            // fade-in still ends at 0.
            ObjectAnimator.ofFloat(previous, View.ALPHA, previous.getAlpha(), 0f).setDuration(fadeInOutMs).start();
            handler.postDelayed(this, swapMs);
        }
    };

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < imageViews.length; i++) {
            imageViews[i] = new ImageView(context);
            imageViews[i].setAlpha(0f);
            addView(imageViews[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        for (ImageView imageView : imageViews) {
            imageView.setScaleType(scaleType);
        }
    }

    public void setSwapMs(int swapMs) {
        this.swapMs = swapMs;
    }

    public void setFadeInOutMs(int fadeInOutMs) {
        this.fadeInOutMs = fadeInOutMs;
    }

    /**
     * Starts the show with the first drawable; a single one is shown without swapping.
     */
    public void setResourceIds(List<Integer> resourceIds) {
        handler.removeCallbacks(swapRunnable);
        // Copied, so later changes to the caller's list don't reach the show.
        this.resourceIds = new ArrayList<>(resourceIds);
        for (ImageView imageView : imageViews) {
            imageView.animate().cancel();
            imageView.setAlpha(0f);
            imageView.setImageDrawable(null);
        }
        imageIndex = 0;
        if (this.resourceIds.isEmpty()) {
            return;
        }
        showImage(imageViews[activeView], this.resourceIds.get(0));
        startSwapping();
    }

    // Fades the image in and lets it zoom and pan slowly; the motion ends as the next image starts
    // to fade in, so no animation runs across a swap and the frames stop between swaps.
    private void showImage(ImageView imageView, int resourceId) {
        imageView.animate().cancel();
        imageView.setImageResource(resourceId);
        imageView.bringToFront();
        imageView.setScaleX(1f);
        imageView.setScaleY(1f);
        imageView.setTranslationX(0f);
        imageView.setTranslationY(0f);
        ObjectAnimator.ofFloat(imageView, View.ALPHA, 0f, 1f).setDuration(fadeInOutMs).start();
        // The scale lies in [1.1, 1.2), and maxShift is half the growth: 1.16 gives 0.08. The pan
        // then stays within 8% of the width or height, and the enlarged image still covers the
        // frame.
        float scale = 1.1f + random.nextFloat() * 0.1f;
        float maxShift = (scale - 1f) / 2f;
        // The motion lasts swapMs minus fadeInOutMs, 9500 ms with the defaults, and never gets a
        // negative duration. Before layout, getWidth() is 0, so only the zoom moves.
        imageView.animate()
                .scaleX(scale)
                .scaleY(scale)
                .translationX((random.nextFloat() * 2f - 1f) * maxShift * getWidth())
                .translationY((random.nextFloat() * 2f - 1f) * maxShift * getHeight())
                .setDuration(Math.max(swapMs - fadeInOutMs, 0))
                .setInterpolator(new LinearInterpolator());
    }

    private void startSwapping() {
        // Removing first keeps attach and setResourceIds from queueing two swaps at once.
        handler.removeCallbacks(swapRunnable);
        if (resourceIds.size() > 1) {
            handler.postDelayed(swapRunnable, swapMs);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startSwapping();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(swapRunnable);
        super.onDetachedFromWindow();
    }
}
