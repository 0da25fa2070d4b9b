/*
 * Part of the sign-in service stand-in (com.amazon.identity.auth.device.api): a call that has
 * already finished. It hands its result or its error to the callback (if any) at once, and get()
 * gives the result or throws the error.
 */
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

import java.util.concurrent.TimeUnit;

final class DoneFuture implements MAPFuture<Bundle> {

    private final Bundle mResult;
    private final Bundle mError;

    private DoneFuture(Bundle result, Bundle error, Callback callback) {
        mResult = result;
        mError = error;
        if (callback != null) {
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onSuccess(result);
            }
        }
    }

    static DoneFuture success(Bundle result, Callback callback) {
        return new DoneFuture(result, null, callback);
    }

    static DoneFuture error(int errorCode, String message, Callback callback) {
        final Bundle error = new Bundle();
        error.putInt(MAPAccountManager.KEY_ERROR_CODE, errorCode);
        error.putString(MAPAccountManager.KEY_ERROR_MESSAGE, message);
        return new DoneFuture(null, error, callback);
    }

    @Override
    public Bundle get() throws MAPCallbackErrorException {
        if (mError != null) {
            throw new MAPCallbackErrorException(mError);
        }
        return mResult;
    }

    @Override
    public Bundle get(long timeout, TimeUnit unit) throws MAPCallbackErrorException {
        return get();
    }
}
