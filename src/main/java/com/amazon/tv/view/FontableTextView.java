package com.amazon.tv.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.amazon.tv.uilibrary.R;
import com.amazon.tv.util.FontUtils;
import com.amazon.tv.util.TextDelimiter;

/**
 * TextView with support for custom typeface.
 * Additionally, allows for drawn drop shadow
 */
public class FontableTextView extends TextView {

    /**
     * Stays 0 until a style enables textShadow, and keeps its last value across later parses.
     */
    private int mShadowColor = 0;
    private boolean mLocaleBasedOnPfm = false;

    /**
     * No attributes are read here, so no typeface, shadow or locale handling is applied.
     */
    public FontableTextView(Context context) {
        super(context);
    }

    public FontableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypefaceFromAttr(attrs);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypefaceFromAttr(attrs);
    }

    public void setColorFilter(ColorFilter cf) {
        // The filter is set on the paint directly, so invalidate is needed to redraw.
        this.getPaint().setColorFilter(cf);
        invalidate();
    }

    private void setTypefaceFromAttr(AttributeSet attrs) {
        parseStyleAttrs(getContext().obtainStyledAttributes(attrs, R.styleable.FontableTextView));
    }

    private void setTextShadow(boolean shouldEnable) {
        Resources resources = this.getResources();

        if (shouldEnable) {

            float radius = resources.getDimension(R.dimen.ux_shadow_radius);
            float shadowDx = resources.getDimension(R.dimen.ux_shadow_dx);
            float shadowDy = resources.getDimension(R.dimen.ux_shadow_dy);
            this.setShadowLayer(radius, shadowDx, shadowDy, mShadowColor);
        } else {
            // A zero radius removes the shadow layer entirely.
            this.setShadowLayer(0, 0, 0, 0);
        }
    }

    /**
     * Gets values from TypedArray passed in, sets TextView specific attributes
     * based on those values.
     *
     * @param a the styled attributes to read; recycled afterwards
     */
    private void parseStyleAttrs(TypedArray a) {
        // Specify typeface
        int fontFace = a.getInt(R.styleable.FontableTextView_fontFace, -1);
        // A missing fontFace attribute arrives as -1 and is passed on unchanged.
        this.specifyTypeface(fontFace);

        // Textview shadow support.
        boolean enableTextShadow = a.getBoolean(R.styleable.FontableTextView_textShadow, false);

        if (enableTextShadow) {
            // Attempt to get a user-defined color for the shadow, and ensure it
            // has a valid default
            mShadowColor = getResources().getColor(R.color.ux_shadow_color);
            // The resource color is the fallback, so a style without android:shadowColor still
            // gets a defined shadow color.
            mShadowColor = a.getColor(R.styleable.FontableTextView_android_shadowColor, mShadowColor);
        }

        // Set the shadow based on the parsed values.
        setTextShadow(enableTextShadow);

        // Set the delimited text.
        CharSequence delimitedText = a.getText(R.styleable.FontableTextView_delimitedText);

        // Plain text already set, such as android:text, takes precedence over delimitedText.
        if (TextUtils.isEmpty(this.getText()) && !TextUtils.isEmpty(delimitedText)) {
            this.setDelimitedText(delimitedText);
        }

        // Base the text locale on the PFM, if specified.
        mLocaleBasedOnPfm = a.getBoolean(R.styleable.FontableTextView_localeBasedOnPFM, false);
        if (mLocaleBasedOnPfm) {
            // A false value leaves any locale applied earlier in place, unlike
            // setLocaleBasedOnPfm, which passes false on.
            FontUtils.setTextViewLocaleBasedOnPfm(this);
        }

        // Recycled only after every attribute is read; reading the array afterwards is not
        // allowed.
        a.recycle();
    }

    /**
     * Performs internal replacements as specified in {@link com.amazon.tv.util.TextDelimiter}, if any,
     * then set the final text with {@link #setText(CharSequence)}
     *
     * @param text A CharSequence with any corresponding internal delimiters.
     */
    public void setDelimitedText(CharSequence text) {
        this.setDelimitedText(text, null);
    }

    /**
     * Performs internal replacements as specified in {@link com.amazon.tv.util.TextDelimiter}, if any,
     * then set the final text with {@link #setText(CharSequence, android.widget.TextView.BufferType)}
     *
     * @param text A CharSequence with any corresponding internal delimiters.
     * @param type Type of text to set to.
     * @see #setText(CharSequence, android.widget.TextView.BufferType)
     */
    public void setDelimitedText(CharSequence text, BufferType type) {
        // Null or empty text skips the replacements and is set unchanged.
        if (!TextUtils.isEmpty(text)) {
            text = TextDelimiter.performReplacements(text);
        }

        if (type == null) {
            super.setText(text);
        } else {
            super.setText(text, type);
        }
    }

    private void specifyTypeface(int fontface) {
        // Skipped in the layout editor preview, where FontUtils is not run.
        if (!this.isInEditMode()) {
            FontUtils.setFont(this, fontface);
        }
    }

    @Override
    public void setTextAppearance(final Context context, final int resid) {
        // Each call reruns the full attribute parse for this style, so a style without textShadow
        // clears any shadow set before.
        super.setTextAppearance(context, resid);
        /*
         * After the framework applies the text appearance, read the
         * FontableTextView attributes (such as "fontFace") from the same
         * style and apply them as well.
         */

        parseStyleAttrs(getContext().obtainStyledAttributes(resid, R.styleable.FontableTextView));
    }

    /**
     * Set whether or not to base the locale of this {@link android.view.View} on the PFM of the device
     * on which the app is running.
     *
     * @param localeBasedOnPfm whether the locale follows the PFM
     */
    public void setLocaleBasedOnPfm(boolean localeBasedOnPfm) {
        mLocaleBasedOnPfm = localeBasedOnPfm;
        FontUtils.setTextViewLocale(this, localeBasedOnPfm);
    }

    public boolean getLocaleBasedOnPfm() {
        return mLocaleBasedOnPfm;
    }

    /**
     * Always reports that the layout direction can be resolved.
     */
    @Override
    public boolean canResolveLayoutDirection() {
        return true;
    }

    /**
     * Always lays out left to right.
     */
    @Override
    public int getLayoutDirection() {
        return LAYOUT_DIRECTION_LTR;
    }

}
