/*
 * Immutable holder for what a provisioner sends to start an authenticated exchange: its ephemeral
 * public key and a signature. Both byte arrays are stored and returned by reference, never copied,
 * so callers must not change them once they have been handed over.
 */
package com.amazon.whisperjoin.common.sharedtypes.cryptography;

/**
 * The provisioner's side of an authenticated ECDHE exchange: its ephemeral public key and the
 * setup service's ECDSA signature over the nonce, the device's key and that key.
 */
public class AuthenticatedEcdheKeyExchangeRequest {
    private final byte[] mDerEncodedProvisionerPublicKey;
    private final byte[] mEcdsaSignature;

    /**
     * @param derEncodedProvisionerPublicKey the provisioner's ephemeral EC key as X.509 DER
     * @param ecdsaSignature the setup service's DER signature
     */
    public AuthenticatedEcdheKeyExchangeRequest(byte[] derEncodedProvisionerPublicKey, byte[] ecdsaSignature) {
        mDerEncodedProvisionerPublicKey = derEncodedProvisionerPublicKey;
        mEcdsaSignature = ecdsaSignature;
    }

    public byte[] getDerEncodedProvisionerPublicKey() {
        return mDerEncodedProvisionerPublicKey;
    }

    public byte[] getEcdsaSignature() {
        return mEcdsaSignature;
    }
}
