/*
 * A fixed switch that keeps the focused-cover shimmer turned off.
 */
package com.amazon.tv.view;

/**
 * The shimmer that sweeps over the focused cover.
 */
public class FocusedShimmerGradient {

    private FocusedShimmerGradient() {
    }

    /**
     * @return false: the shimmer is off in this program, so covers never play it
     */
    public static boolean isEnabled() {
        return false;
    }
}
