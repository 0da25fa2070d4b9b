/*
 * Holds the construction logic for the Wi-Fi side of provisioning. It turns an Android Context and
 * its WifiManager into ScanNetworks, DeviceConfiguredNetworkHelper and
 * DeviceWifiConnectionDetails, and finally into a WifiAssistant that combines them with a
 * Serializer. The WifiManager is handed to every Wi-Fi helper built here, and the connection
 * details start from the DISCONNECTED state. Both fields are final, so the module has no mutable
 * state and its methods can be called any number of times.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.provisionableSDK.assistants.WifiAssistant;
import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.DeviceConfiguredNetworkHelper;
import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.DeviceWifiConnectionDetails;
import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.ScanNetworks;

import java.util.ArrayList;

/**
 * Provisioning object provider
 */
public class WifiModule {
    /**
     * The default wait for the first scan results. provideWifiScanWaitMaxTimeSeconds boxes this 30
     * into a Long, which WifiAssistant receives as its initial scan timeout.
     */
    private final long INITIAL_SCAN_RESULT_TIMEOUT_SECONDS = 30;
    private final String INITIAL_SCAN_RESULT_TIMEOUT_SECONDS_KEY = "INITIAL_SCAN_RESULT_TIMEOUT_SECONDS";

    public WifiModule() {
    }

    public ScanNetworks provideScanNetworks(Context context,
                                 WifiManager wifiManager) {
        // ScanNetworks takes the WifiManager first and the Context second, the reverse of this
        // method's parameters.
        return new ScanNetworks(wifiManager,
                                context);
    }

    public WifiManager provideWifiManager(Context context) {
        // The cast applies to whatever the Context returns for WIFI_SERVICE. The result is not
        // checked here before it reaches the helpers.
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public Long provideWifiScanWaitMaxTimeSeconds() {
        return INITIAL_SCAN_RESULT_TIMEOUT_SECONDS;
    }


    public WifiConnectionDetails.State provideInitialWifiState() {
        return WifiConnectionDetails.State.DISCONNECTED;
    }

    public DeviceConfiguredNetworkHelper provideDeviceConfiguredNetworkHelper(WifiManager wifiManager) {
        return new DeviceConfiguredNetworkHelper(wifiManager);
    }

    public DeviceWifiConnectionDetails provideDeviceWifiConnectionDetails(Context context,
                                                                   WifiManager wifiManager,
                                                                   DeviceConfiguredNetworkHelper deviceConfiguredNetworkHelper,
                                                                   WifiConnectionDetails.State initialState){
        return new DeviceWifiConnectionDetails(wifiManager,
                                               deviceConfiguredNetworkHelper,
                                               initialState,
                                               context);
    }
    public WifiAssistant provideWifiAssistant(WifiManager wifiManager,
                                       long initialScanResultTimeout,
                                       ScanNetworks scanNetworks,
                                       DeviceWifiConnectionDetails deviceWifiConnectionDetails,
                                       Serializer serializer){
        // A new empty ArrayList is created on each call, so no two assistants share that list. The
        // constructor order also differs from the parameters: scanNetworks comes before the
        // timeout.
        return new WifiAssistant(wifiManager,
                                 scanNetworks,
                                 initialScanResultTimeout,
                                 deviceWifiConnectionDetails,
                                 new ArrayList<>(),
                                 serializer);
    }
}
