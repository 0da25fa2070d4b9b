/*
 * Implements EncryptionProvider with an AesGcmCipher and one fixed session key. encrypt turns
 * plaintext into a SecureMessage and serializes it to bytes; decrypt deserializes those bytes back
 * to a SecureMessage and opens it. Both ends must use the same key and a compatible serializer,
 * because decrypt only accepts what encrypt produced. Every failure is reported as one of the two
 * checked exceptions, so callers handle a single type in each direction.
 */
package com.amazon.whisperjoin.common.sharedtypes.cryptography;

import com.amazon.whispercloak.SecureChannel;
import com.amazon.whispercloak.SecureMessage;
import com.amazon.whispercloak.cipher.AesGcmCipher;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.google.common.reflect.TypeToken;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * Encrypts session payloads with AES-GCM under a negotiated key. Each encrypted payload is a
 * serialized {@link SecureMessage}.
 */
public class AesGcmEncryptionProvider implements EncryptionProvider {
    private final AesGcmCipher mCipher;
    private final SecretKey mKey;
    private final Serializer mSerializer;

    /**
     * @param secureChannel an initialized channel; its symmetric key is the session key
     */
    public AesGcmEncryptionProvider(SecureChannel secureChannel, Serializer serializer) {
        // The key is read once, here, so the channel must already hold its negotiated symmetric
        // key. A key the channel returns later does not reach this provider.
        this(new AesGcmCipher(), secureChannel.getSymmetricKey(), serializer);
    }

    public AesGcmEncryptionProvider(AesGcmCipher cipher, SecretKey key, Serializer serializer) {
        mCipher = cipher;
        mKey = key;
        mSerializer = serializer;
    }

    @Override
    public byte[] encrypt(byte[] data) throws EncryptionFailedException {
        try {
            // Only unchecked exceptions are caught here. A failure in either the cipher or the
            // serializer becomes EncryptionFailedException.
            return mSerializer.serialize(mCipher.encrypt(mKey, data));
        } catch (RuntimeException e) {
            throw new EncryptionFailedException("Could not encrypt the payload", e);
        }
    }

    @Override
    public byte[] decrypt(byte[] data) throws DecryptionFailedException {
        final SecureMessage message = mSerializer.deserialize(data, TypeToken.of(SecureMessage.class));
        // A serializer may signal unreadable bytes with null instead of throwing;
        // ProtocolBuffersSerializer does this. This check rejects such input before the cipher is
        // called, and the resulting exception has no cause.
        if (message == null) {
            throw new DecryptionFailedException("The payload is not an encrypted message", null);
        }
        try {
            // Checked security errors and unchecked errors from the cipher are both wrapped, so
            // callers catch only DecryptionFailedException.
            return mCipher.decrypt(mKey, message);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new DecryptionFailedException("Could not decrypt the payload", e);
        }
    }
}
