/*
 * Stand-in for the telemetry client com.amazon.client.metrics (a metrics service that cannot be
 * had here): the checked error of adding to an event.
 */
package com.amazon.client.metrics;

public class MetricsException extends Exception {
}
