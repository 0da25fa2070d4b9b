/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): AES/GCM/NoPadding
 * with the JDK's providers, a fresh random 96-bit IV per message and a 128-bit tag.
 */
package com.amazon.whispercloak.cipher;

import com.amazon.whispercloak.SecureMessage;
import com.amazon.whispercloak.random.SecureRandomProvider;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Encrypts and decrypts {@link SecureMessage}s with AES-GCM. */
public class AesGcmCipher {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH_BYTES = 12;
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * @throws IllegalStateException if the key cannot be used for AES
     */
    public SecureMessage encrypt(SecretKey key, byte[] plainText) {
        byte[] iv = new byte[IV_LENGTH_BYTES];
        SecureRandomProvider.getInstance().nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            return new SecureMessage(iv, cipher.doFinal(plainText));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM encryption failed", e);
        }
    }

    /**
     * @throws GeneralSecurityException on a wrong key or a message changed in transit
     */
    public byte[] decrypt(SecretKey key, SecureMessage message) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, message.getIv()));
        return cipher.doFinal(message.getCipherText());
    }
}
