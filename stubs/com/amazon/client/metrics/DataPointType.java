/*
 * Stand-in for the telemetry client com.amazon.client.metrics (a metrics service that cannot be
 * had here): kinds of data point (DV: a discrete value).
 */
package com.amazon.client.metrics;

public enum DataPointType {
    DV
}
