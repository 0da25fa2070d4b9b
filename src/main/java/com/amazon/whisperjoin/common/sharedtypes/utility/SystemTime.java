/*
 * Reads the JVM's monotonic nanosecond clock, where only the difference between two readings means
 * anything, never the absolute value.
 */
package com.amazon.whisperjoin.common.sharedtypes.utility;

/**
 * Source of monotonic time for measuring intervals.
 */
public final class SystemTime {
    private SystemTime() {
    }

    /**
     * @return the current value of the monotonic clock, in nanoseconds
     */
    public static long nowNano() {
        return System.nanoTime();
    }
}
