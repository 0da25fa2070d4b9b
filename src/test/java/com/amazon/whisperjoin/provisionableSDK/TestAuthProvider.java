package com.amazon.whisperjoin.provisionableSDK;

import amazon.security.FireOsDha;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The device's signing identity through the FireOsDha stand-in, as the client library gives it,
 * with the set-up barcode's PIN.
 */
class TestAuthProvider extends ProvisionableAuthProvider.Stub {
    private final FireOsDha mDha = FireOsDha.createInstance();
    String mPin;

    @Override
    public byte[] sign(byte[] data) {
        try {
            return mDha.sign(MessageDigest.getInstance("SHA-256").digest(data));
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
