/*
 * Stand-in for the telemetry client com.amazon.client.metrics (a metrics service that cannot be
 * had here): an event of one program and source that gathers counters and timers until it is
 * recorded.
 */
package com.amazon.client.metrics;

import java.util.ArrayList;
import java.util.List;

public final class MetricEvent {
    final String mProgram;
    final String mSource;
    final List<String> mMetrics = new ArrayList<>();

    MetricEvent(final String program, final String source) {
        mProgram = program;
        mSource = source;
    }

    public void addCounter(final String name, final double value) {
        mMetrics.add("counter=" + name + " value=" + value);
    }

    public void addTimer(final String name, final double millis) {
        mMetrics.add("timer=" + name + " ms=" + millis);
    }

    public void addDataPoint(final DataPoint dataPoint) throws MetricsException {
    }
}
