/*
 * Turns a failed network sync token response into a checked exception that keeps a coarse result
 * category and the optional retry-after value from that response. The constructor sorts the
 * response code through Result.fromResponseCode. getMessage returns the category's readable text.
 * writeToBundle copies both values into an Android Bundle under the two public key constants.
 */
package com.amazon.whisperjoin.provisionableSDK.exceptions;

import android.os.Bundle;

import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.GetWiFiSyncAuthTokenResponse;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Exception indicating a problem fetching a network sync token.
 * The response code is grouped into one of 4 results:
 * success, service throttle error, client error or failure.
 */
public class FetchNetworkSyncTokenException extends Exception {

    private final Result mResult;
    /**
     * Nullable; taken as-is from the response and left out of the bundle when null.
     */
    private final Long mRetryAfter;

    /**
     * Bundle key under which writeToBundle stores the result's readable text, such as "client
     * error", not the constant name.
     */
    public static final String FETCH_NETWORK_SYNC_TOKEN_EXCEPTION_RESULT = "fetchNetworkSyncTokenExceptionResult";
    public static final String FETCH_NETWORK_SYNC_TOKEN_EXCEPTION_RETRY_AFTER = "fetchNetworkSyncTokenExceptionRetryAfter";

    public FetchNetworkSyncTokenException(GetWiFiSyncAuthTokenResponse response) {
        this.mResult = Result.fromResponseCode(response.getResponseCode());
        this.mRetryAfter = response.getRetryAfter();
    }

    public Result getResult() {
        return mResult;
    }

    public Long getRetryAfter() {
        return mRetryAfter;
    }

    public enum Result {
        SUCCESS("success"),
        SERVICE_THROTTLE_ERROR("service throttle error"),
        CLIENT_ERROR("client error"),
        FAILURE("failure");

        private final String result;

        Result(String result) {
            this.result = result;
        }

        public static Result fromResponseCode(int responseCode) {
            if (responseCode >= 200 && responseCode < 300) {
                return Result.SUCCESS;
            } else if (responseCode == 429 || (responseCode >= 500 && responseCode < 600)) {
                return Result.SERVICE_THROTTLE_ERROR;
            } else if (responseCode >= 400 && responseCode < 500) {
                return Result.CLIENT_ERROR;
            }
            return Result.FAILURE;
        }

        @Override
        public String toString() {
            return result;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FetchNetworkSyncTokenException that = (FetchNetworkSyncTokenException) o;
        // Enum constants compare by identity, and Objects.equal treats two null retry-after values
        // as equal.
        return mResult == that.mResult && Objects.equal(mRetryAfter, that.mRetryAfter);
    }

    @Override
    public int hashCode() {
        // Hashes only the result, which stays consistent with equals because equal objects always
        // share a result.
        return Objects.hashCode(mResult);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mResult", mResult)
                .add("mRetryAfter", mRetryAfter)
                .toString();
    }

    @Override
    public String getMessage() {
        return mResult.toString();
    }

    public void writeToBundle(Bundle bundle) {
        bundle.putString(FETCH_NETWORK_SYNC_TOKEN_EXCEPTION_RESULT, mResult.toString());
        // The guard is needed because putLong takes a primitive, and unboxing a null Long would
        // throw.
        if (mRetryAfter != null) {
            bundle.putLong(FETCH_NETWORK_SYNC_TOKEN_EXCEPTION_RETRY_AFTER, mRetryAfter);
        }
    }
}
