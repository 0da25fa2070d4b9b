/*
 * Holds the error code and message of a failed setup, both fixed at construction.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning;

/**
 * Why setup failed: an error code and message.
 */
public class ProvisioningFailure {
    private final int mErrorCode;
    private final String mErrorMessage;

    public ProvisioningFailure(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }
}
