/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): an AES-GCM
 * encrypted message as plain fields, so the protocol's serializer can carry it.
 */
package com.amazon.whispercloak;

/** An AES-GCM message: the IV and the ciphertext with its authentication tag appended. */
public class SecureMessage {
    private final byte[] mIv;
    private final byte[] mCipherText;

    public SecureMessage(byte[] iv, byte[] cipherText) {
        mIv = iv;
        mCipherText = cipherText;
    }

    public byte[] getIv() {
        return mIv;
    }

    public byte[] getCipherText() {
        return mCipherText;
    }
}
