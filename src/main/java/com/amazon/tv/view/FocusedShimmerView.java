/*
 * Draws a translucent band that crosses the owner's cover bounds once per cycle of pause plus
 * sweep time. Timing is measured in uptime since the last setupAndPlayAnimation. The owner calls
 * draw with its own canvas, so the band uses the owner's coordinates. Nothing here schedules
 * another frame, so the band moves only while the owner keeps redrawing.
 */
package com.amazon.tv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

/**
 * The shimmer over the focused cover: a light, slanted band that sweeps across the cover again
 * and again. One instance is shared; the cover that plays it last owns it and draws it on its own
 * canvas, over its cover bounds.
 */
public class FocusedShimmerView extends View {
    private static final int BAND_COLOR = 0x40FFFFFF;
    /**
     * Made lazily and never cleared, so the application context of the first caller is kept for
     * the life of the process.
     */
    private static FocusedShimmerView sInstance;

    private final Paint mPaint = new Paint();
    private final Matrix mShaderMatrix = new Matrix();
    private View mParentView;
    /**
     * -1 means stopped or never started, and draw returns early then. That also guarantees the
     * paint has a shader whenever draw reads it.
     */
    private long mStartMs = -1;
    private float mAngleDegrees;
    private float mPauseMs;
    private float mBandWidthPx;
    private float mSweepMs;

    private FocusedShimmerView(Context context) {
        super(context);
    }

    /**
     * @return the shared shimmer, made with the application context on first use
     */
    public static FocusedShimmerView getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FocusedShimmerView(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @return the cover that played the shimmer last, or null once stopped
     */
    public View getParentView() {
        return mParentView;
    }

    /**
     * Places the shimmer over this area of its owner.
     */
    public void attemptLayout(int left, int top, int right, int bottom) {
        // Sets the bounds that draw reads through getLeft, getTop, getWidth and getHeight.
        layout(left, top, right, bottom);
    }

    /**
     * Starts the shimmer for a new owner.
     *
     * @param owner        the cover that draws the shimmer
     * @param angleDegrees the slant of the band
     * @param pauseMs      the pause before each sweep
     * @param bandWidthPx  the width of the band
     * @param sweepMs      how long one sweep across the cover takes
     */
    public void setupAndPlayAnimation(View owner, float angleDegrees, float pauseMs, float bandWidthPx,
                                      float sweepMs) {
        mParentView = owner;
        mAngleDegrees = angleDegrees;
        mPauseMs = pauseMs;
        mBandWidthPx = bandWidthPx;
        mSweepMs = sweepMs;
        // A horizontal gradient, bandWidthPx wide, from transparent through the band colour back
        // to transparent. CLAMP keeps everything outside the band transparent.
        mPaint.setShader(new LinearGradient(0, 0, bandWidthPx, 0,
                new int[] {0, BAND_COLOR, 0}, null, Shader.TileMode.CLAMP));
        mStartMs = SystemClock.uptimeMillis();
    }

    public void stopAnimation() {
        mStartMs = -1;
        mParentView = null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mStartMs < 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // With a pause of 1000 ms and a sweep of 500 ms, 1250 ms after start gives 1250 % 1500 -
        // 1000 = 250, which is halfway through the sweep. At 300 ms the result is -700, still in
        // the pause, so nothing is drawn.
        float phase = (SystemClock.uptimeMillis() - mStartMs) % (mPauseMs + mSweepMs) - mPauseMs;
        if (phase < 0) {
            return;
        }
        // The band starts past the left edge and ends past the right one; a slanted band also
        // needs the height to clear the cover.
        float travel = getWidth() + getHeight() + 2 * mBandWidthPx;
        // x runs from left - height - bandWidth at phase 0 to left + width + bandWidth at the end
        // of the sweep. For a width of 200, a height of 300, a band of 40 and a phase of 250 of
        // 500, x = left - 340 + 290 = left - 50.
        float x = getLeft() - getHeight() - mBandWidthPx + travel * phase / mSweepMs;
        // Rotation comes first and translation after it, so the band is slanted about its own
        // origin and then moved to x.
        mShaderMatrix.setRotate(mAngleDegrees);
        mShaderMatrix.postTranslate(x, getTop());
        mPaint.getShader().setLocalMatrix(mShaderMatrix);
        canvas.drawRect(getLeft(), getTop(), getRight(), getBottom(), mPaint);
    }
}
