/*
 * The application class stores itself as a process-wide singleton in onCreate and initialises
 * LauncherLibrary and FFSClientLib with the application context. Other classes then reach shared
 * services through getInstance(): default SharedPreferences, the library's provisioning controller
 * and metrics reporter, and a remote config client.
 */
package com.amazon.tv.ffsprovisioneeclient;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.tv.LauncherLibrary;
import com.amazon.tv.ffsprovisioneeclientlib.FFSClientLib;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.IProvisioningController;
import com.amazon.tv.remoteconfig.RemoteConfigClient;
import com.amazon.tv.remoteconfig.RemoteConfigClientParams;
import com.amazon.tv.remoteconfig.RemoteConfigManager;

import java.util.Map;

public class FFSClientApplication extends Application {
    private static final String TAG = Utils.getSafeTag(FFSClientApplication.class.getSimpleName());
    private static FFSClientApplication sInstance;

    @Override
    public void onCreate() {
        Log.i(TAG, "FFSClientApplication is created.");
        super.onCreate();
        // Assigned before the library initialisations, so getInstance returns this object from
        // here on. Before onCreate runs it returns null.
        sInstance = this;
        LauncherLibrary.init(getApplicationContext());
        FFSClientLib.getInstance().initializeFFSClientLib(getApplicationContext());
    }

    public static FFSClientApplication getInstance() {
        return sInstance;
    }

    public SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    public IProvisioningController getProvisioningController() {
        return FFSClientLib.getInstance().getProvisioningController();
    }

    public IMetricsReporter getMetricsReporter() {
        return FFSClientLib.getInstance().getMetricsReporter();
    }

    /**
     * Builds new params on each call with a fixed client id, the device-type header from Utils,
     * and an empty JSON object as the default configuration. The client itself is obtained from
     * RemoteConfigManager for those params.
     */
    public RemoteConfigClient getRemoteConfigClient() {
        Map<String, String> clientHeaderParams = Utils.buildClientHeaderParams();
        RemoteConfigClientParams remoteConfigClientParams = RemoteConfigClientParams.builder()
                .clientId("com.amazon.tv.ffsprovisioneeclient")
                .clientHeaderParams(clientHeaderParams)
                .defaultConfiguration("{}")
                .build();
        return RemoteConfigManager.getInstance(getInstance().getApplicationContext())
                .getRemoteConfigClient(remoteConfigClientParams);
    }
}
