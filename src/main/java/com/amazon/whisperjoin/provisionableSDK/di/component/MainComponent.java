/*
 * Declares the injection entry points of the SDK's dependency graph. Each inject overload takes an
 * object that already exists and fills in its dependencies in place, with the overload chosen by
 * the argument's static type. The component implementation treats the WifiAssistant,
 * AuthenticatedProvisioningData and MetricsManager overloads as no-ops.
 */
package com.amazon.whisperjoin.provisionableSDK.di.component;

import com.amazon.whisperjoin.provisionableSDK.ProvisionableService;
import com.amazon.whisperjoin.provisionableSDK.ProvisionerSessionManagerImpl;
import com.amazon.whisperjoin.provisionableSDK.assistants.WifiAssistant;
import com.amazon.whisperjoin.provisionableSDK.assistants.crypto.AuthenticatedProvisioningData;
import com.amazon.whisperjoin.provisionableSDK.ble.BleProvisionableTransport;
import com.amazon.whisperjoin.provisionableSDK.ble.BleProvisioningService;
import com.amazon.whisperjoin.provisionableSDK.metrics.MetricsManager;

public interface MainComponent {
    void inject(BleProvisionableTransport bleProvisionableTransport);

    void inject(BleProvisioningService bleProvisioningService);

    void inject(ProvisionableService provisionerConfigurationHandler);

    void inject(AuthenticatedProvisioningData authenticatedProvisioningData);

    void inject(WifiAssistant wifiAssistant);

    void inject(ProvisionerSessionManagerImpl provisionerSessionManagerImpl);

    void inject(MetricsManager metricsManager);
}
