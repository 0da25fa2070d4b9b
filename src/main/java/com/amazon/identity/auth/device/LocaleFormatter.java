/*
 * Turns a Locale into the underscore-joined string the identity helpers pass on.
 */
package com.amazon.identity.auth.device;

import java.util.Locale;

/**
 * Formats locales the way the identity helpers pass them on, e.g. "ja_JP".
 */
public final class LocaleFormatter {
    private LocaleFormatter() {
    }

    /**
     * Gives "language_COUNTRY", or only the language when the locale has no country.
     */
    public static String format(Locale locale) {
        String country = locale.getCountry();
        // Locale.JAPAN gives "ja_JP"; Locale.ENGLISH, whose country is empty, gives "en".
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }
}
