/*
 * Wraps a two-layer TransitionDrawable whose second layer may be darkened. The caller builds it,
 * starts it with startFadeIn and ends it with release.
 */
package com.amazon.tv.view;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * A window background that cross-fades from one drawable to another, optionally dimming the
 * drawable it fades to.
 */
public class FadeInBackgroundDrawable extends TransitionDrawable {
    /**
     * Half-transparent black. With SRC_ATOP it darkens only where the drawable has pixels, so
     * transparent areas stay clear.
     */
    private static final int DIM_COLOR = 0x80000000;

    private final int mDurationMs;

    /**
     * @param from       the drawable shown first
     * @param to         the drawable faded in
     * @param dim        true to darken {@code to} by half
     * @param durationMs how long the fade takes
     */
    public FadeInBackgroundDrawable(Drawable from, Drawable to, boolean dim, int durationMs) {
        super(new Drawable[] {from, dim ? dimmed(to) : to});
        mDurationMs = durationMs;
        // Cross-fading also fades the first layer out, instead of only drawing the second layer
        // over it.
        setCrossFadeEnabled(true);
    }

    private static Drawable dimmed(Drawable drawable) {
        // mutate() keeps the filter off other users of the same image.
        Drawable dimmed = drawable.mutate();
        dimmed.setColorFilter(new PorterDuffColorFilter(DIM_COLOR, PorterDuff.Mode.SRC_ATOP));
        return dimmed;
    }

    public void startFadeIn() {
        startTransition(mDurationMs);
    }

    /**
     * Stops the fade and detaches this drawable from the view it was drawn in.
     */
    public void release() {
        setCallback(null);
        // resetTransition returns to showing only the first layer.
        resetTransition();
    }
}
