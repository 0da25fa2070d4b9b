/*
 * Fills the dependency fields of a ProvisionableService instance through Dagger's MembersInjector
 * contract. The constructor or the create factory stores five providers, and injectMembers then
 * asks each provider for a value and writes it into the matching field of the given instance. The
 * static inject methods each set one of those fields directly from a supplied value, with no
 * provider involved. The injector has no state of its own beyond the five providers, so one
 * injector can fill any number of instances.
 */
package com.amazon.whisperjoin.provisionableSDK;

import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.DSSClient;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;
import com.amazon.whisperjoin.provisionableSDK.assistants.crypto.AuthenticatedProvisioningData;
import com.amazon.whisperjoin.provisionableSDK.wifisyncauthtoken.NetworkSyncTokenFetcher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProvisionableService_MembersInjector implements MembersInjector<ProvisionableService> {
  /**
   * Each provider is queried once per injectMembers call; whether repeated calls yield the same
   * object or a new one is decided by the provider, not here.
   */
  private final Provider<Serializer> mSerializerProvider;
  private final Provider<ProvisionerSessionManager> mProvisioningManagerProvider;
  private final Provider<NetworkSyncTokenFetcher> mNetworkSyncTokenFetcherProvider;
  private final Provider<AuthenticatedProvisioningData> mAuthenticatedProvisioningDataProvider;
  private final Provider<DSSClient> mDssClientProvider;

  /**
   * Providers are stored without a null check, so a null provider only fails later, when
   * injectMembers calls get on it.
   */
  public ProvisionableService_MembersInjector(Provider<Serializer> mSerializerProvider, Provider<ProvisionerSessionManager> mProvisioningManagerProvider, Provider<NetworkSyncTokenFetcher> mNetworkSyncTokenFetcherProvider, Provider<AuthenticatedProvisioningData> mAuthenticatedProvisioningDataProvider, Provider<DSSClient> mDssClientProvider) {
    this.mSerializerProvider = mSerializerProvider;
    this.mProvisioningManagerProvider = mProvisioningManagerProvider;
    this.mNetworkSyncTokenFetcherProvider = mNetworkSyncTokenFetcherProvider;
    this.mAuthenticatedProvisioningDataProvider = mAuthenticatedProvisioningDataProvider;
    this.mDssClientProvider = mDssClientProvider;
  }

  /**
   * Arguments are passed through in the same order as the constructor, so any reordering must
   * change both.
   */
  public static MembersInjector<ProvisionableService> create(Provider<Serializer> mSerializerProvider, Provider<ProvisionerSessionManager> mProvisioningManagerProvider, Provider<NetworkSyncTokenFetcher> mNetworkSyncTokenFetcherProvider, Provider<AuthenticatedProvisioningData> mAuthenticatedProvisioningDataProvider, Provider<DSSClient> mDssClientProvider) {  
       return new ProvisionableService_MembersInjector(mSerializerProvider, mProvisioningManagerProvider, mNetworkSyncTokenFetcherProvider, mAuthenticatedProvisioningDataProvider, mDssClientProvider);
  }

  @Override
  public void injectMembers(ProvisionableService instance) {
    // Fields are assigned directly, so on ProvisionableService they must stay non-private and
    // named exactly as written here.
    instance.mSerializer = mSerializerProvider.get();
    instance.mProvisioningManager = mProvisioningManagerProvider.get();
    instance.mNetworkSyncTokenFetcher = mNetworkSyncTokenFetcherProvider.get();
    instance.mAuthenticatedProvisioningData = mAuthenticatedProvisioningDataProvider.get();
    instance.mDssClient = mDssClientProvider.get();
  }

  /**
   * Sets only this one field and leaves the other four unchanged.
   */
  public static void injectMSerializer(ProvisionableService instance, Serializer mSerializer) {
    instance.mSerializer = mSerializer;
  }

  public static void injectMProvisioningManager(ProvisionableService instance, ProvisionerSessionManager mProvisioningManager) {
    instance.mProvisioningManager = mProvisioningManager;
  }

  public static void injectMNetworkSyncTokenFetcher(ProvisionableService instance, NetworkSyncTokenFetcher mNetworkSyncTokenFetcher) {
    instance.mNetworkSyncTokenFetcher = mNetworkSyncTokenFetcher;
  }

  public static void injectMAuthenticatedProvisioningData(ProvisionableService instance, AuthenticatedProvisioningData mAuthenticatedProvisioningData) {
    instance.mAuthenticatedProvisioningData = mAuthenticatedProvisioningData;
  }

  public static void injectMDssClient(ProvisionableService instance, DSSClient mDssClient) {
    instance.mDssClient = mDssClient;
  }
}
