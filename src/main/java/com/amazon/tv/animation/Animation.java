/*
 * Moves a float from a start value to an end value over a duration measured on
 * SystemClock.uptimeMillis; update computes the current value on demand, and no timer pushes it.
 * Instances are recycled: obtain takes one from the shared pool, start sets its values and start
 * time, and release clears it and hands it back.
 */
package com.amazon.tv.animation;

import android.animation.TimeInterpolator;
import android.os.SystemClock;

import com.amazon.tv.util.FinitePool;

/**
 * A value that moves from one number to another over a set time, read with {@link #update()}
 * on each frame. Instances are pooled: {@link #release()} hands one back once it is no longer
 * read.
 */
public class Animation {
    /**
     * The factory lets the pool build a new Animation when it needs one, because the constructor
     * is private.
     */
    private static final FinitePool<Animation> sPool = new FinitePool<Animation>(20,
            new FinitePool.Factory<Animation>() {
                @Override
                public Animation create() {
                    return new Animation();
                }
            });

    private float mFrom;
    private float mTo;
    private long mStartMs;
    private long mDurationMs;
    private TimeInterpolator mInterpolator;

    private Animation() {
    }

    /**
     * Takes an animation from the pool; it is not started.
     */
    static Animation obtain() {
        return sPool.acquire();
    }

    /**
     * (Re)starts this animation now.
     *
     * @param durationSeconds how long the move takes
     * @param from            the value at the start
     * @param to              the value at the end
     * @param interpolator    maps the elapsed fraction to the fraction of the move
     */
    void start(float durationSeconds, float from, float to, TimeInterpolator interpolator) {
        mFrom = from;
        mTo = to;
        // Truncated to whole milliseconds: 0.25 s gives 250, and 0.0004 s gives 0, which makes the
        // animation complete at once.
        mDurationMs = (long) (durationSeconds * 1000f);
        mInterpolator = interpolator;
        mStartMs = SystemClock.uptimeMillis();
    }

    /**
     * @return the value at the current time; the end value once complete
     */
    public float update() {
        if (isComplete()) {
            return mTo;
        }
        // This never divides by zero, because a zero duration always counts as complete above. 100
        // ms into a 400 ms move from 0 to 200 gives fraction 0.25, which is 50 with a linear
        // interpolator.
        float fraction = (SystemClock.uptimeMillis() - mStartMs) / (float) mDurationMs;
        return mFrom + (mTo - mFrom) * mInterpolator.getInterpolation(fraction);
    }

    public boolean isComplete() {
        return SystemClock.uptimeMillis() - mStartMs >= mDurationMs;
    }

    /**
     * Returns this animation to the pool. It must not be used afterwards.
     */
    public void release() {
        // Drops the interpolator reference so a pooled instance does not hold it while idle.
        mInterpolator = null;
        sPool.release(this);
    }
}
