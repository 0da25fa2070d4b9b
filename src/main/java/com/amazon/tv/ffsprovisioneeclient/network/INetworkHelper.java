/*
 * Declares the network checks and NetworkInfo conversions that NetworkHelper implements; callers
 * obtain the shared instance from NetworkHelper.getInstance(), typed as this interface, and
 * SyncNetworkTokenService asks shouldSyncNetworkToken before it starts its work.
 */
package com.amazon.tv.ffsprovisioneeclient.network;

import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;

/**
 * This interface includes network related utilities.
 */
public interface INetworkHelper {

    boolean isWiFiDisconnected(NetworkInfo networkInfo);
    boolean isWiFiConnected(NetworkInfo networkInfo);

    WifiConnectionDetails buildConnectionDetails(NetworkInfo networkInfo);

    NetworkInfo buildNetworkInfo(Intent intent);

    /**
     * Reads back what buildNetworkInfoBundle produces, so the two implementations must agree on
     * the bundle key and format.
     */
    NetworkInfo buildNetworkInfo(PersistableBundle bundle);

    PersistableBundle buildNetworkInfoBundle(NetworkInfo networkInfo);

    boolean shouldBeaconInDistressMode(Context context, NetworkInfo networkInfo);
    boolean shouldStopBeaconInDistressMode(Context context, NetworkInfo networkInfo);

    boolean shouldSyncNetworkToken(Context context);
    boolean shouldClearNetworkToken(Context context);

    boolean isEthernetUp(Context context);
}
