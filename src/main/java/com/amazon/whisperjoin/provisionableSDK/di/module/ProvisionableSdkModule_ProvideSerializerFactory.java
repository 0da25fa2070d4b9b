/*
 * Lets a Serializer be injected by wrapping the module's provideSerializer. get() calls the module
 * on each call, with no arguments, and throws NullPointerException with the given message if the
 * module returns null. create() is a static shorthand for the constructor.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvisionableSdkModule_ProvideSerializerFactory implements Factory<Serializer> {
  private final ProvisionableSdkModule module;

  public ProvisionableSdkModule_ProvideSerializerFactory(ProvisionableSdkModule module) {
    this.module = module;
  }

  @Override
  public Serializer get() {
    return Preconditions.checkNotNull(
        module.provideSerializer(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Serializer> create(ProvisionableSdkModule module) {
    return new ProvisionableSdkModule_ProvideSerializerFactory(module);
  }
}
