/*
 * Dagger factory for MetricsFactory: each get() takes a Context from its provider and passes it to
 * MetricsModule.providesMetricsFactory, rejecting a null result with a NullPointerException.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import android.content.Context;

import com.amazon.client.metrics.common.MetricsFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class MetricsModule_ProvidesMetricsFactoryFactory implements Factory<MetricsFactory> {
  private final MetricsModule module;

  private final Provider<Context> contextProvider;

  public MetricsModule_ProvidesMetricsFactoryFactory(MetricsModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public MetricsFactory get() {
    // The returned factory comes from AndroidMetricsFactoryImpl.getInstance in the shown module,
    // so repeated get() calls go back through that method rather than being cached here.
    return Preconditions.checkNotNull(module.providesMetricsFactory(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MetricsFactory> create(MetricsModule module,
      Provider<Context> contextProvider) {
    return new MetricsModule_ProvidesMetricsFactoryFactory(module, contextProvider);
  }
}
