/*
 * Stand-in for the sign-in service's token store (sign-in service, not served by any registry).
 * It hands out the access token that MAPAccountManager made when the account was registered.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class TokenManagement {

    static final String KEY_VALUE = "value_key";

    private final SharedPreferences mPrefs;

    public TokenManagement(Context context) {
        mPrefs = MAPAccountManager.prefs(context);
    }

    /**
     * Gives the access token of the registered account under "value_key", or an error when the
     * directed id is not the registered account.
     */
    public MAPFuture<Bundle> getToken(String directedId, String tokenKey, Bundle options, Callback callback) {
        final String account = mPrefs.getString(MAPAccountManager.KEY_ACCOUNT, null);
        if (account == null || !account.equals(directedId)) {
            return DoneFuture.error(MAPAccountManager.ERROR_BAD_REQUEST,
                    "No such account", callback);
        }
        final Bundle result = new Bundle();
        result.putString(KEY_VALUE, mPrefs.getString(MAPAccountManager.KEY_TOKEN, null));
        return DoneFuture.success(result, callback);
    }
}
