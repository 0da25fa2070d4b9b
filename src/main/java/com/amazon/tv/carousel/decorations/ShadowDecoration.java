/*
 * Draws a black drop shadow around a rectangle but never over it, applying the view's color
 * filter. The blur radius and the downward offset grow with the select amount and are halved for
 * 2D lists. The opacity combines a fixed translucency with setAlpha.
 */
package com.amazon.tv.carousel.decorations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

/**
 * A drop shadow around a cover, drawn outside the cover's bounds. It grows with the cover's
 * select amount; in 2D lists it stays smaller.
 */
public class ShadowDecoration extends ViewDecoration {
    private static final float MIN_RADIUS_PX = 4f;
    private static final float MAX_RADIUS_PX = 16f;
    private static final float MAX_OFFSET_PX = 6f;
    private static final float SCALE_2D = 0.5f;
    private static final int SHADOW_ALPHA = 0x99;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mUse2dListShadows;
    private float mSelectAmount;
    private int mAlpha = 255;

    public void setUse2dListShadows(boolean use2dListShadows) {
        mUse2dListShadows = use2dListShadows;
    }

    /**
     * @return true if the amount changed
     */
    @Override
    public boolean setSelectAmount(float selectAmount) {
        // Uses an exact float comparison; returning true tells the ViewDecorator that the shadow
        // must be drawn again.
        if (selectAmount == mSelectAmount) {
            return false;
        }
        mSelectAmount = selectAmount;
        return true;
    }

    public float getSelectedAmount() {
        return mSelectAmount;
    }

    /**
     * @param alpha the shadow's opacity, 0 to 255, on top of its own translucency
     */
    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    @Override
    public void draw(Canvas canvas, Rect bounds) {
        if (bounds == null || bounds.isEmpty() || mAlpha == 0) {
            return;
        }
        float scale = mUse2dListShadows ? SCALE_2D : 1f;
        // At select amount 0.5 the radius is 4 + 12 × 0.5 = 10 px and the offset is 3 px; with 2D
        // shadows they become 5 px and 1.5 px.
        float radius = (MIN_RADIUS_PX + (MAX_RADIUS_PX - MIN_RADIUS_PX) * mSelectAmount) * scale;
        float offset = MAX_OFFSET_PX * mSelectAmount * scale;
        // Uses integer math: setAlpha(128) gives 0x99 × 128 / 255 = 76 after truncation, while 255
        // keeps the full 0x99.
        int shadowColor = Color.argb(SHADOW_ALPHA * mAlpha / 255, 0, 0, 0);

        mPaint.setColor(shadowColor);
        mPaint.setColorFilter(mColorFilter);
        mPaint.setShadowLayer(radius, 0, offset, shadowColor);
        canvas.save();
        // Only the part outside the cover is painted, so the cover stays uncovered.
        canvas.clipRect(bounds, Region.Op.DIFFERENCE);
        canvas.drawRect(bounds, mPaint);
        canvas.restore();
    }
}
