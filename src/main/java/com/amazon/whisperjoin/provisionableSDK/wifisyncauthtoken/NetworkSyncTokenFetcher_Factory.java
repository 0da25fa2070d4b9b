/*
 * Dagger factory that builds NetworkSyncTokenFetcher from a client provider and a key utility
 * provider.
 */
package com.amazon.whisperjoin.provisionableSDK.wifisyncauthtoken;

import com.amazon.whispercloak.KeyUtils;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.DSSClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkSyncTokenFetcher_Factory implements Factory<NetworkSyncTokenFetcher> {
  private final Provider<DSSClient> dssClientProvider;

  private final Provider<KeyUtils> keyUtilsProvider;

  public NetworkSyncTokenFetcher_Factory(
      Provider<DSSClient> dssClientProvider, Provider<KeyUtils> keyUtilsProvider) {
    this.dssClientProvider = dssClientProvider;
    this.keyUtilsProvider = keyUtilsProvider;
  }

  /**
   * Each call asks both providers again and returns a new NetworkSyncTokenFetcher, so any sharing
   * of the client or key utilities depends on how the providers are scoped.
   */
  @Override
  public NetworkSyncTokenFetcher get() {
    return new NetworkSyncTokenFetcher(dssClientProvider.get(), keyUtilsProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor, returned as the Factory interface.
   */
  public static Factory<NetworkSyncTokenFetcher> create(
      Provider<DSSClient> dssClientProvider, Provider<KeyUtils> keyUtilsProvider) {
    return new NetworkSyncTokenFetcher_Factory(dssClientProvider, keyUtilsProvider);
  }
}
