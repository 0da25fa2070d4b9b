package com.amazon.whisperjoin.provisionableSDK;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.whispercloak.random.SecureRandomProvider;
import com.amazon.whisperjoin.common.sharedtypes.ble.BleConstants;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning.DeviceDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.radios.SupportedRadios;
import com.amazon.whisperjoin.common.sharedtypes.utility.AuthMaterialIndexGenerator;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * This class represents the data used to complete the device side of a provisioning session.  This
 * class must be setup using the {@link ProvisioningSessionOptionsBuilder}.
 * <p>
 * This class implements a Parcelable interface.
 *
 * @see ProvisioningSessionOptionsBuilder
 */
public class ProvisioningSessionOptions implements Parcelable {
    /**
     * Constants - The version byte at the start of our BLE advertisement.
     */
    static final byte SETUP_BLE_ADVERTISEMENT_VERSION = 0x00;
    /**
     * Byte 0 of the service data tells a scanner which layout follows: this value marks the
     * 21-byte distress layout, and the setup version marks the 20-byte layout.
     */
    static final byte DISTRESS_BLE_ADVERTISEMENT_VERSION = 0x01;

    private static final String TAG = ProvisioningSessionOptions.class.getCanonicalName();

    private final String mDeviceName;

    private final Set<SupportedRadios> mSupportedRadios;

    private final Set<ProvisioningSessionOptionsBuilder.SecurityMode> mSecurityModesSupported;

    private final byte[] mProductIndex;

    private final byte[] mDeviceCapabilityIndex;

    private final String mClientName;

    private final long mAdvertisingTimeout;

    private final long mProvisioningTimeout;

    private final int mBleAdvertiseMode;

    private final int mBleAdvertiseTxPower;

    private final boolean mInsecureModeSupported;

    /**
     * Null until setAuthMaterialIndex is called. Building advertisement data before that throws
     * NullPointerException.
     */
    private byte[] mAuthMaterialIndex;

    /**
     * Three random bytes, carried in advertisement bytes 10 to 12.
     */
    private byte[] mNonce;

    /*
        The following relate to distress mode; the details are non-null when isDistressMode() is true.
     */
    private final boolean mUseAsPeripheralName;

    private DeviceDetails mDeviceDetails;

    /**
     * Rebuilds options through the builder from individually read values. The auth material index
     * is not among them, so it is null on the result until set again.
     */
    static ProvisioningSessionOptions createNewOptions(final String deviceName,
                                                       final Boolean useAsPeripheralName,
                                                       final Set<SupportedRadios> supportedRadios,
                                                       final byte[] productIndex,
                                                       final byte[] deviceCapabilityIndex,
                                                       final long advertisingTimeout,
                                                       final TimeUnit advertisingTimeUnit,
                                                       final long provisioningTimeout,
                                                       final TimeUnit provisioningTimeUnit,
                                                       final int bleAdvertiseMode,
                                                       final int bleAdvertiseTxPower,
                                                       final Set<ProvisioningSessionOptionsBuilder.SecurityMode> securityModes,
                                                       final DeviceDetails deviceDetails,
                                                       final String clientName) {
        final ProvisioningSessionOptionsBuilder builder =
                ProvisioningSessionOptions.builder()
                        .addDeviceName(deviceName)
                        .addProductIndex(productIndex)
                        .addDeviceCapabilityIndex(deviceCapabilityIndex)
                        .addAdvertisingTimeout(advertisingTimeout, advertisingTimeUnit)
                        .addProvisioningTimeout(provisioningTimeout, provisioningTimeUnit)
                        .addBleAdvertiseMode(bleAdvertiseMode)
                        .addBleAdvertiseTxPower(bleAdvertiseTxPower)
                        .addSecurityModesSupported(securityModes)
                        .addUseAsPeripheralName(useAsPeripheralName)
                        .addClientName(clientName);
        if (deviceDetails != null) {
            builder.addDeviceDetails(deviceDetails);
        }
        for (SupportedRadios radio : supportedRadios) {
            builder.addSupportedRadio(radio);
        }
        return builder.build();
    }

    /**
     * Used to instantiate an instance of the options builder for this class.
     *
     * @return - A builder for the provisioning options
     */
    public static ProvisioningSessionOptionsBuilder builder() {
        return new ProvisioningSessionOptionsBuilder();
    }

