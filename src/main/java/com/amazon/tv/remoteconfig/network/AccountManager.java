/*
 * Reads the current account's access token and marketplace attribute through MAPAccountManager,
 * TokenManagement and CustomerAttributeStore. Both methods first resolve the account's directed id
 * and then wait on a MAPFuture. Listed failures are logged and turned into a null token or the NA
 * region rather than thrown to the caller.
 */
package com.amazon.tv.remoteconfig.network;

import android.os.Bundle;
import android.util.Log;

import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.NonNull;

public class AccountManager {

    private static final String TAG = AccountManager.class.getSimpleName();

    /**
     * Upper bound on the wait for the token future; a slower answer raises TimeoutException and
     * the method returns null.
     */
    private static final long TOKEN_REQUEST_TIMEOUT_SECONDS = 10L;
    private static final String PFM_CUSTOMER_ATTRIBUTE = "PFM";

    private final MAPAccountManager mapAccountManager;
    private final CustomerAttributeStore customerAttributeStore;
    private final TokenManagement tokenManagement;
    private final String packageName;

    AccountManager(@NonNull MAPAccountManager mapAccountManager,
                   @NonNull TokenManagement tokenManagement,
                   @NonNull CustomerAttributeStore customerAttributeStore,
                   @NonNull String packageName) {
        this.mapAccountManager = mapAccountManager;
        this.tokenManagement = tokenManagement;
        this.packageName = packageName;
        this.customerAttributeStore = customerAttributeStore;
    }

    /**
     * Returns null on any caught failure, and also when the bundle has no value under the key,
     * since Bundle.getString gives null then; HTTPRequestInterceptor treats null as a reason not
     * to send the request.
     */
    String fetchAccessToken() {
        String accessToken = null;
        try {
            final String directedId = mapAccountManager.getAccount();
            // The token key is scoped to the package name supplied at construction.
            final String tokenKey = TokenKeys.getAccessTokenKeyForPackage(packageName);
            final MAPFuture<Bundle> futureBundle = tokenManagement.getToken(
                    directedId,
                    tokenKey,
                    null,
                    null);
            // Blocks the calling thread for at most ten seconds.
            final Bundle bundle = futureBundle.get(TOKEN_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            accessToken = bundle.getString("value_key");
        } catch (MAPCallbackErrorException | InterruptedException | ExecutionException | TimeoutException e) {
            Log.e(TAG, "Unable to fetch token", e);
        }

        return accessToken;
    }

    public Region fetchRegion() {
        final String directedId = mapAccountManager.getAccount();
        final MAPFuture<Bundle> futureBundle = customerAttributeStore.getAttribute(
                directedId,
                PFM_CUSTOMER_ATTRIBUTE,
                null);

        try {
            // Unlike the token fetch, this wait has no time limit.
            final Bundle bundle = futureBundle.get();
            // A marketplace id not in AmazonMarketplace's table maps to NA inside getRegion.
            return AmazonMarketplace.getRegion(CustomerAttributeStore.getValueOrAttributeDefault(bundle));
        } catch (MAPCallbackErrorException | InterruptedException | ExecutionException e) {
            Log.e(TAG, "Unable to fetch PFM", e);
            return Region.NA;
        }
    }
}
