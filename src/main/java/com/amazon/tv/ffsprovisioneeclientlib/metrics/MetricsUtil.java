package com.amazon.tv.ffsprovisioneeclientlib.metrics;

/**
 * Utility class for handling naming of metrics strings
 */
final class MetricsUtil {
    /**
     * Shared scratch buffer of 64 chars, guarded by synchronizing on itself. It sets the maximum
     * length of a cleaned name.
     */
    private static final char[] CLEAN_METRIC_NAME = new char[64];

    /**
     * Cleans up metric names so that they are accepted by APIS and create no conflict with reserved characters.
     *
     * @param name Name to clean up
     * @return cleaned metric
     */
    static String cleanStringForMetricName(final String name) {
        // Longer names are cut before filtering, so a 70-char name keeps its first 64 chars minus
        // any invalid ones. A null name throws.
        final int minLength = Math.min(name.length(), CLEAN_METRIC_NAME.length);

        synchronized (CLEAN_METRIC_NAME) {
            name.getChars(0, minLength, CLEAN_METRIC_NAME, 0);
            int j = 0;
            for (int i = 0; i < minLength; ++i) {
                final char c = CLEAN_METRIC_NAME[i];
                if (isValidMetricNameCharacter(c)) {
                    // j never exceeds i, so compacting in place never overwrites a character that
                    // has not been read yet.
                    CLEAN_METRIC_NAME[j++] = c;
                }
            }

            return new String(CLEAN_METRIC_NAME, 0, j);
        }
    }

    private static boolean isValidMetricNameCharacter(final char c) {
        // Allowed: '@' and A-Z, a-z, '-' through ':' (- . / 0-9 :), and '_'. Everything else,
        // including spaces, is dropped.
        return ((c >= '@' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '-' && c <= ':') || c == '_');
    }
}
