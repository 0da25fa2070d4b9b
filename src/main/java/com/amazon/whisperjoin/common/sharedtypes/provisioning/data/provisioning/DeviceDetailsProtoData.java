/*
 * Pairs the device's details with its network sync token as one value; both are set once at
 * construction and never changed here.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning;

/**
 * The answer to GET_DEVICE_DETAILS: the device's details and its network sync token.
 */
public class DeviceDetailsProtoData {
    private final DeviceDetails mDeviceDetails;
    private final String mNetworkSyncToken;

    /**
     * @param networkSyncToken the stored network sync token, or null if there is none
     */
    public DeviceDetailsProtoData(DeviceDetails deviceDetails, String networkSyncToken) {
        mDeviceDetails = deviceDetails;
        mNetworkSyncToken = networkSyncToken;
    }
}
