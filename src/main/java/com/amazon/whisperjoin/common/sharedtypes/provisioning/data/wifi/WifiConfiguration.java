/*
 * Holds a network's SSID, security and key as sent by a provisioner, and turns them into a
 * platform WifiConfiguration. toAndroidConfiguration sets the key-management and auth bits for the
 * security type and stores the key, quoting it unless it is already in raw hex form.
 * requirePassphrase guards the key for the types that need one.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi;

/**
 * A Wi-Fi network and its credential, as sent by a provisioner for the device to save.
 */
public class WifiConfiguration {
    private final String mSsid;
    private final WifiKeyManagement mKeyManagement;
    private final String mPassphrase;

    /**
     * @param ssid the SSID in double quotes, as the platform stores it
     * @param keyManagement the network's security
     * @param passphrase the WPA passphrase (or 64 hex digits) or the WEP key; null for an open
     *                   network
     */
    public WifiConfiguration(String ssid, WifiKeyManagement keyManagement, String passphrase) {
        mSsid = ssid;
        mKeyManagement = keyManagement;
        mPassphrase = passphrase;
    }

    public String getSsid() {
        return mSsid;
    }

    public WifiKeyManagement getKeyManagement() {
        return mKeyManagement;
    }

    /**
     * @return a platform configuration for this network
     * @throws UnsupportedOperationException if the security is not NONE, WEP or WPA_PSK, or a
     *         WEP or WPA_PSK network comes without its key
     */
    @SuppressWarnings("deprecation")
    public android.net.wifi.WifiConfiguration toAndroidConfiguration() {
        android.net.wifi.WifiConfiguration configuration = new android.net.wifi.WifiConfiguration();
        configuration.SSID = mSsid;
        // A null security is treated as OTHER, so it reaches the default branch and throws
        // UnsupportedOperationException rather than the NullPointerException a switch on null
        // would give.
        switch (mKeyManagement == null ? WifiKeyManagement.OTHER : mKeyManagement) {
            case NONE:
                configuration.allowedKeyManagement.set(
                        android.net.wifi.WifiConfiguration.KeyMgmt.NONE);
                break;
            case WEP:
                // WEP uses no WPA key management and allows both open and shared-key
                // authentication.
                configuration.allowedKeyManagement.set(
                        android.net.wifi.WifiConfiguration.KeyMgmt.NONE);
                configuration.allowedAuthAlgorithms.set(
                        android.net.wifi.WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedAuthAlgorithms.set(
                        android.net.wifi.WifiConfiguration.AuthAlgorithm.SHARED);
                // A hex key of 40, 104 or 152 bits is given as is, an ASCII key in quotes.
                configuration.wepKeys[0] = requirePassphrase()
                        .matches("[0-9a-fA-F]{10}|[0-9a-fA-F]{26}|[0-9a-fA-F]{58}")
                        ? mPassphrase : quote(mPassphrase);
                // The key goes into slot 0, and that slot is marked for transmit. For example, a
                // key of 10 hex digits such as 0123456789 is stored as is, while secret is stored
                // as "secret" with quotes.
                configuration.wepTxKeyIndex = 0;
                break;
            // For example, a 64-digit hex string is stored as a raw key, while password123 becomes
            // "password123" in quotes, which the platform reads as a passphrase.
            case WPA_PSK:
                configuration.allowedKeyManagement.set(
                        android.net.wifi.WifiConfiguration.KeyMgmt.WPA_PSK);
                // A raw 256-bit key is given as is, a passphrase in quotes.
                configuration.preSharedKey = requirePassphrase().matches("[0-9a-fA-F]{64}")
                        ? mPassphrase : quote(mPassphrase);
                break;
            default:
                // OTHER and null end here, and the message names the security, e.g. Unsupported
                // key management: OTHER, or null for a missing one.
                throw new UnsupportedOperationException(
                        "Unsupported key management: " + mKeyManagement);
        }
        return configuration;
    }

    private String requirePassphrase() {
        // Checked before the key is matched against a pattern, so a missing key fails with this
        // message instead of a NullPointerException. NONE never calls this, so an open network may
        // have a null key.
        if (mPassphrase == null) {
            throw new UnsupportedOperationException("No key given for " + mKeyManagement);
        }
        return mPassphrase;
    }

    private static String quote(String value) {
        // Wraps the value in double quotes, e.g. abc becomes "abc".
        return "\"" + value + "\"";
    }
}
