/*
 * Checked failure thrown by EncryptionProvider.encrypt, wrapping the error that stopped it.
 */
package com.amazon.whisperjoin.common.sharedtypes.cryptography;

public class EncryptionFailedException extends Exception {
    public EncryptionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
