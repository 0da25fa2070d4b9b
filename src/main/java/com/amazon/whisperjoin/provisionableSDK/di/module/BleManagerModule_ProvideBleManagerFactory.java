/*
 * Dagger factory that turns BleManagerModule.provideBleManager into a Factory; each get() asks the
 * module for a fresh BleManager and rejects a null result.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whisperbridge.ble.BleManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class BleManagerModule_ProvideBleManagerFactory implements Factory<BleManager> {
  private final BleManagerModule module;

  public BleManagerModule_ProvideBleManagerFactory(BleManagerModule module) {
    this.module = module;
  }

  @Override
  public BleManager get() {
    // Preconditions.checkNotNull throws a NullPointerException carrying this message if the module
    // returns null.
    return Preconditions.checkNotNull(module.provideBleManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BleManager> create(BleManagerModule module) {
    return new BleManagerModule_ProvideBleManagerFactory(module);
  }
}
