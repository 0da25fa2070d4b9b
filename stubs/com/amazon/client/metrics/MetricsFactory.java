/*
 * Stand-in for the telemetry client com.amazon.client.metrics (a metrics service that cannot be
 * had here): metric events are written to the log (android.util.Log) when recorded.
 */
package com.amazon.client.metrics;

public interface MetricsFactory {
    /**
     * Starts an event of the given program and source.
     */
    MetricEvent createMetricEvent(String program, String source);

    /**
     * Records the event: each of its counters and timers goes to the log.
     */
    void record(MetricEvent event);
}
