/*
 * Dagger factory for MetricsManager, the last link of the metrics chain: each get() obtains a
 * MetricsRecorderProvider and wraps it via MetricsModule.providesMetricsManager.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whisperjoin.metrics.MetricsRecorderProvider;
import com.amazon.whisperjoin.provisionableSDK.metrics.MetricsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class MetricsModule_ProvidesMetricsManagerFactory implements Factory<MetricsManager> {
  private final MetricsModule module;

  // Despite its name this field is a Provider of MetricsRecorderProvider, not the recorder
  // provider itself; get() unwraps it once per call.
  private final Provider<MetricsRecorderProvider> metricsRecorderProvider;

  public MetricsModule_ProvidesMetricsManagerFactory(MetricsModule module,
      Provider<MetricsRecorderProvider> metricsRecorderProvider) {
    this.module = module;
    this.metricsRecorderProvider = metricsRecorderProvider;
  }

  @Override
  public MetricsManager get() {
    // A null manager from the module triggers a NullPointerException with this message.
    return Preconditions.checkNotNull(module.providesMetricsManager(metricsRecorderProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MetricsManager> create(MetricsModule module,
      Provider<MetricsRecorderProvider> metricsRecorderProvider) {
    return new MetricsModule_ProvidesMetricsManagerFactory(module, metricsRecorderProvider);
  }
}
