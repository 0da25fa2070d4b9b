/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): one side of an
 * ECDH key agreement that ends in a shared AES key.
 */
package com.amazon.whispercloak;

import com.amazon.whispercloak.error.SecureChannelInitializationError;

import javax.crypto.SecretKey;

/** One side of an ephemeral ECDH key agreement. */
public interface SecureChannel {
    /**
     * Agrees the symmetric key with the peer.
     *
     * @param peerDerEncodedPublicKey the peer's public key as X.509 SubjectPublicKeyInfo DER
     */
    void init(byte[] peerDerEncodedPublicKey) throws SecureChannelInitializationError;

    /** @return this side's ephemeral public key as X.509 SubjectPublicKeyInfo DER */
    byte[] getDerEncodedPublicKey();

    /** @return the AES key agreed by {@link #init(byte[])}, or null before it */
    SecretKey getSymmetricKey();
}
