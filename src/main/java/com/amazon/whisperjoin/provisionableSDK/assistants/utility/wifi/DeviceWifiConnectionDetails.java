package com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConfiguration;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiKeyManagement;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for making sure the device has internet connectivity and sending the
 * results of those tests back to the ProvisionerSessionManager. This is done by executing
 * a connection test when the device reports it has connected to the Wi-Fi network.
 */
public class DeviceWifiConnectionDetails {

    // Private Constants
    private final static int NEGATIVE_NETWORK_ID = -1;

    // If the WifiInfo does not specify a BBSID for the network it will report this BBSID
    private final static String NOT_WIFI_BSSID = "00:00:00:00:00:00";

    private static final String TEST_URL = "http://fireoscaptiveportal.com/generate_204";
    private static final int CONNECTION_ATTEMPTS_ALLOWED = 2;
    /**
     * This field is static, so every instance shares one counter. It starts at -1, which the guard
     * in updateNetworkState reads as no attempts left. Until an attempt is initiated, only
     * INITIATING_CONNECTION_ATTEMPT or CONNECTED can change the stored state.
     */
    private static int mConnectionAttemptsRemaining = NEGATIVE_NETWORK_ID;

    // Dependencies
    private final String TAG = DeviceWifiConnectionDetails.class.getSimpleName();
    private final WifiManager mWifiManager;
    private final DeviceConfiguredNetworkHelper mNetworkHelper;
    private final Context mContext;

    // This receiver will be registered to listen to Wi-Fi connection updates.
    // There will be no registrations performed in the ctor of this class
    private final WifiConnectionStateChangeReceiver mWifiConnectionStateChangeReceiver;

    // State Variables
    private ProvisionerSessionManager mProvisionerManager;
    private WifiInfo mWifiInfo;
    NetworkInfo.DetailedState mState;
    WifiConnectionDetails.State mWifiConnectionState;
    private WifiConfiguration mTargetWifiConfiguration;
    private boolean mHasCleanupDone = false;

    // Flag for whether we want to wait for the Wi-Fi connection.
    private boolean mWaitForWifiConnection;

    // Flag for whether the wifi Connection Receiver is currently registered.
    private boolean mIsWifiConnectionReceiverRegistered = false;

    // Flag for whether a bad password reported by the supplicant should be acted on.
    private boolean mShouldActOnSupplicantStateBadPSK;

    // Even though mState will be set to DISCONNECTED when there is bad password
    // the user could manually try to connect and android will initiate several attempts to
    // authenticate. We should only act on this failure when we are trying to associate
    // automatically so we listen mState changes
    // When the state is SupplicantState.ASSOCIATING we should start waiting for bad password.

    protected CountDownLatch mWifiLatch;
    // This is the max time that we are waiting before we give up.
    private long MAX_TIMEOUT_LATCH_SECONDS = 60;

    // Constructors
    public DeviceWifiConnectionDetails(final WifiManager wifiManager,
                                       final DeviceConfiguredNetworkHelper networkHelper,
                                       final WifiConnectionDetails.State wifiConnectionState,
                                       final Context context) {
        mWaitForWifiConnection = true;
        mShouldActOnSupplicantStateBadPSK = false;
        // Single-use latch, released on CONNECTED, on a bad PSK or on a terminal state.
        // waitForWifiConnected blocks on it for up to MAX_TIMEOUT_LATCH_SECONDS.
        mWifiLatch = new CountDownLatch(1);
        mWifiManager = wifiManager;
        mNetworkHelper = networkHelper;
        mWifiConnectionState = wifiConnectionState;
        mContext = context;
        mWifiConnectionStateChangeReceiver = new WifiConnectionStateChangeReceiver();
    }

    /**
     * This is the method to register the provisioner manager instance.
     * This method must be called before associating to the Wi-Fi network.
     *
     * @param provisionerManager - the provisioner manager associated with
     *                              current workflow.
     */
    public void registerProvisionerManager(final ProvisionerSessionManager provisionerManager) {
        mProvisionerManager = provisionerManager;
    }

