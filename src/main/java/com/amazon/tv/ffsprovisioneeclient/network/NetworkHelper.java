/*
 * Decides, from a NetworkInfo snapshot and the device's state, whether the client should start or
 * stop distress beaconing or sync or clear the network token, and converts NetworkInfo to and from
 * intents, bundles and WifiConnectionDetails. Each should* method runs an ordered list of gate
 * checks. The first check that fails logs its own counter metric and returns false, so each
 * refusal is counted under exactly one reason. UCINEvent codes drive both the connected and
 * disconnected tests and the mapping to WifiConnectionDetails.State, while the auth string selects
 * the key management. One lazily created instance is shared through getInstance().
 */
package com.amazon.tv.ffsprovisioneeclient.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PersistableBundle;
import android.util.Log;

import com.amazon.tv.config.DeviceInfo;
import com.amazon.tv.ffsprovisioneeclient.Utils;
import com.amazon.tv.ffsprovisioneeclientlib.FFSClientLib;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiKeyManagement;
import com.google.gson.Gson;

/**
 * The implementation for helper class of network related utilities.
 */
public final class NetworkHelper implements INetworkHelper {

    private static final String TAG = Utils.getSafeTag(NetworkHelper.class.getSimpleName());

    /**
     * Volatile so that a thread reading it outside the lock sees the fully built instance once
     * another thread has assigned it.
     */
    private static volatile INetworkHelper sInstance;

