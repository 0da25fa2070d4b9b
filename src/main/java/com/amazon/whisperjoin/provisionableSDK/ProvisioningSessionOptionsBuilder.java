package com.amazon.whisperjoin.provisionableSDK;

import android.bluetooth.le.AdvertiseSettings;
import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning.DeviceDetails;
import com.amazon.whisperjoin.common.sharedtypes.radios.SupportedRadios;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This Builder is used to customize the behavior of the Provisionable during the provisioning
 * process. It provides the Provisionable information about its device and allows it to request
 * timeouts of various events.
 */
public class ProvisioningSessionOptionsBuilder {
    /**
     * Log tag shared by the warning and debug messages in addClientName.
     */
    private static final String TAG = "ProvisioningSessionOptionsBuilder";

    /**
     * Defaults apply until the matching add method is called; build() only requires deviceName, a
     * non-empty supportedRadios, productIndex and deviceCapabilityIndex.
     */
    private boolean insecureModeSupported = false;
    private String deviceName;
    private boolean useAsPeripheralName = false;
    /**
     * A HashSet, so adding the same radio twice leaves a single entry.
     */
    private Set<SupportedRadios> supportedRadios = new HashSet<>();
    private byte[] productIndex;
    private byte[] deviceCapabilityIndex;
    private DeviceDetails deviceDetails;
    private String clientName;

    /**
     * Zero minutes is 0 ms, so an advertising timeout of zero is accepted; only negative values
     * fail the lower bound.
     */
    private static final long MIN_ADVERTISING_TIMEOUT_MILLISECONDS =
            TimeUnit.MINUTES.toMillis(0);
    /**
     * 7 days = 604,800,000 ms. The default equals this maximum, so advertising runs for the
     * longest allowed time unless set.
     */
    private static final long MAX_ADVERTISING_TIMEOUT_MILLISECONDS =
            TimeUnit.DAYS.toMillis(7);
    private static final long DEFAULT_ADVERTISING_TIMEOUT_MILLISECONDS =
            MAX_ADVERTISING_TIMEOUT_MILLISECONDS;
    private long advertisingTimeout = DEFAULT_ADVERTISING_TIMEOUT_MILLISECONDS;

    /**
     * Bounds are 60,000 ms (1 minute) and 1,800,000 ms (30 minutes); the default is the 30-minute
     * maximum.
     */
    private static final long MIN_PROVISIONING_TIMEOUT_MILLISECONDS =
            TimeUnit.MINUTES.toMillis(1);
    private static final long MAX_PROVISIONING_TIMEOUT_MILLISECONDS =
            TimeUnit.MINUTES.toMillis(30);
    private static final long DEFAULT_PROVISIONING_TIMEOUT_MILLISECONDS =
            MAX_PROVISIONING_TIMEOUT_MILLISECONDS;
    private long provisioningTimeout = DEFAULT_PROVISIONING_TIMEOUT_MILLISECONDS;

    /**
     * Defaults used when addBleAdvertiseMode or addBleAdvertiseTxPower is never called.
     */
    private int bleAdvertiseMode = AdvertiseSettings.ADVERTISE_MODE_BALANCED;
    private int bleAdvertiseTxPower = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;

    /**
     * Stays null until addSecurityModesSupported is called; build() does not check it.
     */
    private Set<SecurityMode> securityModesSupported;

    /**
     * Status of Insecure mode provisioning support
     * @return boolean Supported (true) or NotSupported (false)
     */
    public boolean isInsecureModeSupported() {
        return insecureModeSupported;
    }

    /**
     * @return The device name provided to the builder
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * @return true if the device name should be used as the peripheral name of the device.
     */
    public Boolean useAsPeripheralName() {
        // Boxes the primitive field, so this never returns null.
        return useAsPeripheralName;
    }

    /**
     * @return The set of supported radio types
     */
    public Set<SupportedRadios> getSupportedRadios() {
        // Returns the builder's own set, not a copy.
        return supportedRadios;
    }

    /**
     * @return The set of supported security modes
     */
    public Set<SecurityMode> getSecurityModesSupported() {
        return securityModesSupported;
    }

    /**
     * The device's product index
     * @return product index as byte[]
     */
    public byte[] getProductIndex() {
        // Returns the stored array itself; the add method cloned it on the way in, but this getter
        // does not clone again.
        return productIndex;
    }

   /**
     * The device's device capability index
     * @return index as byte[]
     */
    public byte[] getDeviceCapabilityIndex() {
        return deviceCapabilityIndex;
    }

    /**
     * @return advertising timeout in milliseconds
     */
    public long getAdvertisingTimeout() {
        return advertisingTimeout;
    }

    /**
     * @return requested provisioning timeout in milliseconds
     */
    public long getProvisioningTimeout() {
        return provisioningTimeout;
    }

