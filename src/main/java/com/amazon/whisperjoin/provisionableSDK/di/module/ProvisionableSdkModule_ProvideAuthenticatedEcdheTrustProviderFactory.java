/*
 * Dagger factory for the authenticated ECDHE TrustProvider: get() draws a Serializer, an
 * AuthenticatedProvisioningData and an AesGcmCipher from three providers and passes them to
 * ProvisionableSdkModule.provideAuthenticatedEcdheTrustProvider. Its result type is shared with
 * the unauthenticated and JPAKE factories, so which one fills a given slot is decided by whoever
 * wires it, not by type.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whispercloak.cipher.AesGcmCipher;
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
public final class ProvisionableSdkModule_ProvideAuthenticatedEcdheTrustProviderFactory implements Factory<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> {
  private final ProvisionableSdkModule module;

  private final Provider<Serializer> serializerProvider;

  private final Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider;

  private final Provider<AesGcmCipher> aesGcmCipherProvider;

  // Providers must be given in serializer, provisioning data, cipher order to match the module
  // method's parameters; create takes the same order.
  public ProvisionableSdkModule_ProvideAuthenticatedEcdheTrustProviderFactory(
      ProvisionableSdkModule module, Provider<Serializer> serializerProvider,
      Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider,
      Provider<AesGcmCipher> aesGcmCipherProvider) {
    this.module = module;
    this.serializerProvider = serializerProvider;
    this.authenticatedProvisioningDataProvider = authenticatedProvisioningDataProvider;
    this.aesGcmCipherProvider = aesGcmCipherProvider;
  }

  @Override
  public TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> get() {
    // Each get() calls all three providers, left to right, before constructing the trust provider;
    // a null result throws a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideAuthenticatedEcdheTrustProvider(serializerProvider.get(), authenticatedProvisioningDataProvider.get(), aesGcmCipherProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  // Static entry point that only forwards to the constructor, keeping the argument order
  // unchanged.
  public static Factory<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> create(
      ProvisionableSdkModule module, Provider<Serializer> serializerProvider,
      Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider,
      Provider<AesGcmCipher> aesGcmCipherProvider) {
    return new ProvisionableSdkModule_ProvideAuthenticatedEcdheTrustProviderFactory(module, serializerProvider, authenticatedProvisioningDataProvider, aesGcmCipherProvider);
  }
}
