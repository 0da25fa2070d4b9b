/*
 * Stand-in for the TV platform's com.amazon.tv.sysappsinternal.SystemPropertyUtil (device platform,
 * not served by any registry). Reads Android's system properties, then the JVM's system properties
 * (so runs and tests can set them with -D or System.setProperty), then gives the default.
 */
package com.amazon.tv.sysappsinternal;

import android.util.Log;

public final class SystemPropertyUtil {
    private static final String TAG = "SystemPropertyUtil";

    private SystemPropertyUtil() {
    }

    /**
     * Reads a boolean property: "1", "y", "yes", "on", "true" are true and "0", "n", "no", "off",
     * "false" are false; an unset or other value gives the default.
     */
    public static boolean getBooleanProperty(final String key, final boolean defaultValue) {
        String value = getAndroidProperty(key);
        if (value == null || value.isEmpty()) {
            value = System.getProperty(key);
        }
        if (value == null) {
            return defaultValue;
        }
        switch (value) {
            case "1":
            case "y":
            case "yes":
            case "on":
            case "true":
                return true;
            case "0":
            case "n":
            case "no":
            case "off":
            case "false":
                return false;
            default:
                return defaultValue;
        }
    }

    private static String getAndroidProperty(final String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, key);
        } catch (final ReflectiveOperationException e) {
            Log.w(TAG, "Cannot read system property " + key, e);
            return null;
        }
    }
}
