/*
 * Starts a provisioning session on the provisionable service and reports whether one is running.
 * execute first registers the client callback interface. It then starts the session with the
 * stored options, a new configuration handler, the auth provider and a public key chosen from the
 * device's encrypted device type id. Only the start response decides the result, and a
 * RemoteException from either call yields false.
 */
package com.amazon.tv.ffsprovisioneeclientlib.provisioning.task;

import android.os.RemoteException;
import android.util.Log;

import com.amazon.tv.config.DeviceInfo;
import com.amazon.tv.ffsprovisioneeclientlib.FFSClientLib;
import com.amazon.tv.ffsprovisioneeclientlib.Utils;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.DeviceMetadata;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration.DataMap;
import com.amazon.whisperjoin.provisionableSDK.ClientProvisioningConfigurationHandler;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableAuthProvider;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceClientInterface;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceInterface;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceResponse;
import com.amazon.whisperjoin.provisionableSDK.ProvisioningSessionOptions;
import com.amazon.whisperjoin.provisionableSDK.assistants.provisioningdone.ProvisioningDoneResult;

import java.nio.charset.Charset;

import lombok.NonNull;

public class StartProvisioningTask implements Task<Boolean> {
    private static final String TAG = Utils.getSafeTag(StartProvisioningTask.class.getSimpleName());
    @NonNull
    private final ProvisionableServiceInterface mProvisionableServiceInterface;
    @NonNull
    private final ProvisionableServiceClientInterface mServiceClientInterface;
    @NonNull
    private final ProvisioningSessionOptions mProvisioningSessionOptions;
    @NonNull
    private final ProvisionableAuthProvider mProvisionableAuthProvider;

    /**
     * All four arguments are required and are checked in order. The first null one throws a
     * NullPointerException carrying its parameter name, so no task is built with a missing
     * dependency.
     */
    public StartProvisioningTask(@NonNull final ProvisionableServiceInterface provisionableServiceInterface,
                                 @NonNull final ProvisionableServiceClientInterface serviceClientInterface,
                                 @NonNull final ProvisioningSessionOptions provisioningSessionOptions,
                                 @NonNull final ProvisionableAuthProvider provisionableAuthProvider) {
        if (provisionableServiceInterface == null) {
            throw new NullPointerException("provisionableServiceInterface");
        }
        if (serviceClientInterface == null) {
            throw new NullPointerException("serviceClientInterface");
        }
        if (provisioningSessionOptions == null) {
            throw new NullPointerException("provisioningSessionOptions");
        }
        if (provisionableAuthProvider == null) {
            throw new NullPointerException("provisionableAuthProvider");
        }
        mProvisionableServiceInterface = provisionableServiceInterface;
        mServiceClientInterface = serviceClientInterface;
        mProvisioningSessionOptions = provisioningSessionOptions;
        mProvisionableAuthProvider = provisionableAuthProvider;
    }

    @Override
    public Boolean execute() {
        try {
            // Registration runs first. Its response is only logged, and it does not stop the start
            // call below even if it reports a failure.
            ProvisionableServiceResponse provisionableServiceResponse = mProvisionableServiceInterface.registerForCallbacks(mServiceClientInterface);
            Log.i(TAG, "Response got for registerCallback: " + provisionableServiceResponse);
            // A new handler instance is built on every execute call. getDssPublicKey is evaluated
            // as an argument, so the key lookup happens just before the remote start call.
            ProvisionableServiceResponse startSessionResponse = mProvisionableServiceInterface.startProvisioningSession(mProvisioningSessionOptions, new ClientProvisioningConfigurationHandlerImpl(), mProvisionableAuthProvider, getDssPublicKey());
            return getResultFromResponse(startSessionResponse);
        } catch (RemoteException e) {
            Log.e(TAG, "Error in starting provisioning session", e);
            return false;
        }
    }

    private boolean getResultFromResponse(ProvisionableServiceResponse provisionableServiceResponse) {
        IMetricsReporter metricsReporter = FFSClientLib.getInstance().getMetricsReporter();
        // A null response returns false and counts the start_provisioning_success_null_value
        // metric.
        if (provisionableServiceResponse == null) {
            Log.i(TAG, "Token response is null");
            metricsReporter.logCounterMetric(TAG, "start_provisioning_success_null_value");
            return false;
        }
        switch (provisionableServiceResponse.getResponseMessage()) {
            // ALREADY_STARTED falls through to the success case, so a session that is already
            // running counts as started and returns true. The metric suffix comes from the
            // message's getValue, so these two outcomes and each failure get separate counter
            // names.
            case START_PROVISIONING_SESSION_FAILED_ALREADY_STARTED:
            case START_PROVISIONING_SESSION_SUCCEEDED:
                Log.i(TAG, "Distress beacon session started");
                metricsReporter.logCounterMetric(TAG, "start_provisioning_success_" + provisionableServiceResponse.getResponseMessage().getValue());
                return true;
            default:
                Log.e(TAG, "Unable to start distress beacon session. TokenResponse: " + provisionableServiceResponse.getResponseMessage().getString());
                metricsReporter.logCounterMetric(TAG, "start_provisioning_failed_" + provisionableServiceResponse.getResponseMessage().getValue());
                return false;
        }
    }

    /**
     * Scans DeviceMetadata for the first entry whose dtid equals this device's encrypted device
     * type id and returns that entry's public key. When no entry matches, it logs a warning and
     * returns a zero-length array rather than null. execute passes that array to the session start
     * without checking it.
     */
    byte[] getDssPublicKey() {
        String dtid = DeviceInfo.getInstance().getEncryptedDeviceTypeId();
        for (DeviceMetadata device : DeviceMetadata.values()) {
            if (device.getDtid().equals(dtid)) {
                return device.getPublicKey();
            }
        }
        Log.w(TAG, "getPublicKey: Unsupported device type");
        return "".getBytes(Charset.defaultCharset());
    }

    /**
     * Configuration handler passed to the service with each session start.
     * onProvisioningConfigurationSet only logs and drops the DataMap. verifyProvisioningDone
     * returns a success result on every call, without any checks.
     */
    static class ClientProvisioningConfigurationHandlerImpl extends ClientProvisioningConfigurationHandler.Stub {
        @Override
        public void onProvisioningConfigurationSet(DataMap dataMap) throws RemoteException {
            Log.i(TAG, " onProvisioningConfigurationSet ::: callback");
        }

        @Override
        public ProvisioningDoneResult verifyProvisioningDone() throws RemoteException {
            Log.i(TAG, "Returning success for provisioning done");
            return ProvisioningDoneResult.success();
        }
    }
}
