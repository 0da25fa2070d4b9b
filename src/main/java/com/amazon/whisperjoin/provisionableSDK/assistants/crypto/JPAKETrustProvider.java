/*
 * Runs the provisionable device's side of a three-round EC J-PAKE exchange that is driven by
 * incoming provisioning commands. handleRequest picks a round by the command identifier. Each
 * round builds this side's payload from one shared negotiator, serializes it, then deserializes
 * and validates the peer's payload and returns this side's bytes with status 0. Round 3 also
 * confirms the common key material and, on success, builds an AES-GCM encryption provider from the
 * derived session key. The negotiator and the payload serializer are fetched lazily and reused
 * across rounds. initialize() clears all round state.
 */
package com.amazon.whisperjoin.provisionableSDK.assistants.crypto;

import com.amazon.whispercloak.cipher.AesGcmCipher;
import com.amazon.whispercloak.jpake.JPAKESessionKeyNegotiator;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound1Payload;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound2Payload;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound3Payload;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommands;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.AesGcmEncryptionProvider;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.EncryptionProvider;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.TrustProvider;
import com.amazon.whisperjoin.common.sharedtypes.exceptions.TrustCommandNotHandledException;
import com.amazon.whisperjoin.common.sharedtypes.exceptions.TrustProviderInitializationFailedException;
import com.amazon.whisperjoin.common.sharedtypes.protobuf.provisioning.data.crypto.ProtoJPAKEPayloadSerializer;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableAuthProvider;
import com.google.common.reflect.TypeToken;

import java.math.BigInteger;

public class JPAKETrustProvider implements TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> {
    private static final String TAG = JPAKETrustProvider.class.getName();

    /**
     * Payload serializer for J-PAKE rounds only; null until first use or until setJpakeSerializer
     * supplies one.
     */
    private Serializer mJpakeSerializer;
    /**
     * Set by initialize(), or lazily by getSessionKeyNegotiator() when a round runs first; every
     * round must see the same instance.
     */
    JPAKESessionKeyNegotiator mJPAKESessionKeyNegotiator;
    ProvisionableAuthProvider mProvisionableAuthProvider;
    /**
     * Handed only to the AES-GCM provider built in round 3, never used for J-PAKE payloads.
     */
    private final Serializer mSerializer;
    private AuthenticatedProvisioningData mAuthenticatedProvisioningData;

    /**
     * Each flag turns true only when its round returns status 0; isSessionNegotiationComplete
     * needs all three.
     */
    private boolean mRound1NegotiationCompleted = false;
    private boolean mRound2NegotiationCompleted = false;
    private boolean mRound3NegotiationCompleted = false;
    /**
     * Stays null until round 3 confirms the peer, and is cleared again by initialize().
     */
    private EncryptionProvider mEncryptionProvider;

    public JPAKETrustProvider(AuthenticatedProvisioningData authenticatedProvisioningData, Serializer serializer) {
        mAuthenticatedProvisioningData = authenticatedProvisioningData;
        mSerializer = serializer;
    }

    @Override
    public void initialize() throws TrustProviderInitializationFailedException {
        // A new provisioner negotiates from round 1 again; the last one's key is not kept.
        mRound1NegotiationCompleted = mRound2NegotiationCompleted = mRound3NegotiationCompleted = false;
        mEncryptionProvider = null;
        try {
            mJPAKESessionKeyNegotiator = mAuthenticatedProvisioningData.getJPAKESessionKeyNegotiator();
        } catch (IllegalArgumentException e) {
            // No barcode PIN was given for this session.
            throw new TrustProviderInitializationFailedException("No JPAKE session key negotiator", e);
        }
    }

    @Override
    public ProvisioningCommandResponse handleRequest(ProvisioningCommand command) throws TrustCommandNotHandledException {
        // Unknown identifiers fall through to null rather than an exception. The round flags are
        // not checked here, so call order is left to the caller and the negotiator.
        if (ProvisioningCommands.JPAKE_ROUND1_COMMAND_UUID.equals(command.getIdentifier())) {
            return doRound1(command);
        } else if (ProvisioningCommands.JPAKE_ROUND2_COMMAND_UUID.equals(command.getIdentifier())) {
            return doRound2(command);
        } else if (ProvisioningCommands.JPAKE_ROUND3_COMMAND_UUID.equals(command.getIdentifier())) {
            return doRound3(command);
        } else {
            return null;
        }
    }

    @Override
    public boolean isSessionNegotiationComplete() {
        // A round 3 that fails confirmation returns status 5 without setting its flag, so this
        // stays false.
        return mRound1NegotiationCompleted &&
                mRound2NegotiationCompleted &&
                mRound3NegotiationCompleted;
    }

    @Override
    public EncryptionProvider getEncryptionProvider() {
        return mEncryptionProvider;
    }

