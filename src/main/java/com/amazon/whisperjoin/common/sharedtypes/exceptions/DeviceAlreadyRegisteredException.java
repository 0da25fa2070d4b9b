/*
 * Unchecked, so it propagates without a throws clause; it carries only a message.
 */
package com.amazon.whisperjoin.common.sharedtypes.exceptions;

/** The session needs an unregistered device and this one is registered. */
public class DeviceAlreadyRegisteredException extends RuntimeException {
    public DeviceAlreadyRegisteredException(String message) {
        super(message);
    }
}
