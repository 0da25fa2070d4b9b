/*
 * Dagger factory for KeyUtils: each get() asks ProvisionableSdkModule.provideKeyUtils for a new
 * instance and throws a NullPointerException if it returns null.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whispercloak.KeyUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class ProvisionableSdkModule_ProvideKeyUtilsFactory implements Factory<KeyUtils> {
  private final ProvisionableSdkModule module;

  public ProvisionableSdkModule_ProvideKeyUtilsFactory(ProvisionableSdkModule module) {
    this.module = module;
  }

  @Override
  public KeyUtils get() {
    return Preconditions.checkNotNull(module.provideKeyUtils(), "Cannot return null from a non-@Nullable @Provides method");
  }

  // Needs only the module, since the module method builds KeyUtils without any inputs.
  public static Factory<KeyUtils> create(ProvisionableSdkModule module) {
    return new ProvisionableSdkModule_ProvideKeyUtilsFactory(module);
  }
}