    /**
     * Get singleton instance
     *
     * @return {@link NetworkHelper}
     */
    public static INetworkHelper getInstance() {
        // The outer null check skips locking after creation. The inner check, made under the lock
        // on the interface class, stops two threads that both saw null from each building an
        // instance.
        if (sInstance == null) {
            synchronized (INetworkHelper.class) {
                if (sInstance == null) {
                    sInstance = new NetworkHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Not declared on INetworkHelper, so callers holding the interface type cannot reach it;
     * inside this class both beaconing checks use it. It asks the application context's
     * WifiManager.
     */
    public boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }


    @Override
    public boolean isWiFiDisconnected(final NetworkInfo networkInfo) {
        // Only state 2 (NET_UNIFIED_BAD_PASSWORD) on the "wifi" interface counts as disconnected
        // here; short or long disconnects (3, 4) return false. Calling equals on the literal makes
        // a null interface give false instead of throwing.
        return "wifi".equals(networkInfo.getNetworkInterface()) &&
                networkInfo.getWifiState() == UCINEvent.NET_UNIFIED_BAD_PASSWORD.getEvent();
    }


    @Override
    public boolean isWiFiConnected(final NetworkInfo networkInfo) {
        // Requires state 7 (NET_UNIFIED_INET_REACHABLE). Codes 1 and 6 are not treated as
        // connected here, even though getNetworkState maps them to limited connectivity.
        return "wifi".equals(networkInfo.getNetworkInterface()) &&
               networkInfo.getWifiState() == UCINEvent.NET_UNIFIED_INET_REACHABLE.getEvent();
    }


    @Override
    public WifiConnectionDetails buildConnectionDetails(final NetworkInfo networkInfo) {
        // Returns null rather than partial details when the SSID is missing, the state code is
        // unmapped, or the auth string is unsupported. Example: ssid "x", state 3, auth "WPA_PSK"
        // gives WPA_PSK with CONNECTION_FAILED_AP_NOT_FOUND, while the same input with auth
        // "WPA_PSK/WPA_EAP" gives null.
        String ssid = networkInfo.getSsid();
        if (ssid == null) {
            Log.w(TAG, "SSID is null.  Required for creating provisioning session options.");
            return null;
        }

        WifiConnectionDetails.State wifiState = getNetworkState(networkInfo);
        WifiKeyManagement keyManagement = getWifiKeyManagement(networkInfo);

        // Both lookups run before this test, so when both fail, both of their warnings are logged.
        if (wifiState == null || keyManagement == null) {
            Log.w(TAG, "Unable to get wifi state or key management. Required for creating provisioning session options.");
            return null;
        }

        return new WifiConnectionDetails(ssid, keyManagement, wifiState);
    }

    @Override
    public NetworkInfo buildNetworkInfo(final Intent intent) {
        // A missing "reason" extra falls back to -1 (NO_REASON_IDENTIFIER), which getNetworkState
        // does not map, so such an info cannot yield connection details. Missing string extras
        // come through as null.
        return NetworkInfo.builder()
                .wifiState(intent.getIntExtra("reason", UCINEvent.NO_REASON_IDENTIFIER.getEvent()))
                .ssid(intent.getStringExtra("ssid"))
                .authType(intent.getStringExtra("auth"))
                .networkInterface(intent.getStringExtra("interface"))
                .build();
    }


    @Override
    public NetworkInfo buildNetworkInfo(final PersistableBundle bundle) {
        // Inverse of buildNetworkInfoBundle. The whole NetworkInfo travels as one JSON string
        // under "network_info", because PersistableBundle holds only simple value types.
        Gson gson = new Gson();
        return gson.fromJson(
                bundle.getString("network_info"), NetworkInfo.class
        );
    }

    @Override
    public PersistableBundle buildNetworkInfoBundle(final NetworkInfo networkInfo) {
        Gson gson = new Gson();
        PersistableBundle persistableBundle = new PersistableBundle();
        // The key written here must match the one read back in
        // buildNetworkInfo(PersistableBundle).
        persistableBundle.putString("network_info", gson.toJson(networkInfo));
        return persistableBundle;
    }

    /**
     * The checks stop at the first failure, so only that reason is counted. For example, with OOBE
     * active on an unregistered device, only do_not_distress_oobe_active is logged. The event
     * itself must first look like a bad-password disconnect on the wifi interface.
     */
    @Override
    public boolean shouldBeaconInDistressMode(final Context context, final NetworkInfo networkInfo) {
        IMetricsReporter metricsReporter = FFSClientLib.getInstance().getMetricsReporter();

        if (!isWiFiDisconnected(networkInfo)) {
            Log.i(TAG, "Intent does not require distress beaconing. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_distress_invalid_nw_action");
            return false;
        }

        if (Utils.isOobeActive(context)) {
            Log.i(TAG, "OOBE is Active. Ignoring event.");
            metricsReporter.logCounterMetric(TAG, "do_not_distress_oobe_active");
            return false;
        }

        if (!Utils.isRegistered(context)) {
            Log.i(TAG, "Device is not registered. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_distress_device_not_registered");
            return false;
        }

        if (!Utils.isProfilePrimary()) {
            Log.i(TAG, "Current user is NOT a primary profile. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_distress_non_primary_profile");
            return false;
        }

        if (!com.amazon.tv.ffsprovisioneeclientlib.Utils.isFFSSupported(DeviceInfo.getInstance())) {
            Log.i(TAG, "WiFi reconnect feature is unsupported. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_distress_unsupported_device");
            return false;
        }

        if (!isWifiEnabled(context)) {
            Log.i(TAG, "WiFi is disabled. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_distress_wifi_disabled");
            return false;
        }

        if (!Utils.isFFREnabled()) {
            Log.i(TAG, "FFR is turned off in cloud. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_distress_turned_off_in_cloud");
            return false;
        }

        Log.i(TAG, "Distress Beacon Criteria met");
        return true;
    }

    /**
     * Mirrors shouldBeaconInDistressMode step for step, with do_not_stop_distress counters, but
     * requires isWiFiConnected instead of isWiFiDisconnected. Its success log line is the same
     * text as the start check's, so the log alone does not tell the two apart.
     */
    @Override
    public boolean shouldStopBeaconInDistressMode(final Context context, final NetworkInfo networkInfo) {
        IMetricsReporter metricsReporter = FFSClientLib.getInstance().getMetricsReporter();

        if (!isWiFiConnected(networkInfo)) {
            Log.i(TAG, "Intent does not require stopping distress beaconing. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_stop_distress_invalid_nw_action");
            return false;
        }

        if (Utils.isOobeActive(context)) {
            Log.i(TAG, "OOBE is Active. Ignoring event.");
            metricsReporter.logCounterMetric(TAG, "do_not_stop_distress_oobe_active");
            return false;
        }

        if (!Utils.isRegistered(context)) {
            Log.i(TAG, "Device is not registered. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_stop_distress_device_not_registered");
            return false;
        }

        if (!Utils.isProfilePrimary()) {
            Log.i(TAG, "Current user is NOT a primary profile. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_stop_distress_non_primary_profile");
            return false;
        }

        if (!com.amazon.tv.ffsprovisioneeclientlib.Utils.isFFSSupported(DeviceInfo.getInstance())) {
            Log.i(TAG, "WiFi reconnect feature is unsupported. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_stop_distress_unsupported_device");
            return false;
        }

        if (!isWifiEnabled(context)) {
            Log.i(TAG, "WiFi is disabled. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_stop_distress_wifi_disabled");
            return false;
        }

        if (!Utils.isFFREnabled()) {
            Log.i(TAG, "FFR is turned off in cloud. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_stop_distress_turned_off_in_cloud");
            return false;
        }

        Log.i(TAG, "Distress Beacon Criteria met");
        return true;
    }

    /**
     * Ignores NetworkInfo, OOBE and whether Wi-Fi is enabled. It checks only device support,
     * registration, primary profile and the FFR flag, in that order. A false result makes
     * SyncNetworkTokenService.onStartJob decline the job.
     */
    @Override
    public boolean shouldSyncNetworkToken(final Context context) {
        IMetricsReporter metricsReporter = FFSClientLib.getInstance().getMetricsReporter();

        if (!com.amazon.tv.ffsprovisioneeclientlib.Utils.isFFSSupported(DeviceInfo.getInstance())) {
            Log.i(TAG, "WiFi reconnect feature is unsupported. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_sync_token_unsupported_device");
            return false;
        }

        if (!Utils.isRegistered(context)) {
            Log.i(TAG, "Device is not registered. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_sync_token_device_not_registered");
            return false;
        }

        if (!Utils.isProfilePrimary()) {
            Log.i(TAG, "Current user is NOT a primary profile. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_sync_token_non_primary_profile");
            return false;
        }

        if (!Utils.isFFREnabled()) {
            Log.i(TAG, "FFR is turned off in cloud. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_sync_token_turned_off_in_cloud");
            return false;
        }

        Log.i(TAG, "Sync Network Token Criteria met");
        return true;
    }

    /**
     * Only device support and the FFR flag are checked, so this can pass on an unregistered device
     * or a non-primary profile where shouldSyncNetworkToken fails.
     */
    @Override
    public boolean shouldClearNetworkToken(final Context context) {
        IMetricsReporter metricsReporter = FFSClientLib.getInstance().getMetricsReporter();

        if (!com.amazon.tv.ffsprovisioneeclientlib.Utils.isFFSSupported(DeviceInfo.getInstance())) {
            Log.i(TAG, "WiFi reconnect feature is unsupported. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_clear_token_unsupported_device");
            return false;
        }

        if (!Utils.isFFREnabled()) {
            Log.i(TAG, "FFR is turned off in cloud. Ignoring event");
            metricsReporter.logCounterMetric(TAG, "do_not_clear_token_turned_off_in_cloud");
            return false;
        }

        Log.i(TAG, "Clear Network Token Criteria met");
        return true;
    }

    @Override
    public boolean isEthernetUp(final Context context) {
        ConnectivityManager connectivityManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is inspected. If another type such as Wi-Fi is active, the
        // result is false even when Ethernet is connected, and with no active network the null
        // gives false.
        android.net.NetworkInfo ethernetNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return ethernetNetworkInfo != null &&
               ethernetNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET &&
               ethernetNetworkInfo.isAvailable();
    }

    /**
     * Maps codes as follows: 2 to PSK authentication failure, 3 and 4 to AP not found, 5 to
     * internal error, 1 and 6 to limited connectivity, and 7 to connected. -1 or any other code
     * logs a warning and yields null, which makes buildConnectionDetails return null.
     */
    private WifiConnectionDetails.State getNetworkState(final NetworkInfo networkInfo) {
        int wifiState = networkInfo.getWifiState();
        Log.i(TAG, "Network State From Intent : " + wifiState);

        if (wifiState == UCINEvent.NET_UNIFIED_BAD_PASSWORD.getEvent()) {
            return WifiConnectionDetails.State.CONNECTION_FAILED_PSK_AUTHENTICATION;
        } else if (wifiState == UCINEvent.NET_UNIFIED_SHORT_DISCONNECT.getEvent() ||
                wifiState == UCINEvent.NET_UNIFIED_LONG_DISCONNECT.getEvent()) {
            return WifiConnectionDetails.State.CONNECTION_FAILED_AP_NOT_FOUND;
        } else if (wifiState == UCINEvent.NET_UNIFIED_ROUTER_UNREACHABLE.getEvent()) {
            return WifiConnectionDetails.State.CONNECTION_FAILED_INTERNAL_ERROR;
        } else if (wifiState == UCINEvent.NET_UNIFIED_CONNECTED.getEvent() ||
                wifiState == UCINEvent.NET_UNIFIED_INET_LONG_UNREACHABLE.getEvent()) {
            return WifiConnectionDetails.State.CONNECTED_LIMITED_CONNECTIVITY;
        } else if (wifiState == UCINEvent.NET_UNIFIED_INET_REACHABLE.getEvent()) {
            return WifiConnectionDetails.State.CONNECTED;
        }

        Log.w(TAG, "Unknown network connection state");
        return null;
    }

    private WifiKeyManagement getWifiKeyManagement(final NetworkInfo networkInfo) {
        String authType = networkInfo.getAuthType();
        // Needed because switching on a null String throws NullPointerException.
        if (authType == null) {
            Log.w(TAG, "Authentication type is null");
            return null;
        }

        // Matching is exact and case sensitive, so "wpa_psk" falls to default. "NONE/WEP" maps to
        // NONE, not WEP. "WPA_PSK/WPA_EAP" is rejected like an unknown type but logged as
        // unsupported.
        switch (authType) {
            case "NONE":
            case "NONE/WEP":
                return WifiKeyManagement.NONE;
            case "WEP":
                return WifiKeyManagement.WEP;
            case "WPA_PSK":
                return WifiKeyManagement.WPA_PSK;
            case "WPA_PSK/WPA_EAP":
                Log.w(TAG, "Unsupported authentication type: " + authType);
                return null;
            default:
                Log.w(TAG, "Unknown authentication type: " + authType);
                return null;
        }
    }
}
