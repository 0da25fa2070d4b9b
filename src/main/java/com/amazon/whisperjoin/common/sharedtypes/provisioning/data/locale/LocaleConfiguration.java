/*
 * Supplies the configuration keys that make up the device's locale settings; each call builds a
 * fresh key set holding the language, country and time zone keys.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.locale;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration.ConfigurationKeySet;
import com.google.common.collect.ImmutableSet;

/**
 * The configuration keys of the device's locale settings.
 */
public final class LocaleConfiguration {
    private LocaleConfiguration() {
    }

    public static ConfigurationKeySet getConfigurationKeySet() {
        return new ConfigurationKeySet(
                ImmutableSet.of("Locale.Language", "Locale.Country", "Locale.TimeZone"));
    }
}
