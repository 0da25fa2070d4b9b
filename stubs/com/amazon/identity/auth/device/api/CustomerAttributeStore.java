/*
 * Stand-in for the sign-in service's customer attribute store (sign-in service, not served by any
 * registry). It gives the registered account's marketplace (attribute "PFM"): the one written
 * under that key in MAPAccountManager's preferences file, or US.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class CustomerAttributeStore {

    private final SharedPreferences mPrefs;

    private CustomerAttributeStore(Context context) {
        mPrefs = MAPAccountManager.prefs(context);
    }

    /**
     * The store keeps no state of its own, so each call gives a store over the context's
     * preferences.
     */
    public static CustomerAttributeStore getInstance(Context context) {
        return new CustomerAttributeStore(context);
    }

    /**
     * Gives the attribute under "value_key", or an error when the directed id is not the
     * registered account or the attribute is unknown.
     */
    public MAPFuture<Bundle> getAttribute(String directedId, String key, Callback callback) {
        final String account = mPrefs.getString(MAPAccountManager.KEY_ACCOUNT, null);
        if (account == null || !account.equals(directedId) || !MAPAccountManager.KEY_PFM.equals(key)) {
            return DoneFuture.error(MAPAccountManager.ERROR_BAD_REQUEST,
                    "No such account or attribute", callback);
        }
        final Bundle result = new Bundle();
        result.putString(TokenManagement.KEY_VALUE,
                mPrefs.getString(MAPAccountManager.KEY_PFM, MAPAccountManager.DEFAULT_PFM));
        return DoneFuture.success(result, callback);
    }

    /**
     * @return the attribute value held in a result of getAttribute.
     */
    public static String getValueOrAttributeDefault(Bundle result) {
        return result.getString(TokenManagement.KEY_VALUE);
    }
}
