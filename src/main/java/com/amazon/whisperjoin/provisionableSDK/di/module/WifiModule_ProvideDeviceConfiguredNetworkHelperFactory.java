/*
 * Supplies a DeviceConfiguredNetworkHelper by fetching a WifiManager from its provider and passing
 * it to the module's provideDeviceConfiguredNetworkHelper on each get() call. A null from the
 * module raises a NullPointerException with the message shown. create() is a static shorthand for
 * the constructor.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import android.net.wifi.WifiManager;

import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.DeviceConfiguredNetworkHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WifiModule_ProvideDeviceConfiguredNetworkHelperFactory implements Factory<DeviceConfiguredNetworkHelper> {
  private final WifiModule module;

  private final Provider<WifiManager> wifiManagerProvider;

  public WifiModule_ProvideDeviceConfiguredNetworkHelperFactory(WifiModule module,
      Provider<WifiManager> wifiManagerProvider) {
    this.module = module;
    this.wifiManagerProvider = wifiManagerProvider;
  }

  @Override
  public DeviceConfiguredNetworkHelper get() {
    // The WifiManager is fetched before the module runs, so a failing provider stops construction
    // here.
    return Preconditions.checkNotNull(
        module.provideDeviceConfiguredNetworkHelper(wifiManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DeviceConfiguredNetworkHelper> create(WifiModule module,
      Provider<WifiManager> wifiManagerProvider) {
    return new WifiModule_ProvideDeviceConfiguredNetworkHelperFactory(module, wifiManagerProvider);
  }
}
