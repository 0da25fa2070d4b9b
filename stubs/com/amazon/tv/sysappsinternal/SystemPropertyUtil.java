/*
 * Stand-in for the TV platform's com.amazon.tv.sysappsinternal.SystemPropertyUtil (device platform,
 * not served by any registry). Reads Android's system properties.
 */
package com.amazon.tv.sysappsinternal;

import android.os.SystemProperties;

public final class SystemPropertyUtil {
    private SystemPropertyUtil() {
    }

    /**
     * Reads a boolean property as Android does: "1", "y", "yes", "on", "true" are true and "0",
     * "n", "no", "off", "false" are false; an unset or other value gives the default.
     */
    public static boolean getBooleanProperty(final String key, final boolean defaultValue) {
        return SystemProperties.getBoolean(key, defaultValue);
    }
}
