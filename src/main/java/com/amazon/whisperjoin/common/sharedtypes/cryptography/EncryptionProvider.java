/*
 * Session cipher contract: bytes produced by encrypt must be accepted by decrypt of the same
 * session.
 */
package com.amazon.whisperjoin.common.sharedtypes.cryptography;

/** Encrypts and decrypts the payloads of a negotiated session. */
public interface EncryptionProvider {
    byte[] encrypt(byte[] data) throws EncryptionFailedException;

    byte[] decrypt(byte[] data) throws DecryptionFailedException;
}