    /**
     * Copies every value from the builder but leaves the auth material index null. It must be set
     * through setAuthMaterialIndex before any advertisement data is built.
     */
    @SuppressWarnings("CopyConstructorMissesField")
    ProvisioningSessionOptions(final ProvisioningSessionOptionsBuilder builder) {
        if (builder == null) {
            throw new IllegalArgumentException("builder cannot be null.");
        }

        this.mInsecureModeSupported = builder.isInsecureModeSupported();
        this.mDeviceName = builder.getDeviceName();
        this.mSupportedRadios = builder.getSupportedRadios();
        this.mProductIndex = builder.getProductIndex();
        this.mDeviceCapabilityIndex = builder.getDeviceCapabilityIndex();
        this.mAdvertisingTimeout = builder.getAdvertisingTimeout();
        this.mProvisioningTimeout = builder.getProvisioningTimeout();
        this.mBleAdvertiseMode = builder.getBleAdvertiseMode();
        this.mBleAdvertiseTxPower = builder.getBleAdvertiseTxPower();
        this.mSecurityModesSupported = builder.getSecurityModesSupported();

        // A fresh nonce is drawn on every construction, so two options objects built from the same
        // builder advertise different nonces.
        mNonce = new byte[3];
        SecureRandomProvider.getInstance().nextBytes(mNonce);

        this.mDeviceDetails = builder.getDeviceDetails();
        this.mClientName = builder.getClientName();
        this.mUseAsPeripheralName = builder.useAsPeripheralName();
    }

    /**
     * Gets if insecure mode is supported in provisioning.
     *
     * @return - true if insecure mode is supported.
     */
    public boolean insecureModeSupported() {
        return mInsecureModeSupported;
    }

    /**
     * Gets the value of 'use as peripheral name' set to this configuration.
     *
     * @return true if 'use as peripheral name' enabled
     */
    public boolean useAsPeripheralName() {
        return mUseAsPeripheralName;
    }

    /**
     * <p>
     * Gets the device name.
     *
     * @return - The device name.
     */
    public String getDeviceName() {
        return mDeviceName;
    }


    /**
     * Gets the authentication material index associated to these session options,
     * which is sent in BLE advertisement.
     *
     * @return - The authentication material index, it is a 9 bytes array.
     */
    public byte[] getAuthMaterialIndex() {
        return mAuthMaterialIndex;
    }

    /**
     * Gets the radios supported during provisioning.
     *
     * @return - The supported radios.
     */
    public Set<SupportedRadios> getSupportedRadios() {
        return Collections.unmodifiableSet(mSupportedRadios);
    }

    /**
     * Gets the device product identifier associated to these options.
     *
     * @return - The product identifier, it is a 4 bytes array.
     */
    public byte[] getProductIndex() {
        // Returns a copy, so callers cannot change the bytes placed in the advertisement.
        return mProductIndex.clone();
    }

    /**
     * Gets the device capability index associated to these options.
     *
     * @return - The device capability index, it is 2 bytes array.
     */
    public byte[] getDeviceCapabilityIndex() {
        return mDeviceCapabilityIndex.clone();
    }


    /**
     * Gets the advertising timeout milliseconds associated to these session options.
     *
     * @return - The advertising timeout in milliseconds.
     */
    public long getAdvertisingTimeoutMilliseconds() {
        return mAdvertisingTimeout;
    }

    /**
     * Gets the provisioning timeout milliseconds associated to these session options.
     *
     * @return - The provisioning timeout in milliseconds.
     */
    public long getProvisioningTimeoutMilliseconds() {
        return mProvisioningTimeout;
    }

    /**
     * Gets the ble advertisement mode.
     *
     * @return - The advertising mode.
     */
    public int getBleAdvertiseMode() {
        return mBleAdvertiseMode;
    }

    /**
     * Gets the ble advertisement power level.
     *
     * @return - The advertisement power level.
     */
    public int getBleAdvertiseTxPower() {
        return mBleAdvertiseTxPower;
    }

    /**
     * Gets the the security modes supported.
     *
     * @return - The security modes.
     */
    public Set<ProvisioningSessionOptionsBuilder.SecurityMode> getSecurityModesSupported() {
        return mSecurityModesSupported;
    }

