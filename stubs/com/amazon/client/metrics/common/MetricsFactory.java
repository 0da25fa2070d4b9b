/*
 * Stand-in for the telemetry client com.amazon.client.metrics.common (a metrics service that cannot
 * be had here): the factory handed to the provisioning SDK's metrics recorders, which write to the
 * log themselves.
 */
package com.amazon.client.metrics.common;

public interface MetricsFactory {
}
