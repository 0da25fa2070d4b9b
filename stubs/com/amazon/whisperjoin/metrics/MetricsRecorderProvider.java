/*
 * Stand-in for the telemetry library com.amazon.whisperjoin.metrics (a metrics service that cannot
 * be had here): gives recorders of one program.
 */
package com.amazon.whisperjoin.metrics;

import com.amazon.client.metrics.common.MetricsFactory;

public class MetricsRecorderProvider {
    private final MetricsProgramName mProgramName;

    public MetricsRecorderProvider(final MetricsFactory metricsFactory,
                                   final MetricsProgramName programName) {
        mProgramName = programName;
    }

    /**
     * Gives a new recorder for the source; the stand-in does not log the correlation id.
     */
    public MetricsRecorder getMetricsRecorderForProvisionable(final WhisperJoinMetricSourceName sourceName,
                                                              final String correlationId) {
        return new MetricsRecorder(mProgramName.toString(), sourceName.toString());
    }
}
