/*
 * Checked exception for network connectivity problems, carrying a message and optionally the
 * underlying cause.
 */
package com.amazon.whisperjoin.provisionableSDK.exceptions;

/**
 * Signals network connectivity problems.
 */
public class NetworkConnectivityException extends Exception {

    public NetworkConnectivityException(String message, Throwable cause) {
        super(message, cause);
    }

    public NetworkConnectivityException(String message) {
        super(message);
    }
}
