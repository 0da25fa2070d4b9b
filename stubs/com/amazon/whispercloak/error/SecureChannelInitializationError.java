/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): the error a secure
 * channel raises when it cannot agree a key with the peer's public key.
 */
package com.amazon.whispercloak.error;

/** The peer's public key could not be read or used for the key agreement. */
public class SecureChannelInitializationError extends Exception {
    public SecureChannelInitializationError(String message, Throwable cause) {
        super(message, cause);
    }
}
