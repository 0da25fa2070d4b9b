/*
 * Dagger factory for MetricsRecorderProvider: get() fetches a MetricsFactory and calls the
 * package-private MetricsModule.providesMetricsRecorderProvider, failing on null. A public static
 * proxy exposes the same module call to code that already holds a MetricsFactory.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.client.metrics.common.MetricsFactory;
import com.amazon.whisperjoin.metrics.MetricsRecorderProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class MetricsModule_ProvidesMetricsRecorderProviderFactory implements Factory<MetricsRecorderProvider> {
  private final MetricsModule module;

  private final Provider<MetricsFactory> metricsFactoryProvider;

  public MetricsModule_ProvidesMetricsRecorderProviderFactory(MetricsModule module,
      Provider<MetricsFactory> metricsFactoryProvider) {
    this.module = module;
    this.metricsFactoryProvider = metricsFactoryProvider;
  }

  @Override
  public MetricsRecorderProvider get() {
    // This call compiles only because this factory shares MetricsModule's package, where the
    // provider method is visible.
    return Preconditions.checkNotNull(module.providesMetricsRecorderProvider(metricsFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MetricsRecorderProvider> create(MetricsModule module,
      Provider<MetricsFactory> metricsFactoryProvider) {
    return new MetricsModule_ProvidesMetricsRecorderProviderFactory(module, metricsFactoryProvider);
  }

  /** Proxies {@link MetricsModule#providesMetricsRecorderProvider(MetricsFactory)}. */
  public static MetricsRecorderProvider proxyProvidesMetricsRecorderProvider(MetricsModule module,
      MetricsFactory metricsFactory) {
    // Unlike get(), no null check is applied here, so a null from the module is returned to the
    // caller as is.
    return module.providesMetricsRecorderProvider(metricsFactory);
  }
}
