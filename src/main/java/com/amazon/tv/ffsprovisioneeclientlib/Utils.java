package com.amazon.tv.ffsprovisioneeclientlib;

import android.util.Log;

import com.amazon.tv.config.DeviceInfo;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.DeviceMetadata;

import java.nio.charset.Charset;

import lombok.NonNull;

public final class Utils {

    private static final String TAG = getSafeTag(Utils.class.getSimpleName());

    /**
     * Not instantiable.
     */
    private Utils() {
        // Also stops instantiation through reflection.
        throw new AssertionError();
    }

    public static String getSafeTag(@NonNull final String tagName) {
        if (tagName == null) {
            throw new NullPointerException("tagName");
        }
        // The tag is "FFSC-" plus the name, cut to 23 characters. "StartPasswordSyncService" gives
        // 29 characters, trimmed to "FFSC-StartPasswordSyncS".
        final String tag = "FFSC-" + tagName;
        //Android has 23 character limit for Log.tag
        if(tag.length() > 23){
            return tag.substring(0, 23);
        } else {
            return tag;
        }
    }

    /**
     * Fetches product_index information from deviceInfo using the DTID
     *
     * @param deviceInfo {@link DeviceInfo} object containing device information
     * @return product index as a byte array
     */

    @NonNull
    public static byte[] getProductIndex(@NonNull final DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            throw new NullPointerException("deviceInfo");
        }

        // The first DeviceMetadata entry whose DTID equals the device's encrypted type ID wins.
        final String encryptedDtid = deviceInfo.getEncryptedDeviceTypeId();

        for (DeviceMetadata metadata : DeviceMetadata.values()) {
            if (metadata.getDtid().equals(encryptedDtid)) {
                // Encoded with the platform default charset, so the bytes can differ between
                // platforms with different defaults.
                return metadata.getProductName().getBytes(Charset.defaultCharset());
            }
        }

        Log.w(TAG, "getProductIndex: Unsupported device type");
        // An unsupported device yields a zero-length array, never null.
        return "".getBytes(Charset.defaultCharset());
    }

    /**
     * Returns true if FFS is supported, otherwise false.
     *
     * @param deviceInfo {@link DeviceInfo} object containing device information
     * @return true if FFS is supported otherwise false
     */
    public static boolean isFFSSupported(@NonNull final DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            throw new NullPointerException("deviceInfo");
        }

        // Same match as getProductIndex, so this returns true exactly when getProductIndex finds
        // an entry.
        final String dtid = deviceInfo.getEncryptedDeviceTypeId();

        for (DeviceMetadata ffsDevice : DeviceMetadata.values()) {
            if (ffsDevice.getDtid().equals(dtid)) {
                return true;
            }
        }

        Log.w(TAG, "FFS unsupported device");
        return false;
    }
}
