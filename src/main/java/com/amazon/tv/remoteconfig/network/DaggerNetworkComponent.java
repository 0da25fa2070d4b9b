/*
 * Implements NetworkComponent by wiring NetworkModule's factory methods to the Context and package
 * name exposed by an ApplicationComponent. Nothing is cached: each accessor calls the module
 * again, so one getRetrofit call builds three Retrofit instances, each with its own OkHttpClient
 * and its own AccountManager holding fresh MAP objects. Every value taken from the module or the
 * application component passes through checkNotNull, so a null becomes a NullPointerException
 * carrying the given message. Instances come only from Builder.build, which requires the
 * application component to be set.
 */
package com.amazon.tv.remoteconfig.network;

import static dagger.internal.Preconditions.checkNotNull;

import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.amazon.tv.remoteconfig.dagger.ApplicationComponent;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerNetworkComponent implements NetworkComponent {
  private NetworkModule networkModule;

  private ApplicationComponent applicationComponent;

  private DaggerNetworkComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Assembles the AccountManager that the HTTP client's interceptor uses, from this component's
   * own MAP accessors plus the application's package name.
   */
  @SuppressWarnings("unchecked")
  private AccountManager getAccountManager2() {
    return
      new AccountManager(
        getAccountManager(),
        getTokenManagement(),
        getCustomerAttributeStore(),
        checkNotNull(applicationComponent.getPackageName(), "Cannot return null from a non-@Nullable component method"));
  }

  private Retrofit getRetrofitNA() {
    return checkNotNull(networkModule.providesRetrofitNA(getOkHttpClient()), "Cannot return null from a non-@Nullable @Provides method");
  }

  private Retrofit getRetrofitEU() {
    return checkNotNull(networkModule.providesRetrofitEU(getOkHttpClient()), "Cannot return null from a non-@Nullable @Provides method");
  }

  private Retrofit getRetrofitFE() {
    return checkNotNull(networkModule.providesRetrofitFE(getOkHttpClient()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.applicationComponent = builder.applicationComponent;
    this.networkModule = builder.networkModule;
  }

  @Override
  public MAPAccountManager getAccountManager() {
    return checkNotNull(networkModule.providesMAPAccountManager(checkNotNull(applicationComponent.getApplicationContext(), "Cannot return null from a non-@Nullable component method")), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public TokenManagement getTokenManagement() {
    return checkNotNull(networkModule.providesTokenManagement(checkNotNull(applicationComponent.getApplicationContext(), "Cannot return null from a non-@Nullable component method")), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public CustomerAttributeStore getCustomerAttributeStore() {
    return checkNotNull(networkModule.providesCustomerAttributeStore(checkNotNull(applicationComponent.getApplicationContext(), "Cannot return null from a non-@Nullable component method")), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Each call builds a new AccountManager and asks the module for a new client around it.
   */
  public OkHttpClient getOkHttpClient() {
    return checkNotNull(networkModule.providesOkHttpClient(getAccountManager2()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Map<Region, Retrofit> getRetrofit() {
    // Keys are NA, EU and FE; ImmutableMap keeps that insertion order when iterated.
    return ImmutableMap.of(Region.NA, getRetrofitNA(), Region.EU, getRetrofitEU(), Region.FE, getRetrofitFE());
  }

  public static final class Builder {
    private NetworkModule networkModule;

    private ApplicationComponent applicationComponent;

    private Builder() {
    }

    /**
     * A missing NetworkModule is replaced with a default one, but a missing ApplicationComponent
     * fails at once with IllegalStateException, since the Context and package name come only from
     * it.
     */
    public NetworkComponent build() {
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      if (applicationComponent == null) {
        throw new IllegalStateException(ApplicationComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerNetworkComponent(this);
    }

    /**
     * Passing null throws NullPointerException here instead of at build time.
     */
    public Builder networkModule(NetworkModule networkModule) {
      this.networkModule = checkNotNull(networkModule);
      return this;
    }

    public Builder applicationComponent(ApplicationComponent applicationComponent) {
      this.applicationComponent = checkNotNull(applicationComponent);
      return this;
    }
  }
}
