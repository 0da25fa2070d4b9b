/*
 * Performs the provisionable side of an unauthenticated ECDHE key exchange for a single command
 * type. handleRequest deserializes the peer's DER public key and opens a SecureChannel with it. If
 * the request is signed, it verifies an ECDSA signature over a DER sequence of the stored nonce
 * and the peer key, using the DSS public key. It then replies with this side's DER public key,
 * plus an AES-GCM-encrypted payload when the v2 certificate chain applies. Success stores an
 * encryption provider over the channel, and that alone marks negotiation complete.
 */
package com.amazon.whisperjoin.provisionableSDK.assistants.crypto;

import android.os.RemoteException;

import com.amazon.whispercloak.SecureChannel;
import com.amazon.whispercloak.SecureChannelImpl;
import com.amazon.whispercloak.SecureMessage;
import com.amazon.whispercloak.cipher.AesGcmCipher;
import com.amazon.whispercloak.error.SecureChannelInitializationError;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommands;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.AesGcmEncryptionProvider;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.EncryptionProvider;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.UnauthenticatedEcdheKeyExchangeRequest;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.UnauthenticatedEcdheKeyExchangeResponse;
import com.amazon.whisperjoin.common.sharedtypes.exceptions.TrustCommandNotHandledException;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.google.common.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;

import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequenceGenerator;

public class UnauthenticatedEcdheTrustProvider extends BaseEcdheTrustProvider {
    private static final String TAG = UnauthenticatedEcdheTrustProvider.class.getName();
    /**
     * Used only to encrypt the v2 provisionable payload; session traffic goes through the provider
     * built on the secure channel.
     */
    private final AesGcmCipher mAesGcmCipher;
    /**
     * Non-null exactly when a key exchange has succeeded; it doubles as the completion flag.
     */
    private EncryptionProvider mEncryptionProvider;

    public UnauthenticatedEcdheTrustProvider(final Serializer serializer,
                                             final AuthenticatedProvisioningData authenticatedProvisioningData,
                                             AesGcmCipher aesGcmCipher) {
        super(serializer, authenticatedProvisioningData);
        mAesGcmCipher = aesGcmCipher;
        // Called here so a new instance starts with no encryption provider.
        initialize();
    }

    @Override
    public void initialize() {
        mEncryptionProvider = null;
    }

    @Override
    public ProvisioningCommandResponse handleRequest(ProvisioningCommand command)
            throws TrustCommandNotHandledException {
        // A new channel is created for every command; the package-level overload lets a channel be
        // supplied from outside.
        return handleRequest(command, new SecureChannelImpl());
    }

