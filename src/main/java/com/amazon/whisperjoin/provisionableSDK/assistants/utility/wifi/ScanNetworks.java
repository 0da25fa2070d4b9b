package com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiKeyManagement;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiNetwork;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiScanResult;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiScanResultCollection;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *  Assistant class that provides WiFi network scan functionality. It does not buffer or store
 *  historical scan results.
 */
public class ScanNetworks {
    private static final String TAG = "ScanNetworks";

    private final WifiManager mWifiManager;
    private final Context mContext;
    private final ScanNetworksBroadcastReceiver mBroadcastReceiver;
    /**
     * Replaced by every call to checkIfScanResultsExist or startWifiScan. Only the most recent
     * callback receives results.
     */
    private ResultCallback mResultCallback;
    private boolean mIsReceiverRegistered = false;

    public interface ResultCallback {
        /**
         * @brief Method to be called after scanning WiFi networks.
         * @param scanResultCollection contains a list of available networks scanned by provisionable device.
         * @return Nothing.
         */
        void onScanDone(WifiScanResultCollection scanResultCollection);
    }

    public ScanNetworks(WifiManager wifiManager, Context context) {
        mWifiManager = wifiManager;
        mContext = context;
        mBroadcastReceiver = new ScanNetworksBroadcastReceiver();
    }

    /**
     * @brief Clean up the object resources.
     * @param None.
     * @return Nothing.
     */
    public void cleanup() {
        try {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mIsReceiverRegistered = false;
        } catch (IllegalArgumentException iae) {
            WJLog.e(TAG, "ScanNetworksBroadcastReceiver is not registered.");
        }
    }

    /**
     * @brief Check if WiFi scan has already been run.
     * @param callback callback to be triggered when scan can be done.
     * @return true if scans have already been run, false if no scans have been run.
     */
    public synchronized boolean checkIfScanResultsExist(ResultCallback callback) {
        WJLog.i(TAG, "checkIfScanResultsExist");

        // The callback is kept even when cached results are delivered, so a later scan broadcast
        // also reaches it. Passing null clears it and returns false.
        mResultCallback = callback;
        if (mResultCallback != null) {
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            if (scanResults != null && scanResults.size() > 0) {
                WJLog.i(TAG, "There were pre-existing scan results... sending callback");

                // Called synchronously while holding this object's lock.
                mResultCallback.onScanDone(
                        new WifiScanResultCollection(cleanScanResults(scanResults)));
                return true;
            } else {
                WJLog.i(TAG, "No pre-existing scan results found.");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * @brief Start WiFi network scan and register receiver for listening on scan result.
     * @param callback callback to be triggered when scan can be done.
     * @return the result of WifiManager.startScan().
     */
    public synchronized boolean startWifiScan(ResultCallback callback) {
        WJLog.i(TAG, "startWifiScan");
        mResultCallback = callback;

        // Registered once until cleanup, so each scan broadcast reaches the callback once. cleanup
        // unregisters it and only logs if it was never registered.
        if (!mIsReceiverRegistered) {
            mContext.registerReceiver(mBroadcastReceiver, mBroadcastReceiver.getIntentFilter());
            mIsReceiverRegistered = true;
        }

        // Perform WiFi Scan
        return mWifiManager.startScan();
    }

    /**
     * @brief Method to be called after scanning WiFi networks.
     * @param None.
     * @return Nothing.
     */
    synchronized void onScanResultReady() {
        WJLog.i(TAG, "onScanResultReady");
        if (mResultCallback != null) {
            WJLog.d(TAG, "Scan Result is ready");

            // List of SSIDs available in the WiFi scan results.
            WifiScanResultCollection results = new WifiScanResultCollection(cleanScanResults(mWifiManager.getScanResults()));
            mResultCallback.onScanDone(results);
        }
    }

    /**
     *  BroadcastReceiver for handling scan result at present.
     */
    public class ScanNetworksBroadcastReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only scan-result broadcasts reach onScanResultReady. Any other action is logged and
            // ignored.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                onScanResultReady();
            } else {
                WJLog.w(TAG, "Received unhandled broadcast " + action);
            }
        }
    }

    /**
     * @param scanResultsList the response scan result from WifiManager.
     * @return List<WifiScanResult> the list of cleaned WifiScanResult.
     *
     * Remove duplicate network from WifiManager scan result, and converted to list of WifiScanResult
     **/
    List<WifiScanResult> cleanScanResults(List<ScanResult> scanResultsList) {
        // Deduplicates by a WifiNetwork key built from the quoted SSID and the key management. The
        // returned order follows HashMap iteration and is not the scan order.
        HashMap<WifiNetwork, WifiScanResult> seenNetworks = new HashMap<>();

        for (ScanResult scanResult : scanResultsList) {

            // Android's API can return blank SSIDs
            if (scanResult.SSID.isEmpty()) {
                continue;
            }

            // Get key management type
            WifiKeyManagement keyManagement = WifiKeyManagement.getWifiKeyManagement(scanResult);

            // skip this network if there is no WifiKeyManagement found
            if (keyManagement.equals(WifiKeyManagement.OTHER)) {
                continue;
            }

            // The SSID is wrapped in double quotes, so a scanned name Home is stored and reported
            // as "Home" with the quotes.
            WifiNetwork network = new WifiNetwork("\"" + scanResult.SSID + "\"", keyManagement);

            // Continue if a mapping exists and current signal level is lower or
            // equal to mapped WifiScanResult signal level
            if (seenNetworks.containsKey(network) && scanResult.level <= seenNetworks.get(network).getSignalStrength()) {
                continue;
            }

            // Add current WifiNetwork in mapping
            seenNetworks.put(network, new WifiScanResult(
                    network.getSsid(),
                    network.getKeyManagement(),
                    scanResult.frequency,
                    scanResult.level));
        }

        // Return mapping values
        return new ArrayList<>(seenNetworks.values());
    }
}
