/*
 * A one-field message whose request id lets a provisioner match the response to its request.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble;

/**
 * Written by a provisioner to ask the device for a provisioning session.
 */
public class StartProvisioningRequest {
    /**
     * Any int is accepted; nothing here checks it.
     */
    private final int mRequestID;

    /**
     * @param requestID chosen by the provisioner; the response carries it back
     */
    public StartProvisioningRequest(int requestID) {
        mRequestID = requestID;
    }

    public int getRequestID() {
        return mRequestID;
    }
}
