package com.amazon.tv.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.amazon.android.util.ProductNameFormat;
import com.amazon.tv.config.DeviceInfo;

import java.util.Map;

/**
 * Utility class to allow text replacements of predefined items.  Any substring of the form
 * {@code ${<DelimiterName>}} in a text is replaced with the value registered for that delimiter,
 * e.g. {@code ${productName}} is replaced with the product name.
 */
public enum TextDelimiter {
    /**
     * Define TextDelimiter to represent the pairing timeout value.
     */
    PAIRING_TIMEOUT("pairingTimeout"),

    /**
     * Define TextDelimiter to represent the product name.
     */
    PRODUCT_NAME("productName");


    /**
     * The string delimiter value to be replaced.
     */
    private final String mDelimiter;

    /**
     * Map to store information about all the available delimiters.
     */
    private static final Map<String, CharSequence> DELIMITER_VALUES = new ArrayMap<String, CharSequence>(values().length);

    /**
     * Private constructor to initialize mDelimiter field.
     *
     * @param delimiter A string value that represents the delimiter.
     */

    private TextDelimiter(String delimiter) {
        mDelimiter = delimiter;
    }

    /**
     * This method can be used to set the String value that will replace every instance of the TextDelimiter in the original text string.
     *
     * @param value A CharSequence value that will be used to replace the expression.
     */
    public void setDelimiterReplacementValue(CharSequence value) {
        // The map is static and shared by all constants. A second call replaces the earlier value,
        // and storing null makes performReplacements leave that token untouched.
        DELIMITER_VALUES.put(mDelimiter, value);
    }

    private static Context sApp;

    /**
     * Declare replacement values for the various delimiter easily.
     *
     * @param context An Application context.
     */
    public static void init(Context context) {
        sApp = context.getApplicationContext();
        // Replacement values are captured once here. Later changes to the pairing timeout or the
        // resources are not seen until init runs again.
        Resources resources = context.getResources();
        // Set the text replacement value to be product name.
        PRODUCT_NAME.setDelimiterReplacementValue(resources.getText(ProductNameFormat.Type.LONG.getNameResId()));
        // Determine the pairing timeout
        int timeout = DeviceInfo.getInstance().getPairingTimeout();
        // Set the text replacement value
        PAIRING_TIMEOUT.setDelimiterReplacementValue(String.valueOf(timeout));
    }

    /**
     * Method that takes in a text string and replace all substrings of the form: {@code ${<DelimeterName>}}
     * with the string value represented by the DelimterName key in the map. If the map contains no such key, it will not perform any replacement.
     * @param inputText the original text string
     * @return the modified input text string with any instance of {@code ${<DelimeterName>}} replaced
     * (unless the delimeter is unknown).
     */
    public static CharSequence performReplacements(CharSequence inputText) {
        // Null or empty input is returned as the same instance, not copied.
        if (TextUtils.isEmpty(inputText)) {
            return inputText;
        }

        // The builder keeps the spans of the input, and the caller gets this builder rather than
        // the original text.
        final SpannableStringBuilder builder = new SpannableStringBuilder(inputText);

        int length = inputText.length();
        // length is adjusted by hand because each replacement grows or shrinks the builder under
        // the loop.
        for (int i = 0; i < length; i++) {
            // We are looking for ${<delimeterName>}.
            if (isDelimiterStart(i, builder)) {
                // Start index of <delimeterName>.
                int delimiterNameStart = i + 2;
                // End index of <delimeterName>
                int delimiterNameEnd = findDelimiterEnd(delimiterNameStart, builder);
                // A "${" with no later '}' is left as written, and the scan goes on.
                if (delimiterNameEnd != -1) {
                    // Now we have a <delimeterName> so we extract it
                    char[] delimiterName = new char[delimiterNameEnd - delimiterNameStart];
                    // Copy <delimeterName>
                    builder.getChars(delimiterNameStart, delimiterNameEnd, delimiterName, 0);
                    // Unknown names leave the whole token in place. Scanning resumes at the next
                    // character, so a nested "${" inside it can still be replaced.
                    CharSequence substitute = DELIMITER_VALUES.get(new String(delimiterName));
                    if (substitute != null) {
                        // If we find a substitute, we need to (1) replace the contents in builder,
                        // (2) fix up the current index i and the length.
                        int start = i;
                        // end is exclusive, so +1 makes the replacement also remove the closing
                        // '}'.
                        int end = delimiterNameEnd + 1;
                        builder.replace(start, end, substitute);
                        // Move the index to the last character of the substitute (the loop increments it)
                        // and adjust the length.
                        i += substitute.length() - 1;
                        // A token is its name plus 3 characters for "${" and "}". For
                        // "${productName}" (name 11, token 14) and a 7-character value, length
                        // drops by 7.
                        length += substitute.length() - (delimiterName.length + 3);
                    }
                }
            }
        }
        return builder;
    }

    /**
     * Finds the index of the first '}' in {@code stringBuilder} at or after {@code searchStartIndex}.
     *
     * @param searchStartIndex an integer index into {@code stringBuilder}
     * @param stringBuilder a SpannableStringBuilder to be searched.
     * @return the index of the first occurrence of character '}', or -1 if there is none.
     */
    private static int findDelimiterEnd(int searchStartIndex, SpannableStringBuilder stringBuilder) {
        // The bound is the builder's current length, which reflects earlier replacements.
        for (int index = searchStartIndex; index < stringBuilder.length(); index++) {
            if (stringBuilder.charAt(index) == '}') {
                return index;
            }
        }
        return -1;
    }

    /**
     * Given SpannableStringBuilder stringBuilder return true if and only if starting at index i the String representation of stringBuilder is ${.
     *
     * @param i an integer index into {@code stringBuilder}
     * @param stringBuilder a SpannableStringBuilder to be searched.
     * @return true if and only if starting at index i the String representation of stringBuilder is ${.
     */
    private static boolean isDelimiterStart(int i, SpannableStringBuilder stringBuilder) {
        char currentCharacter = stringBuilder.charAt(i);
        if (currentCharacter == '$') {
            // A '$' as the last character cannot start a token.
            if (i + 1 < stringBuilder.length()) {
                char nextCharacter = stringBuilder.charAt(i + 1);
                return nextCharacter == '{';
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
