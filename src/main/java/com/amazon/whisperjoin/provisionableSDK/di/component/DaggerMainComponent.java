/*
 * Implements MainComponent by wiring providers for every dependency the SDK injects. Builder
 * collects the modules, supplies defaults for all but ContextModule, and passes itself to the
 * private constructor, whose initialize step builds a chain of Provider objects, each handed the
 * providers it depends on. Most providers are wrapped with DoubleCheck.provider, so each such
 * dependency is created once per component and shared by every injection. NetworkSyncTokenFetcher,
 * DeviceWifiConnectionDetails, WifiAssistant, MetricsRecorderProvider and MetricsManager are built
 * anew by helper methods on each request. Each inject overload hands the target object to its
 * MembersInjector setters, one field at a time.
 */
package com.amazon.whisperjoin.provisionableSDK.di.component;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.amazon.client.metrics.common.MetricsFactory;
import com.amazon.whisperbridge.ble.BleManager;
import com.amazon.whispercloak.KeyUtils;
import com.amazon.whispercloak.cipher.AesGcmCipher;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.TrustProvider;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.DSSClient;
import com.amazon.whisperjoin.provisionableSDK.di.module.ContextModule;
import com.amazon.whisperjoin.provisionableSDK.di.module.ContextModule_ProvidesContextFactory;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.internal.retrofit.DSSServiceConfiguration;
import com.amazon.whisperjoin.metrics.MetricsRecorderProvider;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableService;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableService_MembersInjector;
import com.amazon.whisperjoin.provisionableSDK.ProvisionerSessionManagerImpl;
import com.amazon.whisperjoin.provisionableSDK.ProvisionerSessionManagerImpl_MembersInjector;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;
import com.amazon.whisperjoin.provisionableSDK.assistants.WifiAssistant;
import com.amazon.whisperjoin.provisionableSDK.assistants.crypto.AuthenticatedProvisioningData;
import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.DeviceConfiguredNetworkHelper;
import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.DeviceWifiConnectionDetails;
import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.ScanNetworks;
import com.amazon.whisperjoin.provisionableSDK.ble.BleProvisionableTransport;
import com.amazon.whisperjoin.provisionableSDK.ble.BleProvisionableTransport_MembersInjector;
import com.amazon.whisperjoin.provisionableSDK.ble.BleProvisioningService;
import com.amazon.whisperjoin.provisionableSDK.ble.BleProvisioningService_MembersInjector;
import com.amazon.whisperjoin.provisionableSDK.di.module.BleManagerModule;
import com.amazon.whisperjoin.provisionableSDK.di.module.BleManagerModule_ProvideBleManagerFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.EventReportingModule;
import com.amazon.whisperjoin.provisionableSDK.di.module.EventReportingModule_ProvidesDSSClientFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.EventReportingModule_ProvidesDSSServiceConfigurationFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.EventReportingModule_ProvidesProvisionableEventReporterFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.MetricsModule;
import com.amazon.whisperjoin.provisionableSDK.di.module.MetricsModule_ProvidesMetricsFactoryFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.MetricsModule_ProvidesMetricsRecorderProviderFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.ProvisionableSdkModule;
import com.amazon.whisperjoin.provisionableSDK.di.module.ProvisionableSdkModule_ProvideAesGcmCipherFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.ProvisionableSdkModule_ProvideAuthenticatedEcdheTrustProviderFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.ProvisionableSdkModule_ProvideAuthenticatedProvisioningDataFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.ProvisionableSdkModule_ProvideJPAKERound1TrustProviderFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.ProvisionableSdkModule_ProvideKeyUtilsFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.ProvisionableSdkModule_ProvideProvisioningManagerFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.ProvisionableSdkModule_ProvideSecureProvisioningManagerFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.ProvisionableSdkModule_ProvideSerializerFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.ProvisionableSdkModule_ProvideUnauthenticatedEcdheTrustProviderFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.WifiModule;
import com.amazon.whisperjoin.provisionableSDK.di.module.WifiModule_ProvideDeviceConfiguredNetworkHelperFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.WifiModule_ProvideScanNetworksFactory;
import com.amazon.whisperjoin.provisionableSDK.di.module.WifiModule_ProvideWifiManagerFactory;
import com.amazon.whisperjoin.provisionableSDK.metrics.MetricsManager;
import com.amazon.whisperjoin.provisionableSDK.reporting.ProvisionableEventReporting;
import com.amazon.whisperjoin.provisionableSDK.wifisyncauthtoken.NetworkSyncTokenFetcher;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerMainComponent implements MainComponent {
  private Provider<BleManager> provideBleManagerProvider;

  private Provider<Serializer> provideSerializerProvider;

  private Provider<ProvisionerSessionManager> provideProvisioningManagerProvider;

  private Provider<AuthenticatedProvisioningData> provideAuthenticatedProvisioningDataProvider;

  private Provider<AesGcmCipher> provideAesGcmCipherProvider;

  /**
   * The three trust-provider fields share one generic type, so only the field name and the factory
   * assigned in initialize tell them apart.
   */
  private Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>>
      provideAuthenticatedEcdheTrustProvider;

  private Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>>
      provideUnauthenticatedEcdheTrustProvider;

  private Provider<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>>
      provideJPAKERound1TrustProvider;

  private Provider<ProvisionerSessionManager> provideSecureProvisioningManagerProvider;

  /**
   * Not wrapped in DoubleCheck, so each get() asks the context module again instead of returning a
   * cached value.
   */
  private Provider<Context> providesContextProvider;

  private Provider<DSSServiceConfiguration> providesDSSServiceConfigurationProvider;

  private Provider<DSSClient> providesDSSClientProvider;

  private Provider<KeyUtils> provideKeyUtilsProvider;

  private Provider<ProvisionableEventReporting> providesProvisionableEventReporterProvider;

  /**
   * Kept alongside the provider fields because the helper methods and
   * injectProvisionerSessionManagerImpl call the module's provide methods directly instead of
   * going through a Provider.
   */
  private ContextModule contextModule;

  private Provider<WifiManager> provideWifiManagerProvider;

  private WifiModule wifiModule;

  private Provider<ScanNetworks> provideScanNetworksProvider;

  private Provider<DeviceConfiguredNetworkHelper> provideDeviceConfiguredNetworkHelperProvider;

  private Provider<MetricsFactory> providesMetricsFactoryProvider;

  private MetricsModule metricsModule;

  /**
   * Private, so Builder.build() is the only way to create a component, and it passes a builder
   * whose modules are all non-null.
   */
  private DaggerMainComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a new fetcher on every call, but the DSSClient and KeyUtils it receives come from
   * memoized providers. ProvisionableService and ProvisionerSessionManagerImpl therefore each get
   * their own fetcher, while both share one client and one KeyUtils.
   */
  private NetworkSyncTokenFetcher getNetworkSyncTokenFetcher() {
    return new NetworkSyncTokenFetcher(providesDSSClientProvider.get(), provideKeyUtilsProvider.get());
  }

  /**
   * Built anew on each call. The context comes straight from contextModule, and
   * provideInitialWifiState is invoked again every time rather than cached. WifiManager and
   * DeviceConfiguredNetworkHelper are the shared, memoized instances. Every checkNotNull throws a
   * NullPointerException carrying the given message if a module method returns null.
   */
  private DeviceWifiConnectionDetails getDeviceWifiConnectionDetails() {
    return Preconditions.checkNotNull(
        wifiModule.provideDeviceWifiConnectionDetails(
            Preconditions.checkNotNull(
                contextModule.providesContext(), "Cannot return null from a non-@Nullable @Provides method"),
            provideWifiManagerProvider.get(),
            provideDeviceConfiguredNetworkHelperProvider.get(),
            Preconditions.checkNotNull(
                wifiModule.provideInitialWifiState(),
                "Cannot return null from a non-@Nullable @Provides method")),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Each call yields a fresh WifiAssistant with its own DeviceWifiConnectionDetails. It shares the
   * single WifiManager, ScanNetworks and Serializer held by the memoized providers. The scan wait
   * time is read from the module on every call.
   */
  private WifiAssistant getWifiAssistant() {
    return Preconditions.checkNotNull(
        wifiModule.provideWifiAssistant(
            provideWifiManagerProvider.get(),
            Preconditions.checkNotNull(
                wifiModule.provideWifiScanWaitMaxTimeSeconds(),
                "Cannot return null from a non-@Nullable @Provides method"),
            provideScanNetworksProvider.get(),
            getDeviceWifiConnectionDetails(),
            provideSerializerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * A fresh recorder provider is returned per call, built over the one memoized MetricsFactory.
   * The module is reached through the factory's static proxy method rather than a direct call on
   * metricsModule.
   */
  private MetricsRecorderProvider getMetricsRecorderProvider() {
    return Preconditions.checkNotNull(
        MetricsModule_ProvidesMetricsRecorderProviderFactory.proxyProvidesMetricsRecorderProvider(
            metricsModule, providesMetricsFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Because getMetricsRecorderProvider is not cached, each MetricsManager built here also gets its
   * own recorder provider.
   */
  private MetricsManager getMetricsManager() {
    return Preconditions.checkNotNull(
        metricsModule.providesMetricsManager(getMetricsRecorderProvider()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The order of assignments matters. Each factory receives the Provider objects it depends on at
   * creation time, so a dependency must be assigned before the provider that uses it. For example,
   * provideSerializerProvider must exist before provideProvisioningManagerProvider is created;
   * otherwise a null field would be captured and the first get() would fail.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.provideBleManagerProvider =
        DoubleCheck.provider(BleManagerModule_ProvideBleManagerFactory.create(builder.bleManagerModule));

    this.provideSerializerProvider =
        DoubleCheck.provider(
            ProvisionableSdkModule_ProvideSerializerFactory.create(builder.provisionableSdkModule));

    this.provideProvisioningManagerProvider =
        DoubleCheck.provider(
            ProvisionableSdkModule_ProvideProvisioningManagerFactory.create(
                builder.provisionableSdkModule, provideSerializerProvider));

    this.provideAuthenticatedProvisioningDataProvider =
        DoubleCheck.provider(
            ProvisionableSdkModule_ProvideAuthenticatedProvisioningDataFactory.create(
                builder.provisionableSdkModule));

    this.provideAesGcmCipherProvider =
        DoubleCheck.provider(
            ProvisionableSdkModule_ProvideAesGcmCipherFactory.create(
                builder.provisionableSdkModule));

    // The authenticated and unauthenticated ECDHE providers receive the same serializer,
    // provisioning-data and cipher providers. Both trust providers therefore work over one shared
    // AuthenticatedProvisioningData and one AesGcmCipher instance.
    this.provideAuthenticatedEcdheTrustProvider =
        DoubleCheck.provider(
            ProvisionableSdkModule_ProvideAuthenticatedEcdheTrustProviderFactory.create(
                builder.provisionableSdkModule,
                provideSerializerProvider,
                provideAuthenticatedProvisioningDataProvider,
                provideAesGcmCipherProvider));

    this.provideUnauthenticatedEcdheTrustProvider =
        DoubleCheck.provider(
            ProvisionableSdkModule_ProvideUnauthenticatedEcdheTrustProviderFactory.create(
                builder.provisionableSdkModule,
                provideSerializerProvider,
                provideAuthenticatedProvisioningDataProvider,
                provideAesGcmCipherProvider));

    // This factory takes the provisioning-data provider before the serializer provider, the
    // reverse of the ECDHE factories, and it does not use the cipher.
    this.provideJPAKERound1TrustProvider =
        DoubleCheck.provider(
            ProvisionableSdkModule_ProvideJPAKERound1TrustProviderFactory.create(
                builder.provisionableSdkModule,
                provideAuthenticatedProvisioningDataProvider,
                provideSerializerProvider));

    // Combines the plain provisioning manager with all three trust providers. This combined
    // manager is the ProvisionerSessionManager that every inject method below hands out. In this
    // component the plain manager is used only as an input here.
    this.provideSecureProvisioningManagerProvider =
        DoubleCheck.provider(
            ProvisionableSdkModule_ProvideSecureProvisioningManagerFactory.create(
                builder.provisionableSdkModule,
                provideProvisioningManagerProvider,
                provideAuthenticatedEcdheTrustProvider,
                provideUnauthenticatedEcdheTrustProvider,
                provideJPAKERound1TrustProvider));

    this.providesContextProvider = ContextModule_ProvidesContextFactory.create(builder.contextModule);

    this.providesDSSServiceConfigurationProvider =
        DoubleCheck.provider(
            EventReportingModule_ProvidesDSSServiceConfigurationFactory.create(
                builder.eventReportingModule));

    // The DSS client is memoized and built from the context and the memoized service
    // configuration. Event reporting, NetworkSyncTokenFetcher and ProvisionableService all receive
    // this same client.
    this.providesDSSClientProvider =
        DoubleCheck.provider(
            EventReportingModule_ProvidesDSSClientFactory.create(
                builder.eventReportingModule,
                providesContextProvider,
                providesDSSServiceConfigurationProvider));

    this.provideKeyUtilsProvider =
        DoubleCheck.provider(ProvisionableSdkModule_ProvideKeyUtilsFactory.create(builder.provisionableSdkModule));

    this.providesProvisionableEventReporterProvider =
        DoubleCheck.provider(
            EventReportingModule_ProvidesProvisionableEventReporterFactory.create(
                builder.eventReportingModule, providesDSSClientProvider));

    this.contextModule = builder.contextModule;
    // A single WifiManager is created from the context and shared by the scan, configured-network
    // and WifiAssistant paths.
    this.provideWifiManagerProvider =
        DoubleCheck.provider(
            WifiModule_ProvideWifiManagerFactory.create(builder.wifiModule, providesContextProvider));

    this.wifiModule = builder.wifiModule;
    this.provideScanNetworksProvider =
        DoubleCheck.provider(
            WifiModule_ProvideScanNetworksFactory.create(
                builder.wifiModule, providesContextProvider, provideWifiManagerProvider));

    this.provideDeviceConfiguredNetworkHelperProvider =
        DoubleCheck.provider(
            WifiModule_ProvideDeviceConfiguredNetworkHelperFactory.create(
                builder.wifiModule, provideWifiManagerProvider));

    this.providesMetricsFactoryProvider =
        DoubleCheck.provider(
            MetricsModule_ProvidesMetricsFactoryFactory.create(
                builder.metricsModule, providesContextProvider));

    // Stored last; it is read only later by getMetricsRecorderProvider and getMetricsManager,
    // which run at injection time, after initialize has finished.
    this.metricsModule = builder.metricsModule;
  }

  /**
   * Each public inject overload delegates to a private method that sets the target's fields and
   * returns the same instance, which is discarded here.
   */
  @Override
  public void inject(BleProvisionableTransport bleProvisionableTransport) {
    injectBleProvisionableTransport(bleProvisionableTransport);
  }

  @Override
  public void inject(BleProvisioningService bleProvisioningService) {
    injectBleProvisioningService(bleProvisioningService);
  }

  @Override
  public void inject(ProvisionableService provisionableService) {
    injectProvisionableService(provisionableService);
  }

  @Override
  public void inject(ProvisionerSessionManagerImpl provisionerSessionManagerImpl) {
    injectProvisionerSessionManagerImpl(provisionerSessionManagerImpl);
  }

  @SuppressWarnings("unchecked")
  @CanIgnoreReturnValue
  private BleProvisionableTransport injectBleProvisionableTransport(
      BleProvisionableTransport instance) {
    // The transport and the two services below receive the same memoized secure provisioning
    // manager. State held by that manager is therefore shared across all of them within one
    // component.
    BleProvisionableTransport_MembersInjector.injectMBleManager(
        instance, provideBleManagerProvider.get());
    BleProvisionableTransport_MembersInjector.injectMProvisioningManager(
        instance, provideSecureProvisioningManagerProvider.get());
    return instance;
  }

  @SuppressWarnings("unchecked")
  @CanIgnoreReturnValue
  private BleProvisioningService injectBleProvisioningService(BleProvisioningService instance) {
    BleProvisioningService_MembersInjector.injectMProvisioningManager(
        instance, provideSecureProvisioningManagerProvider.get());
    BleProvisioningService_MembersInjector.injectMSerializer(
        instance, provideSerializerProvider.get());
    return instance;
  }

  @SuppressWarnings("unchecked")
  @CanIgnoreReturnValue
  private ProvisionableService injectProvisionableService(ProvisionableService instance) {
    // ProvisionableService gets the shared serializer, manager, provisioning data and DSS client,
    // but a NetworkSyncTokenFetcher of its own.
    ProvisionableService_MembersInjector.injectMSerializer(instance, provideSerializerProvider.get());
    ProvisionableService_MembersInjector.injectMProvisioningManager(
        instance, provideSecureProvisioningManagerProvider.get());
    ProvisionableService_MembersInjector.injectMNetworkSyncTokenFetcher(instance, getNetworkSyncTokenFetcher());
    ProvisionableService_MembersInjector.injectMAuthenticatedProvisioningData(
        instance, provideAuthenticatedProvisioningDataProvider.get());
    ProvisionableService_MembersInjector.injectMDssClient(instance, providesDSSClientProvider.get());
    return instance;
  }

  @SuppressWarnings("unchecked")
  @CanIgnoreReturnValue
  private ProvisionerSessionManagerImpl injectProvisionerSessionManagerImpl(
      ProvisionerSessionManagerImpl instance) {
    // The context is passed without the Provider, straight from contextModule and null-checked.
    // WifiAssistant, MetricsManager and NetworkSyncTokenFetcher are built new for this one
    // instance, so each injected session manager gets its own copies.
    ProvisionerSessionManagerImpl_MembersInjector.injectMEventReporter(
        instance, providesProvisionableEventReporterProvider.get());
    ProvisionerSessionManagerImpl_MembersInjector.injectMContext(
        instance,
        Preconditions.checkNotNull(
            contextModule.providesContext(), "Cannot return null from a non-@Nullable @Provides method"));
    ProvisionerSessionManagerImpl_MembersInjector.injectMWifiAssistant(instance, getWifiAssistant());
    ProvisionerSessionManagerImpl_MembersInjector.injectMMetricsManager(instance, getMetricsManager());
    ProvisionerSessionManagerImpl_MembersInjector.injectMNetworkSyncTokenFetcher(instance, getNetworkSyncTokenFetcher());
    return instance;
  }

  /**
   * These overloads set nothing, so calling inject with a WifiAssistant,
   * AuthenticatedProvisioningData or MetricsManager leaves that object unchanged.
   */
  @Override
  public void inject(WifiAssistant wifiAssistant) {}

  @Override
  public void inject(AuthenticatedProvisioningData authenticatedProvisioningData) {}

  @Override
  public void inject(MetricsManager metricsManager) {}

  /**
   * Setting a module twice keeps the last value. Each setter rejects null with a
   * NullPointerException via Preconditions.checkNotNull, so a null can never replace a default.
   */
  public static final class Builder {
    private BleManagerModule bleManagerModule;

    private ProvisionableSdkModule provisionableSdkModule;

    private EventReportingModule eventReportingModule;

    private ContextModule contextModule;

    private WifiModule wifiModule;

    private MetricsModule metricsModule;

    private Builder() {}

    /**
     * Fills every unset module with a default instance, except ContextModule. Without a
     * ContextModule there is no Context to supply, so the build fails with IllegalStateException.
     */
    public MainComponent build() {
      if (bleManagerModule == null) {
        this.bleManagerModule = new BleManagerModule();
      }
      if (provisionableSdkModule == null) {
        this.provisionableSdkModule = new ProvisionableSdkModule();
      }
      if (contextModule == null) {
        throw new IllegalStateException(ContextModule.class.getCanonicalName() + " must be set");
      }
      if (eventReportingModule == null) {
        this.eventReportingModule = new EventReportingModule();
      }
      if (wifiModule == null) {
        this.wifiModule = new WifiModule();
      }
      if (metricsModule == null) {
        this.metricsModule = new MetricsModule();
      }
      return new DaggerMainComponent(this);
    }

    public Builder bleManagerModule(BleManagerModule bleManagerModule) {
      this.bleManagerModule = Preconditions.checkNotNull(bleManagerModule);
      return this;
    }

    public Builder provisionableSdkModule(ProvisionableSdkModule provisionableSdkModule) {
      this.provisionableSdkModule = Preconditions.checkNotNull(provisionableSdkModule);
      return this;
    }

    public Builder eventReportingModule(EventReportingModule eventReportingModule) {
      this.eventReportingModule = Preconditions.checkNotNull(eventReportingModule);
      return this;
    }

    public Builder contextModule(ContextModule contextModule) {
      this.contextModule = Preconditions.checkNotNull(contextModule);
      return this;
    }

    public Builder wifiModule(WifiModule wifiModule) {
      this.wifiModule = Preconditions.checkNotNull(wifiModule);
      return this;
    }

    public Builder metricsModule(MetricsModule metricsModule) {
      this.metricsModule = Preconditions.checkNotNull(metricsModule);
      return this;
    }
  }
}
