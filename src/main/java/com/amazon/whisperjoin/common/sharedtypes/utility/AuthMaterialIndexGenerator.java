/*
 * Hashes the device's encoded public key with SHA-256 and keeps a fixed-length prefix of the
 * digest as the index.
 */
package com.amazon.whisperjoin.common.sharedtypes.utility;

import com.google.common.hash.Hashing;

import java.util.Arrays;

/**
 * Derives the auth material index advertised by the device from its public key, so that a
 * provisioner can tell which key the device will authenticate with.
 */
public final class AuthMaterialIndexGenerator {
    /** The index is always this many bytes long. */
    public static final int INDEX_LENGTH = 9;

    private AuthMaterialIndexGenerator() {
    }

    /**
     * @param encodedPublicKey the encoded public key of the device
     * @return the first {@link #INDEX_LENGTH} bytes of the key's SHA-256 digest
     */
    public static byte[] generate(byte[] encodedPublicKey) {
        // SHA-256 yields 32 bytes and Arrays.copyOf keeps the first 9, so any key maps to a 9-byte
        // index; two keys share an index when their digests share those 9 bytes.
        return Arrays.copyOf(Hashing.sha256().hashBytes(encodedPublicKey).asBytes(), INDEX_LENGTH);
    }
}
