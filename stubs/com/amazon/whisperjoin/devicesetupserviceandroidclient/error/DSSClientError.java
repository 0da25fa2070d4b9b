/*
 * Stand-in for the Device Setup Service client library's error (cloud-service client no registry
 * serves): what every failed client call ends in.
 */
package com.amazon.whisperjoin.devicesetupserviceandroidclient.error;

/**
 * A failed call. The failure cause is a {@link DSSServiceError} when the service answered with an
 * error, else what stopped the call (an IOException, for example).
 */
public class DSSClientError extends Exception {

    public DSSClientError(final Throwable failureCause) {
        super(failureCause.getMessage(), failureCause);
    }

    public Throwable getFailureCause() {
        return getCause();
    }
}
