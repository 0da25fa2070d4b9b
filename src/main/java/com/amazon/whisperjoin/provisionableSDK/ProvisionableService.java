/*
 * Exposes a bound Android service whose binder stub lets a client app check and drive a
 * provisioning session, register callback clients, pick the DSS environment, and generate, clear
 * or check a network sync token. Dependencies are injected in onCreate. Most binder calls are
 * handed to one single-thread executor and awaited, so those requests reach the session manager
 * one at a time in arrival order. startProvisioningSession first loads the caller's keys, nonce
 * and optional barcode pin into the shared AuthenticatedProvisioningData on the calling thread,
 * and only then queues the actual start. Unbinding stops any active session, and destroying the
 * service shuts the executor down.
 */
package com.amazon.whisperjoin.provisionableSDK;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.whisperjoin.common.sharedtypes.utility.AuthMaterialIndexGenerator;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.DSSClient;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.internal.retrofit.DSSServiceConfiguration;
import com.amazon.whisperjoin.provisionableSDK.assistants.CBLRegistrationAssistant;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;
import com.amazon.whisperjoin.provisionableSDK.assistants.crypto.AuthenticatedProvisioningData;
import com.amazon.whisperjoin.provisionableSDK.di.ProvisionableSDKDaggerWrapper;
import com.amazon.whisperjoin.provisionableSDK.exceptions.FetchNetworkSyncTokenException;
import com.amazon.whisperjoin.provisionableSDK.wifisyncauthtoken.NetworkSyncTokenFetcher;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * A {@link Service} which binds with clients in order to announce the availability of a provisioning process
 */

public class ProvisionableService extends Service {

    private static final String TAG = ProvisionableService.class.getSimpleName();
    /**
     * Used as this side's J-PAKE participant id, and only when the auth provider supplies a
     * non-empty barcode pin.
     */
    private static final String PROVISIONABLE_PARTICIPANT_ID = "server";

    /**
     * Holds session, callback-client and token-preference state; the binder calls and onUnbind all
     * read or change the session through it.
     */
    @Inject
    ProvisionerSessionManager mProvisioningManager;
    @Inject
    AuthenticatedProvisioningData mAuthenticatedProvisioningData;
    @Inject
    Serializer mSerializer;
    @Inject
    NetworkSyncTokenFetcher mNetworkSyncTokenFetcher;

    @Inject
    DSSClient mDssClient;

    /**
     * One worker thread: tasks submitted here run one at a time in submission order, so concurrent
     * binder calls from several clients never run these tasks in parallel with each other.
     */
    final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        WJLog.i(TAG, "onCreate");
        super.onCreate();
        // The component must be initialized before inject, which fills every @Inject field above;
        // reversing these two lines would inject from an uninitialized component.
        ProvisionableSDKDaggerWrapper.initializeMainComponent(getApplicationContext());
        ProvisionableSDKDaggerWrapper.getMainComponent().inject(this);
        // Debug logging is switched on unconditionally, so the d-level lines in this class are
        // always emitted.
        WJLog.setDebug(true);
        WJLog.i(TAG, "ProvisionableSDK Version: " + BuildConfig.BrazilFullMajorVersion);
        WJLog.d(TAG, "ProvisionableSDK Runtime Dependencies");
        WJLog.d(TAG, BuildConfig.WJ_VERSIONS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A plain start request only logs; START_NOT_STICKY means the system does not recreate the
        // service for it after killing the process.
        WJLog.i(TAG, "Received start id " + startId + ": " + intent);
        // Don't auto-start us, it'll be bound.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        WJLog.i(TAG, "onDestroy");
        // shutdown lets tasks already queued finish, but the executor accepts no new tasks
        // afterwards.
        mExecutorService.shutdown();
        super.onDestroy();
    }

