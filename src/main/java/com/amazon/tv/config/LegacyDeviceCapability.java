/*
 * Fixed table of device types treated as ultra-HD capable, consulted by DeviceInfo when the system
 * feature flag is absent.
 */
package com.amazon.tv.config;

@Deprecated
class LegacyDeviceCapability {
    /**
     * Any type not listed yields false, including BUELLER, which unknown models map to.
     */
    static boolean deviceSupportsUltraUD(DeviceInfo.DeviceType type) {
        boolean ultraUD = false;
        switch (type) {
            case SLOANE:
            case MARGO:
            case NEEDLE:
            case DEVICE_1534884:
            case DEVICE_3885204:
            case DEVICE_5341696:
            case DEVICE_1709350:
            case DEVICE_1594076:
            case DEVICE_5021858:
            case KEIRA:
            case JOYCE:
            case BLANCHE:
            case ELKA:
            case STARK:
            case DEVICE_1739748:
            case DEVICE_5013850:
                ultraUD = true;
                break;
            default:
                ultraUD = false;
                break;
        }
        return ultraUD;
    }
}
