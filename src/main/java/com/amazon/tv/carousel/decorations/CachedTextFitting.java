/*
 * Shortens each line of a text to fit a width, ending overflowing lines with an ellipsis. A repeat
 * call with the same text, width and text size does no work, and reset forces the next call to
 * recompute.
 */
package com.amazon.tv.carousel.decorations;

import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Fits a text into a width by ellipsizing each of its lines, and keeps the result until the
 * text, the width or the text size changes.
 */
class CachedTextFitting {
    private String mText;
    private int mWidth = -1;
    private float mTextSize = -1f;
    private String mFittingText;

    void reset() {
        mText = null;
        mWidth = -1;
        mTextSize = -1f;
        mFittingText = null;
    }

    void updateTextFitting(String text, int width, TextPaint paint) {
        // A null text matches only a null cached text; a change in any of the three values
        // recomputes.
        if (width == mWidth && paint.getTextSize() == mTextSize
                && (text == null ? mText == null : text.equals(mText))) {
            return;
        }
        mText = text;
        mWidth = width;
        mTextSize = paint.getTextSize();
        if (text == null) {
            mFittingText = null;
            return;
        }
        // A limit of -1 keeps trailing empty lines, so "a\n" splits into "a" and "" and the result
        // keeps its final newline.
        String[] lines = text.split("\n", -1);
        StringBuilder fitting = new StringBuilder(text.length());
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                fitting.append('\n');
            }
            // A negative width is clamped to 0. Each line is ellipsized on its own, so "Long
            // title\nShort" at a narrow width can end the first line with an ellipsis and keep the
            // second whole.
            fitting.append(TextUtils.ellipsize(lines[i], paint, Math.max(0, width), TextUtils.TruncateAt.END));
        }
        mFittingText = fitting.toString();
    }

    /**
     * @return the fitted text, or null when the text is null
     */
    String getFittingText() {
        return mFittingText;
    }
}
