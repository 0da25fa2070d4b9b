/*
 * Checked, so callers starting a session must handle a disabled radio explicitly.
 */
package com.amazon.whisperjoin.common.sharedtypes.exceptions;

/** A radio the provisioning session needs is switched off. */
public class RadioNotEnabledException extends Exception {
    public RadioNotEnabledException(String message) {
        super(message);
    }
}
