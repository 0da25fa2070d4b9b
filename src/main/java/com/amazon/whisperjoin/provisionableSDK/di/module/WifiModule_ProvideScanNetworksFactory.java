/*
 * Supplies ScanNetworks by resolving a Context and a WifiManager from their providers and passing
 * both to the module's provideScanNetworks on every get(). A null result raises a
 * NullPointerException with the message shown.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.ScanNetworks;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WifiModule_ProvideScanNetworksFactory implements Factory<ScanNetworks> {
  private final WifiModule module;

  private final Provider<Context> contextProvider;

  private final Provider<WifiManager> wifiManagerProvider;

  public WifiModule_ProvideScanNetworksFactory(WifiModule module,
      Provider<Context> contextProvider, Provider<WifiManager> wifiManagerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.wifiManagerProvider = wifiManagerProvider;
  }

  @Override
  public ScanNetworks get() {
    // The values go in as (context, wifiManager), and the module swaps them to (wifiManager,
    // context) for the ScanNetworks constructor. Keep both orders in step when editing either one.
    return Preconditions.checkNotNull(
        module.provideScanNetworks(contextProvider.get(), wifiManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ScanNetworks> create(WifiModule module, Provider<Context> contextProvider,
      Provider<WifiManager> wifiManagerProvider) {
    return new WifiModule_ProvideScanNetworksFactory(module, contextProvider, wifiManagerProvider);
  }
}
