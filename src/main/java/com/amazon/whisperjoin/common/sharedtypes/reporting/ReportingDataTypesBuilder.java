/*
 * Builds the event data for the networked report from a Wi-Fi connection's details, as a map of
 * strings.
 */
package com.amazon.whisperjoin.common.sharedtypes.reporting;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the event data of the reports sent to the device setup service.
 */
public final class ReportingDataTypesBuilder {
    static final String SSID_KEY = "ssid";
    static final String CONNECTION_STATE_KEY = "connectionState";

    private ReportingDataTypesBuilder() {
    }

    /**
     * @return the network's SSID and connection state, keyed "ssid" and "connectionState".
     */
    public static Map<String, String> buildWifiNetworkInfo(final WifiConnectionDetails wifiConnectionDetails) {
        // Each call returns a new mutable HashMap, so callers may add entries.
        final Map<String, String> wifiNetworkInfo = new HashMap<>();
        wifiNetworkInfo.put(SSID_KEY, wifiConnectionDetails.getSsid());
        // String.valueOf gives the enum constant's name, e.g. CONNECTED becomes "CONNECTED", and a
        // null state becomes the string "null" instead of throwing.
        wifiNetworkInfo.put(CONNECTION_STATE_KEY, String.valueOf(wifiConnectionDetails.getConnectionState()));
        return wifiNetworkInfo;
    }
}
