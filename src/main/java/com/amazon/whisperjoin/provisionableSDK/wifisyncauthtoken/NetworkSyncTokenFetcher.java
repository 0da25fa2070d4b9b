/*
 * Obtains a network sync token from the device setup service and caches it in SharedPreferences
 * under one key. generateNetworkSyncToken checks the cache. On a miss, fetchNetworkSyncToken picks
 * a certificate chain or a public key from the auth provider, builds a signed request and hands it
 * to fetchNetworkSyncTokenWithRetry, which calls the client up to three times with jittered
 * exponential backoff. A failure after all attempts becomes a failed response, which the caller
 * turns into an exception. Calls block the current thread, both on the client call and while
 * sleeping between attempts.
 */
package com.amazon.whisperjoin.provisionableSDK.wifisyncauthtoken;

import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Base64;

import com.amazon.whispercloak.KeyUtils;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.DSSClient;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.GetWiFiSyncAuthTokenRequest;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.GetWiFiSyncAuthTokenResponse;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.error.DSSClientError;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.error.DSSServiceError;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableAuthProvider;
import com.amazon.whisperjoin.provisionableSDK.exceptions.FetchNetworkSyncTokenException;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.inject.Inject;

public class NetworkSyncTokenFetcher {
    private static final String TAG =
            NetworkSyncTokenFetcher.class.getName();
    private static final String NETWORK_TOKEN_PREFERENCE_KEY = "networkSyncToken";
    /**
     * Total number of calls, not extra retries: the first call plus two retries.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
    // The base time period for exponential backoff.
    private static final int BASE_TIME_PERIOD_MILLIS = 1000;
    // The maximum amount of time to wait before retrying a call
    private static final int MAX_BACKOFF_TIME_PERIOD_MILLIS = 10000;

    private final DSSClient mDssClient;
    private final KeyUtils mKeyUtils;

    @Inject
    public NetworkSyncTokenFetcher(
            final DSSClient dssClient,
            final KeyUtils keyUtils) {
        mDssClient = dssClient;
        mKeyUtils = keyUtils;
    }

    /**
     * Returns false without any network call when a token is already stored, and true once a new
     * token is fetched and saved; a failed response is thrown as FetchNetworkSyncTokenException
     * and leaves the preferences unchanged.
     */
    public boolean generateNetworkSyncToken(
            final ProvisionableAuthProvider provisionableAuthProvider,
            final SharedPreferences preferences
    ) throws Exception {
        if (getStoredNetworkToken(preferences) != null) {
            return false;
        }
        final GetWiFiSyncAuthTokenResponse response = fetchNetworkSyncToken(
                provisionableAuthProvider
        );
        if (response.isSuccess()) {
            WJLog.d(TAG, "Got network sync token");
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so getStoredNetworkToken sees the token immediately.
            preferences.edit().putString(
                    NETWORK_TOKEN_PREFERENCE_KEY,
                    response.getWiFiSyncAuthToken()).apply();
        } else {
            throw new FetchNetworkSyncTokenException(response);
        }
        return true;
    }

    /**
     * Returns true only if a token was stored and has now been removed.
     */
    public boolean clearNetworkSyncToken(final SharedPreferences preferences) {
        if (getStoredNetworkToken(preferences) == null) {
            return false;
        }
        preferences.edit().remove(NETWORK_TOKEN_PREFERENCE_KEY).apply();
        return true;
    }

    public String getStoredNetworkToken(final SharedPreferences preferences) {
        return preferences.getString(NETWORK_TOKEN_PREFERENCE_KEY, null);
    }

    private GetWiFiSyncAuthTokenResponse fetchNetworkSyncToken(
            final ProvisionableAuthProvider provisionableAuthProvider
    ) throws Exception {
        final byte[] publicKey = provisionableAuthProvider.getPublicKeyEncoded();

        String pemCertificateChain = null;
        // Only DHA version 2 providers supply a certificate chain
        if (provisionableAuthProvider.getDHAVersion() == 2) {
            pemCertificateChain = provisionableAuthProvider.getPemCertificateChain();
        }

        final GetWiFiSyncAuthTokenRequest request;

        // An empty or missing chain falls back to the public key; with neither available no
        // request can be signed, so the call fails before contacting the service.
        if (pemCertificateChain == null || pemCertificateChain.isEmpty()) {
            if (publicKey == null || publicKey.length == 0) {
                throw new IllegalArgumentException("Missing certificate chain and public key");
            }
            request =
                    getWiFiSyncAuthTokenRequestWithPublicKey(provisionableAuthProvider, publicKey);
        } else {
            request =
                    getWiFiSyncAuthTokenRequestWithCertificateChain(provisionableAuthProvider,
                                                                    pemCertificateChain);
        }

        WJLog.i(TAG, "Fetching network sync token");
        return fetchNetworkSyncTokenWithRetry(request);
    }

