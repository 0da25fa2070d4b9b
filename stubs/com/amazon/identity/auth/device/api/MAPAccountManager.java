/*
 * Stand-in for the sign-in service's account manager (sign-in service, not served by any
 * registry). The device has no account until one is registered: registering with a non-empty
 * link code creates one (with a fresh access token), deregistering removes it. The account lives
 * in app-private SharedPreferences, shared with TokenManagement and CustomerAttributeStore. Its
 * marketplace (PFM) is US unless a run or test writes another one under KEY_PFM in that file.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class MAPAccountManager {

    static final String KEY_ERROR_CODE = "com.amazon.dcp.sso.ErrorCode";
    static final String KEY_ERROR_MESSAGE = "com.amazon.dcp.sso.ErrorMessage";

    /** The app-private preferences file holding the stand-in's one account. */
    static final String PREFS_NAME = "sign_in_standin";
    static final String KEY_ACCOUNT = "account";
    static final String KEY_TOKEN = "access_token";
    static final String KEY_PFM = "PFM";
    static final String DEFAULT_PFM = "ATVPDKIKX0DER";

    /** The error code of a refused call (RegistrationError.BAD_REQUEST). */
    static final int ERROR_BAD_REQUEST = 3;

    private static final String KEY_LINK_CODE = "pre_authorized_link_code";

    /**
     * Why a registration failed, as the error bundle's code carries it.
     */
    public enum RegistrationError {
        AUTHENTICATION_CHALLENGED(1),
        AUTHENTICATION_FAILED(2),
        BAD_REQUEST(ERROR_BAD_REQUEST),
        BAD_SECRET(4),
        NETWORK_FAILURE(5),
        ACCOUNT_ALREADY_EXISTS(6),
        UNRECOGNIZED(0);

        private final int mValue;

        RegistrationError(int value) {
            mValue = value;
        }

        /**
         * @return the error with this code, or UNRECOGNIZED for a code none has.
         */
        public static RegistrationError fromValue(int value) {
            for (RegistrationError error : values()) {
                if (error.mValue == value) {
                    return error;
                }
            }
            return UNRECOGNIZED;
        }
    }

    private final SharedPreferences mPrefs;

    public MAPAccountManager(Context context) {
        mPrefs = prefs(context);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the registered account's directed id, or null when none is registered.
     */
    public String getAccount() {
        return mPrefs.getString(KEY_ACCOUNT, null);
    }

    public Set<String> getAccounts() {
        final String account = getAccount();
        return account == null ? Collections.<String>emptySet() : Collections.singleton(account);
    }

    /**
     * Registers a new account for the link code in the bundle, replacing any account already on
     * the device. An empty code is refused with BAD_REQUEST.
     */
    public MAPFuture<Bundle> registerAccount(RegistrationType type, Bundle data, Callback callback) {
        final String linkCode = data.getString(KEY_LINK_CODE);
        if (TextUtils.isEmpty(linkCode)) {
            return DoneFuture.error(ERROR_BAD_REQUEST, "No link code", callback);
        }
        final String account = "amzn1.account." + UUID.randomUUID();
        mPrefs.edit()
                .putString(KEY_ACCOUNT, account)
                .putString(KEY_TOKEN, UUID.randomUUID().toString())
                .commit();
        return DoneFuture.success(new Bundle(), callback);
    }

    /**
     * Removes the registered account and its token.
     */
    public MAPFuture<Bundle> deregisterDevice(Callback callback, Bundle options) {
        mPrefs.edit().remove(KEY_ACCOUNT).remove(KEY_TOKEN).commit();
        return DoneFuture.success(new Bundle(), callback);
    }
}
