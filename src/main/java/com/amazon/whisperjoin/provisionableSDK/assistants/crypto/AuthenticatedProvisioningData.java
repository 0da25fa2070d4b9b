/*
 * Mutable holder for the device-authentication inputs read by the trust providers: the auth
 * provider, nonce, DSS public key, barcode pin and JPAKE participant id. The setters store the
 * references as given. A JPAKE negotiator is built from the pin and participant id, so both must
 * be set and initializeJPAKESessionKeyNegotiator called before getJPAKESessionKeyNegotiator.
 */
package com.amazon.whisperjoin.provisionableSDK.assistants.crypto;

import com.amazon.whispercloak.jpake.JPAKESessionKeyNegotiator;
import com.amazon.whispercloak.jpake.JPAKESessionKeyNegotiatorImpl;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableAuthProvider;

import org.apache.commons.lang.Validate;

public class AuthenticatedProvisioningData {
    private ProvisionableAuthProvider mProvisionableAuthProvider;
    private byte[] mNonce;
    private byte[] mDerEncodedDSSPublicKey;
    private String mBarcodePin;
    private String mJpakeParticipantId;
    private JPAKESessionKeyNegotiator mSessionKeyNegotiator;

    public ProvisionableAuthProvider getProvisionableAuthProvider() {
        return mProvisionableAuthProvider;
    }

    public void setProvisionableAuthProvider(ProvisionableAuthProvider provisionableAuthProvider) {
        mProvisionableAuthProvider = provisionableAuthProvider;
    }

    public byte[] getNonce() {
        return mNonce;
    }

    public void setNonce(byte[] nonce) {
        mNonce = nonce;
    }

    public byte[] getDerEncodedDSSPublicKey() {
        return mDerEncodedDSSPublicKey;
    }

    public void setDerEncodedDSSPublicKey(byte[] derEncodedDSSPublicKey) {
        mDerEncodedDSSPublicKey = derEncodedDSSPublicKey;
    }

    public String getBarcodePin() {
        return mBarcodePin;
    }

    public void setBarcodePin(String barcodePin) {
        mBarcodePin = barcodePin;
    }

    public String getJpakeParticipantId() {
        return mJpakeParticipantId;
    }

    public void setJpakeParticipantId(String jpakeParticipantId) {
        mJpakeParticipantId = jpakeParticipantId;
    }

    /**
     * Validate.notEmpty throws IllegalArgumentException for a null or empty pin or id; calling
     * this again replaces the negotiator, and later changes to the pin or id do not affect an
     * existing one.
     */
    public void initializeJPAKESessionKeyNegotiator() {
        Validate.notEmpty(mBarcodePin, "Barcode Pin must not be null or empty");
        Validate.notEmpty(mJpakeParticipantId, "JPAKE Participant Id must not be null or empty");

        mSessionKeyNegotiator = new JPAKESessionKeyNegotiatorImpl(mJpakeParticipantId, mBarcodePin);
    }

    public JPAKESessionKeyNegotiator getJPAKESessionKeyNegotiator() {
        // Throws IllegalArgumentException if the negotiator was never initialized.
        Validate.notNull(mSessionKeyNegotiator, "JPAKE Session Key Negotiator must not be null. Initialize it.");
        return mSessionKeyNegotiator;
    }
}
