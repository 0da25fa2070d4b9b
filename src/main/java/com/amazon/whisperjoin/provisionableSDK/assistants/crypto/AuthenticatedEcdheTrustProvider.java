/*
 * Answers the authenticated ECDHE key-exchange command on the provisionable side. It parses the
 * provisioner's request and starts a secure channel from the provisioner's public key. It then
 * checks the provisioner's ECDSA signature over a DER sequence of the nonce and two public keys.
 * If the signature holds, it replies with the channel's public key and a device-signed
 * authentication payload from the base class, encrypted with AES-GCM under the channel key.
 * Success leaves an encryption provider bound to that channel, and a non-null provider is what
 * marks the session as negotiated. Commands with other identifiers return null so other providers
 * can try them.
 */
package com.amazon.whisperjoin.provisionableSDK.assistants.crypto;

import android.os.RemoteException;

import com.amazon.whispercloak.SecureChannel;
import com.amazon.whispercloak.SecureChannelImpl;
import com.amazon.whispercloak.cipher.AesGcmCipher;
import com.amazon.whispercloak.error.SecureChannelInitializationError;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommands;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.AesGcmEncryptionProvider;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.AuthenticatedEcdheKeyExchangeRequest;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.AuthenticatedEcdheKeyExchangeResponse;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.EncryptionProvider;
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

/**
 * Handling logic to construct {@link AuthenticatedEcdheKeyExchangeResponse} to be sent in a {@link ProvisioningCommandResponse}
 * payload construction as well as session encryption and decryption through the {@link EncryptionProvider}
 * returned by {@link AuthenticatedEcdheTrustProvider#getEncryptionProvider()}.
 */
public class AuthenticatedEcdheTrustProvider extends BaseEcdheTrustProvider {
    private static final String TAG = AuthenticatedEcdheTrustProvider.class.getName();

    /**
     * Stays null until an exchange fully succeeds; it is the only state that
     * isSessionNegotiationComplete and getEncryptionProvider read.
     */
    private EncryptionProvider mEncryptionProvider;
    private final AesGcmCipher mAesGcmCipher;

    public AuthenticatedEcdheTrustProvider(Serializer serializer,
                                           AuthenticatedProvisioningData provisioningData,
                                           AesGcmCipher aesGcmCipher) {
        super(serializer, provisioningData);
        mAesGcmCipher = aesGcmCipher;
        // Starts every instance with no negotiated session.
        initialize();
    }

    @Override
    public void initialize() {
        // Clearing the provider makes isSessionNegotiationComplete false again, so another
        // successful exchange is needed before getEncryptionProvider returns a usable value.
        mEncryptionProvider = null;
    }

    @Override
    public ProvisioningCommandResponse handleRequest(ProvisioningCommand command) throws TrustCommandNotHandledException {
        // Builds a new channel on each call, so every exchange derives its own key pair and
        // symmetric key; the overload below lets a caller pass in the channel instead.
        return handleRequest(command, new SecureChannelImpl());
    }

