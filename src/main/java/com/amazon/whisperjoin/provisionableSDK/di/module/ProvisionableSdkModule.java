/*
 * Wires the provisioning pipeline: a ProtocolBuffersSerializer feeds a base
 * ProvisionerSessionManagerImpl, while a Serializer, an AuthenticatedProvisioningData and an
 * AesGcmCipher feed three TrustProvider variants, authenticated ECDHE, unauthenticated ECDHE and
 * JPAKE. provideSecureProvisioningManager then wraps the base manager and those three trust
 * providers in a SecureSessionManager. Every provider method constructs a new object per call.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whispercloak.KeyUtils;
import com.amazon.whispercloak.cipher.AesGcmCipher;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.TrustProvider;
import com.amazon.whisperjoin.common.sharedtypes.protobuf.ProtocolBuffersSerializer;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.provisionableSDK.ProvisionerSessionManagerImpl;
import com.amazon.whisperjoin.provisionableSDK.SecureSessionManager;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;
import com.amazon.whisperjoin.provisionableSDK.assistants.crypto.AuthenticatedEcdheTrustProvider;
import com.amazon.whisperjoin.provisionableSDK.assistants.crypto.AuthenticatedProvisioningData;
import com.amazon.whisperjoin.provisionableSDK.assistants.crypto.JPAKETrustProvider;
import com.amazon.whisperjoin.provisionableSDK.assistants.crypto.UnauthenticatedEcdheTrustProvider;

/**
 * Module providing the dependencies of the provisionable SDK.
 */
public class ProvisionableSdkModule {
    /* Keys naming the session managers and trust providers. */
    public final static String BASE_PROVISIONING_SESSION_MANAGER_KEY
            = "BASE_PROVISIONING_SESSION_MANAGER_KEY";
    public final static String SECURE_PROVISIONING_SESSION_MANAGER_KEY
            = "SECURE_PROVISIONING_SESSION_MANAGER";
    public final static String ECDHE_AUTHENTICATED_TRUST_PROVIDER
            = "ECDHE_AUTHENTICATED_TRUST_PROVIDER_KEY";
    public final static String ECDHE_UNAUTHENTICATED_TRUST_PROVIDER
            = "ECDHE_UNAUTHENTICATED_TRUST_PROVIDER_KEY";
    public final static String JPAKE_TRUST_PROVIDER
            = "JPAKE_TRUST_PROVIDER_KEY";

    /**
     * The base manager gets only the serializer; it is the inner layer that
     * provideSecureProvisioningManager later wraps.
     */
    public ProvisionerSessionManager provideProvisioningManager(final Serializer serializer) {
        return new ProvisionerSessionManagerImpl(serializer);
    }

    /**
     * All three trust-provider parameters share one generic type, so only their position tells
     * them apart: authenticated ECDHE, then unauthenticated ECDHE, then JPAKE round 1. Swapping
     * two arguments still compiles but hands SecureSessionManager the wrong provider.
     */
    public ProvisionerSessionManager provideSecureProvisioningManager(
            final ProvisionerSessionManager baseProvisioningManager,
            final TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> authenticatedTrustProvider,
            final TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> unauthenticatedTrustProvider,
            final TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> jpakeRound1Provider) {
        return new SecureSessionManager(baseProvisioningManager,
                authenticatedTrustProvider,
                unauthenticatedTrustProvider,
                jpakeRound1Provider);
    }

    /**
     * Takes the same three inputs, in the same order, as the authenticated variant; only the
     * constructed class differs.
     */
    public TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> provideUnauthenticatedEcdheTrustProvider(
            final Serializer serializer,
            final AuthenticatedProvisioningData authenticatedProvisioningData,
            final AesGcmCipher aesGcmCipher) {
        return new UnauthenticatedEcdheTrustProvider(serializer,
                authenticatedProvisioningData,
                aesGcmCipher);
    }

    public TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> provideAuthenticatedEcdheTrustProvider(
            final Serializer serializer,
            final AuthenticatedProvisioningData authenticatedProvisioningData,
            final AesGcmCipher aesGcmCipher) {
        return new AuthenticatedEcdheTrustProvider(serializer,
                authenticatedProvisioningData,
                aesGcmCipher);
    }

    /**
     * Argument order differs from the ECDHE providers, provisioning data before serializer, and no
     * cipher is needed.
     */
    public TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> provideJPAKERound1TrustProvider(
            final AuthenticatedProvisioningData authenticatedProvisioningData,
            final Serializer serializer) {
        return new JPAKETrustProvider(authenticatedProvisioningData,
                serializer);
    }

    /**
     * Each call returns a new ProtocolBuffersSerializer; it is the only Serializer this module
     * builds, and the session manager and all three trust-provider methods take one as input.
     */
    public Serializer provideSerializer() {
        return new ProtocolBuffersSerializer();
    }

    public AuthenticatedProvisioningData provideAuthenticatedProvisioningData() {
        return new AuthenticatedProvisioningData();
    }

    /**
     * A new cipher per call; the two ECDHE trust providers are the only methods here that take it.
     */
    public AesGcmCipher provideAesGcmCipher() {
        return new AesGcmCipher();
    }

    public KeyUtils provideKeyUtils() {
        return new KeyUtils();
    }
}
