/*
 * Checked failure thrown by EncryptionProvider.decrypt; its cause may be null.
 */
package com.amazon.whisperjoin.common.sharedtypes.cryptography;

public class DecryptionFailedException extends Exception {
    public DecryptionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
