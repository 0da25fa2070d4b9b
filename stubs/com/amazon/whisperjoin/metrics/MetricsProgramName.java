/*
 * Stand-in for the telemetry library com.amazon.whisperjoin.metrics (a metrics service that cannot
 * be had here): the programs metrics are recorded for.
 */
package com.amazon.whisperjoin.metrics;

public enum MetricsProgramName {
    WJv2Provisionable
}
