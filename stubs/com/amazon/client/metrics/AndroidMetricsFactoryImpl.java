/*
 * Stand-in for the telemetry client com.amazon.client.metrics (a metrics service that cannot be
 * had here): the factory that logs each counter and timer of an event when it is recorded.
 */
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

public final class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final String TAG = "Metrics";
    private static final AndroidMetricsFactoryImpl INSTANCE = new AndroidMetricsFactoryImpl();

    private AndroidMetricsFactoryImpl() {
    }

    public static MetricsFactory getInstance(final Context context) {
        return INSTANCE;
    }

    @Override
    public MetricEvent createMetricEvent(final String program, final String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(final MetricEvent event) {
        for (final String metric : event.mMetrics) {
            Log.i(TAG, "program=" + event.mProgram + " source=" + event.mSource + " " + metric);
        }
    }
}
