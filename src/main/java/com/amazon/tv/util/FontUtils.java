package com.amazon.tv.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

/**
 * Utility functions for fonts
 */
public class FontUtils {
    private static final String TAG = FontUtils.class.getSimpleName();

    /**
     * Keys are preferred marketplace ids. Any id not listed here, including null, gets no entry
     * and falls back to the device default locale.
     */
    private static final HashMap<String, Locale> sPfmToLocaleMap;

    static {
        sPfmToLocaleMap = new HashMap<>();
        sPfmToLocaleMap.put("A1PA6795UKMFR9", Locale.GERMAN);
        sPfmToLocaleMap.put("A13V1IB3VIYZZH", Locale.FRENCH);
        sPfmToLocaleMap.put("A1VC38T7YXB528", Locale.JAPANESE);
        sPfmToLocaleMap.put("A1F83G8C2ARO7P", Locale.UK);
        sPfmToLocaleMap.put("ATVPDKIKX0DER", Locale.US);
    }


    /**
     * Font types
     */
    public static enum FontType {
        /**
         * getTypeface(int) looks constants up by position in values(), so reordering or inserting
         * constants changes what existing integer font indices resolve to. HelveticaNeue is also
         * the fallback for an invalid index.
         */
        HelveticaNeue(Typeface.create("helvetica_lt_65_medium", Typeface.NORMAL)),
        HelveticaNeueMedium(Typeface.create("helvetica_lt_65_medium", Typeface.NORMAL)),
        HelveticaNeueBold(Typeface.create("helvetica_lt_75_bold", Typeface.NORMAL)),
        HelveticaNeueLight(Typeface.create("helvetica_ne_lt_45_lt", Typeface.NORMAL)),
        HelveticaNeueUltraLight(Typeface.create("helvetica_ne_lt_45_lt", Typeface.NORMAL)),
        HelveticaNeueLightItalic(Typeface.create("helvetica_lt_56_italic", Typeface.ITALIC)),
        HelveticaNeueBoldItalic(Typeface.create("helvetica_lt_76_bold_italic", Typeface.BOLD_ITALIC)),
        AmazonEmberDisplayLight(Typeface.create("amazon-ember-display-light", Typeface.NORMAL)),
        AmazonEmberDisplayRegular(Typeface.create("amazon-ember-display-regular", Typeface.NORMAL)),
        AmazonEmberDisplayMedium(Typeface.create("amazon-ember-display-medium", Typeface.NORMAL)),
        AmazonEmberDisplayBold(Typeface.create("amazon-ember-display-bold", Typeface.NORMAL));

        private final Typeface mTypeface;
        private FontType(Typeface typeface) {
            mTypeface = typeface;
        }
        public Typeface getTypeface() {
            return mTypeface;
        }

        // Cache the values so a typeface can be looked up by index.
        private static FontType[] sFontTypes;
        /**
         * values() returns a new array on each call, so it is built once and shared. Callers get
         * the cached array itself and must not modify it.
         */
        private static synchronized FontType[] getFontTypes() {
            if (sFontTypes == null) {
                sFontTypes = values();
            }
            return sFontTypes;
        }
    };

    /**
     * Set a specific typeface or default on a text view.  This function can be used to set
     * the typeface to one supplied by a theme or style.
     * @param textView The TextView on which the typeface will be set.
     * @param typeface The desired Typeface.
     */
    public static void setFont(TextView textView, Typeface typeface) {
        // A null typeface leaves the view completely unchanged, including its paint flags.
        if (typeface != null) {
            textView.setTypeface(typeface);
            // OR-ing keeps the flags the view already has and only adds subpixel text positioning.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    /**
     * Sets a specific typeface or default on an text view.
     * @param textView The TextView on which the typeface will be set.
     * @param font The index of one of the elements of FontUtils.FontType.
     */
    public static void setFont(TextView textView, int font) {
        Typeface typeface = getTypeface(font);
        // Now use it.
        setFont(textView, typeface);
    }

    /**
     * @param index Index of one of the elements of {@link FontUtils.FontType}.
     * @return A Typeface corresponding to the supplied index.
     */
    public static Typeface getTypeface(int index) {
        FontType[] fontTypes = FontType.getFontTypes();
        // Negative or too-large indices give null here instead of throwing, which selects the
        // default font below.
        FontType fontType = (index >= 0 && index < fontTypes.length) ? fontTypes[index] : null;

        Typeface typeface;

        if (fontType == null) {
            Log.w(TAG, "Using default font. Valid font not supplied.");

            // The warning is always logged, but the offending index only at verbose level.
            if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Specified font " + index + " not in " +
                        FontUtils.class.getSimpleName() + "." + FontType.class.getSimpleName());
            }

            // If an invalid argument was supplied, assign a default font
            typeface = FontUtils.FontType.HelveticaNeue.getTypeface();
        }
        else {
            typeface = fontType.getTypeface();
        }

        return typeface;
    }

    /**
     * Sets the text view locale either based on the user's preferred marketplace or to the
     * user's default locale.
     * @param textView The TextView to set the locale to.
     * @param forceLocaleCaching If true, the locale is chosen from the user's preferred marketplace;
     *                           otherwise the user's default locale is used.
     */
    public static void setTextViewLocale(TextView textView, boolean forceLocaleCaching) {
        if (forceLocaleCaching) {
            setTextViewLocaleBasedOnPfm(textView);
        } else {
            setTextViewLocaleToUserDefault(textView);
        }
    }

    /**
     * Sets the text view locale depending on the user's preferred marketplace.
     * @param textView The TextView to set the locale to.
     */
    public static void setTextViewLocaleBasedOnPfm(TextView textView) {
        String pfm = UserLocationManager.getPreferredMarketplace();
        // HashMap.get accepts a null key and returns null, so a missing marketplace also takes the
        // fallback branch.
        Locale locale = sPfmToLocaleMap.get(pfm);
        if (locale != null) {
            textView.setTextLocale(locale);
        } else {
            // The chosen default locale is returned only so the warning can report it.
            Locale fallbackLocale = setTextViewLocaleToUserDefault(textView);
            Log.w(TAG, "setTextViewLocaleBasedOnPfm() - Unsupported PFM " + pfm +
                    ". Falling back to user's default locale: " + fallbackLocale);
        }
    }

    /**
     * Sets the text view locale to the user default locale.
     * @param textView The TextView to set the locale to.
     */
    public static Locale setTextViewLocaleToUserDefault(TextView textView) {
        // The default is read on each call, so views set earlier keep the old locale if the
        // default changes later.
        Locale locale = Locale.getDefault();
        textView.setTextLocale(locale);
        return locale;
    }
}
