/*
 * Asks the provisionable service over its remote interface to clear the network sync token and
 * turns the outcome into a boolean. execute makes the single remote call and hands the response to
 * getResultFromResponse. That method maps each response message to true or false and records a
 * counter metric for each outcome it recognizes.
 */
package com.amazon.tv.ffsprovisioneeclientlib.provisioning.task;

import android.os.RemoteException;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclientlib.FFSClientLib;
import com.amazon.tv.ffsprovisioneeclientlib.Utils;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceInterface;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceResponse;

public class ClearNetworkTokenTask implements Task<Boolean> {
    private static final String TAG = Utils.getSafeTag(ClearNetworkTokenTask.class.getSimpleName());
    private final ProvisionableServiceInterface mProvisionableServiceInterface;

    public ClearNetworkTokenTask(ProvisionableServiceInterface provisionableServiceInterface) {
        mProvisionableServiceInterface = provisionableServiceInterface;
    }

    @Override
    public Boolean execute() {
        try {
            // A RemoteException falls through to the false return below. Any returned response,
            // even a failed one, is judged by getResultFromResponse.
            return getResultFromResponse(mProvisionableServiceInterface.clearNetworkSyncToken());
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
        // Both success codes return true and differ only in their metric names. Every other
        // message logs an error, counts clear_network_token_failed and leaves the switch to return
        // false. A null response returns false before this switch and records no metric.
        switch (provisionableServiceResponse.getResponseMessage()) {
            case NETWORK_SYNC_TOKEN_CLEAR_SUCCEEDED_NO_UPDATE:
                Log.i(TAG, "Network sync token cleared");
                metricsReporter.logCounterMetric(TAG, "clear_network_token_success_no_update");
                return true;
            case NETWORK_SYNC_TOKEN_CLEAR_SUCCEEDED:
                Log.i(TAG, "Network sync token cleared");
                metricsReporter.logCounterMetric(TAG, "clear_network_token_success");
                return true;
            default:
                metricsReporter.logCounterMetric(TAG, "clear_network_token_failed");
                Log.e(TAG, "Unable to clear network sync token" + provisionableServiceResponse.getResponseMessage().getString());
        }
        return false;
    }
}