    private GetWiFiSyncAuthTokenResponse fetchNetworkSyncTokenWithRetry(
            final GetWiFiSyncAuthTokenRequest request) throws InterruptedException {
        DSSClientError lastException = null;
        DSSServiceError lastServiceError = null;

        long backoffPeriodMillis = 0;
        // Before attempt i (from 1 on) it sleeps the backoff computed at the end of attempt i-1.
        // Example: after attempt 0 the base is 1000 ms and the jitter factor lies in [0,3), so the
        // wait is 1000 to under 4000 ms; after attempt 1 the base is 2000 ms, giving 2000 to under
        // 8000 ms. Both ranges stay below the 10000 ms cap.
        for (int i = 0; i < MAX_RETRY_ATTEMPTS; i++) {
            try {
                if (i > 0) {
                    WJLog.d(TAG,
                            String.format("Attempt %d of %d failed. Sleeping %d ms before "
                                                  + "retrying", i,
                                          MAX_RETRY_ATTEMPTS, backoffPeriodMillis));
                    Thread.sleep(backoffPeriodMillis);
                }
                // A successful call returns straight out of the loop, skipping the backoff
                // computation.
                return mDssClient.getWiFiSyncAuthToken(request).blockingGet();
            } catch (final RuntimeException e) {
                // Only service errors are retried; anything else is rethrown
                if (!(e.getCause() instanceof DSSClientError)
                        || !(((DSSClientError) e.getCause()).getFailureCause() instanceof DSSServiceError)) {
                    throw e;
                }
                // Only service failures reach this point; the last one is kept so that its error
                // code and retry hint can be reported if every attempt fails.
                lastException = (DSSClientError) e.getCause();
                lastServiceError = (DSSServiceError) lastException.getFailureCause();
                WJLog.e(TAG, "All attempts to get wifi sync auth token failed: "
                        + lastServiceError.getErrorMessage());
            }

            // The base delay is 2^i * BASE_TIME_PERIOD_MILLIS
            final long baseDelayMillis =
                    (long) Math.pow(2, i) * BASE_TIME_PERIOD_MILLIS;

            // Random multiplier between 0 and 3 used to compute the jitter.
            final double jitterFactor = Math.random() * 3;

            // Add the jitter, capped at MAX_BACKOFF_TIME_PERIOD_MILLIS
            final long delayWithJitterMillis = baseDelayMillis
                    + (long) (jitterFactor * baseDelayMillis);
            backoffPeriodMillis = Math.min(delayWithJitterMillis, MAX_BACKOFF_TIME_PERIOD_MILLIS);
        }

        // Uses the service's retry-after value when it gave one, otherwise a random value below
        // 43,200,000 ms from generateRetryAfterTime.
        final Long retryCallAfterMillis = (lastServiceError.getRetryCallAfterTimestampMs() != null ?
                lastServiceError.getRetryCallAfterTimestampMs()
                : generateRetryAfterTime());

        // No token is passed, only the last service error code and the retry time.
        return new GetWiFiSyncAuthTokenResponse(null,
                                                lastServiceError.getErrorCode(),
                                                retryCallAfterMillis);
    }

    /**
     * Signs the PEM public key, the literal "false" and the current time in epoch milliseconds,
     * concatenated and encoded as UTF-8; the request carries the same key, flag and time alongside
     * the signature. Example: a key string K and a time of 1000 give the payload K + "false1000".
     */
    private GetWiFiSyncAuthTokenRequest getWiFiSyncAuthTokenRequestWithPublicKey(
            final ProvisionableAuthProvider provisionableAuthProvider,
            final byte[] publicKey) throws RemoteException {
        final String encodedPublicKeyToSend = mKeyUtils.getPemEncodedPublicKey(publicKey);

        final long signingDate = new Date().getTime();

        final byte[] signingPayloadBytes =
                (encodedPublicKeyToSend + "false" + Long.toString(signingDate))
                        .getBytes(StandardCharsets.UTF_8);
        // NO_WRAP keeps the Base64 signature on one line with no trailing newline.
        final String signature =
                Base64.encodeToString(
                        provisionableAuthProvider.sign(signingPayloadBytes),
                        Base64.NO_WRAP);

        WJLog.d(TAG,
                "Signature payload:" +
                        Base64.encodeToString(signingPayloadBytes, Base64.NO_WRAP));

        return new GetWiFiSyncAuthTokenRequest(
                null,
                encodedPublicKeyToSend,
                false, signingDate, signature);
    }

    /**
     * Same scheme as the public-key request, but it signs the certificate chain with "true", and
     * the request carries the chain instead of the key.
     */
    private GetWiFiSyncAuthTokenRequest getWiFiSyncAuthTokenRequestWithCertificateChain(
            final ProvisionableAuthProvider provisionableAuthProvider,
            final String pemCertificateChain) throws RemoteException {
        final long signingDate = new Date().getTime();

        final byte[] signingPayloadBytes =
                (pemCertificateChain + "true" + Long.toString(signingDate))
                        .getBytes(StandardCharsets.UTF_8);
        final String signature =
                Base64.encodeToString(
                        provisionableAuthProvider.sign(signingPayloadBytes),
                        Base64.NO_WRAP);

        WJLog.d(TAG,
                "Signature payload:" +
                        Base64.encodeToString(signingPayloadBytes, Base64.NO_WRAP));

        return new GetWiFiSyncAuthTokenRequest(
                pemCertificateChain,
                null,
                true, signingDate, signature);
    }

    /**
     * Returns a random value from 0 up to, but not including, 43,200,000 ms (12 hours).
     */
    private long generateRetryAfterTime() {
        return (long) (Math.random() * 43200000); // 12 hours == 43200000 ms
    }
}
