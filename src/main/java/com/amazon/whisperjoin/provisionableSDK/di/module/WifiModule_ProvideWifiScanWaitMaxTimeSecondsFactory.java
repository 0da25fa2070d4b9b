/*
 * Supplies the scan wait limit as a Long by calling the module's provideWifiScanWaitMaxTimeSeconds
 * on each get(). With the module shown, this is always 30 seconds. A null is rejected with a
 * NullPointerException.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class WifiModule_ProvideWifiScanWaitMaxTimeSecondsFactory implements Factory<Long> {
  private final WifiModule module;

  public WifiModule_ProvideWifiScanWaitMaxTimeSecondsFactory(WifiModule module) {
    this.module = module;
  }

  @Override
  public Long get() {
    return Preconditions.checkNotNull(
        module.provideWifiScanWaitMaxTimeSeconds(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Long> create(WifiModule module) {
    return new WifiModule_ProvideWifiScanWaitMaxTimeSecondsFactory(module);
  }
}
