/*
 * Wires the core remote-config objects together by hand from an ApplicationComponent, a
 * NetworkComponent and a RemoteConfigCoreModule. The Builder collects these three pieces and build
 * checks them. The component then answers getRemoteConfigClientImplFactory by constructing a
 * ConfigurationStore and a ConfigurationFetcher, which itself gets a second store and a new
 * AccountManager, and passing both to the module. Values pulled from the two parent components are
 * each wrapped in Preconditions.checkNotNull, so a null from either component fails with a
 * NullPointerException at the point of construction.
 */
package com.amazon.tv.remoteconfig;

import android.content.SharedPreferences;

import com.amazon.tv.remoteconfig.dagger.ApplicationComponent;
import com.amazon.tv.remoteconfig.network.AccountManager;
import com.amazon.tv.remoteconfig.network.AccountManager_Factory;
import com.amazon.tv.remoteconfig.network.NetworkComponent;

import dagger.internal.Preconditions;

/**
 * No getter here caches anything. Every call to getRemoteConfigClientImplFactory builds a new
 * factory, store and fetcher.
 */
public final class DaggerRemoteConfigCoreComponent implements RemoteConfigCoreComponent {
  /**
   * The three fields are set once in initialize from the Builder and are never reassigned.
   */
  private ApplicationComponent applicationComponent;

  private NetworkComponent networkComponent;

  private RemoteConfigCoreModule remoteConfigCoreModule;

  private DaggerRemoteConfigCoreComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private ConfigurationStore getConfigurationStore() {
    // Each store wraps preferences from getSharedPreferences; since the module opens a fixed file
    // name, separate store objects still read and write the same entries.
    return new ConfigurationStore(getSharedPreferences());
  }

  private AccountManager getAccountManager() {
    // Builds a fresh AccountManager from four values: the network component's account manager,
    // token management and customer attribute store, plus the application package name.
    return AccountManager_Factory.newAccountManager(Preconditions.checkNotNull(networkComponent.getAccountManager(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(networkComponent.getTokenManagement(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(networkComponent.getCustomerAttributeStore(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(applicationComponent.getPackageName(), "Cannot return null from a non-@Nullable component method"));
  }

  private ConfigurationFetcher getConfigurationFetcher() {
    // The fetcher gets its own store, separate from the one handed to the factory, but both point
    // at the same preferences; the Retrofit map, context and main handler come from the parent
    // components.
    return new ConfigurationFetcher(getConfigurationStore(), getAccountManager(), Preconditions.checkNotNull(networkComponent.getRetrofit(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(applicationComponent.getApplicationContext(), "Cannot return null from a non-@Nullable component method"), Preconditions.checkNotNull(applicationComponent.getMainHandler(), "Cannot return null from a non-@Nullable component method"));
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.networkComponent = builder.networkComponent;
    this.applicationComponent = builder.applicationComponent;
    this.remoteConfigCoreModule = builder.remoteConfigCoreModule;
  }

  @Override
  public RemoteConfigClientImpl.Factory getRemoteConfigClientImplFactory() {
    // The module method receives a store and a fetcher built just for this call, so two factories
    // never share these objects.
    return Preconditions.checkNotNull(remoteConfigCoreModule.providesRemoteConfigClientImplFactory(getConfigurationStore(), getConfigurationFetcher()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public SharedPreferences getSharedPreferences() {
    // The application context from the parent component, not a caller's context, is handed to the
    // module to open the preferences.
    return Preconditions.checkNotNull(remoteConfigCoreModule.providesSharedPreferences(Preconditions.checkNotNull(applicationComponent.getApplicationContext(), "Cannot return null from a non-@Nullable component method")), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static final class Builder {
    private ApplicationComponent applicationComponent;

    private NetworkComponent networkComponent;

    private RemoteConfigCoreModule remoteConfigCoreModule;

    private Builder() {
    }

    public RemoteConfigCoreComponent build() {
      // A missing module is replaced with a default instance, while the two components have no
      // default and must be set before build.
      if (remoteConfigCoreModule == null) {
        this.remoteConfigCoreModule = new RemoteConfigCoreModule();
      }
      if (applicationComponent == null) {
        throw new IllegalStateException(ApplicationComponent.class.getCanonicalName() + " must be set");
      }
      if (networkComponent == null) {
        throw new IllegalStateException(NetworkComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerRemoteConfigCoreComponent(this);
    }

    public Builder remoteConfigCoreModule(RemoteConfigCoreModule remoteConfigCoreModule) {
      // Each setter rejects null right away with a NullPointerException rather than leaving the
      // check to build.
      this.remoteConfigCoreModule = Preconditions.checkNotNull(remoteConfigCoreModule);
      return this;
    }

    public Builder applicationComponent(ApplicationComponent applicationComponent) {
      this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
      return this;
    }

    public Builder networkComponent(NetworkComponent networkComponent) {
      this.networkComponent = Preconditions.checkNotNull(networkComponent);
      return this;
    }
  }
}