    /**
     * Unregister broadcast receivers and do the required cleanup.
     * This method should be called before this DeviceWifiConnectionDetails is destroyed.
     */
    public void cleanup() {
        // If the receiver was never registered, unregisterReceiver throws. Both flags then stay
        // unchanged, so mHasCleanupDone remains false and later state resets are still applied.
        try {
            mContext.unregisterReceiver(mWifiConnectionStateChangeReceiver);
            mIsWifiConnectionReceiverRegistered = false;
            mHasCleanupDone = true;
        } catch (final IllegalArgumentException iae) {
            WJLog.e(TAG, "WifiConnectionStateChangeReceiver is not registered.");
        }
    }

    /**
     * Method to reset the state of this DeviceWifiConnectionDetails instance.
     *
     * @param wifiConnectionState - resets the state of this DeviceWifiConnectionDetails to the
     *                            the state specified as the input.
     */
    public void resetNetworkState(final WifiConnectionDetails.State wifiConnectionState) {
        WJLog.d(TAG, "Resetting network state");
        // After cleanup, state updates are dropped, so a late connectivity-test result does not
        // notify the manager.
        if (!mHasCleanupDone) {
            WJLog.d(TAG, "resetNetworkState. Wifi Connection Details State = " +
                    wifiConnectionState);
            updateNetworkState(wifiConnectionState, null);
        } else {
            WJLog.e(TAG, "Trying to reset network state after clean up is done.");
        }
    }

    /**
     * Resets the state of internal fields used to manage connecting a new network.
     *
     * WARNING: This method should be called only if you the intent behind it is very clear.
     *
     * @param targetWifiConfiguration - used to fill in the
     *                             wifi configuration details in WifiConnectionDetails
     *                             if all other details fail.
     */
    public void resetStateForNewAttempt(final WifiConfiguration targetWifiConfiguration) {
        WJLog.d(TAG, "Resetting Network State for new attempt to network: "
                + targetWifiConfiguration.getSsid());
        // The receiver is registered at most once per instance and never after cleanup. Later
        // attempts reuse the existing registration.
        if (!mIsWifiConnectionReceiverRegistered && !mHasCleanupDone) {
            WJLog.d(TAG, "Registering WifiConnectionStateChangeReceiver");
            mContext.registerReceiver(
                    mWifiConnectionStateChangeReceiver,
                    mWifiConnectionStateChangeReceiver.getIntentFilter());
            mIsWifiConnectionReceiverRegistered = true;
        } else if (mHasCleanupDone) {
            WJLog.e(TAG, "Trying to register WifiConnectionStateChangeReceiver after clean up is done.");
        } else{
            WJLog.e(TAG, "WifiConnectionStateChangeReceiver is already registered.");
        }
        // A CountDownLatch cannot be reset, so each attempt gets a new one. Anyone still waiting
        // on the previous latch is not released by this one. The bad-PSK flag is cleared so that
        // disconnects before ASSOCIATING are not taken as a wrong password.
        mWaitForWifiConnection = true;
        mShouldActOnSupplicantStateBadPSK = false;
        mTargetWifiConfiguration = targetWifiConfiguration;
        mWifiLatch = new CountDownLatch(1);
    }

    /**
     * Retrieves the detailed state of the Wi-Fi network connection.
     *
     * @return the network detailed state
     */
    public NetworkInfo.DetailedState getState() {
        if(mHasCleanupDone) {
            WJLog.e(TAG, "Trying to get the network state after clean up is done.");
        }
        return mState;
    }

    /**
     * Checks if the device is connected to a network.
     *
     * @return - true if connected, false otherwise.
     */
    public boolean isNetworkConnected() {
        if(mHasCleanupDone) {
            WJLog.e(TAG, "Trying to check if network is connected after clean up is done.");
        }
        return mWifiConnectionState == WifiConnectionDetails.State.CONNECTED;
    }

