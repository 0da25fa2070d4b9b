/*
 * Holder for a provisioner's ephemeral public key and an optional signature. Both arrays are
 * stored and returned by reference. A missing signature may be null or empty, and
 * hasEcdsaSignature treats the two cases alike.
 */
package com.amazon.whisperjoin.common.sharedtypes.cryptography;

/**
 * The provisioner's side of an unauthenticated ECDHE exchange: its ephemeral public key and,
 * optionally, the setup service's ECDSA signature over the nonce and that key.
 */
public class UnauthenticatedEcdheKeyExchangeRequest {
    private final byte[] mDerPublicKey;
    private final byte[] mEcdsaSignature;

    /**
     * @param derPublicKey the provisioner's ephemeral EC key as X.509 SubjectPublicKeyInfo DER
     * @param ecdsaSignature the DER signature, or null when the request is not signed
     */
    public UnauthenticatedEcdheKeyExchangeRequest(byte[] derPublicKey, byte[] ecdsaSignature) {
        mDerPublicKey = derPublicKey;
        mEcdsaSignature = ecdsaSignature;
    }

    public byte[] getDerPublicKey() {
        return mDerPublicKey;
    }

    /**
     * An empty array counts as unsigned, exactly like null. Callers should branch on this method
     * rather than null-checking getEcdsaSignature; for example, new byte[0] returns false here
     * even though the getter returns a non-null array.
     */
    public boolean hasEcdsaSignature() {
        return mEcdsaSignature != null && mEcdsaSignature.length > 0;
    }

    public byte[] getEcdsaSignature() {
        return mEcdsaSignature;
    }
}
