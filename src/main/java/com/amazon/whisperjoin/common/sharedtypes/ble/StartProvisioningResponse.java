/*
 * Pairs the echoed request id with a one-byte result code.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble;

/**
 * The device's answer to a StartProvisioningRequest.
 */
public class StartProvisioningResponse {
    private final int mRequestID;
    /**
     * Stored as the raw byte; callers compare it against the documented codes.
     */
    private final byte mResult;

    /**
     * @param requestID the id of the request answered
     * @param result 0 if the session is starting, 1 if the device is busy
     */
    public StartProvisioningResponse(int requestID, byte result) {
        mRequestID = requestID;
        mResult = result;
    }

    public int getRequestID() {
        return mRequestID;
    }

    public byte getResult() {
        return mResult;
    }
}
