/*
 * Records one network seen in a scan: its SSID, security, channel frequency and signal level, all
 * fixed at construction.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi;

/**
 * A network seen by a Wi-Fi scan.
 */
public class WifiScanResult {
    private final String mSsid;
    private final WifiKeyManagement mKeyManagement;
    private final int mFrequency;
    private final int mSignalStrength;

    /**
     * @param ssid the SSID in double quotes
     * @param keyManagement the network's security
     * @param frequency the channel frequency in MHz
     * @param signalStrength the signal level in dBm
     */
    public WifiScanResult(String ssid, WifiKeyManagement keyManagement, int frequency,
                          int signalStrength) {
        mSsid = ssid;
        mKeyManagement = keyManagement;
        mFrequency = frequency;
        mSignalStrength = signalStrength;
    }

    public String getSsid() {
        return mSsid;
    }

    /**
     * A signal level in dBm is negative, and a value nearer zero is stronger; for example, -40 is
     * a stronger signal than -80.
     */
    public int getSignalStrength() {
        return mSignalStrength;
    }
}