    /**
     * Get the distress mode related information, it is non-null when distress mode is enabled.
     * Use {@link ProvisioningSessionOptions#isDistressMode} to check
     *
     * @return - The device details.
     */
    public DeviceDetails getDeviceDetails() {
        return mDeviceDetails;
    }

    public String getClientName() {
        return mClientName;
    }

    /**
     * Needs both device details and a recorded last Wi-Fi connection; details alone do not turn
     * distress mode on.
     */
    public boolean isDistressMode() {
        return mDeviceDetails != null && mDeviceDetails.hasLastConnectionWifiDetails();
    }

    /**
     * Null outside distress mode.
     */
    public WifiConnectionDetails getConnectionDetails() {
        if (isDistressMode()) {
            return mDeviceDetails.getLastConnectionWifiDetails();
        }
        return null;
    }

    /**
     * Get the ble advertisement settings.
     *
     * @return - The advertisement settings.
     */
    public AdvertiseSettings getBleAdvertiseSettings() {
        // Connectable, so a scanner can open a connection after seeing the advertisement. Mode and
        // power go straight to the platform builder, which expects its own AdvertiseSettings
        // constants.
        return new AdvertiseSettings.Builder()
                .setConnectable(true)
                .setAdvertiseMode(mBleAdvertiseMode)
                .setTxPowerLevel(mBleAdvertiseTxPower)
                .build();
    }

    /**
     * Get the advertising data
     *
     * @return - The advertising data.
     */
    public AdvertiseData getBleAdvertiseData() {
        // The distress layout replaces the setup layout rather than being sent alongside it.
        if(!isDistressMode()) {
            return buildBleAdvertiseData(getBleAdvertisementRawData_v1());
        } else {
            return buildBleAdvertiseData(getBleDistressAdvertiseDataRaw());
        }
    }

    /**
     * Name and TX power are left out here and sent in the scan response instead, which keeps this
     * advertisement's limited payload for the service data.
     */
    private AdvertiseData buildBleAdvertiseData(final byte[] data) {
        return new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceData(BleConstants.WHISPER_JOIN_PARCEL_UUID, data)
                .build();
    }

    /**
     * Gets the BLE Advertise data
     *
     * @return - The byte array for BLE advertisement
     */
    byte[] getBleAdvertisementRawData_v1() {
        // Setup layout, 20 bytes: [0] version, [1..9] auth material index, [10..12] nonce,
        // [13..16] product index, [17..18] capability index, [19] security mode flags.
        byte[] packageData = new byte[20];
        packageData[0] = SETUP_BLE_ADVERTISEMENT_VERSION;

        setBleAdvertiseDataCommon(packageData);

        return packageData;
    }

    /**
     * Fills bytes 1 to 19, which both layouts share, and leaves byte 0 and any trailing byte to
     * the caller. It needs an auth material index of at least 9 bytes, a nonce of 3, a product
     * index of 4 and a capability index of 2. Shorter arrays throw ArrayIndexOutOfBoundsException.
     */
    private void setBleAdvertiseDataCommon(byte[] packageData) {
        packageData[1] = mAuthMaterialIndex[0];
        packageData[2] = mAuthMaterialIndex[1];
        packageData[3] = mAuthMaterialIndex[2];
        packageData[4] = mAuthMaterialIndex[3];
        packageData[5] = mAuthMaterialIndex[4];
        packageData[6] = mAuthMaterialIndex[5];
        packageData[7] = mAuthMaterialIndex[6];
        packageData[8] = mAuthMaterialIndex[7];
        packageData[9] = mAuthMaterialIndex[8];
        packageData[10] = mNonce[0];
        packageData[11] = mNonce[1];
        packageData[12] = mNonce[2];
        packageData[13] = mProductIndex[0];
        packageData[14] = mProductIndex[1];
        packageData[15] = mProductIndex[2];
        packageData[16] = mProductIndex[3];
        packageData[17] = mDeviceCapabilityIndex[0];
        packageData[18] = mDeviceCapabilityIndex[1];

        // Byte 19 starts at zero in the new array, and each supported mode adds its byte value.
        // Adding gives the same result as OR only while every mode has its own bit; for example,
        // flags 0x01 and 0x04 give 0x05.
        packageData[19] += mSecurityModesSupported.contains(ProvisioningSessionOptionsBuilder.SecurityMode.UNAUTHENTICATED_ECDHE) ? ProvisioningSessionOptionsBuilder.SecurityMode.UNAUTHENTICATED_ECDHE.getByteValue() : 0;
        packageData[19] += mSecurityModesSupported.contains(ProvisioningSessionOptionsBuilder.SecurityMode.AUTHENTICATED_ECDHE) ? ProvisioningSessionOptionsBuilder.SecurityMode.AUTHENTICATED_ECDHE.getByteValue() : 0;
        packageData[19] += mSecurityModesSupported.contains(ProvisioningSessionOptionsBuilder.SecurityMode.JPAKE) ? ProvisioningSessionOptionsBuilder.SecurityMode.JPAKE.getByteValue() : 0;
    }

