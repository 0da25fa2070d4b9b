/*
 * Dagger factory with no dependencies: each get() returns whatever
 * EventReportingModule.providesDSSServiceConfiguration gives, which in the shown module is
 * DSSServiceConfiguration.prod().
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whisperjoin.devicesetupserviceandroidclient.internal.retrofit.DSSServiceConfiguration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class EventReportingModule_ProvidesDSSServiceConfigurationFactory implements Factory<DSSServiceConfiguration> {
  private final EventReportingModule module;

  public EventReportingModule_ProvidesDSSServiceConfigurationFactory(EventReportingModule module) {
    this.module = module;
  }

  @Override
  public DSSServiceConfiguration get() {
    // Guard against a null configuration: checkNotNull throws a NullPointerException carrying the
    // message instead of passing null on to DSSClient creation.
    return Preconditions.checkNotNull(module.providesDSSServiceConfiguration(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DSSServiceConfiguration> create(EventReportingModule module) {
    return new EventReportingModule_ProvidesDSSServiceConfigurationFactory(module);
  }
}
