/*
 * Dagger factory for AesGcmCipher: each get() calls ProvisionableSdkModule.provideAesGcmCipher,
 * which builds a new cipher, and throws a NullPointerException if the module ever returns null.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whispercloak.cipher.AesGcmCipher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class ProvisionableSdkModule_ProvideAesGcmCipherFactory implements Factory<AesGcmCipher> {
  // The module instance whose provider method is invoked; it is fixed at construction.
  private final ProvisionableSdkModule module;

  public ProvisionableSdkModule_ProvideAesGcmCipherFactory(ProvisionableSdkModule module) {
    this.module = module;
  }

  @Override
  public AesGcmCipher get() {
    return Preconditions.checkNotNull(module.provideAesGcmCipher(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AesGcmCipher> create(ProvisionableSdkModule module) {
    return new ProvisionableSdkModule_ProvideAesGcmCipherFactory(module);
  }
}
