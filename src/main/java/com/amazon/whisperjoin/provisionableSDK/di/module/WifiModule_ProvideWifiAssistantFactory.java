/*
 * Builds the WifiAssistant, the top of the Wi-Fi object chain. It resolves a WifiManager, the
 * initial scan timeout, ScanNetworks, DeviceWifiConnectionDetails and a Serializer, then calls the
 * module's provideWifiAssistant. On each get() all five providers are pulled again, in that order,
 * before the module runs. A null result is rejected with a NullPointerException.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import android.net.wifi.WifiManager;

import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.provisionableSDK.assistants.WifiAssistant;
import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.DeviceWifiConnectionDetails;
import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.ScanNetworks;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WifiModule_ProvideWifiAssistantFactory implements Factory<WifiAssistant> {
  private final WifiModule module;

  private final Provider<WifiManager> wifiManagerProvider;

  /**
   * Yields the timeout in seconds as a boxed Long. The module method takes a primitive long, so
   * the value is unboxed at the call in get(). A null here would throw NullPointerException before
   * the module runs.
   */
  private final Provider<Long> initialScanTimeoutSecondsProvider;

  private final Provider<ScanNetworks> scanNetworksProvider;

  private final Provider<DeviceWifiConnectionDetails> deviceWifiConnectionDetailsProvider;

  private final Provider<Serializer> serializerProvider;

  public WifiModule_ProvideWifiAssistantFactory(WifiModule module,
      Provider<WifiManager> wifiManagerProvider, Provider<Long> initialScanTimeoutSecondsProvider,
      Provider<ScanNetworks> scanNetworksProvider,
      Provider<DeviceWifiConnectionDetails> deviceWifiConnectionDetailsProvider,
      Provider<Serializer> serializerProvider) {
    this.module = module;
    this.wifiManagerProvider = wifiManagerProvider;
    this.initialScanTimeoutSecondsProvider = initialScanTimeoutSecondsProvider;
    this.scanNetworksProvider = scanNetworksProvider;
    this.deviceWifiConnectionDetailsProvider = deviceWifiConnectionDetailsProvider;
    this.serializerProvider = serializerProvider;
  }

  @Override
  public WifiAssistant get() {
    // The provider order here must match provideWifiAssistant's parameters, not the WifiAssistant
    // constructor, which the module calls with its arguments in a different order. Each call
    // builds fresh ScanNetworks and connection details only if their providers do so.
    return Preconditions.checkNotNull(
        module.provideWifiAssistant(wifiManagerProvider.get(), initialScanTimeoutSecondsProvider.get(), scanNetworksProvider.get(), deviceWifiConnectionDetailsProvider.get(), serializerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WifiAssistant> create(WifiModule module,
      Provider<WifiManager> wifiManagerProvider, Provider<Long> initialScanTimeoutSecondsProvider,
      Provider<ScanNetworks> scanNetworksProvider,
      Provider<DeviceWifiConnectionDetails> deviceWifiConnectionDetailsProvider,
      Provider<Serializer> serializerProvider) {
    return new WifiModule_ProvideWifiAssistantFactory(module, wifiManagerProvider, initialScanTimeoutSecondsProvider, scanNetworksProvider, deviceWifiConnectionDetailsProvider, serializerProvider);
  }
}
