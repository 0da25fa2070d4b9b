/*
 * Builds ProvisionerSessionManagerImpl objects for dependency injection. get() passes the
 * serializer to the constructor, then fills five more fields through the static setters of
 * ProvisionerSessionManagerImpl_MembersInjector. The providers are only held, not called, until
 * get() runs. Every get() call makes a new manager and asks each of the six providers once.
 */
package com.amazon.whisperjoin.provisionableSDK;

import android.content.Context;

import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.provisionableSDK.assistants.WifiAssistant;
import com.amazon.whisperjoin.provisionableSDK.metrics.MetricsManager;
import com.amazon.whisperjoin.provisionableSDK.reporting.ProvisionableEventReporting;
import com.amazon.whisperjoin.provisionableSDK.wifisyncauthtoken.NetworkSyncTokenFetcher;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvisionerSessionManagerImpl_Factory implements Factory<ProvisionerSessionManagerImpl> {
  /**
   * Only this dependency goes through the constructor; the other five providers feed field
   * assignments after construction.
   */
  private final Provider<Serializer> serializerProvider;

  private final Provider<ProvisionableEventReporting> mEventReporterProvider;

  private final Provider<Context> mContextProvider;

  private final Provider<WifiAssistant> mWifiAssistantProvider;

  private final Provider<MetricsManager> mMetricsManagerProvider;

  private final Provider<NetworkSyncTokenFetcher> mNetworkSyncTokenFetcherProvider;

  public ProvisionerSessionManagerImpl_Factory(
      Provider<Serializer> serializerProvider,
      Provider<ProvisionableEventReporting> mEventReporterProvider,
      Provider<Context> mContextProvider,
      Provider<WifiAssistant> mWifiAssistantProvider,
      Provider<MetricsManager> mMetricsManagerProvider,
      Provider<NetworkSyncTokenFetcher> mNetworkSyncTokenFetcherProvider) {
    this.serializerProvider = serializerProvider;
    this.mEventReporterProvider = mEventReporterProvider;
    this.mContextProvider = mContextProvider;
    this.mWifiAssistantProvider = mWifiAssistantProvider;
    this.mMetricsManagerProvider = mMetricsManagerProvider;
    this.mNetworkSyncTokenFetcherProvider = mNetworkSyncTokenFetcherProvider;
  }

  @Override
  public ProvisionerSessionManagerImpl get() {
    // The serializer provider is asked first, and the manager is built before any other provider
    // is called, so anything the constructor does happens before the five injected fields get
    // their values.
    ProvisionerSessionManagerImpl instance = new ProvisionerSessionManagerImpl(serializerProvider.get());
    // Fields are filled in this fixed order. If one provider throws, the half-filled instance is
    // dropped and the exception leaves get().
    ProvisionerSessionManagerImpl_MembersInjector.injectMEventReporter(instance, mEventReporterProvider.get());
    ProvisionerSessionManagerImpl_MembersInjector.injectMContext(instance, mContextProvider.get());
    ProvisionerSessionManagerImpl_MembersInjector.injectMWifiAssistant(instance, mWifiAssistantProvider.get());
    ProvisionerSessionManagerImpl_MembersInjector.injectMMetricsManager(instance, mMetricsManagerProvider.get());
    ProvisionerSessionManagerImpl_MembersInjector.injectMNetworkSyncTokenFetcher(instance, mNetworkSyncTokenFetcherProvider.get());
    return instance;
  }

  /**
   * Only stores the six providers; none of them is called until get() runs.
   */
  public static Factory<ProvisionerSessionManagerImpl> create(
      Provider<Serializer> serializerProvider,
      Provider<ProvisionableEventReporting> mEventReporterProvider,
      Provider<Context> mContextProvider,
      Provider<WifiAssistant> mWifiAssistantProvider,
      Provider<MetricsManager> mMetricsManagerProvider,
      Provider<NetworkSyncTokenFetcher> mNetworkSyncTokenFetcherProvider) {
    return new ProvisionerSessionManagerImpl_Factory(serializerProvider, mEventReporterProvider, mContextProvider, mWifiAssistantProvider, mMetricsManagerProvider, mNetworkSyncTokenFetcherProvider);
  }

  /**
   * Calls the constructor alone, so the five injected fields are left as the constructor leaves
   * them; setting them falls to the caller, for instance through
   * ProvisionerSessionManagerImpl_MembersInjector.
   */
  public static ProvisionerSessionManagerImpl newProvisionerSessionManagerImpl(Serializer serializer) {
    return new ProvisionerSessionManagerImpl(serializer);
  }
}
