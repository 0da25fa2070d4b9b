/*
 * Checked exception carrying a message and the underlying cause of a failed initialize call.
 */
package com.amazon.whisperjoin.common.sharedtypes.exceptions;

/** A trust provider could not be made ready for a new provisioner. */
public class TrustProviderInitializationFailedException extends Exception {
    public TrustProviderInitializationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
