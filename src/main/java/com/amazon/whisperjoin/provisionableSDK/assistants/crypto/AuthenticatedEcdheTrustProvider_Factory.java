/*
 * Builds an AuthenticatedEcdheTrustProvider from three injected providers, resolving the
 * serializer, provisioning data and AES-GCM cipher only when an instance is requested.
 */
package com.amazon.whisperjoin.provisionableSDK.assistants.crypto;

import com.amazon.whispercloak.cipher.AesGcmCipher;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthenticatedEcdheTrustProvider_Factory implements Factory<AuthenticatedEcdheTrustProvider> {
  private final Provider<Serializer> serializerProvider;

  private final Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider;

  private final Provider<AesGcmCipher> aesGcmCipherProvider;

  public AuthenticatedEcdheTrustProvider_Factory(Provider<Serializer> serializerProvider,
      Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider,
      Provider<AesGcmCipher> aesGcmCipherProvider) {
    this.serializerProvider = serializerProvider;
    this.authenticatedProvisioningDataProvider = authenticatedProvisioningDataProvider;
    this.aesGcmCipherProvider = aesGcmCipherProvider;
  }

  @Override
  public AuthenticatedEcdheTrustProvider get() {
    // Each call queries the three providers and builds a new instance, so negotiated session state
    // is never shared between instances obtained here.
    return new AuthenticatedEcdheTrustProvider(serializerProvider.get(), authenticatedProvisioningDataProvider.get(), aesGcmCipherProvider.get());
  }

  public static Factory<AuthenticatedEcdheTrustProvider> create(
      Provider<Serializer> serializerProvider,
      Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider,
      Provider<AesGcmCipher> aesGcmCipherProvider) {
    // Only wraps the providers; nothing is resolved until get is called.
    return new AuthenticatedEcdheTrustProvider_Factory(serializerProvider, authenticatedProvisioningDataProvider, aesGcmCipherProvider);
  }
}
