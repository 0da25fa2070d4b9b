/*
 * Contract for negotiating a session. initialize readies the provider, and handleRequest answers
 * requests that belong to it. isSessionNegotiationComplete reports when negotiation has finished,
 * and getEncryptionProvider supplies the cipher for the negotiated session.
 */
package com.amazon.whisperjoin.common.sharedtypes.cryptography;

import com.amazon.whisperjoin.common.sharedtypes.exceptions.TrustCommandNotHandledException;
import com.amazon.whisperjoin.common.sharedtypes.exceptions.TrustProviderInitializationFailedException;

/**
 * Negotiates a secure session with a provisioner.
 *
 * @param <C> the request type
 * @param <R> the response type; handleRequest answers null for a request that is not its own
 */
public interface TrustProvider<C, R> {
    void initialize() throws TrustProviderInitializationFailedException;

    R handleRequest(C request) throws TrustCommandNotHandledException;

    boolean isSessionNegotiationComplete();

    EncryptionProvider getEncryptionProvider();
}
