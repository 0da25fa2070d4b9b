/*
 * Maps the platform's two views of a network's security onto four kinds: a scan result's
 * capability string and a saved configuration's key-management bits. It also maps a kind back to
 * key-management bits. Anything that is not open, WEP or WPA pre-shared key falls to OTHER.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi;

import android.net.wifi.ScanResult;

import java.util.BitSet;

/**
 * The security of a Wi-Fi network, as far as provisioning supports it. Any other security is
 * OTHER.
 */
public enum WifiKeyManagement {
    NONE,
    WEP,
    WPA_PSK,
    OTHER;

    /**
     * @param scanResult a scanned access point
     * @return its security, read from the scan result's capabilities
     */
    public static WifiKeyManagement getWifiKeyManagement(ScanResult scanResult) {
        // A null capability string is treated as empty and so gives NONE, as does one such as
        // [ESS] with no security tokens.
        String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
        // PSK is checked first, so a scan showing both PSK and SAE, e.g.
        // [WPA2-PSK-CCMP][RSN-PSK+SAE-CCMP], gives WPA_PSK; [WEP][ESS] gives WEP.
        if (capabilities.contains("PSK")) {
            return WPA_PSK;
        } else if (capabilities.contains("WEP")) {
            return WEP;
        } else if (capabilities.contains("EAP") || capabilities.contains("SAE")
                || capabilities.contains("OWE")) {
            return OTHER;
        }
        return NONE;
    }

    /**
     * @param configuration a network configured on the device
     * @return its security, read from its allowed key management and WEP keys
     */
    @SuppressWarnings("deprecation")
    public static WifiKeyManagement getWifiKeyManagement(
            android.net.wifi.WifiConfiguration configuration) {
        BitSet keyManagement = configuration.allowedKeyManagement;
        // The WPA_PSK bit wins over NONE. A NONE-only configuration counts as WEP as soon as any
        // WEP key slot is non-null, so WifiConfiguration.toAndroidConfiguration's WEP output, with
        // a key in slot 0, reads back as WEP. Any other bits, such as enterprise key management,
        // give OTHER.
        if (keyManagement.get(android.net.wifi.WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return WPA_PSK;
        } else if (keyManagement.get(android.net.wifi.WifiConfiguration.KeyMgmt.NONE)) {
            if (configuration.wepKeys != null) {
                for (String wepKey : configuration.wepKeys) {
                    if (wepKey != null) {
                        return WEP;
                    }
                }
            }
            return NONE;
        }
        return OTHER;
    }

    /**
     * @return the platform's allowed key management bits for this security; empty for OTHER
     */
    @SuppressWarnings("deprecation")
    public BitSet toAndroidKeyManagement() {
        BitSet keyManagement = new BitSet();
        switch (this) {
            case NONE:
            case WEP:
                // NONE and WEP share the NONE bit, so these bits alone cannot tell them apart;
                // getWifiKeyManagement checks the WEP keys to do that.
                keyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE);
                break;
            case WPA_PSK:
                keyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            // OTHER gives an empty BitSet.
            default:
                break;
        }
        return keyManagement;
    }
}
