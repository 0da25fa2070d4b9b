/*
 * Shared base for ECDHE trust providers, holding the serializer, provisioning data, key utilities
 * and signature verifier. getProvisionablePayload picks the authentication data by the device's
 * DHA version: a PEM leaf certificate for version 2 and up, otherwise the raw public key. It then
 * has the auth provider sign a DER sequence of both ECDHE public keys and serializes the data with
 * the signature. Subclasses must assign mProvisionableAuthProvider before calling it. The
 * certificate decision is cached per instance in two fields.
 */
package com.amazon.whisperjoin.provisionableSDK.assistants.crypto;

import android.os.RemoteException;

import com.amazon.whispercloak.KeyUtils;
import com.amazon.whispercloak.signature.SignatureVerifier;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.ProvisionableDeviceAuthenticationData;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.TrustProvider;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableAuthProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.spongycastle.asn1.DERSequenceGenerator;

/**
 * Base implementation class for an ECDHE trust providers used in WhisperJoin
 */
abstract class BaseEcdheTrustProvider implements TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> {

    private static final String TAG = BaseEcdheTrustProvider.class.getName();

    /**
     * Minimum DHA version at which the certificate chain is tried instead of the plain public key.
     */
    protected static final int DHA_V2_VERSION_NUMBER = 2;

    KeyUtils mKeyUtils;
    SignatureVerifier mSignatureVerifier;
    protected final Serializer mSerializer;

    protected AuthenticatedProvisioningData mAuthenticatedProvisioningData;
    /**
     * Not set by the constructor; a subclass assigns it before any payload or signature method
     * runs.
     */
    ProvisionableAuthProvider mProvisionableAuthProvider;

    /**
     * Cache for shouldUseDHAv2CertificateChain; the subclass's initialize does not reset these, so
     * the decision lasts for the instance's lifetime.
     */
    boolean mDhaMaterialEvaluated = false;
    String mPemLeafCertificate = null;

    /**
     * Constructor
     * @param serializer the serializer to use in command and payload processing.
     * @param provisioningData the authentication data used in the ECDHE key exchange
     */
    BaseEcdheTrustProvider(Serializer serializer, AuthenticatedProvisioningData provisioningData) {
        mSerializer = serializer;
        mAuthenticatedProvisioningData = provisioningData;
        mKeyUtils = new KeyUtils();
        mSignatureVerifier = new SignatureVerifier();
    }

    /**
     * Constructs a ProvisionableDeviceAuthenticationData object, signs it,
     * then serializes it producing the message payload for the secure channel.
     *
     * @param provisionerPublicKey the public key of the provisioner
     * @param devicePublicKey the public key of the device
     * @return serialized ProvisionableDeviceAuthenticationData as a byte array
     */
    byte[] getProvisionablePayload(PublicKey provisionerPublicKey, PublicKey devicePublicKey) throws RemoteException {

        List<byte[]> authenticationData;
        // For example, DHA version 2 with a readable chain sends the leaf certificate's PEM text
        // as UTF-8 bytes; version 1 sends the encoded public key. Either way the list holds one
        // element.
        if (shouldUseDHAv2CertificateChain()) {
            WJLog.d(TAG, "Using certificate chain for device authentication data.");
            authenticationData = Collections.singletonList(mPemLeafCertificate.getBytes(StandardCharsets.UTF_8));
        } else {
            WJLog.d(TAG, "Using public key for device authentication data.");
            authenticationData = Collections.singletonList(mProvisionableAuthProvider.getPublicKeyEncoded());
        }

        // The signed message covers both ECDHE public keys, tying the device signature to this
        // exchange.
        final byte[] signatureMessage = getProvisionableSignatureMessage(provisionerPublicKey, devicePublicKey);
        final byte[] deviceSignature = getSignature(signatureMessage);
        final ProvisionableDeviceAuthenticationData provisionableDeviceAuthenticationData =
                new ProvisionableDeviceAuthenticationData(authenticationData, deviceSignature);

        return mSerializer.serialize(provisionableDeviceAuthenticationData);
    }