    /**
     * @return requested BLE advertising mode
     */
    public int getBleAdvertiseMode() {
        return bleAdvertiseMode;
    }

    /**
     * @return requested BLE advertising tx power level
     */
    public int getBleAdvertiseTxPower() {
        return bleAdvertiseTxPower;
    }

    /**
     * @return configured device details
     */
    public DeviceDetails getDeviceDetails() {
        return deviceDetails;
    }

    /**
     * @return Client name set by the client, can be NULL
     */
    public String getClientName() {
        // Only a non-empty name passed to addClientName is stored, so this is either null or
        // non-empty.
        return clientName;
    }

    /**
     * @return The ProvisioningSessionOptions constructed from this builder
     */
    public ProvisioningSessionOptions build()
            throws IllegalArgumentException {
        // Checks run in this order and the first failure throws, so a builder missing several
        // fields reports only the first of them.
        if (this.deviceName == null) {
            throw new IllegalArgumentException("Device name must be set.");
        }

        // At least one radio must have been added through addSupportedRadio, which already rejects
        // null and UNKNOWN.
        if (this.supportedRadios.isEmpty()) {
            throw new IllegalArgumentException("Supported radio list cannot be empty.");
        }

        if (this.productIndex == null) {
            throw new IllegalArgumentException("Product index must be set.");
        }

        if (this.deviceCapabilityIndex == null) {
            throw new IllegalArgumentException("Device Capability index must be set.");
        }

        return new ProvisioningSessionOptions(this);
    }

    /**
     * Set status of Insecure mode provisioning support
     * @param insecureModeSupported True (Supported), False (NotSupported)
     * @return This builder
     */
    public ProvisioningSessionOptionsBuilder
    addInsecureModeSupported(boolean insecureModeSupported) {
        this.insecureModeSupported = insecureModeSupported;
        return this;
    }

    /**
     * Sets the device name. Must be set.
     * @param deviceName Non-null, non-empty device name
     * @return This builder
     * @throws IllegalArgumentException if deviceName is null or empty
     */
    public ProvisioningSessionOptionsBuilder
    addDeviceName(String deviceName)
            throws IllegalArgumentException {
        if (deviceName == null) {
            throw new IllegalArgumentException("deviceName cannot be null.");
        }

        // Only the zero-length string is rejected; a name of spaces passes.
        if (deviceName.length() == 0) {
            throw new IllegalArgumentException("deviceName cannot be empty.");
        }

        this.deviceName = deviceName;

        return this;
    }

    /**
     * Sets whether the Device SDK library should use deviceName as the peripheral name of the
     * device when advertising. This field is false by default
     * @param useAsPeripheralName true if the library should set the bluetooth adapter
     *                            peripheral name
     * @return This builder
     */
    public ProvisioningSessionOptionsBuilder
    addUseAsPeripheralName(Boolean useAsPeripheralName) {
        // Unboxing a null Boolean here throws NullPointerException.
        this.useAsPeripheralName = useAsPeripheralName;
        return this;
    }

    /**
     * Add another radio interface type to the list of supported radios. At least one must be added
     * in order for the device to be provisionable.
     * @param radio New radio interface type to add to the set.
     * @throws IllegalArgumentException if radio is null or UNKNOWN.
     * @return This builder
     */
    public ProvisioningSessionOptionsBuilder
    addSupportedRadio(SupportedRadios radio)
            throws IllegalArgumentException {
        if (radio == null){
            throw new IllegalArgumentException("radio cannot be null.");
        }

        // UNKNOWN is refused so that the set holds only concrete radio types.
        if (SupportedRadios.UNKNOWN.equals(radio)) {
            throw new IllegalArgumentException("radio cannot be UNKNOWN.");
        }

        this.supportedRadios.add(radio);

        return this;
    }

    /**
     * @param productIndex the device's 4 byte product index
     * @return This builder
     */
    public ProvisioningSessionOptionsBuilder
    addProductIndex(byte[] productIndex)
            throws IllegalArgumentException {
        if (productIndex == null) {
            throw new IllegalArgumentException("productIndex cannot be null.");
        }

        // Length must be exactly 4; for example, a 3- or 5-byte array throws.
        if (productIndex.length != 4) {
            throw new IllegalArgumentException("productIndex must be exactly four bytes.");
        }

        // Cloned so that later writes to the caller's array do not change the stored index.
        this.productIndex = productIndex.clone();
        return this;
    }

