/*
 * Stand-in for the sign-in service's error exception (sign-in service, not served by any
 * registry): thrown by MAPFuture.get() when the call ended through Callback.onError.
 */
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public class MAPCallbackErrorException extends Exception {

    private final Bundle mErrorBundle;

    public MAPCallbackErrorException(Bundle errorBundle) {
        super(errorBundle.getString(MAPAccountManager.KEY_ERROR_MESSAGE));
        mErrorBundle = errorBundle;
    }

    /**
     * @return the bundle that was handed to Callback.onError.
     */
    public Bundle getErrorBundle() {
        return mErrorBundle;
    }
}