    ProvisioningCommandResponse handleRequest(ProvisioningCommand command, SecureChannel secureChannel)
            throws TrustCommandNotHandledException {
        if (ProvisioningCommands.UNAUTHENTICATED_ECDHE_COMMAND_UUID.equals(command.getIdentifier())) {
            // Read before parsing but only used when the request carries a signature.
            byte[] dssPublicKey = mAuthenticatedProvisioningData.getDerEncodedDSSPublicKey();
            mProvisionableAuthProvider = mAuthenticatedProvisioningData.getProvisionableAuthProvider();

            UnauthenticatedEcdheKeyExchangeRequest unauthenticatedEcdheKeyExchangeRequest;
            try {
                // Only channel initialization errors are wrapped and thrown. Later failures are
                // reported as status responses instead.
                unauthenticatedEcdheKeyExchangeRequest = mSerializer.deserialize(
                        command.getData(), TypeToken.of(UnauthenticatedEcdheKeyExchangeRequest.class));
                secureChannel.init(unauthenticatedEcdheKeyExchangeRequest.getDerPublicKey());
            } catch (SecureChannelInitializationError e) {
                throw new TrustCommandNotHandledException(e);
            }

            PublicKey phonePublicKey;

            try {
                // The peer key is decoded into a PublicKey because both the signed payload and the
                // v2 payload need that form.
                phonePublicKey = mKeyUtils.getPublicKeyFromDerEncodedByteArray(
                        unauthenticatedEcdheKeyExchangeRequest.getDerPublicKey());

                // The key exchange request may or may not be signed. If it is, validate it.
                if(unauthenticatedEcdheKeyExchangeRequest.hasEcdsaSignature()) {
                    WJLog.d(TAG, "Cloud has sent signature. Verifying...");

                    // The signed content is a DER sequence of the nonce as an octet string and the
                    // peer key's DER public key info, rebuilt here to match the signer's bytes.
                    byte[] dssPayload = getDSSPayload(phonePublicKey);

                    boolean isSignatureValid = mSignatureVerifier.isValidSignature(
                            dssPayload, dssPublicKey, unauthenticatedEcdheKeyExchangeRequest.getEcdsaSignature());

                    if (!isSignatureValid) {
                        WJLog.e(TAG, "Signature verification failed. Aborting.");

                        // An invalid signature ends the exchange with status 5 and no payload,
                        // leaving mEncryptionProvider null.
                        return new ProvisioningCommandResponse(
                                ProvisioningCommands.UNAUTHENTICATED_ECDHE_COMMAND_UUID,
                                5);
                    }
                }
            } catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException | SignatureException |
                     NoSuchProviderException | InvalidKeyException e) {
                // Key decoding and signature errors, including IOException rethrown by
                // getDSSPayload, become status 1 rather than propagating.
                String message = String.format(
                        Locale.ENGLISH, "Error verifying the signature for ecdhe key exchange: %s", e.getMessage());
                WJLog.e(TAG, message, e);

                return new ProvisioningCommandResponse(
                        ProvisioningCommands.UNAUTHENTICATED_ECDHE_COMMAND_UUID,
                        1);
            }

            byte[] responseData;

            try {
                // Reached both after a valid signature and when no signature was sent, so unsigned
                // requests are accepted.
                WJLog.d(TAG, "Signature verified or not present.");

                byte[] provisionableDerPublicKey = secureChannel.getDerEncodedPublicKey();

                if (shouldUseDHAv2CertificateChain()) {
                    PublicKey provisionablePublicKey = mKeyUtils.getPublicKeyFromDerEncodedByteArray(provisionableDerPublicKey);
                    byte[] provisionablePayload = getProvisionablePayload(phonePublicKey, provisionablePublicKey);
                    // The payload is encrypted under the channel's symmetric key, which the peer
                    // can derive only after completing the same exchange.
                    SecureMessage provisionableSecureMessage = mAesGcmCipher.encrypt(secureChannel.getSymmetricKey(), provisionablePayload);
                    responseData = mSerializer.serialize(new UnauthenticatedEcdheKeyExchangeResponse(provisionableDerPublicKey, provisionableSecureMessage));
                } else {
                    // Without the v2 chain, the response carries only the public key and a null
                    // secure message.
                    responseData = mSerializer.serialize(new UnauthenticatedEcdheKeyExchangeResponse(provisionableDerPublicKey, null));
                }

                // Assigned only after the response data is serialized, so an exception in this
                // block leaves negotiation incomplete.
                mEncryptionProvider = new AesGcmEncryptionProvider(secureChannel, mSerializer);

                return new ProvisioningCommandResponse(
                        ProvisioningCommands.UNAUTHENTICATED_ECDHE_COMMAND_UUID,
                        0,
                        responseData);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | RemoteException e) {
                String message = String.format(
                        Locale.ENGLISH, "Error decoding the keys during key exchange: %s", e.getMessage());
                WJLog.e(TAG, message);

                return new ProvisioningCommandResponse(
                        ProvisioningCommands.UNAUTHENTICATED_ECDHE_COMMAND_UUID,
                        1);
            }
        }
        // Other command identifiers are not handled and yield null.
        return null;
    }

    /**
     * Builds the exact bytes the signature is checked against. Any encoding failure is logged and
     * rethrown to handleRequest.
     */
    byte[] getDSSPayload(PublicKey senderPublicKey) throws IOException {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DERSequenceGenerator derSequenceGenerator = new DERSequenceGenerator(byteArrayOutputStream);

            derSequenceGenerator.addObject(new DEROctetString(mAuthenticatedProvisioningData.getNonce()));

            derSequenceGenerator.addObject(mKeyUtils.getDerPublicKeyInfo(senderPublicKey));
            // close() finishes writing the sequence into the stream; the bytes read afterwards
            // hold the complete encoding.
            derSequenceGenerator.close();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            WJLog.e(TAG, String.format(Locale.ENGLISH, "Could not generate Provisioner AuthenticationData: <%s>", e.getMessage()));
            throw e;
        }
    }

    @Override
    public boolean isSessionNegotiationComplete() {
        // Completion depends solely on a stored provider; nothing else is tracked.
        return mEncryptionProvider != null;
    }

    @Override
    public EncryptionProvider getEncryptionProvider() {
        return mEncryptionProvider;
    }

}
