/*
 * Dagger factory for AuthenticatedProvisioningData: each get() returns the module's newly
 * constructed instance, rejecting null with a NullPointerException.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whisperjoin.provisionableSDK.assistants.crypto.AuthenticatedProvisioningData;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class ProvisionableSdkModule_ProvideAuthenticatedProvisioningDataFactory implements Factory<AuthenticatedProvisioningData> {
  private final ProvisionableSdkModule module;

  public ProvisionableSdkModule_ProvideAuthenticatedProvisioningDataFactory(
      ProvisionableSdkModule module) {
    this.module = module;
  }

  @Override
  public AuthenticatedProvisioningData get() {
    // This object is an input to all three trust-provider factories; get() builds a new one on
    // every call, so any sharing between them must come from how this factory is wrapped.
    return Preconditions.checkNotNull(module.provideAuthenticatedProvisioningData(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AuthenticatedProvisioningData> create(ProvisionableSdkModule module) {
    return new ProvisionableSdkModule_ProvideAuthenticatedProvisioningDataFactory(module);
  }
}