      /**
     * @param deviceCapabilityIndex 2 byte device capability index
     * @return This builder
     */
    public ProvisioningSessionOptionsBuilder
    addDeviceCapabilityIndex(byte[] deviceCapabilityIndex)
            throws IllegalArgumentException {
        if (deviceCapabilityIndex == null) {
            throw new IllegalArgumentException("deviceCapabilityIndex cannot be null.");
        }

        // Length must be exactly 2 bytes.
        if (deviceCapabilityIndex.length != 2) {
            throw new IllegalArgumentException("deviceCapabilityIndex must be exactly two bytes.");
        }

        // Cloned for the same reason as productIndex.
        this.deviceCapabilityIndex = deviceCapabilityIndex.clone();
        return this;
    }

    /**
     * Sets the advertising timeout. The minimum value for this timeout is 0 minutes. The maximum
     * value for this timeout is 7 days.
     * @param advertisingTimeout Length of time to advertise for a provisioning client.
     * @param units Units of time that the advertisingTimeout should be interpreted as.
     * @return This builder
     * @throws IllegalArgumentException if the advertisingTimeout is less than the minimum
     * or above the maximum.
     */
    public ProvisioningSessionOptionsBuilder
    addAdvertisingTimeout(long advertisingTimeout, TimeUnit units)
            throws IllegalArgumentException {
        // TimeUnit.toMillis saturates at Long.MAX_VALUE or Long.MIN_VALUE on overflow, so huge
        // inputs land outside the range and are rejected instead of wrapping. Example: 2 DAYS
        // gives 172,800,000 ms, which is accepted.
        long advertisingTimeoutInMillis = units.toMillis(advertisingTimeout);

        // A negative timeout converts to negative millis and fails here; zero passes.
        if(advertisingTimeoutInMillis < MIN_ADVERTISING_TIMEOUT_MILLISECONDS) {
            throw new IllegalArgumentException("Advertising timeout is too short.");
        }

        if(advertisingTimeoutInMillis > MAX_ADVERTISING_TIMEOUT_MILLISECONDS) {
            throw new IllegalArgumentException("Advertising timeout is too long.");
        }

        // The value is always stored in milliseconds, whatever unit the caller used.
        this.advertisingTimeout = advertisingTimeoutInMillis;
        return this;
    }

    /**
     * Sets the provisioning timeout, the length of time a provisioning client is allowed to
     * provision the device.
     * @param provisioningTimeout Length of time a provisioning client is allowed to provision
     *                            the Device SDK.
     * @param units Units of time that the provisioningTimeout should be interpreted as.
     * @return This builder
     * @throws IllegalArgumentException if provisioningTimeout is less than a minute or greater than
     * 30 minutes
     */
    public ProvisioningSessionOptionsBuilder
    addProvisioningTimeout(long provisioningTimeout, TimeUnit units)
            throws IllegalArgumentException {
        // Example: 45 SECONDS gives 45,000 ms and is too short; 2 HOURS gives 7,200,000 ms and is
        // too long; 10 MINUTES gives 600,000 ms and is accepted.
        long provisioningTimeoutInMillis = units.toMillis(provisioningTimeout);
        if (provisioningTimeoutInMillis < MIN_PROVISIONING_TIMEOUT_MILLISECONDS) {
            throw new IllegalArgumentException("Provisioning timeout is too short.");
        }

        if (provisioningTimeoutInMillis > MAX_PROVISIONING_TIMEOUT_MILLISECONDS) {
            throw new IllegalArgumentException("Provisioning timeout is too long.");
        }

        this.provisioningTimeout = provisioningTimeoutInMillis;
        return this;
    }

    /**
     * Allows the caller to specify which BLE advertise mode to use when advertising for a
     * provisioning client.
     * @param bleAdvertiseMode One of the advertise modes from the
     *                      {@link android.bluetooth.le.AdvertiseSettings} class:
     * {@link AdvertiseSettings#ADVERTISE_MODE_BALANCED},
     * {@link AdvertiseSettings#ADVERTISE_MODE_LOW_LATENCY},
     * {@link AdvertiseSettings#ADVERTISE_MODE_LOW_POWER}
     * @return This builder
     * @throws IllegalArgumentException if bleAdvertiseMode is not one of the enumerated values
     * above.
     */
    public ProvisioningSessionOptionsBuilder
    addBleAdvertiseMode(int bleAdvertiseMode) {
        // Only the three listed modes are accepted; any other int throws and leaves the current
        // mode unchanged.
        if (bleAdvertiseMode != AdvertiseSettings.ADVERTISE_MODE_BALANCED &&
                bleAdvertiseMode != AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY &&
                bleAdvertiseMode != AdvertiseSettings.ADVERTISE_MODE_LOW_POWER) {
            throw new IllegalArgumentException("Unsupported BLE advertise mode specified.");
        }

        this.bleAdvertiseMode = bleAdvertiseMode;

        return this;
    }

