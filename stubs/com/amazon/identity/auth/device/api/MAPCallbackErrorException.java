/*
 * Stand-in for the sign-in service's error exception (sign-in service, not served by any
 * registry): thrown by MAPFuture.get() when the call ended through Callback.onError.
 */
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public class MAPCallbackErrorException extends Exception {

    public MAPCallbackErrorException(Bundle errorBundle) {
        super(errorBundle.getString(MAPAccountManager.KEY_ERROR_MESSAGE));
    }
}
