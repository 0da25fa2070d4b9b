/*
 * Dagger factory that supplies the Context held by a ContextModule. Each get() asks the module
 * again and throws NullPointerException if the module returns null.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Hands out the module's Context on each get(). The module returns the same object every time.
 */
public final class ContextModule_ProvidesContextFactory implements Factory<Context> {
  private final ContextModule module;

  /**
   * Keeps the module, not its context, so get() always reads the module at call time.
   */
  public ContextModule_ProvidesContextFactory(ContextModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return Preconditions.checkNotNull(module.providesContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(ContextModule module) {
    return new ContextModule_ProvidesContextFactory(module);
  }
}
