/*
 * Dagger factory for ProvisionableEventReporting: each get() fetches a DSSClient from its provider
 * and passes it to EventReportingModule.providesProvisionableEventReporter, so the reporter
 * depends on the DSSClient binding being available first.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whisperjoin.devicesetupserviceandroidclient.DSSClient;
import com.amazon.whisperjoin.provisionableSDK.reporting.ProvisionableEventReporting;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class EventReportingModule_ProvidesProvisionableEventReporterFactory implements Factory<ProvisionableEventReporting> {
  private final EventReportingModule module;

  // Source of the DSSClient; whether it returns a shared or a new client depends on the provider
  // given to create.
  private final Provider<DSSClient> dssClientProvider;

  public EventReportingModule_ProvidesProvisionableEventReporterFactory(EventReportingModule module,
      Provider<DSSClient> dssClientProvider) {
    this.module = module;
    this.dssClientProvider = dssClientProvider;
  }

  @Override
  public ProvisionableEventReporting get() {
    // A null reporter from the module raises a NullPointerException with this message.
    return Preconditions.checkNotNull(module.providesProvisionableEventReporter(dssClientProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ProvisionableEventReporting> create(EventReportingModule module,
      Provider<DSSClient> dssClientProvider) {
    return new EventReportingModule_ProvidesProvisionableEventReporterFactory(module, dssClientProvider);
  }
}