    ProvisioningCommandResponse handleRequest(ProvisioningCommand command, SecureChannel secureChannel) throws TrustCommandNotHandledException {
        final byte[] derEncodedDSSPublicKey = mAuthenticatedProvisioningData.getDerEncodedDSSPublicKey();
        // Stores the auth provider in the base-class field that getDSSPayload and
        // getProvisionablePayload read, so it must be set before either runs.
        mProvisionableAuthProvider = mAuthenticatedProvisioningData.getProvisionableAuthProvider();

        if (ProvisioningCommands.AUTHENTICATED_ECDHE_COMMAND_UUID.equals(command.getIdentifier())) {
            AuthenticatedEcdheKeyExchangeRequest request;

            try {
                request = mSerializer.deserialize(command.getData(), TypeToken.of(AuthenticatedEcdheKeyExchangeRequest.class));
                // The channel must be initialized with the provisioner's key before its public key
                // or symmetric key are read below; only its initialization error is wrapped into
                // TrustCommandNotHandledException here.
                secureChannel.init(request.getDerEncodedProvisionerPublicKey());
            } catch (SecureChannelInitializationError e) {
                throw new TrustCommandNotHandledException(e);
            }

            try {
                final byte[] ecdsaSignature = request.getEcdsaSignature();
                final byte[] authenticationData = getDSSPayload(request.getDerEncodedProvisionerPublicKey());
                // The provisioner must have signed the same DER sequence rebuilt here, checked
                // against the configured DSS public key.
                final boolean isValidSignature = mSignatureVerifier.isValidSignature(authenticationData, derEncodedDSSPublicKey, ecdsaSignature);

                if (isValidSignature) {
                    PublicKey provisionerPublicKey = mKeyUtils.getPublicKeyFromDerEncodedByteArray(request.getDerEncodedProvisionerPublicKey());
                    PublicKey peripheralPublicKey = mKeyUtils.getPublicKeyFromDerEncodedByteArray(secureChannel.getDerEncodedPublicKey());
                    byte[] provisionableDeviceAuthenticationData = getProvisionablePayload(provisionerPublicKey, peripheralPublicKey);

                    // The channel's public key goes out unencrypted; the signed device data is
                    // encrypted with the channel's symmetric key.
                    AuthenticatedEcdheKeyExchangeResponse authenticatedResponse =
                            new AuthenticatedEcdheKeyExchangeResponse(
                                    secureChannel.getDerEncodedPublicKey(),
                                    mAesGcmCipher.encrypt(secureChannel.getSymmetricKey(), provisionableDeviceAuthenticationData)
                            );

                    byte[] response = mSerializer.serialize(authenticatedResponse);
                    // Assigned only after serialization succeeds, so an exception above leaves the
                    // previous session state unchanged.
                    mEncryptionProvider = new AesGcmEncryptionProvider(secureChannel, mSerializer);

                    return new ProvisioningCommandResponse(ProvisioningCommands.AUTHENTICATED_ECDHE_COMMAND_UUID, 0, response);
                } else {
                    // A bad signature returns code 5 with no payload and does not touch
                    // mEncryptionProvider.
                    return new ProvisioningCommandResponse(ProvisioningCommands.AUTHENTICATED_ECDHE_COMMAND_UUID, 5);
                }
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchProviderException | InvalidKeyException | SignatureException | IOException | RemoteException e ) {
                // Any listed checked exception is logged and answered with code 1 rather than
                // thrown; a RuntimeException from the base class's signing helpers is not in this
                // list and propagates.
                final String errorMessage = String.format(Locale.ENGLISH, "Error generating and verifying the signature for auth key exchange: %s", e.getMessage());
                WJLog.e(TAG, errorMessage, e);
                return new ProvisioningCommandResponse(ProvisioningCommands.AUTHENTICATED_ECDHE_COMMAND_UUID, 1);
            }
        }

        // Do not return result if this provider was not responsible for
        // handling the command so other providers can process.
        return null;
    }

    @Override
    public boolean isSessionNegotiationComplete() {
        // True exactly when an exchange has stored a provider since the last initialize.
        return mEncryptionProvider != null;
    }

    @Override
    public EncryptionProvider getEncryptionProvider() {
        return mEncryptionProvider;
    }

    /**
     * Builds DER SEQUENCE { OCTET STRING nonce, SubjectPublicKeyInfo of the auth provider's key,
     * SubjectPublicKeyInfo of the provisioner's key }; the order must match what the provisioner
     * signed, or verification fails.
     */
    byte[] getDSSPayload(byte[] derEncodedProvisionerPublicKey) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, RemoteException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DERSequenceGenerator sequence = new DERSequenceGenerator(outputStream);
            PublicKey provisionableAuthProviderPublicKey = mKeyUtils.getPublicKeyFromDerEncodedByteArray(mProvisionableAuthProvider.getPublicKeyEncoded());
            PublicKey provisionerPublicKey = mKeyUtils.getPublicKeyFromDerEncodedByteArray(derEncodedProvisionerPublicKey);

            sequence.addObject(new DEROctetString(mAuthenticatedProvisioningData.getNonce()));
            sequence.addObject(mKeyUtils.getDerPublicKeyInfo(provisionableAuthProviderPublicKey));
            sequence.addObject(mKeyUtils.getDerPublicKeyInfo(provisionerPublicKey));
            // Closing the generator completes the sequence in the stream, so the bytes are read
            // only after this call.
            sequence.close();

            return outputStream.toByteArray();
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException | RemoteException e) {
            WJLog.e(TAG, String.format(Locale.ENGLISH, "Could not generate Provisioner AuthenticationData: <%s>", e.getMessage()));
            // Rethrows the original exception so that handleRequest maps it to code 1.
            throw e;
        }
    }
}
