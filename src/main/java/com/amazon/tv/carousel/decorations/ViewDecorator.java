/*
 * Keeps an ordered list of decorations for one view, passes the view's color filter and select
 * amount to each, and draws them in turn. One flag records whether anything changed since the last
 * draw; the view checks it through isInvalidated to decide whether another frame is needed.
 */
package com.amazon.tv.carousel.decorations;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the decorations of one view and draws them, in the order they were added, with the
 * view's colour filter and select amount.
 */
public class ViewDecorator {
    /**
     * getDecorations returns this list itself, so changes made through it bypass the links and the
     * flag that add and remove set.
     */
    private final List<ViewDecoration> mDecorations = new ArrayList<ViewDecoration>();
    /**
     * Reused on every draw, so drawing allocates no rect per frame.
     */
    private final Rect mDecorationBounds = new Rect();
    private ColorFilter mColorFilter;
    private boolean mInvalidated;

    public List<ViewDecoration> getDecorations() {
        return mDecorations;
    }

    public void addDecoration(ViewDecoration decoration) {
        mDecorations.add(decoration);
        // A new decoration gets the current filter at once, so it matches the decorations already
        // present.
        decoration.setDecorator(this);
        decoration.setColorFilter(mColorFilter);
        mInvalidated = true;
    }

    public void removeDecoration(ViewDecoration decoration) {
        // Removing an absent decoration changes nothing; a removed decoration is not released
        // here.
        if (mDecorations.remove(decoration)) {
            decoration.setDecorator(null);
            mInvalidated = true;
        }
    }

    public ColorFilter getColorFilter() {
        return mColorFilter;
    }

    public void setColorFilter(ColorFilter colorFilter) {
        mColorFilter = colorFilter;
        for (int i = 0; i < mDecorations.size(); i++) {
            mDecorations.get(i).setColorFilter(colorFilter);
        }
    }

    public void setSelectAmount(float selectAmount) {
        for (int i = 0; i < mDecorations.size(); i++) {
            // The results are OR-ed, so one decoration reporting a change is enough to force a
            // redraw.
            mInvalidated |= mDecorations.get(i).setSelectAmount(selectAmount);
        }
    }

    /**
     * Draws every decoration, each given its own copy of the bounds.
     */
    public void drawDecorations(Canvas canvas, Rect bounds) {
        // Cleared first, so decorations that animate can ask for the next frame while drawing.
        mInvalidated = false;
        for (int i = 0; i < mDecorations.size(); i++) {
            mDecorationBounds.set(bounds);
            mDecorations.get(i).draw(canvas, mDecorationBounds);
        }
    }

    /**
     * @return true if a decoration changed since the last draw and the view must draw again
     */
    public boolean isInvalidated() {
        return mInvalidated;
    }

    void invalidate() {
        mInvalidated = true;
    }
}
