/*
 * Carries the code-based-linking code that a provisioner sends to register the device; the code is
 * set once and only read back.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration;

/**
 * A provisioner's request to register the device with a code-based-linking code.
 */
public class CBLRegistrationRequest {
    private final String mLinkCode;

    public CBLRegistrationRequest(String linkCode) {
        mLinkCode = linkCode;
    }

    public String getLinkCode() {
        return mLinkCode;
    }
}
