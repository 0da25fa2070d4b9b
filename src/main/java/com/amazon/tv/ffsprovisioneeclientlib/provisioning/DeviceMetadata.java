/*
 * The public key every entry carries is NOT the real setup service's key, which can't be had here:
 * it is the public half of the stand-in server's setup-service signing key, the bytes of
 * standin.StandInServer.getSetupServicePublicKeyDer() (X.509 DER, Base64 below), so that provisioner
 * signatures made by the stand-in verify on this device.
 */
package com.amazon.tv.ffsprovisioneeclientlib.provisioning;

import android.util.Base64;

/**
 * The device types that support Wi-Fi password sync. Each entry gives the device type id as
 * DeviceInfo.getEncryptedDeviceTypeId reports it, the 4-character product name the SDK advertises
 * as the product index, and the DER public key of the setup service that signs provisioners.
 */
public enum DeviceMetadata {
    /**
     * Each constant passes its device type id and product name; all constants share the one
     * setup-service key below.
     */
    TANK("A2LWARUGJLBYEW", "AFTT"),
    SLOANE("A12GXV8XMS007S", "AFTS"),
    STARK("A3HF4YRA2L7XGC", "AFTA"),
    NEEDLE("A2GFL5ZMWNE0PX", "AFTN");

    /**
     * X.509 DER EC P-256 public key of the (stand-in) setup service, Base64.
     */
    private static final String SETUP_SERVICE_PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE0lFFQx1tORRTPVs9UGmVwPplN8QZ"
            + "oviLVwO5yLsqYhBdkLRyxdbyxI2hrMB0kxstqk0FLxSNh0vLkDE8DL0NBA==";

    private final String mDtid;
    /**
     * The constructor checks neither the length nor the characters, so each constant must itself
     * pass exactly four ASCII characters.
     */
    private final String mProductName;

    /**
     * Both values are fixed per constant, so an entry cannot change after the class loads.
     */
    DeviceMetadata(final String dtid, final String productName) {
        mDtid = dtid;
        mProductName = productName;
    }

    public String getDtid() {
        return mDtid;
    }

    /**
     * Exactly 4 ASCII characters: the SDK takes its bytes as the 4-byte product index.
     */
    public String getProductName() {
        return mProductName;
    }

    /**
     * A fresh copy of the setup service's X.509 DER public key on each call.
     */
    public byte[] getPublicKey() {
        // Every constant returns the same bytes, because the key is one shared constant and not
        // one per device type; Base64.decode would throw IllegalArgumentException on a malformed
        // string.
        return Base64.decode(SETUP_SERVICE_PUBLIC_KEY, Base64.DEFAULT);
    }
}
