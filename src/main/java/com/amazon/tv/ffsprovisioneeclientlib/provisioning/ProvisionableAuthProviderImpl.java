/*
 * Supplies device-attestation operations to the provisioning SDK through a binder stub, backed by
 * one FireOsDha instance created with this object. Signing hashes the payload with SHA-256 and
 * signs the digest. Signing and public-key lookup log any exception and return null. The DHA
 * version falls back to 1 below Android N, the barcode PIN is always null, and the certificate
 * chain is decoded with the platform's default charset.
 */
package com.amazon.tv.ffsprovisioneeclientlib.provisioning;

import amazon.security.FireOsDha;

import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclientlib.Utils;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableAuthProvider;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class ProvisionableAuthProviderImpl extends ProvisionableAuthProvider.Stub {
    private final static String TAG = Utils.getSafeTag(ProvisionableAuthProviderImpl.class.getSimpleName());
    private final FireOsDha mFireOsDha = FireOsDha.createInstance();

    @Override
    public byte[] sign(final byte[] bytes) throws RemoteException {
        byte[] signedBytes = null;

        try {
            //DHA works with the hash of the message
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The hash has a fixed 32-byte length whatever the payload size, and it is this
            // digest, not the raw bytes, that gets signed.
            byte[] digest = md.digest(bytes);
            signedBytes = mFireOsDha.sign(digest);
        } catch (final Exception e) {
            Log.e(TAG, "Unable to the sign the payload.", e);
        }

        return signedBytes;
    }

    @Override
    public byte[] getPublicKeyEncoded() throws RemoteException {
        byte[] publicKey = null;
        try {
            publicKey = mFireOsDha.getPubKey();
        } catch (final Exception e) {
            Log.e(TAG, "Unable to retrieve DHA Public key for the device.", e);
        }

        return publicKey;
    }

    @Override
    public int getDHAVersion() throws RemoteException {
        // Older platform versions report DHA version 1
        int dhaVersion = 1;

        // Below Android N the DHA object is not asked for a version at all, and the reported value
        // stays 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dhaVersion = mFireOsDha.getVersion();
        }

        Log.i(TAG, "DHA version = " + dhaVersion);

        return dhaVersion;
    }

    @Override
    public String getBarcodePin() throws RemoteException {
        // We aren't using Barcode Pin, so just return null
        return null;
    }

    @Override
    public String getPemCertificateChain() throws RemoteException {
        Charset defaultCharset = Charset.defaultCharset();
        byte[] certificateChain = mFireOsDha.getCertificateChain();

        // No exception handling here, unlike sign and getPublicKeyEncoded, so any failure from
        // getCertificateChain reaches the binder caller.
        return new String(certificateChain, defaultCharset);
    }
}
