package com.amazon.tv.ffsprovisioneeclient;

/**
 * A list of failure cases encountered during a network operation.
 */
public enum NetworkCallFailure {
    /**
     * Constant names become part of the "config_fetch_<NAME>" metric names. Renaming a constant
     * changes the metric it reports.
     */
    NETWORK_ERROR,
    SERVER_ERROR,
    INTERNAL_ERROR
}