    private URL getConnectionTestURL() {
        // The system property ffs.service.baseUrl, when set, points the test at that server.
        final String baseUrl = System.getProperty("ffs.service.baseUrl");
        final String testUrl = baseUrl != null ? baseUrl + "/generate_204" : TEST_URL;
        try {
            // MalformedURLException is an IOException. A failure here is raised unchecked.
            return new URL(testUrl);
        } catch (final IOException ioe) {
            throw new RuntimeException("Bad URL (" + testUrl + ") passed in to test the connection.", ioe);
        }
    }

    private void checkNetworkStatus(final URL url) {
        WJLog.d(TAG, "Check Network Status. Hitting URL = " + url);

        // By passing in the this we are effectively binding the lifetime of the NetworkStatus
        // to this instance of DeviceWifiConnectionDetails
        final NetworkStatus.NetworkStatusUpdatedCallback updateCallback = new NetworkStatus.NetworkStatusUpdatedCallback() {
            @Override
            public void onStateUpdated(final WifiConnectionDetails.State state) {
                resetNetworkState(state);
            }
        };
        final NetworkStatus status = new NetworkStatus(updateCallback, url);
        WJLog.d(TAG,"Executing network connectivity test.");
        status.execute();
    }

    public WifiConnectionDetails getRefreshedConnectionDetails() {
        return getRefreshedConnectionDetails(mWifiManager.getConnectionInfo());
    }

    private WifiConnectionDetails getRefreshedConnectionDetails(final WifiInfo wifiInfo) {
        // A null argument means the current connection info is fetched instead.
        final WifiInfo wifi = (wifiInfo == null) ? mWifiManager.getConnectionInfo() : wifiInfo;

        // When the PSK is incorrect the device does not associate with the network,
        // therefore the network id will be not configured (-1). In that case the
        // details are created based on the target wifi configuration.
        if (mWifiConnectionState == WifiConnectionDetails.State.CONNECTION_FAILED_PSK_AUTHENTICATION
            && wifi != null
            && wifi.getNetworkId() == NEGATIVE_NETWORK_ID) {
            WJLog.d(TAG, "refreshConnectionDetails; Wifi Connection State is " + mWifiConnectionState);
            return createDetailsBasedOnTargetConfiguration(mWifiConnectionState);
        }

        // An id of -1 or an all-zero BSSID means there is no usable association. The details then
        // come from the target configuration.
        if (wifi == null
                || wifi.getNetworkId() == NEGATIVE_NETWORK_ID
                || NOT_WIFI_BSSID.equals(wifi.getBSSID())) {
            WJLog.d(TAG, "refreshConnectionDetails; Wifi Info = " + wifi + " " +
                    "Network Id = " + (wifi != null ? wifi.getNetworkId() : NEGATIVE_NETWORK_ID));
            return createDetailsBasedOnTargetConfiguration(mWifiConnectionState);
        }
        final android.net.wifi.WifiConfiguration configuredNetwork =
                mNetworkHelper.getWifiConfiguration(wifi.getNetworkId());
        // The id may be missing from the configured list, for example if the network was removed
        // meanwhile.
        if (configuredNetwork == null) {
            return createDetailsBasedOnTargetConfiguration(mWifiConnectionState);
        }
        // The SSID comes from the live WifiInfo. Key management comes from the matching configured
        // network.
        return new WifiConnectionDetails(
                /* ssid */ wifi.getSSID(),
                /* keyManagement */ WifiKeyManagement.getWifiKeyManagement(configuredNetwork),
                /* connectionState */ mWifiConnectionState);
    }

