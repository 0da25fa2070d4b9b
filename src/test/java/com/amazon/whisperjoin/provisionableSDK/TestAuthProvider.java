package com.amazon.whisperjoin.provisionableSDK;

import amazon.security.FireOsDha;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The device's signing identity through the FireOsDha stand-in, as the client library gives it,
 * with the set-up barcode's PIN; it can be made to sign other bytes than it is given.
 */
class TestAuthProvider extends ProvisionableAuthProvider.Stub {
    private final FireOsDha mDha = FireOsDha.createInstance();
    boolean mSignGarbage;
    String mPin;

    @Override
    public byte[] sign(byte[] data) {
        try {
            byte[] toSign = mSignGarbage ? "other".getBytes(StandardCharsets.UTF_8) : data;
            return mDha.sign(MessageDigest.getInstance("SHA-256").digest(toSign));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] getPublicKeyEncoded() {
        return mDha.getPubKey();
    }

    @Override
    public int getDHAVersion() {
        return mDha.getVersion();
    }

    @Override
    public String getPemCertificateChain() {
        return new String(mDha.getCertificateChain(), StandardCharsets.US_ASCII);
    }

    @Override
    public String getBarcodePin() {
        return mPin;
    }
}
