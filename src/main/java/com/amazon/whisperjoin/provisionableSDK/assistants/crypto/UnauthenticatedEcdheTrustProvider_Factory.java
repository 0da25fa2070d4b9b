/*
 * Dagger factory for UnauthenticatedEcdheTrustProvider. Each get() resolves the serializer,
 * provisioning data and AES-GCM cipher from their providers and builds a new instance. The
 * instance's constructor calls initialize(), so every provider returned starts with no encryption
 * provider and reports negotiation as incomplete.
 */
package com.amazon.whisperjoin.provisionableSDK.assistants.crypto;

import com.amazon.whispercloak.cipher.AesGcmCipher;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UnauthenticatedEcdheTrustProvider_Factory
    implements Factory<UnauthenticatedEcdheTrustProvider> {
  private final Provider<Serializer> serializerProvider;

  private final Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider;

  private final Provider<AesGcmCipher> aesGcmCipherProvider;

  public UnauthenticatedEcdheTrustProvider_Factory(
      Provider<Serializer> serializerProvider,
      Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider,
      Provider<AesGcmCipher> aesGcmCipherProvider) {
    this.serializerProvider = serializerProvider;
    this.authenticatedProvisioningDataProvider = authenticatedProvisioningDataProvider;
    this.aesGcmCipherProvider = aesGcmCipherProvider;
  }

  @Override
  public UnauthenticatedEcdheTrustProvider get() {
    // Arguments are passed in the constructor's order: serializer, provisioning data, cipher.
    return new UnauthenticatedEcdheTrustProvider(
        serializerProvider.get(),
        authenticatedProvisioningDataProvider.get(),
        aesGcmCipherProvider.get());
  }

  /**
   * Wraps the providers without resolving them; dependencies are fetched only when get() is
   * called.
   */
  public static Factory<UnauthenticatedEcdheTrustProvider> create(
      Provider<Serializer> serializerProvider,
      Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider,
      Provider<AesGcmCipher> aesGcmCipherProvider) {
    return new UnauthenticatedEcdheTrustProvider_Factory(
        serializerProvider, authenticatedProvisioningDataProvider, aesGcmCipherProvider);
  }
}
