/*
 * Holder for the device's DER public key and an optional encrypted authentication message. Both
 * values are kept by reference, and the message is null when the device sends no authentication
 * data.
 */
package com.amazon.whisperjoin.common.sharedtypes.cryptography;

import com.amazon.whispercloak.SecureMessage;

/**
 * The device's side of an unauthenticated ECDHE exchange: its ephemeral public key and, when it
 * has a certificate, its encrypted {@link ProvisionableDeviceAuthenticationData}.
 */
public class UnauthenticatedEcdheKeyExchangeResponse {
    private final byte[] mDerPublicKey;
    private final SecureMessage mProvisionableSecureMessage;

    /**
     * @param provisionableSecureMessage the encrypted device authentication data, or null
     */
    public UnauthenticatedEcdheKeyExchangeResponse(byte[] derPublicKey, SecureMessage provisionableSecureMessage) {
        mDerPublicKey = derPublicKey;
        mProvisionableSecureMessage = provisionableSecureMessage;
    }

    public byte[] getDerPublicKey() {
        return mDerPublicKey;
    }

    /**
     * May be null, so check it before trying to decrypt or deserialize it.
     */
    public SecureMessage getProvisionableSecureMessage() {
        return mProvisionableSecureMessage;
    }
}
