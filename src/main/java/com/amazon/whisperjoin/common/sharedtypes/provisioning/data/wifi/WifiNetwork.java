/*
 * Identifies a Wi-Fi network by its SSID plus its security, with equals and hashCode over both so
 * the network can key maps and sets.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi;

import java.util.Objects;

/**
 * A Wi-Fi network, identified by its SSID and security.
 */
public class WifiNetwork {
    private final String mSsid;
    private final WifiKeyManagement mKeyManagement;

    /**
     * @param ssid the SSID in double quotes, as the platform stores it
     * @param keyManagement the network's security
     */
    public WifiNetwork(String ssid, WifiKeyManagement keyManagement) {
        mSsid = ssid;
        mKeyManagement = keyManagement;
    }

    public String getSsid() {
        return mSsid;
    }

    public WifiKeyManagement getKeyManagement() {
        return mKeyManagement;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WifiNetwork)) {
            return false;
        }
        WifiNetwork other = (WifiNetwork) o;
        // SSIDs compare as exact strings, so "Home" in quotes and Home without them differ. The
        // same SSID with WPA_PSK and with NONE counts as two networks, and a null SSID equals only
        // another null SSID.
        return Objects.equals(mSsid, other.mSsid) && mKeyManagement == other.mKeyManagement;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal networks always give equal
        // hash codes.
        return Objects.hash(mSsid, mKeyManagement);
    }
}
