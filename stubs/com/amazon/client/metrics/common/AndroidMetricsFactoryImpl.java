/*
 * Stand-in for the telemetry client com.amazon.client.metrics.common (a metrics service that cannot
 * be had here): gives the one factory of the process.
 */
package com.amazon.client.metrics.common;

import android.content.Context;

public final class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final AndroidMetricsFactoryImpl INSTANCE = new AndroidMetricsFactoryImpl();

    private AndroidMetricsFactoryImpl() {
    }

    public static MetricsFactory getInstance(final Context context) {
        return INSTANCE;
    }
}
