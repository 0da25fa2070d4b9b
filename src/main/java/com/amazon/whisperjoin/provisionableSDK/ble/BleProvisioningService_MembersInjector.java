/*
 * Fills the two dependency fields of a BleProvisioningService, its session manager and serializer,
 * with values taken from providers held by this injector.
 */
package com.amazon.whisperjoin.provisionableSDK.ble;

import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BleProvisioningService_MembersInjector implements MembersInjector<BleProvisioningService> {
  private final Provider<ProvisionerSessionManager> mProvisioningManagerProvider;

  private final Provider<Serializer> mSerializerProvider;

  public BleProvisioningService_MembersInjector(Provider<ProvisionerSessionManager> mProvisioningManagerProvider, Provider<Serializer> mSerializerProvider) {  
      this.mProvisioningManagerProvider = mProvisioningManagerProvider;  
      this.mSerializerProvider = mSerializerProvider;
  }

  public static MembersInjector<BleProvisioningService> create(Provider<ProvisionerSessionManager> mProvisioningManagerProvider, Provider<Serializer> mSerializerProvider) {  
      return new BleProvisioningService_MembersInjector(mProvisioningManagerProvider, mSerializerProvider);
  }

  @Override
  public void injectMembers(BleProvisioningService instance) {  
    // Each call asks both providers for a value at that moment. Both fields must be set before the
    // service handles any BLE request, because its request handlers use them directly.
    injectMProvisioningManager(instance, mProvisioningManagerProvider.get());
    injectMSerializer(instance, mSerializerProvider.get());
  }

  /**
   * Assigns the field directly without a provider. This works because the field is package-private
   * and this class is in the same package.
   */
  public static void injectMProvisioningManager(BleProvisioningService instance, ProvisionerSessionManager mProvisioningManager) {    instance.mProvisioningManager = mProvisioningManager;
  }

  public static void injectMSerializer(BleProvisioningService instance, Serializer mSerializer) {    instance.mSerializer = mSerializer;
  }
}
