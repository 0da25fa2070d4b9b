/*
 * Builds the secure ProvisionerSessionManager by passing the module a base session manager plus
 * three TrustProvider instances over ProvisioningCommand and ProvisioningCommandResponse:
 * authenticated ECDHE, unauthenticated ECDHE and JPAKE. On every get() call all four providers are
 * resolved in the order shown, before the module method runs. A null return is rejected with a
 * NullPointerException.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.TrustProvider;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvisionableSdkModule_ProvideSecureProvisioningManagerFactory implements Factory<ProvisionerSessionManager> {
  private final ProvisionableSdkModule module;

  /**
   * Supplies the inner manager, which is the first argument to provideSecureProvisioningManager.
   * It has the same ProvisionerSessionManager type this factory produces, so if it pointed back at
   * this factory, get() would recurse without end.
   */
  private final Provider<ProvisionerSessionManager> sessionManagerProvider;

  /**
   * The three trust providers share one generic type, so only position tells them apart. Swapping
   * two of them in the constructor or in create() still compiles but gives the module the wrong
   * scheme.
   */
  private final Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> authenticatedEcdheTrustProvider;

  private final Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> unauthenticatedEcdheTrustProvider;

  private final Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> jpakeTrustProvider;

  public ProvisionableSdkModule_ProvideSecureProvisioningManagerFactory(
      ProvisionableSdkModule module,
      Provider<ProvisionerSessionManager> sessionManagerProvider,
      Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> authenticatedEcdheTrustProvider,
      Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> unauthenticatedEcdheTrustProvider,
      Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> jpakeTrustProvider) {
    this.module = module;
    this.sessionManagerProvider = sessionManagerProvider;
    this.authenticatedEcdheTrustProvider = authenticatedEcdheTrustProvider;
    this.unauthenticatedEcdheTrustProvider = unauthenticatedEcdheTrustProvider;
    this.jpakeTrustProvider = jpakeTrustProvider;
  }

  @Override
  public ProvisionerSessionManager get() {
    // A provider that throws stops construction here, before the module is called, and the module
    // never sees a partial set of trust providers.
    return Preconditions.checkNotNull(
        module.provideSecureProvisioningManager(sessionManagerProvider.get(), authenticatedEcdheTrustProvider.get(), unauthenticatedEcdheTrustProvider.get(), jpakeTrustProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ProvisionerSessionManager> create(ProvisionableSdkModule module,
      Provider<ProvisionerSessionManager> sessionManagerProvider,
      Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> authenticatedEcdheTrustProvider,
      Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> unauthenticatedEcdheTrustProvider,
      Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> jpakeTrustProvider) {
    return new ProvisionableSdkModule_ProvideSecureProvisioningManagerFactory(module, sessionManagerProvider, authenticatedEcdheTrustProvider, unauthenticatedEcdheTrustProvider, jpakeTrustProvider);
  }
}
