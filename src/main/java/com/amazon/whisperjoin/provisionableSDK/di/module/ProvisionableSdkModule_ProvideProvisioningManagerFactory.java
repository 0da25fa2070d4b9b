/*
 * Supplies ProvisionerSessionManager instances by asking the module's provideProvisioningManager
 * for one, passing a Serializer taken from the injected provider. The serializer is fetched again
 * on every get() call. A null result from the module becomes a NullPointerException rather than
 * reaching callers.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvisionableSdkModule_ProvideProvisioningManagerFactory implements Factory<ProvisionerSessionManager> {
  private final ProvisionableSdkModule module;

  private final Provider<Serializer> serializerProvider;

  public ProvisionableSdkModule_ProvideProvisioningManagerFactory(
      ProvisionableSdkModule module,
      Provider<Serializer> serializerProvider) {
    this.module = module;
    this.serializerProvider = serializerProvider;
  }

  @Override
  public ProvisionerSessionManager get() {
    // This class stores no instance between calls, so any caching or scoping has to come from
    // serializerProvider or from the wiring around this factory.
    return Preconditions.checkNotNull(
        module.provideProvisioningManager(serializerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ProvisionerSessionManager> create(ProvisionableSdkModule module,
      Provider<Serializer> serializerProvider) {
    return new ProvisionableSdkModule_ProvideProvisioningManagerFactory(module, serializerProvider);
  }
}
