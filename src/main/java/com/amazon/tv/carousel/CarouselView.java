/*
 * Lays out its children side by side from the left edge, each at its measured width, and sizes
 * itself to their total width and tallest height. It also records whether a layout has run since
 * it was last attached, which isEntered reports.
 */
package com.amazon.tv.carousel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of covers: children are laid out left to right at the carousel's height.
 */
public class CarouselView extends ViewGroup {
    private boolean mEntered;

    public CarouselView(Context context) {
        super(context);
    }

    /**
     * @return true once the carousel has been laid out since it was attached to a window
     */
    public boolean isEntered() {
        return mEntered;
    }

    /**
     * Lays the carousel out and redraws it, after a child's size or image changed.
     */
    public void requestUpdate() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED width lets each child pick its natural width; the carousel's own height
        // and height mode pass down unchanged.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec));
        int width = 0;
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            width += child.getMeasuredWidth();
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(maxChildHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children 100, 150 and 100 wide land at x 0, 100 and 250, all at top 0, whatever l and t
        // are given.
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        mEntered = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared on detach so that, after the view is attached again, isEntered stays false until
        // the next layout.
        mEntered = false;
    }
}
