/*
 * Base for things a ViewDecorator draws over its view. A decoration learns its decorator when it
 * is added, receives the view's color filter and select amount from it, and can ask it for another
 * frame through invalidate; release clears both links.
 */
package com.amazon.tv.carousel.decorations;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;

/**
 * Something drawn over a view by its {@link ViewDecorator}, such as a banner or a progress bar.
 */
public abstract class ViewDecoration {
    /**
     * The filter of the view this decoration is drawn on (dimming, fade); null for none.
     */
    protected ColorFilter mColorFilter;

    private ViewDecorator mDecorator;

    /**
     * Draws the decoration.
     *
     * @param canvas the view's canvas
     * @param bounds the area of the view's content; the decoration may change this rect
     */
    public abstract void draw(Canvas canvas, Rect bounds);

    public void setColorFilter(ColorFilter colorFilter) {
        mColorFilter = colorFilter;
    }

    /**
     * Tells the decoration how far its view is selected, from 0 to 1.
     *
     * @return true if the decoration must be drawn again
     */
    public boolean setSelectAmount(float selectAmount) {
        // By default a change of select amount needs no redraw; decorations that depend on it
        // override this.
        return false;
    }

    /**
     * Asks for another frame: the decorator that holds this decoration reports itself
     * invalidated.
     */
    protected void invalidate() {
        // A decoration that no decorator holds ignores the request.
        if (mDecorator != null) {
            mDecorator.invalidate();
        }
    }

    /**
     * Package-private, so only ViewDecorator sets or clears this link.
     */
    void setDecorator(ViewDecorator decorator) {
        mDecorator = decorator;
    }

    /**
     * Resets the decoration once it is no longer drawn. Subclasses that pool their instances
     * return them to the pool after calling this.
     */
    public void release() {
        mColorFilter = null;
        mDecorator = null;
    }
}
