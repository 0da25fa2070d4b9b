package com.amazon.tv.ffsprovisioneeclientlib.metrics;

import lombok.NonNull;

/**
 * Interface to report metrics to the metrics service. All methods are non-blocking and thread safe so they can be called from any
 * thread. The consuming context is our implementation and will report metrics asynchronously.
 */
public interface IMetricsReporter {
    /**
     * Log a counter metric
     *
     * @param source      Metric identifier
     * @param counterName Name of Counter
     */
    void logCounterMetric(@NonNull final String source, @NonNull final String counterName);

    /**
     * Log a timer metric
     *
     * @param source     Metric identifier
     * @param timerName  Name of Timer
     * @param timeMillis Timer amount to add
     */
    void logTimerMetric(@NonNull final String source, @NonNull final String timerName, final long timeMillis);
}
