/*
 * Asks the provisionable service to generate a network sync token using the stored auth provider,
 * and turns the response into a boolean. execute makes the one remote call. getResultFromResponse
 * maps the response message to a result and logs a counter metric for it. A RemoteException or a
 * null response gives false.
 */
package com.amazon.tv.ffsprovisioneeclientlib.provisioning.task;

import android.os.RemoteException;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclientlib.FFSClientLib;
import com.amazon.tv.ffsprovisioneeclientlib.Utils;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableAuthProvider;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceInterface;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceResponse;

public class SyncNetworkTokenTask implements Task<Boolean> {
    private static final String TAG = Utils.getSafeTag(SyncNetworkTokenTask.class.getSimpleName());
    private final ProvisionableServiceInterface mProvisionableServiceInterface;
    private final ProvisionableAuthProvider mProvisionableAuthProvider;

    /**
     * Neither argument is checked here. Both are used only when execute runs.
     */
    public SyncNetworkTokenTask(ProvisionableServiceInterface provisionableServiceInterface, ProvisionableAuthProvider provisionableAuthProvider) {
        mProvisionableServiceInterface = provisionableServiceInterface;
        mProvisionableAuthProvider = provisionableAuthProvider;
    }

    @Override
    public Boolean execute() {
        try {
            return getResultFromResponse(mProvisionableServiceInterface.generateNetworkSyncToken(mProvisionableAuthProvider));
        } catch (RemoteException e) {
            Log.e(TAG, "Error in generating network sync token ", e);
        }
        return false;
    }

    private boolean getResultFromResponse(ProvisionableServiceResponse provisionableServiceResponse) {
        IMetricsReporter metricsReporter = FFSClientLib.getInstance().getMetricsReporter();
        if (provisionableServiceResponse == null) {
            Log.e(TAG, "Token response is null");
            return false;
        }
        switch (provisionableServiceResponse.getResponseMessage()) {
            // The no-update code and the plain success code both return true and are told apart
            // only by their metric names. Any other message logs its string, counts
            // sync_network_token_failed and leaves the switch to return false. A null response
            // returns earlier and logs no metric.
            case NETWORK_SYNC_TOKEN_GENERATE_SUCCEEDED_NO_UPDATE:
                Log.i(TAG, "Network sync token created");
                metricsReporter.logCounterMetric(TAG, "sync_network_token_success_no_update");
                return true;
            case NETWORK_SYNC_TOKEN_GENERATE_SUCCEEDED:
                Log.i(TAG, "Network sync token created");
                metricsReporter.logCounterMetric(TAG, "sync_network_token_success");
                return true;
            default:
                Log.e(TAG, "Unable to create network sync token on registration " + provisionableServiceResponse.getResponseMessage().getString());
                metricsReporter.logCounterMetric(TAG, "sync_network_token_failed");
        }
        return false;
    }
}