    byte[] getBleDistressAdvertiseDataRaw() {
        // This layout is one byte longer than the setup layout: byte 20 holds the provisioning
        // error number for the last connection state.
        byte[] packageData = new byte[21];
        packageData[0] = DISTRESS_BLE_ADVERTISEMENT_VERSION;

        setBleAdvertiseDataCommon(packageData);

        // Only reached from the distress branch, where getConnectionDetails is non-null. The cast
        // keeps only the low eight bits of the number, so 300 would become 44.
        final byte data = (byte) WifiConnectionDetails.State
                .getProvisioningError(getConnectionDetails().getConnectionState())
                .getNumber();

        packageData[20] = data;
        return packageData;
    }

    /**
     * Get the ble advertise scan response packet.
     *
     * @return - The device name and power level data.
     */
    public AdvertiseData getBleScanResponsePacket() {
        return getBleScanResponsePacket_v1();
    }

    /**
     * Gets the nonce generated at the instantiation of this class.
     *
     * @return - The nonce, it is a 3 byte array.
     */
    public byte[] getNonce() {
        if (mNonce == null) {
            WJLog.e(TAG, "Could not find nonce. Its value is null");
            return null;
        }
        return mNonce.clone();
    }

    /**
     * Sets the nonce for this provisioning session.  A random number is generated in the constructor
     * for the nonce.
     *
     * @param nonce - The nonce for this class
     */
    void setNonce(byte[] nonce) {
        // Exactly 3 bytes are required to fill advertisement bytes 10 to 12. The copy keeps the
        // caller's later changes out of the packet.
        if (nonce == null) {
            throw new IllegalArgumentException("nonce cannot be null.");
        } else if (nonce.length != 3) {
            throw new IllegalArgumentException("nonce must be exactly 3 bytes.");
        } else {
            this.mNonce = nonce.clone();
        }
    }

    /**
     * Sets the authentication material index to be used.
     *
     * @param authMaterialIndex - A 9 bytes array that contains the index of the authentication material.
     */
    public void setAuthMaterialIndex(byte[] authMaterialIndex) {
        // Nine bytes fill advertisement bytes 1 to 9. A copy is stored, so the caller's array can
        // change afterwards without effect.
        if (authMaterialIndex == null) {
            throw new IllegalArgumentException("authMaterialIndex cannot be null.");
        } else if (authMaterialIndex.length != AuthMaterialIndexGenerator.INDEX_LENGTH) {
            throw new IllegalArgumentException("authMaterialIndex must be exactly nine bytes.");
        } else {
            this.mAuthMaterialIndex = authMaterialIndex.clone();
        }
    }

    /**
     * The scan response carries the device name and TX power that the main advertisement leaves
     * out.
     */
    private AdvertiseData getBleScanResponsePacket_v1() {
        return new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(true)
                .build();
    }

