/*
 * A plain view that reports a fixed left-to-right direction and resolvable layout, whatever the
 * locale.
 */
package com.amazon.tv.view;

import android.content.Context;
import android.view.View;

/**
 * A View that always lays out left to right, whatever the locale.
 */
public class ViewLTR extends View {

    public ViewLTR(Context context) {
        super(context);
    }

    @Override
    public boolean canResolveLayoutDirection() {
        return true;
    }

    @Override
    public int getLayoutDirection() {
        return LAYOUT_DIRECTION_LTR;
    }
}
