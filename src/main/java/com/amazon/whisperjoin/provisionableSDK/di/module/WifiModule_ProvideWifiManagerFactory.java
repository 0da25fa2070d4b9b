/*
 * Dagger factory that builds a WifiManager from the Context given by another provider. Each get()
 * first resolves the context, then asks the module, and rejects a null result.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import android.content.Context;
import android.net.wifi.WifiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Looks up the system WifiManager from the context on each get().
 */
public final class WifiModule_ProvideWifiManagerFactory implements Factory<WifiManager> {
  private final WifiModule module;

  /**
   * Held as a Provider rather than a Context, so the context is looked up at each get() and not
   * when the factory is built.
   */
  private final Provider<Context> contextProvider;

  public WifiModule_ProvideWifiManagerFactory(WifiModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public WifiManager get() {
    // A context without a Wi-Fi service throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideWifiManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WifiManager> create(WifiModule module, Provider<Context> contextProvider) {
    return new WifiModule_ProvideWifiManagerFactory(module, contextProvider);
  }
}
