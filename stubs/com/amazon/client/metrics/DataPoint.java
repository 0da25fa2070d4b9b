/*
 * Stand-in for the telemetry client com.amazon.client.metrics (a metrics service that cannot be
 * had here): a named value attached to an event.
 */
package com.amazon.client.metrics;

public final class DataPoint {
    /**
     * The stand-in keeps nothing of a data point, as it sends nothing anywhere.
     */
    public DataPoint(final String name, final String value, final int sampleCount, final DataPointType type) {
    }
}
