/*
 * Assembles DeviceWifiConnectionDetails by taking a Context, a WifiManager, a
 * DeviceConfiguredNetworkHelper and an initial WifiConnectionDetails.State from four providers and
 * passing them to the module's provideDeviceWifiConnectionDetails. The helper is itself built from
 * a WifiManager, so the details object receives a WifiManager twice, once directly and once inside
 * the helper. Each get() resolves all four providers again, and a null from the module becomes a
 * NullPointerException.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.DeviceConfiguredNetworkHelper;
import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.DeviceWifiConnectionDetails;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WifiModule_ProvideDeviceWifiConnectionDetailsFactory implements Factory<DeviceWifiConnectionDetails> {
  private final WifiModule module;

  private final Provider<Context> contextProvider;

  private final Provider<WifiManager> wifiManagerProvider;

  private final Provider<DeviceConfiguredNetworkHelper> deviceConfiguredNetworkHelperProvider;

  /**
   * Carries the starting connection state. When backed by
   * WifiModule_ProvideInitialWifiStateFactory, it yields DISCONNECTED.
   */
  private final Provider<WifiConnectionDetails.State> wifiConnectionStateProvider;

  public WifiModule_ProvideDeviceWifiConnectionDetailsFactory(WifiModule module,
      Provider<Context> contextProvider, Provider<WifiManager> wifiManagerProvider,
      Provider<DeviceConfiguredNetworkHelper> deviceConfiguredNetworkHelperProvider,
      Provider<WifiConnectionDetails.State> wifiConnectionStateProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.wifiManagerProvider = wifiManagerProvider;
    this.deviceConfiguredNetworkHelperProvider = deviceConfiguredNetworkHelperProvider;
    this.wifiConnectionStateProvider = wifiConnectionStateProvider;
  }

  @Override
  public DeviceWifiConnectionDetails get() {
    // The providers are fetched left to right here. The module then reorders the values for the
    // DeviceWifiConnectionDetails constructor and puts the Context last.
    return Preconditions.checkNotNull(
        module.provideDeviceWifiConnectionDetails(contextProvider.get(), wifiManagerProvider.get(), deviceConfiguredNetworkHelperProvider.get(), wifiConnectionStateProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DeviceWifiConnectionDetails> create(WifiModule module,
      Provider<Context> contextProvider, Provider<WifiManager> wifiManagerProvider,
      Provider<DeviceConfiguredNetworkHelper> deviceConfiguredNetworkHelperProvider,
      Provider<WifiConnectionDetails.State> wifiConnectionStateProvider) {
    return new WifiModule_ProvideDeviceWifiConnectionDetailsFactory(module, contextProvider, wifiManagerProvider, deviceConfiguredNetworkHelperProvider, wifiConnectionStateProvider);
  }
}
