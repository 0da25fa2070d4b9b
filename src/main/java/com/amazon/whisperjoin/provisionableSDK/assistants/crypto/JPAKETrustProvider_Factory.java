/*
 * Dagger factory for JPAKETrustProvider. Each get() builds a new, unshared provider with the data
 * and serializer taken from the providers at that moment.
 */
package com.amazon.whisperjoin.provisionableSDK.assistants.crypto;

import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JPAKETrustProvider_Factory implements Factory<JPAKETrustProvider> {
  private final Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider;

  private final Provider<Serializer> serializerProvider;

  public JPAKETrustProvider_Factory(
      Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider,
      Provider<Serializer> serializerProvider) {
    this.authenticatedProvisioningDataProvider = authenticatedProvisioningDataProvider;
    this.serializerProvider = serializerProvider;
  }

  @Override
  public JPAKETrustProvider get() {
    // Because a new instance is made per call, round flags and keys are never shared between
    // results.
    return new JPAKETrustProvider(
        authenticatedProvisioningDataProvider.get(), serializerProvider.get());
  }

  /**
   * Static entry that wraps the two providers without resolving them; nothing is fetched until
   * get().
   */
  public static Factory<JPAKETrustProvider> create(
      Provider<AuthenticatedProvisioningData> authenticatedProvisioningDataProvider,
      Provider<Serializer> serializerProvider) {
    return new JPAKETrustProvider_Factory(
        authenticatedProvisioningDataProvider, serializerProvider);
  }
}
