/*
 * Unchecked, so it propagates without a throws clause; it carries only a message.
 */
package com.amazon.whisperjoin.common.sharedtypes.exceptions;

/** The session needs a registered device and this one is not registered. */
public class DeviceNotRegisteredException extends RuntimeException {
    public DeviceNotRegisteredException(String message) {
        super(message);
    }
}
