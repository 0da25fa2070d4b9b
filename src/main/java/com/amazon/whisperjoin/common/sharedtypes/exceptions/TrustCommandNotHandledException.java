/*
 * Checked wrapper that holds only a cause; its message is taken from the cause's toString.
 */
package com.amazon.whisperjoin.common.sharedtypes.exceptions;

/** A trust provider could not handle a command addressed to it. */
public class TrustCommandNotHandledException extends Exception {
    public TrustCommandNotHandledException(Throwable cause) {
        super(cause);
    }
}
