/*
 * Holds what the device reports about itself and moves it between Android components as a
 * Parcelable. Values come either from the public constructors or, through CREATOR, from a parcel
 * that writeToParcel wrote; the two must keep the same field order, since a parcel carries no
 * field names. The capabilities map and the last Wi-Fi connection may be null, so each is preceded
 * by a 0/1 presence flag. The reading constructor checks that flag before handing off to the
 * nested type's CREATOR.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration.DataMap;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.google.common.base.MoreObjects;

/**
 * What the device tells a provisioner about itself: its make, revisions, capabilities, the state
 * of its last Wi-Fi connection and the provisioning SDK version.
 */
public class DeviceDetails implements Parcelable {
    private final String mManufacturer;
    private final String mDeviceModelNumber;
    private final String mDeviceSerialNumber;
    private final String mDeviceHardwareRevision;
    private final String mDeviceFirmwareRevision;
    private final DataMap mDeviceCapabilitiesMap;
    private final WifiConnectionDetails mLastConnectionWifiDetails;
    private final String mSdkVersion;

    /**
     * Details without an SDK version; the SDK adds its own when given these.
     */
    public DeviceDetails(String manufacturer, String deviceModelNumber, String deviceSerialNumber,
                         String deviceHardwareRevision, String deviceFirmwareRevision,
                         DataMap deviceCapabilitiesMap,
                         WifiConnectionDetails lastConnectionWifiDetails) {
        // Delegates with a null SDK version, which writeString and readString carry through a
        // parcel as null.
        this(manufacturer, deviceModelNumber, deviceSerialNumber, deviceHardwareRevision,
                deviceFirmwareRevision, deviceCapabilitiesMap, lastConnectionWifiDetails, null);
    }

    /**
     * @param lastConnectionWifiDetails the last Wi-Fi connection, or null if there was none
     */
    public DeviceDetails(String manufacturer, String deviceModelNumber, String deviceSerialNumber,
                         String deviceHardwareRevision, String deviceFirmwareRevision,
                         DataMap deviceCapabilitiesMap,
                         WifiConnectionDetails lastConnectionWifiDetails, String sdkVersion) {
        mManufacturer = manufacturer;
        mDeviceModelNumber = deviceModelNumber;
        mDeviceSerialNumber = deviceSerialNumber;
        mDeviceHardwareRevision = deviceHardwareRevision;
        mDeviceFirmwareRevision = deviceFirmwareRevision;
        mDeviceCapabilitiesMap = deviceCapabilitiesMap;
        mLastConnectionWifiDetails = lastConnectionWifiDetails;
        mSdkVersion = sdkVersion;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them: five strings, the flagged
     * capabilities map, the flagged Wi-Fi details, then the SDK version. A flag of 0 gives null
     * without reading anything more, and reading out of order would shift every later field.
     */
    private DeviceDetails(Parcel in) {
        mManufacturer = in.readString();
        mDeviceModelNumber = in.readString();
        mDeviceSerialNumber = in.readString();
        mDeviceHardwareRevision = in.readString();
        mDeviceFirmwareRevision = in.readString();
        mDeviceCapabilitiesMap = in.readInt() != 0 ? DataMap.CREATOR.createFromParcel(in) : null;
        mLastConnectionWifiDetails = in.readInt() != 0
                ? WifiConnectionDetails.CREATOR.createFromParcel(in) : null;
        mSdkVersion = in.readString();
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getDeviceModelNumber() {
        return mDeviceModelNumber;
    }

    public String getDeviceSerialNumber() {
        return mDeviceSerialNumber;
    }

    public String getDeviceHardwareRevision() {
        return mDeviceHardwareRevision;
    }

    public String getDeviceFirmwareRevision() {
        return mDeviceFirmwareRevision;
    }

    public DataMap getDeviceCapabilitiesMap() {
        return mDeviceCapabilitiesMap;
    }

    public WifiConnectionDetails getLastConnectionWifiDetails() {
        return mLastConnectionWifiDetails;
    }

    /**
     * True only when a last Wi-Fi connection was given or read from the parcel;
     * getLastConnectionWifiDetails returns null otherwise, so callers can check this first.
     */
    public boolean hasLastConnectionWifiDetails() {
        return mLastConnectionWifiDetails != null;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mManufacturer);
        dest.writeString(mDeviceModelNumber);
        dest.writeString(mDeviceSerialNumber);
        dest.writeString(mDeviceHardwareRevision);
        dest.writeString(mDeviceFirmwareRevision);
        // The two nested parcelables go through writeNullable so that null values survive the
        // round trip; for example, a null capabilities map is written as the int 0 and read back
        // as null.
        writeNullable(dest, mDeviceCapabilitiesMap, flags);
        writeNullable(dest, mLastConnectionWifiDetails, flags);
        // The SDK version comes last, after the nested objects, to match the reading constructor.
        dest.writeString(mSdkVersion);
    }

    /** Writes 0 for null, else 1 and the value. */
    private static void writeNullable(Parcel dest, Parcelable value, int flags) {
        // The flag must come before the value because the reader decides from it whether a value
        // follows at all.
        dest.writeInt(value == null ? 0 : 1);
        if (value != null) {
            value.writeToParcel(dest, flags);
        }
    }

    public static final Creator<DeviceDetails> CREATOR = new Creator<DeviceDetails>() {
        @Override
        public DeviceDetails createFromParcel(Parcel in) {
            // Builds the object from the parcel through the private reading constructor, which
            // must stay in step with writeToParcel.
            return new DeviceDetails(in);
        }

        @Override
        public DeviceDetails[] newArray(int size) {
            return new DeviceDetails[size];
        }
    };

    @Override
    public String toString() {
        // The serial number is left out of this text; every other field appears, with nested
        // objects shown through their own toString.
        return MoreObjects.toStringHelper(this)
                .add("manufacturer", mManufacturer)
                .add("model", mDeviceModelNumber)
                .add("hardwareRevision", mDeviceHardwareRevision)
                .add("firmwareRevision", mDeviceFirmwareRevision)
                .add("capabilities", mDeviceCapabilitiesMap)
                .add("lastConnection", mLastConnectionWifiDetails)
                .add("sdkVersion", mSdkVersion)
                .toString();
    }
}