    private WifiConnectionDetails createDetailsBasedOnTargetConfiguration(
            final WifiConnectionDetails.State connectionState) {
        WJLog.i(TAG, "Creating wifi details based target configuration");
        // Every fallback path ends here. It throws unless resetStateForNewAttempt has supplied a
        // target, so CONNECTED or a bad PSK must not be reported before then.
        if (connectionState == null) {
            throw new IllegalArgumentException("connectionState can not be null");
        } else if (mTargetWifiConfiguration == null) {
            WJLog.e(TAG, "No Target Wifi Configuration to use to fill in details, avoiding " +
                    "passing null configuration data");
            throw new IllegalStateException("No Target Wifi Configuration to use to fill in details");
        } else {
            return new WifiConnectionDetails(
                    mTargetWifiConfiguration.getSsid(),
                    mTargetWifiConfiguration.getKeyManagement(),
                    connectionState);
        }
    }

    private void onSupplicantStateChanged(
            final SupplicantState supplicantState,
            final int supplicantError) {
        WJLog.i(TAG, "onSupplicantStateChanged: supplicantState=" + supplicantState +
                ", supplicantError=" + supplicantError);
        if (supplicantState.equals(SupplicantState.DISCONNECTED) &&
                (supplicantError == WifiManager.ERROR_AUTHENTICATING &&
                        shouldActOnSupplicantStateBadPSK())) {
            // Hitting this case means we failed to associate/connect;
            // most probably to a bad password error
            resetNetworkState(WifiConnectionDetails.State.CONNECTION_FAILED_PSK_AUTHENTICATION);
        } else if (supplicantState.equals(SupplicantState.ASSOCIATING)) {
            // ASSOCIATING maps to CONNECTING, which uses up one attempt and starts acting on
            // bad-PSK disconnects.
            resetNetworkState(WifiConnectionDetails.State.CONNECTING);
        }
    }

    private void onNetworkStateChanged(
            final NetworkInfo networkInfo,
            final WifiInfo wifiInfo) {
        WJLog.i(TAG, "onNetworkStateChanged: state=" + networkInfo.getDetailedState());
        // Save the latest detailed state
        mState = networkInfo.getDetailedState();
        // A platform CONNECTED is reported only as ASSOCIATED. Internet reachability is still
        // unknown until the connectivity test runs. All other coarse states are ignored.
        switch (networkInfo.getState()) {
            case CONNECTED:
                updateNetworkState(WifiConnectionDetails.State.ASSOCIATED, wifiInfo);
                break;
            case DISCONNECTED:
                updateNetworkState(WifiConnectionDetails.State.DISCONNECTED, wifiInfo);
                break;
            default:
                break;
        }
    }

