/*
 * Stand-in for the telemetry library com.amazon.whisperjoin.metrics (a metrics service that cannot
 * be had here): the sources metrics are recorded under.
 */
package com.amazon.whisperjoin.metrics;

public enum WhisperJoinMetricSourceName {
    PROVISIONING_SESSION,
    BEACONING_TO_CONNECTED_TO_PROVISIONER,
    SET_CONFIGURATION_IN_DATA_MAP,
    CONNECT_TO_WIFI,
    REGISTER_DEVICE
}
