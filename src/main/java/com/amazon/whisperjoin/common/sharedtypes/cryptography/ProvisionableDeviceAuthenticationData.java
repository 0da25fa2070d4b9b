/*
 * Holds the device's proof material: a list of byte arrays and one signature. The list and the
 * arrays are kept by reference, so if the caller later changes its list or arrays, this object
 * sees the same changes.
 */
package com.amazon.whisperjoin.common.sharedtypes.cryptography;

import java.util.List;

/**
 * What the device sends, encrypted, to prove its identity during an ECDHE exchange: its
 * authentication material (a PEM leaf certificate or a DER public key) and its signature over
 * both ephemeral keys.
 */
public class ProvisionableDeviceAuthenticationData {
    private final List<byte[]> mAuthenticationData;
    private final byte[] mSignature;

    public ProvisionableDeviceAuthenticationData(List<byte[]> authenticationData, byte[] signature) {
        mAuthenticationData = authenticationData;
        mSignature = signature;
    }

    public List<byte[]> getAuthenticationData() {
        return mAuthenticationData;
    }

    public byte[] getSignature() {
        return mSignature;
    }
}