    /**
     * Synchronized so that calls from the broadcast receiver and from the connectivity-test
     * callback do not interleave.
     */
    private synchronized void updateNetworkState(
            final WifiConnectionDetails.State newState,
            final WifiInfo wifiInfo) {
        WJLog.i(TAG, "updateNetworkState: state=" + newState.getDescription());
        // A repeated state does nothing, so side effects such as decrementing or notifying run
        // once per change. After INITIATING, the count is 2. The first CONNECTING brings it to 1,
        // the next to 0, and a third to -1. From then on the guard blocks other stored-state
        // changes.
        if (newState == mWifiConnectionState) {
            return;
        } else if (newState == WifiConnectionDetails.State.INITIATING_CONNECTION_ATTEMPT ||
                newState == WifiConnectionDetails.State.CONNECTED ||
                mConnectionAttemptsRemaining >= 0) {
            // We should guard this to not allow somebody to change the state to
            // other values if there are not connection attempts and we want the state
            // to be INITIATING_CONNECTION_ATTEMPT / CONNECTED. The states can change
            // anytime based on the Wi-Fi manager behavior and figuring this out on the user's
            // phone will be a nightmare.
            mWifiConnectionState = newState;
        }

        // The switch runs even when the guard above refused to store newState. Side effects
        // therefore happen whatever the stored state is.
        switch (newState) {
            case INITIATING_CONNECTION_ATTEMPT:
                mConnectionAttemptsRemaining = CONNECTION_ATTEMPTS_ALLOWED;
                WJLog.d(TAG, "Initiating new attempt " + mConnectionAttemptsRemaining +
                        " connection attempts remaining");
                break;
            case CONNECTING:
                mWifiInfo = mWifiManager.getConnectionInfo();
                WJLog.d(TAG, "Decrementing attempts remaining");
                --mConnectionAttemptsRemaining;
                WJLog.d(TAG, "Will start to act on supplicant state bad psk changes now.");
                mShouldActOnSupplicantStateBadPSK = true;
                break;
            case CONNECTED:
                // The latch is released before the manager is notified, so the waiter wakes even
                // if the callback throws.
                mWifiLatch.countDown();
                mProvisionerManager.onWifiConnectionUpdated(
                        getRefreshedConnectionDetails());
                // Going back to -1 locks the stored state against anything but INITIATING or
                // CONNECTED.
                mConnectionAttemptsRemaining = NEGATIVE_NETWORK_ID; // connected successfully
                break;
            case ASSOCIATED:
                checkNetworkStatus(getConnectionTestURL());
                break;
            case DISCONNECTED:
                break;
            case CONNECTION_FAILED_PSK_AUTHENTICATION:
                WJLog.d(TAG, "Bad PSK; notifying manager");
                // Assigned here directly so the state is stored even if the attempt guard refused
                // it. getRefreshedConnectionDetails needs this state to take its bad-PSK branch.
                mWifiConnectionState = newState;
                WJLog.d(TAG, "mWifiConnectionState = " + mWifiConnectionState);
                mProvisionerManager.onWifiConnectionUpdated(getRefreshedConnectionDetails());
                // Cleared before countDown, and countDown happens-before await returns. A woken
                // caller therefore sees false from shouldWaitForWifiConnected.
                mWaitForWifiConnection = false;
                mWifiLatch.countDown();
                break;
            // Both Connected States and Internal Error don't wait for wifi connection. They are
            // terminal states and we can not proceed further if we receive one of them.
            case CONNECTED_BEHIND_CAPTIVE_PORTAL:
            case CONNECTED_LIMITED_CONNECTIVITY:
            case CONNECTION_FAILED_INTERNAL_ERROR:
                WJLog.d(TAG, "Don't wait for wifi connection, terminal state");
                mWaitForWifiConnection = false;
                mConnectionAttemptsRemaining = NEGATIVE_NETWORK_ID;
                mProvisionerManager.onWifiConnectionUpdated(getRefreshedConnectionDetails());
                // As with a bad PSK, a caller already waiting is released at once.
                mWifiLatch.countDown();
                break;
            default:
                // Any new WifiConnectionDetails.State value needs its own case, or it throws here.
                throw new UnsupportedOperationException(
                        "Unknown connection state (" + newState.getValue() + "): " + newState.getDescription());
        }
    }

    /**
     * If the device has not yet connected to the target Wi-Fi network; wait for connection.
     */
    public void waitForWifiConnected() {
        try {
            // The result of await is ignored, so a timeout looks the same as a release. Callers
            // must check the state afterwards. An interrupt is only logged.
            mWifiLatch.await(MAX_TIMEOUT_LATCH_SECONDS, TimeUnit.SECONDS);
        } catch (final InterruptedException ie) {
            WJLog.e(TAG, "CountdownLatch interrupted", ie);
        }
    }

    public boolean shouldWaitForWifiConnected() {
        // This stays true after CONNECTED. It becomes false only on a bad PSK or one of the
        // terminal states.
        return mWaitForWifiConnection;
    }

    public class WifiConnectionStateChangeReceiver extends BroadcastReceiver {
        public IntentFilter getIntentFilter() {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts without an action are ignored.
            if (action == null) {
                return;
            }

            switch (action) {
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    int supplicantError =
                            intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                    onSupplicantStateChanged(supplicantState, supplicantError);
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    onNetworkStateChanged(networkInfo, wifiInfo);
                    break;
                default:
                    WJLog.w(TAG, "Received unhandled broadcast " + action);
            }
        }
    }

    public boolean shouldActOnSupplicantStateBadPSK() {
        return mShouldActOnSupplicantStateBadPSK;
    }
}
