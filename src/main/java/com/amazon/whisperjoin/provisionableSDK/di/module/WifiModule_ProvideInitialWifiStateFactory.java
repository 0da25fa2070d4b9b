/*
 * Supplies the initial WifiConnectionDetails.State on each get() by calling the module's
 * provideInitialWifiState, which returns DISCONNECTED. It needs no other providers. The null check
 * only takes effect if the module method is changed to return null.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class WifiModule_ProvideInitialWifiStateFactory implements Factory<WifiConnectionDetails.State> {
  private final WifiModule module;

  public WifiModule_ProvideInitialWifiStateFactory(WifiModule module) {
    this.module = module;
  }

  @Override
  public WifiConnectionDetails.State get() {
    return Preconditions.checkNotNull(
        module.provideInitialWifiState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WifiConnectionDetails.State> create(WifiModule module) {
    return new WifiModule_ProvideInitialWifiStateFactory(module);
  }
}
