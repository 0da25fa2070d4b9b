/*
 * Dagger members injector that fills the two @Inject fields of BleProvisionableTransport from
 * providers. injectMembers calls get once on each provider, BleManager first and then the session
 * manager, and assigns the results straight to the package-private fields. That direct assignment
 * is why this class sits in the same package.
 */
package com.amazon.whisperjoin.provisionableSDK.ble;

import com.amazon.whisperbridge.ble.BleManager;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BleProvisionableTransport_MembersInjector implements MembersInjector<BleProvisionableTransport> {
  private final Provider<BleManager> mBleManagerProvider;

  private final Provider<ProvisionerSessionManager> mProvisioningManagerProvider;

  public BleProvisionableTransport_MembersInjector(Provider<BleManager> mBleManagerProvider,
      Provider<ProvisionerSessionManager> mProvisioningManagerProvider) {
    this.mBleManagerProvider = mBleManagerProvider;
    this.mProvisioningManagerProvider = mProvisioningManagerProvider;
  }

  public static MembersInjector<BleProvisionableTransport> create(
      Provider<BleManager> mBleManagerProvider,
      Provider<ProvisionerSessionManager> mProvisioningManagerProvider) {
    return new BleProvisionableTransport_MembersInjector(
        mBleManagerProvider, mProvisioningManagerProvider);
  }

  @Override
  public void injectMembers(BleProvisionableTransport instance) {
    // Every injection asks the providers again. Whether the instances are shared depends on how
    // each provider is scoped.
    injectMBleManager(instance, mBleManagerProvider.get());
    injectMProvisioningManager(instance, mProvisioningManagerProvider.get());
  }

  /**
   * These static helpers set a field from an instance the caller already has, without needing a
   * provider.
   */
  public static void injectMBleManager(
      BleProvisionableTransport instance, BleManager mBleManager) {
    instance.mBleManager = mBleManager;
  }

  public static void injectMProvisioningManager(
      BleProvisionableTransport instance,
      ProvisionerSessionManager mProvisioningManager) {
    instance.mProvisioningManager = mProvisioningManager;
  }
}
