/*
 * A frame layout that reports a fixed left-to-right direction, so its children are placed the same
 * way in right-to-left locales.
 */
package com.amazon.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that always lays out left to right, whatever the locale.
 */
public class FrameLayoutLTR extends FrameLayout {

    public FrameLayoutLTR(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canResolveLayoutDirection() {
        return true;
    }

    /**
     * This replaces the resolved value, so for callers of this method both the layoutDirection
     * attribute and the locale have no effect.
     */
    @Override
    public int getLayoutDirection() {
        return LAYOUT_DIRECTION_LTR;
    }
}
