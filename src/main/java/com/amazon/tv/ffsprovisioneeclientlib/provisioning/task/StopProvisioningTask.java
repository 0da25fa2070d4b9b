/*
 * Ends a provisioning session and reports the outcome as a boolean. execute first unregisters the
 * client callback interface and then asks the service to stop the session. The unregister response
 * is only logged, and a RemoteException from either call returns false.
 */
package com.amazon.tv.ffsprovisioneeclientlib.provisioning.task;

import android.os.RemoteException;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclientlib.FFSClientLib;
import com.amazon.tv.ffsprovisioneeclientlib.Utils;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceClientInterface;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceInterface;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceResponse;

public class StopProvisioningTask implements Task<Boolean> {
    private static final String TAG = Utils.getSafeTag(StopProvisioningTask.class.getSimpleName());
    private final ProvisionableServiceInterface mProvisionableServiceInterface;
    private final ProvisionableServiceClientInterface mServiceClientInterface;

    /**
     * Neither argument is checked here. A null only surfaces when execute calls through it.
     */
    public StopProvisioningTask(final ProvisionableServiceInterface serviceInterface, final ProvisionableServiceClientInterface serviceClientInterface) {
        mProvisionableServiceInterface = serviceInterface;
        mServiceClientInterface = serviceClientInterface;
    }

    @Override
    public Boolean execute() {
        try {
            ProvisionableServiceResponse provisionableServiceResponse = mProvisionableServiceInterface.unregisterForCallbacks(mServiceClientInterface);
            Log.i(TAG, "Response got for unregisterCallback: " + provisionableServiceResponse);
            // The variable is reused, so only the stop response reaches getResultFromResponse and
            // the unregister outcome never affects the result.
            provisionableServiceResponse = mProvisionableServiceInterface.stopProvisioningSession();
            return getResultFromResponse(provisionableServiceResponse);
        } catch (RemoteException e) {
            Log.e(TAG, "Error in stopping provisioning session", e);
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
            // A session that was never started is treated like a successful stop, since either way
            // none is left running. Both cases return true and share the stop_provisioning_success
            // metric. Every other message logs its string, counts stop_provisioning_failed and
            // returns false. A null response returns false and records no metric.
            case STOP_PROVISIONING_SESSION_SUCCEEDED:
            case STOP_PROVISIONING_SESSION_FAILED_NOT_STARTED:
                Log.i(TAG, "Distress beacon session stopped/not required.");
                metricsReporter.logCounterMetric(TAG, "stop_provisioning_success");
                return true;
            default:
                Log.e(TAG, "Unable to stop distress beacon. TokenResponse: " + provisionableServiceResponse.getResponseMessage().getString());
                metricsReporter.logCounterMetric(TAG, "stop_provisioning_failed");
        }
        return false;
    }
}