    ProvisioningCommandResponse doRound1(final ProvisioningCommand provisioningCommand) {
        WJLog.d(TAG, "Provisionable: JPAKE Round 1 started.");

        mProvisionableAuthProvider = mAuthenticatedProvisioningData.getProvisionableAuthProvider();

        // This side's round-1 payload does not depend on the peer's, so it is built before the
        // received bytes are parsed.
        ECJPAKERound1Payload round1Payload = getSessionKeyNegotiator().createRound1PayloadToSend();
        byte[] round1PayloadToSend = getJpakeSerializer().serialize(round1Payload);

        ECJPAKERound1Payload round1PayloadReceived = getJpakeSerializer().deserialize(
                provisioningCommand.getData(), TypeToken.of(ECJPAKERound1Payload.class));
        // The field is non-null here because getSessionKeyNegotiator() above has already filled
        // it.
        mJPAKESessionKeyNegotiator.validateRound1PayloadReceived(round1PayloadReceived);

        mRound1NegotiationCompleted = true;
        WJLog.d(TAG, "Provisionable: JPAKE Round 1 completed.");
        return new ProvisioningCommandResponse(
                ProvisioningCommands.JPAKE_ROUND1_COMMAND_UUID,
                0,
                round1PayloadToSend);
    }

    ProvisioningCommandResponse doRound2(final ProvisioningCommand provisioningCommand) throws TrustCommandNotHandledException {
        WJLog.d(TAG, "Provisionable: JPAKE Round 2 started.");

        mProvisionableAuthProvider = mAuthenticatedProvisioningData.getProvisionableAuthProvider();

        ECJPAKERound2Payload round2Payload = getSessionKeyNegotiator().createRound2PayloadToSend();
        byte[] round2PayloadToSend = getJpakeSerializer().serialize(round2Payload);

        ECJPAKERound2Payload round2PayloadReceived = getJpakeSerializer().deserialize(
                provisioningCommand.getData(), TypeToken.of(ECJPAKERound2Payload.class));

        // Unchecked exceptions from validation are not caught, so they propagate and the round-2
        // flag stays false.
        getSessionKeyNegotiator().validateRound2PayloadReceived(round2PayloadReceived);

        mRound2NegotiationCompleted = true;
        WJLog.d(TAG, "Provisionable: JPAKE Round 2 completed.");
        return new ProvisioningCommandResponse(
                ProvisioningCommands.JPAKE_ROUND2_COMMAND_UUID,
                0,
                round2PayloadToSend);
    }

    ProvisioningCommandResponse doRound3(final ProvisioningCommand provisioningCommand) {
        WJLog.d(TAG, "Provisionable: JPAKE Round 3 started.");

        mProvisionableAuthProvider = mAuthenticatedProvisioningData.getProvisionableAuthProvider();

        // The key material is computed once and reused for this side's confirmation payload, the
        // check of the peer's confirmation and the session key. All three must use the same value.
        BigInteger computedKeyMaterial = getSessionKeyNegotiator().computeCommonKeyMaterial();
        ECJPAKERound3Payload round3Payload = getSessionKeyNegotiator().createRound3PayloadToSend(computedKeyMaterial);
        byte[] round3PayloadToSend = getJpakeSerializer().serialize(round3Payload);

        ECJPAKERound3Payload round3PayloadReceived = getJpakeSerializer().deserialize(
                provisioningCommand.getData(), TypeToken.of(ECJPAKERound3Payload.class));

        try {
            getSessionKeyNegotiator().validateRound3PayloadReceived(round3PayloadReceived, computedKeyMaterial);
        } catch (IllegalStateException e) {
            // The peer's key confirmation fails when it used another PIN.
            WJLog.e(TAG, "Provisionable: JPAKE Round 3 validation failed.", e);
            // No payload and no encryption provider are produced, so the negotiation stays
            // incomplete.
            return new ProvisioningCommandResponse(ProvisioningCommands.JPAKE_ROUND3_COMMAND_UUID, 5);
        }


        // The AES-GCM provider uses mSerializer, not the J-PAKE serializer, for encrypted
        // messages.
        mEncryptionProvider = new AesGcmEncryptionProvider(
                new AesGcmCipher(),
                getSessionKeyNegotiator().deriveSessionKey(computedKeyMaterial),
                mSerializer);
        // The flag is set only after the provider is assigned, so completion is never reported
        // while getEncryptionProvider() would still return null.
        mRound3NegotiationCompleted = true;

        WJLog.d(TAG, "Provisionable: JPAKE Round 3 completed.");
        return new ProvisioningCommandResponse(
                ProvisioningCommands.JPAKE_ROUND3_COMMAND_UUID,
                0,
                round3PayloadToSend);
    }

    /**
     * Lets rounds run even if initialize() was not called; the fetch can then throw
     * IllegalArgumentException unwrapped.
     */
    private JPAKESessionKeyNegotiator getSessionKeyNegotiator(){
        if (mJPAKESessionKeyNegotiator==null) {
            mJPAKESessionKeyNegotiator = mAuthenticatedProvisioningData.getJPAKESessionKeyNegotiator();
        }
        return mJPAKESessionKeyNegotiator;
    }

    /**
     * Replaces the lazily built serializer for all later rounds.
     */
    void setJpakeSerializer(Serializer serializer) {
        this.mJpakeSerializer = serializer;
    }

    private Serializer getJpakeSerializer() {
        if (mJpakeSerializer == null) {
            // Built from the negotiator participant's group, so creating it may trigger the
            // negotiator's lazy fetch.
            mJpakeSerializer = new ProtoJPAKEPayloadSerializer(getSessionKeyNegotiator().getParticipant().getGroup());
        }
        return mJpakeSerializer;
    }
}
