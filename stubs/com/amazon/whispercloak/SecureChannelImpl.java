/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): ECDH on NIST P-256
 * with the JDK's providers; the AES-256 key is the SHA-256 digest of the shared secret.
 */
package com.amazon.whispercloak;

import com.amazon.whispercloak.error.SecureChannelInitializationError;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** A secure channel with a fresh ephemeral P-256 key pair per instance. */
public class SecureChannelImpl implements SecureChannel {
    private final KeyPair mKeyPair;
    private SecretKey mSymmetricKey;

    public SecureChannelImpl() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            mKeyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("EC P-256 key generation is not available", e);
        }
    }

    @Override
    public void init(byte[] peerDerEncodedPublicKey) throws SecureChannelInitializationError {
        try {
            PublicKey peerKey = new KeyUtils().getPublicKeyFromDerEncodedByteArray(peerDerEncodedPublicKey);
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(mKeyPair.getPrivate());
            agreement.doPhase(peerKey, true);
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
            mSymmetricKey = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new SecureChannelInitializationError("Could not agree a key with the peer's public key", e);
        }
    }

    @Override
    public byte[] getDerEncodedPublicKey() {
        return mKeyPair.getPublic().getEncoded();
    }

    @Override
    public SecretKey getSymmetricKey() {
        return mSymmetricKey;
    }
}
