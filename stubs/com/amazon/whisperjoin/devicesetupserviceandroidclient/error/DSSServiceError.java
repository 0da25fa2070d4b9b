/*
 * Stand-in for the Device Setup Service client library's service error (cloud-service client no
 * registry serves): an error answer of the service.
 */
package com.amazon.whisperjoin.devicesetupserviceandroidclient.error;

/**
 * The service answered with a non-2xx HTTP code.
 */
public class DSSServiceError extends Exception {
    private final int mErrorCode;
    private final String mErrorMessage;
    private final Long mRetryCallAfterTimestampMs;

    /**
     * @param errorCode the HTTP code
     * @param errorMessage the service's message, or the HTTP reason when it sent none
     * @param retryCallAfterTimestampMs the Retry-After header's value in ms, or null
     */
    public DSSServiceError(final int errorCode, final String errorMessage,
                           final Long retryCallAfterTimestampMs) {
        super(errorCode + " " + errorMessage);
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
        mRetryCallAfterTimestampMs = retryCallAfterTimestampMs;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public Long getRetryCallAfterTimestampMs() {
        return mRetryCallAfterTimestampMs;
    }
}
