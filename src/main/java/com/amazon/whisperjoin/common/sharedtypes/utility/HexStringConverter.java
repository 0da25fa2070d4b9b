/*
 * Turns a byte array into hexadecimal text through Guava's base-16 encoding. For example, bytes
 * {0x0A, 0xFF} become "0AFF", and null passes through as null.
 */
package com.amazon.whisperjoin.common.sharedtypes.utility;

import com.google.common.io.BaseEncoding;

/**
 * Writes bytes as a hexadecimal string, two upper-case digits per byte.
 */
public final class HexStringConverter {
    private HexStringConverter() {
    }

    /**
     * @param bytes the bytes; may be null
     * @return the hexadecimal string, or null for null bytes
     */
    public static String byteArrayToString(byte[] bytes) {
        return bytes == null ? null : BaseEncoding.base16().encode(bytes);
    }
}
