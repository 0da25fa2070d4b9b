/*
 * Stand-in for the sign-in service's token key names (sign-in service, not served by any
 * registry).
 */
package com.amazon.identity.auth.device.api;

public final class TokenKeys {

    private TokenKeys() {
    }

    /**
     * @return the key under which TokenManagement hands out the access token for this package.
     */
    public static String getAccessTokenKeyForPackage(String packageName) {
        return packageName + "/access_token";
    }
}