    /**
     * Allows the caller to specify which BLE Tx power mode to use when advertising for a
     * provisioning client.
     * @param bleAdvertiseTxPower One of the advertise modes from the
     *                      {@link android.bluetooth.le.AdvertiseSettings} class:
     * {@link AdvertiseSettings#ADVERTISE_TX_POWER_HIGH},
     * {@link AdvertiseSettings#ADVERTISE_TX_POWER_LOW},
     * {@link AdvertiseSettings#ADVERTISE_TX_POWER_MEDIUM},
     * {@link AdvertiseSettings#ADVERTISE_TX_POWER_ULTRA_LOW}
     * @return This builder
     * @throws IllegalArgumentException if bleAdvertiseTxPower is not one of the enumerated values
     * above.
     */
    public ProvisioningSessionOptionsBuilder
    addBleAdvertiseTxPower(int bleAdvertiseTxPower) {
        // Only the four listed power levels are accepted; any other int throws and leaves the
        // current level unchanged.
        if (bleAdvertiseTxPower != AdvertiseSettings.ADVERTISE_TX_POWER_HIGH &&
                bleAdvertiseTxPower != AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM &&
                bleAdvertiseTxPower != AdvertiseSettings.ADVERTISE_TX_POWER_LOW &&
                bleAdvertiseTxPower != AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW) {
            throw new IllegalArgumentException("Unsupported BLE power Tx power specified.");
        }

        this.bleAdvertiseTxPower = bleAdvertiseTxPower;

        return this;
    }

    public enum SecurityMode implements Parcelable {
        /**
         * The int values 1, 2 and 4 are what writeToParcel writes and fromInt reads back; change
         * them together or parceled values will not round-trip.
         */
        UNAUTHENTICATED_ECDHE(1), AUTHENTICATED_ECDHE(2), JPAKE(4);

        private int securityMode;

        SecurityMode(int mode) {
            this.securityMode = mode;
        }

        protected int getByteValue() {
            return securityMode;
        }

        /**
         * Reads exactly the single int that writeToParcel writes.
         */
        public static final Parcelable.Creator CREATOR
                = new Parcelable.Creator() {
            @Override
            public SecurityMode createFromParcel(Parcel in) {
                return SecurityMode.fromInt(in.readInt());
            }

            @Override
            public SecurityMode[] newArray(int size) {
                return new SecurityMode[size];
            }
        };

        /**
         * Any value other than 1, 2 or 4, including one read from a parcel, throws
         * IllegalArgumentException.
         */
        public static SecurityMode fromInt(int mode) {
            switch (mode) {
                case 1:
                    return UNAUTHENTICATED_ECDHE;
                case 2:
                    return AUTHENTICATED_ECDHE;
                case 4:
                    return JPAKE;
            }
            throw new IllegalArgumentException("Illegal value passed for SecurityMode");
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(securityMode);
        }
    }

        /**
         * Sets the supported security modes.
         * @param securityModesSupported Set of supported security modes
         * @return This builder
         */
        public ProvisioningSessionOptionsBuilder addSecurityModesSupported(Set<SecurityMode>
                                                                                   securityModesSupported) {
            // Keeps the caller's set by reference with no copy or null check; SecureSessionManager
            // iterates it when a session starts.
            this.securityModesSupported = securityModesSupported;
            return this;
        }

    /**
     * Sets the Device Details
     * @param deviceDetails DeviceDetails Object
     * @return This builder
     * @throws IllegalArgumentException if deviceDetails is null
     */
    public ProvisioningSessionOptionsBuilder addDeviceDetails(DeviceDetails deviceDetails)
    {
        if (deviceDetails == null) {
            throw new IllegalArgumentException("DeviceDetails cannot be null");
        }

        // A new DeviceDetails is built from the passed fields, but the last argument is always this
        // SDK's version, never taken from the passed object.
        this.deviceDetails = new DeviceDetails(deviceDetails.getManufacturer(),
                                               deviceDetails.getDeviceModelNumber(),
                                               deviceDetails.getDeviceSerialNumber(),
                                               deviceDetails.getDeviceHardwareRevision(),
                                               deviceDetails.getDeviceFirmwareRevision(),
                                               deviceDetails.getDeviceCapabilitiesMap(),
                                               deviceDetails.getLastConnectionWifiDetails(),
                                                BuildConfig.BrazilFullMajorVersion);

        return this;
    }

    public ProvisioningSessionOptionsBuilder addClientName(String clientName) {
        // A null or empty name does not clear one stored earlier; only a warning is logged.
        if (clientName == null || "".equals(clientName)) {
            WJLog.w(TAG,"Client name is not set. FFS will use package name to record metrics.");
        } else {
            WJLog.d(TAG,"Client name is set by the client. Client Name =  " + clientName);
            this.clientName = clientName;
        }

        return this;
    }
}
