/*
 * Wraps a set of configuration key strings, kept by reference. Its iteration order and mutability
 * are whatever the caller passed in.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration;

import java.util.Set;

/**
 * A set of configuration keys.
 */
public class ConfigurationKeySet {
    private final Set<String> mKeySet;

    public ConfigurationKeySet(Set<String> keySet) {
        mKeySet = keySet;
    }

    public Set<String> getKeySet() {
        return mKeySet;
    }
}
