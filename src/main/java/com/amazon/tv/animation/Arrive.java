/*
 * Starts pooled animations that ease out, slowing down as they near their end value.
 */
package com.amazon.tv.animation;

import android.view.animation.DecelerateInterpolator;

/**
 * Animations that arrive at their end value: fast at first, slowing down to a stop.
 */
public class Arrive {
    /**
     * One DecelerateInterpolator with the default factor, shared by every animation this class
     * starts.
     */
    private static final DecelerateInterpolator sInterpolator = new DecelerateInterpolator();

    private Arrive() {
    }

    /**
     * Starts an ease-out move from {@code from} to {@code to} now.
     *
     * @param durationSeconds how long the move takes
     * @param from            the value at the start
     * @param to              the value at the end
     * @param reuse           an animation to restart, or null to take one from the pool
     * @return the started animation
     */
    public static Animation transition(float durationSeconds, float from, float to, Animation reuse) {
        // A passed-in animation is restarted in place, so the caller keeps its one instance;
        // otherwise a pooled one is taken, and the caller must release it.
        Animation animation = reuse != null ? reuse : Animation.obtain();
        animation.start(durationSeconds, from, to, sInterpolator);
        return animation;
    }
}
