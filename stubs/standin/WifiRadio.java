/*
 * Stand-in for the device's Wi-Fi radio, which cannot be had here: a Robolectric WifiManager shadow
 * (register it with @Config(shadows = WifiRadio.class)) that joins a saved network when it is
 * enabled. The shadow then reports that network connected and, once the caller waits for it (a
 * radio takes a while to associate), the radio sends what a device sends meanwhile: the
 * supplicant's associating state, the network's connected state and, once the clock has synced on
 * the new network, the time-changed broadcast. Whether the Internet is reachable is left to the
 * connectivity check, which the setting points at the stand-in server.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(WifiManager.class)
public class WifiRadio extends ShadowWifiManager {
    /**
     * Every connection reports this one fixed BSSID, whatever the saved network, whereas a real
     * WifiManager reports the access point's own address.
     */
    private static final String BSSID = "02:00:00:00:01:00";
    private static final long CALLER_WAIT_MS = 10000;

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        WifiConfiguration network = getWifiConfiguration(netId);
        if (!enabled || !attemptConnect || network == null) {
            return enabled;
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(network.SSID.replace("\"", ""));
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setNetworkId(netId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        setConnectionInfo(info);

        // Association takes the radio a while: its broadcasts come once the caller waits.
        final Thread caller = Thread.currentThread();
        new Thread(() -> {
            long deadline = System.currentTimeMillis() + CALLER_WAIT_MS;
            while (caller.getState() != Thread.State.WAITING && caller.getState() != Thread.State.TIMED_WAITING
                    && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
            Context context = RuntimeEnvironment.getApplication();
            context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.ASSOCIATING));
            NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected)
                    .putExtra(WifiManager.EXTRA_WIFI_INFO, info));
            // The time-changed broadcast is always sent right after connecting, while a real
            // device sends it only when its clock is actually set.
            context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        }).start();
        return enabled;
    }
}
