/*
 * Checked exception for provisioning failures, built from a message alone or with a wrapped cause.
 */
package com.amazon.whisperjoin.provisionableSDK.exceptions;

/**
 * Signals a provisioning failure.
 */
public class ProvisioningException extends Exception {

    public ProvisioningException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProvisioningException(String message) {
        super(message);
    }
}
