/*
 * Fills the five field dependencies of an existing ProvisionerSessionManagerImpl. injectMembers
 * asks each held provider once and hands the value to the matching static setter, which writes the
 * field directly. The static setters need no injector instance, which is how
 * ProvisionerSessionManagerImpl_Factory reuses them right after calling the constructor. The
 * serializer is not handled here because it arrives through the constructor.
 */
package com.amazon.whisperjoin.provisionableSDK;

import android.content.Context;

import com.amazon.whisperjoin.provisionableSDK.assistants.WifiAssistant;
import com.amazon.whisperjoin.provisionableSDK.metrics.MetricsManager;
import com.amazon.whisperjoin.provisionableSDK.reporting.ProvisionableEventReporting;
import com.amazon.whisperjoin.provisionableSDK.wifisyncauthtoken.NetworkSyncTokenFetcher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProvisionerSessionManagerImpl_MembersInjector implements MembersInjector<ProvisionerSessionManagerImpl> {
  private final Provider<ProvisionableEventReporting> mEventReporterProvider;

  private final Provider<Context> mContextProvider;

  private final Provider<WifiAssistant> mWifiAssistantProvider;

  private final Provider<MetricsManager> mMetricsManagerProvider;

  private final Provider<NetworkSyncTokenFetcher> mNetworkSyncTokenFetcherProvider;

  public ProvisionerSessionManagerImpl_MembersInjector(
      Provider<ProvisionableEventReporting> mEventReporterProvider,
      Provider<Context> mContextProvider,
      Provider<WifiAssistant> mWifiAssistantProvider,
      Provider<MetricsManager> mMetricsManagerProvider,
      Provider<NetworkSyncTokenFetcher> mNetworkSyncTokenFetcherProvider) {
    this.mEventReporterProvider = mEventReporterProvider;
    this.mContextProvider = mContextProvider;
    this.mWifiAssistantProvider = mWifiAssistantProvider;
    this.mMetricsManagerProvider = mMetricsManagerProvider;
    this.mNetworkSyncTokenFetcherProvider = mNetworkSyncTokenFetcherProvider;
  }

  /**
   * Only stores the providers; no value is requested until injectMembers runs.
   */
  public static MembersInjector<ProvisionerSessionManagerImpl> create(
      Provider<ProvisionableEventReporting> mEventReporterProvider,
      Provider<Context> mContextProvider,
      Provider<WifiAssistant> mWifiAssistantProvider,
      Provider<MetricsManager> mMetricsManagerProvider,
      Provider<NetworkSyncTokenFetcher> mNetworkSyncTokenFetcherProvider) {
    return new ProvisionerSessionManagerImpl_MembersInjector(mEventReporterProvider, mContextProvider, mWifiAssistantProvider, mMetricsManagerProvider, mNetworkSyncTokenFetcherProvider);
  }

  @Override
  public void injectMembers(ProvisionerSessionManagerImpl instance) {
    // Same field order as the factory's get(). Calling injectMembers again on the same instance
    // asks the providers anew and overwrites the earlier values.
    injectMEventReporter(instance, mEventReporterProvider.get());
    injectMContext(instance, mContextProvider.get());
    injectMWifiAssistant(instance, mWifiAssistantProvider.get());
    injectMMetricsManager(instance, mMetricsManagerProvider.get());
    injectMNetworkSyncTokenFetcher(instance, mNetworkSyncTokenFetcherProvider.get());
  }

  /**
   * Plain assignment to a field of the manager, reachable because both classes share a package.
   * There is no null check, so a null from a provider is stored as is.
   */
  public static void injectMEventReporter(
      ProvisionerSessionManagerImpl instance, ProvisionableEventReporting mEventReporter) {
    instance.mEventReporter = mEventReporter;
  }

  public static void injectMContext(ProvisionerSessionManagerImpl instance,
      Context mContext) {
    instance.mContext = mContext;
  }

  public static void injectMWifiAssistant(ProvisionerSessionManagerImpl instance,
      WifiAssistant mWifiAssistant) {
    instance.mWifiAssistant = mWifiAssistant;
  }

  public static void injectMMetricsManager(ProvisionerSessionManagerImpl instance,
      MetricsManager mMetricsManager) {
    instance.mMetricsManager = mMetricsManager;
  }

  /**
   * Last of the five setters; like the others it replaces any earlier value without checking it.
   */
  public static void injectMNetworkSyncTokenFetcher(
      ProvisionerSessionManagerImpl instance, NetworkSyncTokenFetcher mNetworkSyncTokenFetcher) {
    instance.mNetworkSyncTokenFetcher = mNetworkSyncTokenFetcher;
  }
}
