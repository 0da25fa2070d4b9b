/*
 * Builds the slash-joined key string that ScopedKey.parse later splits apart.
 */
package com.amazon.identity.auth.device;

/**
 * Builds the full form of a key, the one {@link ScopedKey#parse(String)} splits.
 */
public final class KeyNormalizer {
    private KeyNormalizer() {
    }

    /**
     * Gives "package/key", or the bare key when there is no package.
     */
    public static String normalize(String packageName, String key) {
        // A null package leaves the key as it is; "pkg" and "token" give "pkg/token".
        return packageName == null ? key : packageName + "/" + key;
    }
}