    /**
     * Parses the auth provider's PEM chain, selects the leaf and re-encodes it as PEM; a
     * RemoteException becomes a RuntimeException, which shouldUseDHAv2CertificateChain catches to
     * fall back to the public key.
     */
    private String getLeafCertificateFromCertificateChain() {
        try {
            WJLog.d(TAG, "Getting leaf Cert from Chain.");
            final String certificateChain = mProvisionableAuthProvider.getPemCertificateChain();
            final List<X509Certificate> certificateChainList = mKeyUtils.getX509CertificateChainFromPemString(certificateChain);
            final X509Certificate leafCertificate = mKeyUtils.getLeafCertificate(certificateChainList);
            return mKeyUtils.getPemEncodedX509Certificate(leafCertificate);
        } catch (RemoteException e) {
            WJLog.e(TAG, String.format(Locale.ENGLISH,"Could not generate ProvisionableDeviceAuthenticationData: <%s>", e.getMessage()));
            throw new RuntimeException("Could not generate ProvisionableDeviceAuthenticationData", e);
        }
    }

    private byte[] getSignature(byte[] signatureMessage) {
        try {
            // A RemoteException is rethrown unchecked, so it escapes handleRequest's catch list
            // instead of becoming a failure code.
            return mProvisionableAuthProvider.sign(signatureMessage);
        } catch (RemoteException e) {
            WJLog.e(TAG, String.format(Locale.ENGLISH, "Could not generate ProvisionableDeviceAuthenticationData: <%s>", e.getMessage()));
            throw new RuntimeException("Could not generate ProvisionableDeviceAuthenticationData", e);
        }
    }

    /**
     * Used to construct the DER encoded signature message to be signed by the
     * {@link ProvisionableAuthProvider}
     * @param provisionerPublicKey the public key of the provisioner
     * @param devicePublicKey the public key of the device
     * @return the signature message to be signed
     */
    byte[] getProvisionableSignatureMessage(PublicKey provisionerPublicKey, PublicKey devicePublicKey) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();){
            DERSequenceGenerator sequence = new DERSequenceGenerator(outputStream);
            sequence.addObject(mKeyUtils.getDerPublicKeyInfo(provisionerPublicKey));
            sequence.addObject(mKeyUtils.getDerPublicKeyInfo(devicePublicKey));

            sequence.close();
            return outputStream.toByteArray();
        } catch (IOException e) {
            WJLog.e(TAG, String.format(Locale.ENGLISH,"Could not generate ProvisionableDeviceAuthenticationData: <%s>", e.getMessage()));
            throw new RuntimeException("Could not generate ProvisionableDeviceAuthenticationData", e);
        }
    }

    /**
     * Trace: on the first call with version 3 and a readable chain, the leaf is stored and true is
     * returned; later calls return true because the stored PEM is not blank. If the leaf lookup
     * throws, the result is false now and later, because nothing was stored. If getDHAVersion
     * throws, nothing is cached and the next call tries again.
     */
    protected boolean shouldUseDHAv2CertificateChain() throws RemoteException {
        // Cache the status for the lifetime of the trust provider.
        if (!mDhaMaterialEvaluated) {
            if (mProvisionableAuthProvider.getDHAVersion() >= DHA_V2_VERSION_NUMBER) {
                try {
                    mPemLeafCertificate = getLeafCertificateFromCertificateChain();
                } catch (RuntimeException rse) {
                    WJLog.w(TAG, "DHAv2 or higher device, but still not using DHA certificate.", rse);
                    return false;
                } finally {
                    // Runs on both the success and the fallback path, so a failed certificate
                    // lookup is not retried.
                    mDhaMaterialEvaluated = true;
                }
                return true;
            } else {
                mDhaMaterialEvaluated = true;
                return false;
            }
        }
        // The cached answer comes from whether a non-blank leaf certificate was stored.
        return StringUtils.isNotBlank(mPemLeafCertificate);
    }
}
