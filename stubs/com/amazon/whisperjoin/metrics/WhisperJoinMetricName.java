/*
 * Stand-in for the telemetry library com.amazon.whisperjoin.metrics (a metrics service that cannot
 * be had here): the outcomes a profile ends with.
 */
package com.amazon.whisperjoin.metrics;

public enum WhisperJoinMetricName {
    SUCCESS,
    FAILURE
}