    /**
     * Parcelable implementation details.
     */
    @SuppressWarnings("NullableProblems")
    public static final Parcelable.ClassLoaderCreator<ProvisioningSessionOptions> CREATOR = new Parcelable.ClassLoaderCreator<ProvisioningSessionOptions>() {

        @SuppressWarnings("ConstantConditions")
        @Override
        public ProvisioningSessionOptions createFromParcel(Parcel source) {
            if (source == null) {
                throw new IllegalArgumentException("source cannot be null.");
            }

            // Reads must follow the exact order of writeToParcel; reading one field out of place
            // shifts every field after it.
            final String deviceName = source.readString();
            final Boolean useAsPeripheralName = (source.readByte() != 0);
            final Set<SupportedRadios> supportedRadios = new HashSet<>(source.createTypedArrayList(SupportedRadios.CREATOR));

            // Parcel.readByteArray throws when the written length differs from the array passed
            // in. The product index must therefore have been 4 bytes and the capability index 2
            // bytes when written.
            final byte[] productIndex = new byte[4];
            source.readByteArray(productIndex);

            final byte[] deviceCapabilityIndex = new byte[2];
            source.readByteArray(deviceCapabilityIndex);

            final long advertisingTimeout = source.readLong();
            final long provisioningTimeout = source.readLong();
            final int bleAdvertiseMode = source.readInt();
            final int bleAdvertiseTxPower = source.readInt();
            final Set<ProvisioningSessionOptionsBuilder.SecurityMode> securityModes = new HashSet<>(source.createTypedArrayList(ProvisioningSessionOptionsBuilder.SecurityMode.CREATOR));
            final String clientName = source.readString();
            // A flag byte after the client name tells whether device details follow.
            final DeviceDetails deviceDetails = source.readByte() != 0 ? DeviceDetails.CREATOR.createFromParcel(source) : null;

            return ProvisioningSessionOptions.createNewOptions(
                    deviceName,
                    useAsPeripheralName,
                    supportedRadios,
                    productIndex,
                    deviceCapabilityIndex,
                    advertisingTimeout,
                    TimeUnit.MILLISECONDS,
                    provisioningTimeout,
                    TimeUnit.MILLISECONDS,
                    bleAdvertiseMode,
                    bleAdvertiseTxPower,
                    securityModes,
                    deviceDetails,
                    clientName);
        }

        @Override
        public ProvisioningSessionOptions createFromParcel(final Parcel source, final ClassLoader loader) {
            // The fields are read as in the one-argument variant, which needs no class loader.
            return createFromParcel(source);
        }

        @SuppressWarnings("NullableProblems")
        @Override
        public ProvisioningSessionOptions[] newArray(int size) {
            // Negative sizes are rejected before array creation, which would otherwise throw
            // NegativeArraySizeException.
            if (size < 0) {
                throw new IllegalArgumentException("size cannot be negative.");
            }
            return new ProvisioningSessionOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            throw new IllegalArgumentException("dest cannot be null.");
        }
        // Fields are written in the order CREATOR reads them back. The auth material index, nonce
        // and insecure-mode flag are not written, so a copy read from the parcel does not carry
        // them.
        dest.writeString(this.mDeviceName);
        // Stored as one byte; the reader treats any non-zero byte as true.
        dest.writeByte((byte)(this.mUseAsPeripheralName ? 1 : 0));
        dest.writeTypedList(new ArrayList<>(this.mSupportedRadios));
        dest.writeByteArray(this.mProductIndex);
        dest.writeByteArray(this.mDeviceCapabilityIndex);
        dest.writeLong(this.mAdvertisingTimeout);
        dest.writeLong(this.mProvisioningTimeout);
        dest.writeInt(this.mBleAdvertiseMode);
        dest.writeInt(this.mBleAdvertiseTxPower);
        dest.writeTypedList(new ArrayList<>(this.mSecurityModesSupported));
        dest.writeString(this.mClientName);
        // Device details may be absent outside distress mode; a flag byte says whether they follow.
        dest.writeByte((byte)(this.mDeviceDetails != null ? 1 : 0));
        if (this.mDeviceDetails != null) {
            this.mDeviceDetails.writeToParcel(dest, flags);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mInsecureModeSupported", mInsecureModeSupported)
                .add("mUseAsPeripheralName", mUseAsPeripheralName)
                .add("mDeviceName", mDeviceName)
                .add("mAuthMaterialIndex", mAuthMaterialIndex)
                .add("mProductIndex", mProductIndex)
                .add("mDeviceCapabilityIndex", mDeviceCapabilityIndex)
                .add("mNonce", mNonce)
                .add("mSupportedRadios", mSupportedRadios)
                .add("mAdvertisingTimeout", mAdvertisingTimeout)
                .add("mProvisioningTimeout", mProvisioningTimeout)
                .add("mBleAdvertiseMode", mBleAdvertiseMode)
                .add("mBleAdvertiseTxPower", mBleAdvertiseTxPower)
                .add("mSecurityModesSupported", mSecurityModesSupported)
                .add("mDeviceDetails", mDeviceDetails)
                .add("mClientName", mClientName)
                .toString();
    }
}
