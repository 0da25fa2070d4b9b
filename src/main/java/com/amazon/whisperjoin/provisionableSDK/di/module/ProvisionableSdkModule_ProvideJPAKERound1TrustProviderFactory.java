/*
 * Dagger factory for the JPAKE round-1 TrustProvider: get() pulls an AuthenticatedProvisioningData
 * and a Serializer from its providers, passes them to
 * ProvisionableSdkModule.provideJPAKERound1TrustProvider, then checks the result is not null.
 * Unlike the ECDHE factories it needs no AesGcmCipher.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.TrustProvider;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.provisionableSDK.assistants.crypto.AuthenticatedProvisioningData;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class ProvisionableSdkModule_ProvideJPAKERound1TrustProviderFactory implements Factory<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> {
  private final ProvisionableSdkModule module;

  private final Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider;

  private final Provider<Serializer> serializerProvider;

  // Parameter order is provisioning data then serializer, the reverse of the ECDHE factories; the
  // two Provider types differ, so a swap would not compile.
  public ProvisionableSdkModule_ProvideJPAKERound1TrustProviderFactory(
      ProvisionableSdkModule module,
      Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider,
      Provider<Serializer> serializerProvider) {
    this.module = module;
    this.authenticatedProvisioningDataProvider = authenticatedProvisioningDataProvider;
    this.serializerProvider = serializerProvider;
  }

  @Override
  public TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> get() {
    // Providers are queried on every call and nothing is cached, so each get() yields a new
    // JPAKETrustProvider via the module; a null result throws a NullPointerException with this
    // message.
    return Preconditions.checkNotNull(module.provideJPAKERound1TrustProvider(authenticatedProvisioningDataProvider.get(), serializerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> create(
      ProvisionableSdkModule module,
      Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider,
      Provider<Serializer> serializerProvider) {
    return new ProvisionableSdkModule_ProvideJPAKERound1TrustProviderFactory(module, authenticatedProvisioningDataProvider, serializerProvider);
  }
}