    /**
     * One binder stub serves every bound client; its methods run on binder pool threads and, where
     * they use the executor, block there until the queued task finishes.
     */
    private final ProvisionableServiceInterface.Stub mServiceInterface = new ProvisionableServiceInterface.Stub() {

        @Override
        public boolean isProvisioningSessionActive() {
            WJLog.d(TAG, "isProvisioningSessionActive");
            // Queried on the executor so the answer reflects the state left after every earlier
            // queued request has run.
            Future<Boolean> response = mExecutorService.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mProvisioningManager.isSessionActive();
                }
            });
            try {
                boolean isActive = response.get();
                WJLog.i(TAG, "Returning response " + isActive);
                return isActive;
            } catch (InterruptedException | ExecutionException e) {
                WJLog.e(TAG, "An unexpected exception occurred when seeing if provisioningSessionIsActive", e);
                // An interrupt or an exception from the manager is reported to the caller as no
                // active session, not as an error.
                return false;
            }
        }

        @Override
        public ProvisionableServiceResponse registerForCallbacks(final ProvisionableServiceClientInterface client) {
            WJLog.d(TAG, "registerForCallbacks");
            return executeAidlTask(new Callable<ProvisionableServiceResponse>() {
                @Override
                public ProvisionableServiceResponse call() {
                    return mProvisioningManager.handleRegisterForCallbacks(client);
                }
            });
        }

        @Override
        public ProvisionableServiceResponse unregisterSingleCallback() {
            WJLog.d(TAG, "unregisterSingleCallback");
            return executeAidlTask(new Callable<ProvisionableServiceResponse>() {
                @Override
                public ProvisionableServiceResponse call() throws Exception {
                    return mProvisioningManager.handleUnregisterSingleCallback();
                }
            });
        }

        @Override
        public ProvisionableServiceResponse unregisterForCallbacks(final ProvisionableServiceClientInterface client) {
            WJLog.d(TAG, "unregisterForCallbacks");
            return executeAidlTask(new Callable<ProvisionableServiceResponse>() {
                @Override
                public ProvisionableServiceResponse call() {
                    return mProvisioningManager.handleUnregisterForCallbacks(client);
                }
            });
        }

        @Override
        public ProvisionableServiceResponse startProvisioningSession(final ProvisioningSessionOptions options,
                                                                     final ClientProvisioningConfigurationHandler clientProvisioningConfigurationHandler,
                                                                     final ProvisionableAuthProvider provisionableAuthProvider,
                                                                     byte[] derEncodedDSSPublicKey) {
            WJLog.d(TAG, "startProvisioningSession");
            // These setters run on the calling binder thread before anything is queued, so they
            // take effect even when the checks below return BAD_OPTIONS.
            mAuthenticatedProvisioningData.setDerEncodedDSSPublicKey(derEncodedDSSPublicKey);
            mAuthenticatedProvisioningData.setProvisionableAuthProvider(provisionableAuthProvider);
            mAuthenticatedProvisioningData.setNonce(options.getNonce());
            try {
                // isNotEmpty is false for both a null and an empty pin, so J-PAKE setup happens
                // only when a real pin is given.
                if (StringUtils.isNotEmpty(provisionableAuthProvider.getBarcodePin())) {
                    mAuthenticatedProvisioningData.setBarcodePin(provisionableAuthProvider.getBarcodePin());
                    mAuthenticatedProvisioningData.setJpakeParticipantId(PROVISIONABLE_PARTICIPANT_ID);
                    mAuthenticatedProvisioningData.initializeJPAKESessionKeyNegotiator();
                }

                byte[] encodedPublicKey = provisionableAuthProvider.getPublicKeyEncoded();
                // A null key is turned into a RemoteException so it takes the same BAD_OPTIONS
                // path as a failing provider call, with this text as the response message.
                if (encodedPublicKey == null) {
                    throw new RemoteException("Encoded public key is null");
                }
                // The index is derived from the public key bytes and stored on options before
                // options are passed to the manager in the queued task.
                options.setAuthMaterialIndex(AuthMaterialIndexGenerator.generate(encodedPublicKey));
            } catch (RemoteException e) {
                // This path returns at once without queuing anything on the executor.
                WJLog.e(TAG, "Cannot get the DHA public key for device. Unable to generate auth material index.");
                //Build contains the error being sent
                return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.START_PROVISIONING_SESSION_FAILED_BAD_OPTIONS, e.getMessage());
            }

            return executeAidlTask(new Callable<ProvisionableServiceResponse>() {
                @Override
                public ProvisionableServiceResponse call() {
                    // A new CBLRegistrationAssistant is built for each start request, inside the
                    // executor task, sharing the injected manager and serializer.
                    CBLRegistrationAssistant cblRegistrationAssistant = new CBLRegistrationAssistant(ProvisionableService.this,
                            mProvisioningManager, mSerializer);
                    return mProvisioningManager.handleStartProvisioningSession(
                            ProvisionableService.this, options,
                            clientProvisioningConfigurationHandler, cblRegistrationAssistant);
                }
            });
        }

        @Override
        public ProvisionableServiceResponse stopProvisioningSession() {
            return executeAidlTask(new Callable<ProvisionableServiceResponse>() {
                @Override
                public ProvisionableServiceResponse call() {
                    return mProvisioningManager.handleStopProvisioningSession();
                }
            });
        }

        @Override
        public ProvisionableServiceResponse generateNetworkSyncToken(final ProvisionableAuthProvider provisionableAuthProvider) {
            return executeAidlTask(new Callable<ProvisionableServiceResponse>() {
                @Override
                public ProvisionableServiceResponse call() {
                    try {
                        SharedPreferences preferences = mProvisioningManager.getNetworkSyncTokenSharedPreferences();
                        // A true result from the fetcher maps to GENERATE_SUCCEEDED and false to
                        // SUCCEEDED_NO_UPDATE; any exception is caught below and becomes
                        // GENERATE_ERROR instead of reaching executeAidlTask.
                        if (mNetworkSyncTokenFetcher.generateNetworkSyncToken(provisionableAuthProvider, preferences)) {
                            return new ProvisionableServiceResponse(
                                    ProvisionableServiceResponse.Message.NETWORK_SYNC_TOKEN_GENERATE_SUCCEEDED);
                        }
                        return new ProvisionableServiceResponse(
                                ProvisionableServiceResponse.Message.NETWORK_SYNC_TOKEN_GENERATE_SUCCEEDED_NO_UPDATE);

                    } catch (Exception e) {
                        Bundle extraDetails = new Bundle();
                        // Only FetchNetworkSyncTokenException writes details into the bundle; any
                        // other exception is sent with its message and an empty bundle.
                        if (e instanceof FetchNetworkSyncTokenException) {
                            ((FetchNetworkSyncTokenException) e).writeToBundle(extraDetails);
                        }
                        return new ProvisionableServiceResponse(
                                ProvisionableServiceResponse.Message.NETWORK_SYNC_TOKEN_GENERATE_ERROR,
                                e.getMessage(), extraDetails);
                    }
                }
            });
        }

        @Override
        public ProvisionableServiceResponse clearNetworkSyncToken() {
            return executeAidlTask(new Callable<ProvisionableServiceResponse>() {
                @Override
                public ProvisionableServiceResponse call() {
                    SharedPreferences preferences = mProvisioningManager.getNetworkSyncTokenSharedPreferences();
                    // No catch here: an exception from the fetcher escapes the task, and
                    // executeAidlTask turns it into FATAL_ERROR_INTERNAL_ERROR.
                    if (mNetworkSyncTokenFetcher.clearNetworkSyncToken(preferences)) {
                        return new ProvisionableServiceResponse(
                                ProvisionableServiceResponse.Message.NETWORK_SYNC_TOKEN_CLEAR_SUCCEEDED);
                    }
                    return new ProvisionableServiceResponse(
                            ProvisionableServiceResponse.Message.NETWORK_SYNC_TOKEN_CLEAR_SUCCEEDED_NO_UPDATE);
                }
            });
        }

        @Override
        public boolean isNetworkSyncTokenPresent() {
            // Runs directly on the binder thread, not through the executor; a token counts as
            // present when getStoredNetworkToken returns non-null.
            SharedPreferences preferences = mProvisioningManager.getNetworkSyncTokenSharedPreferences();
            return null != mNetworkSyncTokenFetcher.getStoredNetworkToken(preferences);
        }

        @Override
        public void setDssEnvironment(boolean isGamma) {
            // true selects the gamma configuration, built with the flag true, and false the prod
            // one; this is also applied directly on the binder thread.
            mDssClient.setDssApi(isGamma ? DSSServiceConfiguration.gamma(true) : DSSServiceConfiguration.prod());
        }

        /**
         * Convenience method for executing all our AIDL commands on the {@code mExecutorService} single thread
         */
        private ProvisionableServiceResponse executeAidlTask(Callable<ProvisionableServiceResponse> callable) {
            // Blocks the binder thread until the task ends. A task exception arrives wrapped in
            // ExecutionException, whose message is the cause's toString, so that text becomes the
            // response detail.
            Future<ProvisionableServiceResponse> response = mExecutorService.submit(callable);
            try {
                ProvisionableServiceResponse resp = response.get();
                WJLog.i(TAG, "Returning response " + resp);
                return resp;
            } catch (InterruptedException | ExecutionException e) {
                WJLog.e(TAG, "An exception occurred while executing AIDL task", e);
                return new ProvisionableServiceResponse(
                        ProvisionableServiceResponse.Message.FATAL_ERROR_INTERNAL_ERROR,
                        e.getMessage());
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        WJLog.i(TAG, "onBind");
        // Every bind returns the same stub, so all clients share one executor and one session
        // manager.
        return mServiceInterface;
    }


    @Override
    public void onRebind(Intent intent) {
        WJLog.i(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        WJLog.i(TAG, "onUnbind");
        // Runs on the main thread, outside the executor; Android calls onUnbind once all clients
        // have unbound, so the last client leaving ends any session still running.
        if (mProvisioningManager.isSessionActive()) {
            WJLog.d(TAG, "Stopping provisioning session since service is being unbound");
            mProvisioningManager.handleStopProvisioningSession();
        }
        // Don't call onRebind again.
        return false;
    }

}
