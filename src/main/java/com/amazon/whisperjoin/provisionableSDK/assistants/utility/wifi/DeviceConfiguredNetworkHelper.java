package com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiNetwork;

import java.util.BitSet;
import java.util.List;

/**
 * This class allows for retrieval of device configured Wi-Fi networks.
 */
public class DeviceConfiguredNetworkHelper {
    private final WifiManager mWifiManager;

    public DeviceConfiguredNetworkHelper(WifiManager wifiManager) {
        mWifiManager = wifiManager;
    }

    /**
     * Returns the {@link WifiConfiguration} associated with the given WiFi network,
     * or <code>null</code> if the network has not been configured on the device.
     *
     * @param ssid - the ssid of the network
     * @param allowedKeyManagement the access point(s) security
     */
    public WifiConfiguration getWifiConfiguration(String ssid, BitSet allowedKeyManagement) {
        // A null list is handled as no configured networks, so the method returns null.
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            // The first match wins, and later entries with the same SSID are not looked at.
            for (WifiConfiguration c : configuredNetworks) {
                if (equalsConfiguredNetwork(c, ssid, allowedKeyManagement)) {
                    return c;
                }
            }
        }
        return null;
    }

    public WifiConfiguration getWifiConfiguration(WifiNetwork wifiNetwork) {
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration c : configuredNetworks) {
                // Matches the same way as the SSID and key-management overload, after turning the
                // WifiNetwork's key management into the platform BitSet.
                if (equalsConfiguredNetwork(
                        c,
                        wifiNetwork.getSsid(),
                        wifiNetwork.getKeyManagement().toAndroidKeyManagement())) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Returns the {@link WifiConfiguration} associated with the given WiFi network,
     *
     * @param networkId the networkId of the requested network
     * @return the configuredNetwork if found or null otherwise
     */
    public WifiConfiguration getWifiConfiguration(int networkId) {
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration c : configuredNetworks) {
                // Matches on network id alone. The SSID is not checked.
                if (c.networkId == networkId) {
                    return c;
                }
            }
        }
        return null;
    }

    private static boolean equalsConfiguredNetwork(
            WifiConfiguration configuredNetwork,
            String ssid,
            BitSet allowedKeyManagement) {
        // The SSID must equal the stored platform value exactly, including any quotes it holds.
        // Key management matches if any bit is shared, so a stored {WPA_PSK} matches a request for
        // {WPA_PSK, WPA_EAP}.
        return configuredNetwork.SSID.equals(ssid)
                && configuredNetwork.allowedKeyManagement.intersects(allowedKeyManagement);
    }
}
