/*
 * Builds AccountManager instances from four Providers, calling each provider's get() anew on every
 * get(), so each result is a fresh AccountManager built with whatever the providers hand out at
 * that moment. The static newAccountManager skips the providers and passes ready values straight
 * to the package-private constructor.
 */
package com.amazon.tv.remoteconfig.network;

import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenManagement;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountManager_Factory implements Factory<AccountManager> {
  private final Provider<MAPAccountManager> mapAccountManagerProvider;

  private final Provider<TokenManagement> tokenManagementProvider;

  private final Provider<CustomerAttributeStore> customerAttributeStoreProvider;

  private final Provider<String> packageNameProvider;

  public AccountManager_Factory(Provider<MAPAccountManager> mapAccountManagerProvider, Provider<TokenManagement> tokenManagementProvider, Provider<CustomerAttributeStore> customerAttributeStoreProvider, Provider<String> packageNameProvider) {
    this.mapAccountManagerProvider = mapAccountManagerProvider;
    this.tokenManagementProvider = tokenManagementProvider;
    this.customerAttributeStoreProvider = customerAttributeStoreProvider;
    this.packageNameProvider = packageNameProvider;
  }

  @Override
  public AccountManager get() {
    // Arguments follow the constructor's order: account manager, token management, attribute
    // store, then package name; the first three have distinct types, but the package name is a
    // plain String matched only by position.
    return new AccountManager(
        mapAccountManagerProvider.get(), tokenManagementProvider.get(), customerAttributeStoreProvider.get(), packageNameProvider.get());
  }

  public static AccountManager newAccountManager(MAPAccountManager mapAccountManager, TokenManagement tokenManagement, CustomerAttributeStore customerAttributeStore, String packageName) {
    return new AccountManager(mapAccountManager, tokenManagement, customerAttributeStore, packageName);
  }
}
