/*
 * Immutable pair the device returns in an authenticated exchange: its DER public key and a
 * SecureMessage holding its encrypted authentication data. The array is kept by reference, so
 * callers must not change it after construction.
 */
package com.amazon.whisperjoin.common.sharedtypes.cryptography;

import com.amazon.whispercloak.SecureMessage;

/**
 * The device's side of an authenticated ECDHE exchange: its ephemeral public key and its
 * encrypted {@link ProvisionableDeviceAuthenticationData}.
 */
public class AuthenticatedEcdheKeyExchangeResponse {
    private final byte[] mDerEncodedPublicKey;
    private final SecureMessage mProvisionableSecureMessage;

    public AuthenticatedEcdheKeyExchangeResponse(byte[] derEncodedPublicKey, SecureMessage provisionableSecureMessage) {
        mDerEncodedPublicKey = derEncodedPublicKey;
        mProvisionableSecureMessage = provisionableSecureMessage;
    }

    public byte[] getDerEncodedPublicKey() {
        return mDerEncodedPublicKey;
    }

    public SecureMessage getProvisionableSecureMessage() {
        return mProvisionableSecureMessage;
    }
}
