/*
 * Produces the unauthenticated ECDHE TrustProvider for provisioning commands by passing a
 * Serializer, an AuthenticatedProvisioningData and an AesGcmCipher to the module's
 * provideUnauthenticatedEcdheTrustProvider. All three dependencies are pulled from their providers
 * on each get(), in that order, so a provider that throws stops construction before the module is
 * called. A null result from the module becomes a NullPointerException carrying the message shown.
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

public final class ProvisionableSdkModule_ProvideUnauthenticatedEcdheTrustProviderFactory implements Factory<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> {
  private final ProvisionableSdkModule module;

  private final Provider<Serializer> serializerProvider;

  /**
   * This value is passed as the module method's second argument, between the serializer and the
   * cipher. The parameter order of provideUnauthenticatedEcdheTrustProvider must stay in step with
   * this call.
   */
  private final Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider;

  private final Provider<AesGcmCipher> aesGcmCipherProvider;

  public ProvisionableSdkModule_ProvideUnauthenticatedEcdheTrustProviderFactory(
      ProvisionableSdkModule module,
      Provider<Serializer> serializerProvider,
      Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider,
      Provider<AesGcmCipher> aesGcmCipherProvider) {
    this.module = module;
    this.serializerProvider = serializerProvider;
    this.authenticatedProvisioningDataProvider = authenticatedProvisioningDataProvider;
    this.aesGcmCipherProvider = aesGcmCipherProvider;
  }

  @Override
  public TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> get() {
    return Preconditions.checkNotNull(
        module.provideUnauthenticatedEcdheTrustProvider(serializerProvider.get(), authenticatedProvisioningDataProvider.get(), aesGcmCipherProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * A static entry point that does the same as the constructor but returns the Factory interface
   * type, so callers depend only on that interface.
   */
  public static Factory<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> create(
      ProvisionableSdkModule module, Provider<Serializer> serializerProvider,
      Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider,
      Provider<AesGcmCipher> aesGcmCipherProvider) {
    return new ProvisionableSdkModule_ProvideUnauthenticatedEcdheTrustProviderFactory(module, serializerProvider, authenticatedProvisioningDataProvider, aesGcmCipherProvider);
  }
}
