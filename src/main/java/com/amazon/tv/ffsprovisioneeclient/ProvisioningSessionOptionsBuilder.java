/*
 * Assembles the ProvisioningSessionOptions used to make the device provisionable over BLE.
 * buildSessionOptions fills the SDK builder from device build properties, a product index from
 * DeviceInfo, and DeviceDetails that carry Wi-Fi connection details from NetworkHelper. Build here
 * is amazon.os.Build, and only the version code constant is taken from android.os.Build.
 */
package com.amazon.tv.ffsprovisioneeclient;

import amazon.os.Build;

import android.bluetooth.le.AdvertiseSettings;

import com.amazon.tv.config.DeviceInfo;
import com.amazon.tv.ffsprovisioneeclient.network.NetworkHelper;
import com.amazon.tv.ffsprovisioneeclient.network.NetworkInfo;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration.DataMap;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning.DeviceDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.radios.SupportedRadios;
import com.amazon.whisperjoin.provisionableSDK.ProvisioningSessionOptions;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

public class ProvisioningSessionOptionsBuilder {
    private static final String TAG = com.amazon.tv.ffsprovisioneeclientlib.Utils
            .getSafeTag(ProvisioningSessionOptionsBuilder.class.getSimpleName());

    /**
     * Passed unchanged as the device capability index in every session.
     */
    private static final byte[] DEVICE_SOFTWARE_VERSION_INDEX = new byte[]{0x00, 0x01};

    @NonNull
    public ProvisioningSessionOptions buildSessionOptions(@NonNull NetworkInfo networkInfo) {
        Set<com.amazon.whisperjoin.provisionableSDK.ProvisioningSessionOptionsBuilder.SecurityMode> securityModes =
                new HashSet<>();
        // The name uses the last three characters of the serial. For example, serial "ABC12345XYZ"
        // gives "FireTV-XYZ". A serial shorter than three characters gives just "FireTV-".
        String deviceName = "FireTV-" + getDsnSubString();
        byte[] productIndex = com.amazon.tv.ffsprovisioneeclientlib.Utils
                .getProductIndex(DeviceInfo.getInstance());

        // Insecure mode is advertised as supported. Advertising uses BLE only, in low-latency mode
        // at high transmit power, and times out after seven days.
        com.amazon.whisperjoin.provisionableSDK.ProvisioningSessionOptionsBuilder builder = ProvisioningSessionOptions
                .builder()
                .addInsecureModeSupported(true)
                .addDeviceName(deviceName)
                .addDeviceCapabilityIndex(DEVICE_SOFTWARE_VERSION_INDEX)
                .addProductIndex(productIndex)
                .addDeviceDetails(getDeviceDetails(networkInfo))
                .addBleAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .addBleAdvertiseTxPower(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .addAdvertisingTimeout(
                        7L, TimeUnit.DAYS)
                .addSupportedRadio(SupportedRadios.BLE)
                .addClientName(getPivotvalue());

        // The only secure mode offered is AUTHENTICATED_ECDHE.
        securityModes.add(
                com.amazon.whisperjoin.provisionableSDK.ProvisioningSessionOptionsBuilder.SecurityMode.AUTHENTICATED_ECDHE);
        builder.addSecurityModesSupported(securityModes);

        return builder.build();
    }

    @NonNull
    private DeviceDetails getDeviceDetails(@NonNull NetworkInfo networkInfo) {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        final String serialNumber = Build.SERIAL;
        final String hardwareType = Build.HARDWARE;
        final String firmwareVersion = Build.VERSION.RELEASE;

        DataMap staticData = new DataMap();
        // The only static data entry declares that BLE and Wi-Fi can be used at the same time.
        staticData.putBooleanValue("Connectivity.SupportsCoexistBleWifi", true);
        WifiConnectionDetails wifiConnectionDetails =
                NetworkHelper.getInstance().buildConnectionDetails(networkInfo);

        return new DeviceDetails(
                manufacturer,
                model,
                serialNumber,
                hardwareType,
                firmwareVersion,
                staticData,
                wifiConnectionDetails);
    }

    @NonNull
    private String getDsnSubString() {
        String serialNumber = Build.SERIAL;
        // Guards substring, which would throw for a negative start index when the serial has fewer
        // than three characters.
        if (serialNumber.length() < 3) {
            return "";
        }
        return serialNumber.substring(serialNumber.length() - 3);
    }

    /**
     * Below API N the client name is the incremental build version. From N on it joins ID, TYPE
     * and VERSION.SERIAL with underscores; for example "ABC", "user" and "123" give
     * "ABC_user_123".
     */
    private String getPivotvalue() {
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return Build.VERSION.INCREMENTAL;
        } else {
            return Build.ID
                    + "_"
                    + Build.TYPE
                    + "_"
                    + Build.VERSION.SERIAL;
        }
    }
}
