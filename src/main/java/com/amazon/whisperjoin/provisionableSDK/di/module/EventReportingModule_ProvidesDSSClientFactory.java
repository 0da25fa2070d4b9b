/*
 * Dagger factory for DSSClient: on each get() it pulls a Context and a DSSServiceConfiguration
 * from its two providers, hands them to EventReportingModule.providesDSSClient, and fails on a
 * null result. It stores no client, so every get() calls the module again.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import android.content.Context;

import com.amazon.whisperjoin.devicesetupserviceandroidclient.DSSClient;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.internal.retrofit.DSSServiceConfiguration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class EventReportingModule_ProvidesDSSClientFactory implements Factory<DSSClient> {
  private final EventReportingModule module;

  // Supplies the Context argument; it is queried afresh on every get().
  private final Provider<Context> contextProvider;

  // Supplies the configuration argument, also queried on every get().
  private final Provider<DSSServiceConfiguration> dssServiceConfigurationProvider;

  public EventReportingModule_ProvidesDSSClientFactory(EventReportingModule module,
      Provider<Context> contextProvider,
      Provider<DSSServiceConfiguration> dssServiceConfigurationProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.dssServiceConfigurationProvider = dssServiceConfigurationProvider;
  }

  @Override
  public DSSClient get() {
    // Both providers are asked in argument order, context first, before the module runs; a null
    // client raises a NullPointerException with this message.
    return Preconditions.checkNotNull(module.providesDSSClient(contextProvider.get(), dssServiceConfigurationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DSSClient> create(EventReportingModule module,
      Provider<Context> contextProvider,
      Provider<DSSServiceConfiguration> dssServiceConfigurationProvider) {
    return new EventReportingModule_ProvidesDSSClientFactory(module, contextProvider, dssServiceConfigurationProvider);
  }
}
