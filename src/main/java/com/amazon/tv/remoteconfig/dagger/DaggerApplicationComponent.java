/*
 * Implements ApplicationComponent by passing each getter on to the ApplicationModule given to its
 * Builder. build requires that module, and every getter rejects a null result.
 */
package com.amazon.tv.remoteconfig.dagger;

import android.content.Context;
import android.os.Handler;

import dagger.internal.Preconditions;

/**
 * Like the other components, it keeps no instances: every getter asks the module again.
 */
public final class DaggerApplicationComponent implements ApplicationComponent {
  private ApplicationModule applicationModule;

  private DaggerApplicationComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Copies only the module reference, so later calls on the builder do not reach a built
   * component.
   */
  private void initialize(final Builder builder) {
    this.applicationModule = builder.applicationModule;
  }

  @Override
  public Context getApplicationContext() {
    // checkNotNull throws NullPointerException with this message if the module returns null. The
    // module is called on every getter call, so each result is only as fresh or as shared as the
    // module makes it.
    return Preconditions.checkNotNull(applicationModule.providesApplicationContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public String getPackageName() {
    return Preconditions.checkNotNull(applicationModule.providesApplicationPackageName(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Handler getMainHandler() {
    return Preconditions.checkNotNull(applicationModule.providesMainHandler(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static final class Builder {
    private ApplicationModule applicationModule;

    private Builder() {
    }

    /**
     * The module has no default, since it holds the context: build throws
     * IllegalStateException if it was not set.
     */
    public ApplicationComponent build() {
      if (applicationModule == null) {
        throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerApplicationComponent(this);
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      // A null module fails here with NullPointerException, so the IllegalStateException in build
      // covers only a module that was never set.
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }
  }
}
