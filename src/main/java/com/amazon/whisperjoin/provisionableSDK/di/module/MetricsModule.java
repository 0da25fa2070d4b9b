/*
 * Builds the metrics chain in three steps: Context to MetricsFactory via
 * AndroidMetricsFactoryImpl.getInstance, MetricsFactory to a MetricsRecorderProvider tagged
 * WJv2Provisionable, and that recorder provider to a MetricsManager.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import android.content.Context;

import com.amazon.client.metrics.common.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.common.MetricsFactory;
import com.amazon.whisperjoin.metrics.MetricsProgramName;
import com.amazon.whisperjoin.metrics.MetricsRecorderProvider;
import com.amazon.whisperjoin.provisionableSDK.metrics.MetricsManager;

public class MetricsModule {
    public MetricsFactory providesMetricsFactory(Context context) {
        return AndroidMetricsFactoryImpl.getInstance(context);
    }

    /**
     * Package-private, unlike its siblings, so callers outside this package go through the public
     * proxy method in its factory.
     */
    MetricsRecorderProvider providesMetricsRecorderProvider(MetricsFactory metricsFactory) {
        return new MetricsRecorderProvider(metricsFactory, MetricsProgramName.WJv2Provisionable);
    }

    public MetricsManager providesMetricsManager(MetricsRecorderProvider metricsRecorderProvider) {
        return new MetricsManager(metricsRecorderProvider);
    }
}
