/*
 * Records counters and timings for two separate lifecycles, a provisioning session and
 * provisionable beaconing, each through its own MetricsRecorder taken from the provider with the
 * caller's correlation id. Each start method creates its recorder and must run before the matching
 * end methods, which dereference that field and would hit null otherwise. Session stop and error
 * both stop the uptime timer and close the recorder, while timeout only bumps a counter. Beaconing
 * ends in either a success or a failure profile, and both paths close that recorder. A later start
 * replaces the field with a new recorder.
 */
package com.amazon.whisperjoin.provisionableSDK.metrics;

import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.metrics.MetricsRecorder;
import com.amazon.whisperjoin.metrics.MetricsRecorderProvider;
import com.amazon.whisperjoin.metrics.WhisperJoinMetricName;
import com.amazon.whisperjoin.metrics.WhisperJoinMetricSourceName;

/**
 * MetricsManager to collect metrics for provisioning sessions and provisionable beaconing.
 */
public class MetricsManager {
    private static final String TAG = MetricsManager.class.getSimpleName();

    /**
     * Counter and timer names for the session recorder, all built on the shared prefix; for
     * example, START_COUNT is "ProvisioningSessionStartCount".
     */
    private static class ProvisioningSessionMetric {
        private static final String PREFIX = "ProvisioningSession";
        private static final String START_COUNT = PREFIX + "StartCount";
        private static final String SETUP_SUCCESS_COUNT = PREFIX + "SetupSuccessCount";
        private static final String SETUP_FAILURE_COUNT = PREFIX + "SetupFailureCount";
        private static final String UPTIME_TOTAL_MILLIS = PREFIX + "UptimeTotalMillis";
        private static final String PROVISIONING_TIMEOUT_COUNT = PREFIX + "ProvisioningTimeoutCount";
    }

    /**
     * Counter names for the beaconing recorder, for example "ProvisionableBeaconingStartCount".
     */
    private static class ProvisionableBeaconingMetric {
        private static final String PREFIX = "ProvisionableBeaconing";
        private static final String START_COUNT = PREFIX + "StartCount";
        private static final String CONNECTED_TO_PROVISIONER_COUNT = PREFIX + "ConnectedToProvisionerCount";
        private static final String ADVERTISEMENT_TIMEOUT_COUNT = PREFIX + "AdvertisementTimeoutCount";
    }

    /**
     * Null until onProvisioningSessionStart assigns it; each start replaces it.
     */
    private MetricsRecorder mMetricsRecorderForProvisioning;
    private MetricsRecorder mMetricsRecorderForBeaconing;
    private final MetricsRecorderProvider mMetricsRecorderProvider;

    public MetricsManager(MetricsRecorderProvider metricsRecorderProvider) {
        this.mMetricsRecorderProvider = metricsRecorderProvider;
    }

    /**
     * Gets the metrics recorder provider of this MetricsManager.
     */
    public MetricsRecorderProvider getMetricsRecorderProvider() {
        return mMetricsRecorderProvider;
    }

    public void onProvisioningSessionStart(String correlationId) {
        WJLog.i(TAG, "onProvisioningSessionStart Metric");

        mMetricsRecorderForProvisioning = mMetricsRecorderProvider.getMetricsRecorderForProvisionable(
                WhisperJoinMetricSourceName.PROVISIONING_SESSION, correlationId);

        mMetricsRecorderForProvisioning.incrementCounter(ProvisioningSessionMetric.START_COUNT);
        // The timer runs until onProvisioningSessionStop or onProvisioningSessionError stops it.
        mMetricsRecorderForProvisioning.startTimer(ProvisioningSessionMetric.UPTIME_TOTAL_MILLIS);
    }

    public void onProvisioningSessionStop() {
        WJLog.i(TAG, "onProvisioningSessionStop Metric");

        mMetricsRecorderForProvisioning.incrementCounter(ProvisioningSessionMetric.SETUP_SUCCESS_COUNT);
        mMetricsRecorderForProvisioning.stopTimer(ProvisioningSessionMetric.UPTIME_TOTAL_MILLIS);
        mMetricsRecorderForProvisioning.close();
    }

    public void onProvisioningSessionError() {
        WJLog.i(TAG, "onProvisioningSessionError Metric");

        mMetricsRecorderForProvisioning.incrementCounter(ProvisioningSessionMetric.SETUP_FAILURE_COUNT);
        mMetricsRecorderForProvisioning.stopTimer(ProvisioningSessionMetric.UPTIME_TOTAL_MILLIS);
        mMetricsRecorderForProvisioning.close();
    }

    public void onProvisioningSessionTimeout() {
        WJLog.i(TAG, "onProvisioningSessionTimeout Metric");

        // Neither stops the timer nor closes the recorder, so the session stays open for a later
        // stop or error call.
        mMetricsRecorderForProvisioning.incrementCounter(ProvisioningSessionMetric.PROVISIONING_TIMEOUT_COUNT);
    }

    public void onProvisionableBeaconingStart(String correlationId) {
        WJLog.i(TAG, "onProvisionableBeaconingStart Metric");
        mMetricsRecorderForBeaconing = mMetricsRecorderProvider.getMetricsRecorderForProvisionable(
                WhisperJoinMetricSourceName.BEACONING_TO_CONNECTED_TO_PROVISIONER, correlationId);

        mMetricsRecorderForBeaconing.incrementCounter(ProvisionableBeaconingMetric.START_COUNT);
        // Profiling is keyed by the source name's string, and both stop calls below pass that same
        // string to end it.
        mMetricsRecorderForBeaconing.startProfiling(
                WhisperJoinMetricSourceName.BEACONING_TO_CONNECTED_TO_PROVISIONER.toString());
    }

    public void onProvisionableConnectedToProvisioner() {
        WJLog.i(TAG, "onProvisionableConnectedToProvisioner Metric");
        mMetricsRecorderForBeaconing.incrementCounter(
                ProvisionableBeaconingMetric.CONNECTED_TO_PROVISIONER_COUNT);
        // Ends the profile as SUCCESS, whereas the advertisement-timeout path ends the same
        // profile as FAILURE.
        mMetricsRecorderForBeaconing.stopProfiling(WhisperJoinMetricName.SUCCESS,
                WhisperJoinMetricSourceName.BEACONING_TO_CONNECTED_TO_PROVISIONER.toString());
        mMetricsRecorderForBeaconing.close();
    }

    public void onProvisionableAdvertisementTimeout() {
        WJLog.i(TAG, "onProvisionableAdvertisementTimeout Metric");
        mMetricsRecorderForBeaconing.incrementCounter(
                ProvisionableBeaconingMetric.ADVERTISEMENT_TIMEOUT_COUNT);
        mMetricsRecorderForBeaconing.stopProfiling(WhisperJoinMetricName.FAILURE,
                WhisperJoinMetricSourceName.BEACONING_TO_CONNECTED_TO_PROVISIONER.toString());
        mMetricsRecorderForBeaconing.close();
    }
}
