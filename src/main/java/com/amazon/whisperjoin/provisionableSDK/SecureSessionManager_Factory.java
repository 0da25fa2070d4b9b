/*
 * Builds SecureSessionManager instances on demand from four injected providers: one for the
 * session-manager delegate and three for trust providers over provisioning commands and responses.
 * The constructor only stores the providers. Each get() call asks every provider for a value and
 * passes the results to a new SecureSessionManager, so this class keeps no instance between calls.
 * create() is a static alternative to the constructor and takes its arguments in the same order.
 */
package com.amazon.whisperjoin.provisionableSDK;

import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.TrustProvider;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SecureSessionManager_Factory implements Factory<SecureSessionManager> {
  private final Provider<ProvisionerSessionManager> delegateProvider;
  /**
   * The three trust-provider fields share one generic type, so only their position tells them
   * apart. Swapping two of them in the constructor or in create() still compiles but wires the
   * wrong trust provider.
   */
  private final Provider<TrustProvider<ProvisioningCommand,ProvisioningCommandResponse>> 
      authenticatedEcdheTrustProvider;
  private final Provider<TrustProvider<ProvisioningCommand,ProvisioningCommandResponse>> 
      unauthenticatedEcdheTrustProvider;
  private final Provider<TrustProvider<ProvisioningCommand,ProvisioningCommandResponse>> 
      jpakeTrustProvider;

  /**
   * Create a provider for SecureSessionManager using Dagger
   * @param delegateProvider provider for delegate object to manage secure session
   * @param authenticatedEcdheTrustProvider provider for authenticated ecdhe trust provider
   * @param unauthenticatedEcdheTrustProvider provider for unauthenticated ecdhe trust provider 
   * @param jpakeTrustProvider provider for jpake trust provider
   */
  public SecureSessionManager_Factory(
      Provider<ProvisionerSessionManager> delegateProvider, 
      Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> authenticatedEcdheTrustProvider, 
      Provider<TrustProvider
          <ProvisioningCommand, 
          ProvisioningCommandResponse>> unauthenticatedEcdheTrustProvider, 
      Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> jpakeTrustProvider) {
    this.delegateProvider = delegateProvider;
    this.authenticatedEcdheTrustProvider = authenticatedEcdheTrustProvider;
    this.unauthenticatedEcdheTrustProvider = unauthenticatedEcdheTrustProvider;
    this.jpakeTrustProvider = jpakeTrustProvider;
  }

  /**
   * Creates a new object.  
   * @see SecureSessionManager#SecureSessionManager(ProvisionerSessionManager, 
   *      TrustProvider, TrustProvider, TrustProvider)
   */
  @Override
  public SecureSessionManager get() {
    // The providers are queried in field order, which matches the parameter order of the
    // SecureSessionManager constructor. If a provider returns a new object on each call, each
    // get() receives its own dependency.
    return new SecureSessionManager(delegateProvider.get(), authenticatedEcdheTrustProvider.get(),
        unauthenticatedEcdheTrustProvider.get(), jpakeTrustProvider.get());
  }

  public static Factory<SecureSessionManager> create(Provider<ProvisionerSessionManager> 
      delegateProvider, 
      Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> 
      authenticatedEcdheTrustProvider, 
      Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> 
      unauthenticatedEcdheTrustProvider, 
      Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> 
      jpakeTrustProvider) {
    // Each call returns a new factory, which behaves the same as one built through the public
    // constructor.
    return new SecureSessionManager_Factory(delegateProvider, authenticatedEcdheTrustProvider, 
        unauthenticatedEcdheTrustProvider, jpakeTrustProvider);
  }
}
