/*
 * Builds and caches one ColorMatrix filter. The filter scales red, green and blue by one minus the
 * dimmed amount, and alpha by the fade alpha over 255. A new filter is made only when either input
 * differs from those of the cached one.
 */
package com.amazon.tv.view;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Makes the colour filter that dims a view's content and fades it in. Dimming darkens the colours
 * towards black by the dimmed amount; the fade-in alpha scales their opacity. The same filter
 * object is returned for as long as both stay the same, so callers can compare by identity.
 */
public class DimmingColorFilter {
    private float mDimmedAmount;
    /**
     * Together with mFilterDimmedAmount, these are the inputs mColorFilter was built from. The
     * inputs are compared to decide whether to rebuild.
     */
    private int mFilterAlpha = 255;
    private float mFilterDimmedAmount;
    private ColorFilter mColorFilter;

    /**
     * @param amount 0 (not dimmed) to 1 (black)
     * @return true if the amount changed
     */
    public boolean setDimmedAmount(float amount) {
        // An exact float comparison. The amount is stored as given, without clamping.
        if (amount == mDimmedAmount) {
            return false;
        }
        mDimmedAmount = amount;
        return true;
    }

    public float getDimmedAmount() {
        return mDimmedAmount;
    }

    /**
     * @param fadeAlpha the fade-in alpha, 0 to 255
     * @return the filter for the current dimmed amount and this alpha; null when neither changes
     * anything
     */
    public ColorFilter getColorFilter(int fadeAlpha) {
        // The cached filter is kept here and reused if the same inputs come back later.
        if (mDimmedAmount == 0f && fadeAlpha == 255) {
            return null;
        }
        if (mColorFilter == null || mFilterDimmedAmount != mDimmedAmount || mFilterAlpha != fadeAlpha) {
            float brightness = 1f - mDimmedAmount;
            ColorMatrix matrix = new ColorMatrix();
            // A dimmed amount of 0.25 and a fade alpha of 128 scale the colours by 0.75 and alpha
            // by 128/255, about 0.5.
            matrix.setScale(brightness, brightness, brightness, fadeAlpha / 255f);
            mColorFilter = new ColorMatrixColorFilter(matrix);
            mFilterDimmedAmount = mDimmedAmount;
            mFilterAlpha = fadeAlpha;
        }
        return mColorFilter;
    }
}
