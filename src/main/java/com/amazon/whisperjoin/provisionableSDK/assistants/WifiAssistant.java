package com.amazon.whisperjoin.provisionableSDK.assistants;

import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommands;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiNetwork;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiScanResult;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiScanResultCollection;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.DeviceConfiguredNetworkHelper;
import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.DeviceWifiConnectionDetails;
import com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi.ScanNetworks;
import com.amazon.whisperjoin.provisionableSDK.exceptions.NetworkConnectivityException;
import com.google.common.reflect.TypeToken;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Assistant in charge of handling all Wi-Fi network related tasks
 * <p>
 * Commands to initiate a scan and collect the visible Wi-Fi networks reach the Assistant via the
 * {@link WifiAssistant#handleInitiateVisibleNetworkScanCommand()} and the
 * {@link WifiAssistant#handleGetVisibleNetworksCommand()} methods, respectively.
 * <p>
 * Subsequently, a command to send the user-selected Wi-Fi credentials is received via the
 * {@link WifiAssistant#handleSaveConfiguredNetworkCommand(byte[])} method. The assistant can then
 * establish a network connection using the provided credentials and relay the Wi-Fi
 * connection details back to the session manager.
 * <p>
 * There is also functionality to delete configured networks as well as query device Wi-Fi state.
 */

public class WifiAssistant implements ScanNetworks.ResultCallback {
    private static final String TAG = "WifiAssistant";
    /**
     * Also used to skip scan results with a blank SSID.
     */
    private static final String EMPTY = ""; //Used for sanitizing Wifi passwords when sending list of configured networks

    /**
     * The wait is in seconds.
     */
    private final long mScanResultsWaitTimeout;
    private final Serializer mSerializer;
    private final WifiManager mWifiManager;
    private final DeviceConfiguredNetworkHelper mNetworkHelper;
    private final ScanNetworks mScanNetworks;
    private final DeviceWifiConnectionDetails mDeviceWifiConnectionDetails;
    private CountDownLatch mScanResultCountdownLatch;
    private ProvisionerSessionManager mProvisioningManager;
    private List<WifiConfiguration> mClientConfiguredNetworksList;
    /**
     * This is the network id returned by addNetwork or updateNetwork. A negative value means the
     * save failed.
     */
    private int mNetworkId;
    private WifiConfiguration mCurrentWifiConfiguration;

    private com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConfiguration mTargetWifiConfiguration;

    //Default max number of retry if network connection is not established
    private static final int MAX_NUM_OF_RETRY = 2;
    /**
     * This is set only when a connection is confirmed in connectToConfiguredNetwork, and cleared
     * at the start of each call.
     */
    protected boolean mWifiSuccessfullyConnected = false;

    //Wifi Scan Results
    WifiScanResultCollection mScanResults = new WifiScanResultCollection();

    //Constructor for DI
    public WifiAssistant(WifiManager wifiManager, ScanNetworks scanNetworks, long scanResultsWaitTimeout, DeviceWifiConnectionDetails wifiConnectionDetails, List<WifiConfiguration> clientNetworksList, Serializer serializer) {
        mSerializer = serializer;
        mWifiManager = wifiManager;
        mNetworkHelper = new DeviceConfiguredNetworkHelper(mWifiManager);
        mScanNetworks = scanNetworks;
        mDeviceWifiConnectionDetails = wifiConnectionDetails;
        mClientConfiguredNetworksList = clientNetworksList;
        mScanResultsWaitTimeout = scanResultsWaitTimeout;
    }

    /**
     * Turns on Wi-Fi if needed and starts a Wi-Fi scan unless scan results already exist.
     */
    public void initialize() {
        //Ensure that the device Wi-Fi radio is turned on
        if(!isWifiEnabled()) {
            WJLog.i(TAG, "Enabling Wi-Fi");
            mWifiManager.setWifiEnabled(true);
        }
        // Re-created on each initialize so that handleGetVisibleNetworksCommand blocks until the
        // next onScanDone or the timeout.
        mScanResultCountdownLatch = new CountDownLatch(1);

        //Only start a new scan if no scan results are available yet.
        if (!mScanNetworks.checkIfScanResultsExist(this)) {
            mScanNetworks.startWifiScan(this);
        }
    }

    public synchronized void registerProvisioningManager(ProvisionerSessionManager sessionManager) {
        mProvisioningManager = sessionManager;
        mDeviceWifiConnectionDetails.registerProvisionerManager(sessionManager);
    }

    /**
     * Unregister receivers and reset the states of important fields.
     */
    public void cleanup() {
        try {
            mScanNetworks.cleanup();
            mDeviceWifiConnectionDetails.cleanup();
        }
        catch (IllegalArgumentException e) {
            WJLog.e(TAG,"Receiver Not Registered. Error " + e);
        }
        // The list is cleared even when unregistering a receiver throws IllegalArgumentException.
        mClientConfiguredNetworksList.clear();
    }

    /**
     * This callback is invoked when the WifiScanResultReceiver has values which can be dispatched up stream.
     */
    @Override
    public synchronized void onScanDone(WifiScanResultCollection scanResults) {
        WJLog.i(TAG, "onScanDone");
        mScanResults = scanResults;
        // registerProvisioningManager must have been called before any scan completes, since this
        // call goes through mProvisioningManager.
        mProvisioningManager.onVisibleNetworksUpdated(mScanResults);
        mScanResultCountdownLatch.countDown();
        WJLog.i(TAG, "scanResultReady, " + mScanResults.size() + " visible networks");
    }

    /**
     * @return A copy of the sanitized Wi-Fi networks configured through this assistant
     */
    public ArrayList<WifiConfiguration> getConfiguredNetworks() {
        // Only the list is copied. The WifiConfiguration objects are shared with this assistant.
        return new ArrayList<>(mClientConfiguredNetworksList);
    }

    /**
     * Method invoked in response to a command initiating the Wi-Fi scan
     *
     * @return Wi-Fi scan command response
     */
    public ProvisioningCommandResponse handleInitiateVisibleNetworkScanCommand() {
        if(!mScanNetworks.startWifiScan(this)) {
            // Status 1 means the scan could not be started, and 0 means it was.
            return new ProvisioningCommandResponse(ProvisioningCommands.INITIATE_VISIBLE_NETWORK_SCAN_COMMAND_UUID, 1);
        }
        return new ProvisioningCommandResponse(ProvisioningCommands.INITIATE_VISIBLE_NETWORK_SCAN_COMMAND_UUID, 0);
    }

    /**
     * Method invoked to fetch the most recent results of the Wi-Fi scan
     *
     * @return Response with list of visible networks
     */
    public ProvisioningCommandResponse handleGetVisibleNetworksCommand() {
        WJLog.i(TAG, "handleGetVisibleNetworksCommand");
        WJLog.d(TAG, "WiFi Scan Wait Time is " + mScanResultsWaitTimeout+ " seconds.");
        try{
            // The latch counts down only once per initialize. After that, calls return the current
            // mScanResults at once. On timeout or interrupt the response still reports status 0
            // with whatever results are held, which may be the initial empty collection.
            if(!mScanResultCountdownLatch.await(mScanResultsWaitTimeout, TimeUnit.SECONDS)) {
                WJLog.e(TAG, "Wi-Fi scan timed out.");
            }
        }
        catch (InterruptedException ie) {
            WJLog.e(TAG, "Thread interrupted waiting for Wi-Fi scan to complete" ,ie);
        }
        return new ProvisioningCommandResponse(ProvisioningCommands.GET_VISIBLE_NETWORKS_COMMAND_UUID, 0, mSerializer.serialize(mScanResults));
    }

    /**
     * Method invoked in response to a command saving the Wi-Fi configuration reported by the remote device.
     *
     * @param payload serialized Wi-Fi credentials from the device
     * @return Save command response
     */
    public ProvisioningCommandResponse handleSaveConfiguredNetworkCommand(byte[] payload) {
        WJLog.i(TAG, "handleSaveConfiguredNetworkCommand");
        // Any deserialization error yields null, which is answered with status 3.
        mTargetWifiConfiguration = deserialize(payload, TypeToken.of(com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConfiguration.class));

        if (mTargetWifiConfiguration == null) {
            return new ProvisioningCommandResponse(ProvisioningCommands.SAVE_CONFIGURED_NETWORK_COMMAND_UUID, 3);
        }

        //If the target network SSID is hidden, set the hiddenSSID flag to true.
        boolean isNetworkHidden = isWifiNetworkHidden(mTargetWifiConfiguration.getSsid());

        WifiConfiguration ssidConfiguration;
        try {
            ssidConfiguration = mTargetWifiConfiguration.toAndroidConfiguration();

            if (isNetworkHidden) {
                ssidConfiguration.hiddenSSID = true;
            }
        } catch (UnsupportedOperationException e) {
            WJLog.e(TAG, "handleSaveConfiguredNetworkCommand, failed: ", e);
            // Status -10 means the received configuration could not be converted to an Android
            // configuration.
            return new ProvisioningCommandResponse(ProvisioningCommands.SAVE_CONFIGURED_NETWORK_COMMAND_UUID, -10);
        }
        //If the network is already configured, update its configuration.
        WifiConfiguration existingConfiguration = mNetworkHelper.getWifiConfiguration(ssidConfiguration.SSID, (BitSet)ssidConfiguration.allowedKeyManagement.clone());
        if(existingConfiguration == null) {
            WJLog.d(TAG, "Adding new network configuration for: " + ssidConfiguration.SSID);
            mNetworkId = mWifiManager.addNetwork(ssidConfiguration);
            mCurrentWifiConfiguration = ssidConfiguration;
        } else {
            WJLog.d(TAG, "Updating network configuration for: " + ssidConfiguration.SSID);
            //If the target network is present, copy the "networkID" of its associated configuration to the incoming configuration.
            mCurrentWifiConfiguration = existingConfiguration;
            // updateNetwork matches the entry by networkId, so the id of the existing
            // configuration is carried over to the incoming one.
            ssidConfiguration.networkId = existingConfiguration.networkId;
            mNetworkId = mWifiManager.updateNetwork(ssidConfiguration);
        }
        //Log and return failure response if the incoming configuration could not be added or updated.
        if(mNetworkId < 0) {
            WJLog.d(TAG, "networkId is negative: " + mNetworkId);
            return new ProvisioningCommandResponse(ProvisioningCommands.SAVE_CONFIGURED_NETWORK_COMMAND_UUID, 1);
        }

        // Sanitizing must come after addNetwork or updateNetwork, because it blanks the keys on
        // this same object in place. Once it runs, ssidConfiguration no longer carries its
        // credentials.
        saveSanitizedNetworkConfigForClient(ssidConfiguration);

        return new ProvisioningCommandResponse(ProvisioningCommands.SAVE_CONFIGURED_NETWORK_COMMAND_UUID, 0);
    }

    /**
     * Attempts to establish a network connection to the saved target Wi-Fi configuration and waits for a network connection.
     * If the wait for connection duration elapses before a connection is established, the process will retry until there are no attempts left.
     *
     * @throws NetworkConnectivityException if the network state is blocked or suspended, or all connection attempts fail.
     */
    public void connectToConfiguredNetwork() throws NetworkConnectivityException {
        WJLog.i(TAG, "connectToConfiguredNetwork");
        // mNetworkId must hold the id saved by a successful handleSaveConfiguredNetworkCommand.
        // mTargetWifiConfiguration may still be null here, which the failure path checks.
        mDeviceWifiConnectionDetails.resetStateForNewAttempt(mTargetWifiConfiguration);
        mWifiSuccessfullyConnected = false;

        boolean success = false;
        // MAX_NUM_OF_RETRY is 2, so there are at most two passes, each waiting once for a
        // connection.
        for (int attempt = 0; attempt < MAX_NUM_OF_RETRY; attempt++) {
            if (mDeviceWifiConnectionDetails.shouldWaitForWifiConnected()) {
                // enableNetwork is retried only until it first returns true. Later passes only
                // re-check the state and wait.
                if(!success) {
                    //Disable and re-enable the target network to start a connection attempt
                    mWifiManager.disableNetwork(mNetworkId);
                    success = mWifiManager.enableNetwork(mNetworkId, true);
                    mDeviceWifiConnectionDetails.resetNetworkState(WifiConnectionDetails.State.INITIATING_CONNECTION_ATTEMPT);
                }

                //Throw exception if the network is blocked or suspended because we can't do anything at this point
                if (mDeviceWifiConnectionDetails.getState() == NetworkInfo.DetailedState.BLOCKED || mDeviceWifiConnectionDetails.getState() == NetworkInfo.DetailedState.SUSPENDED) {
                    throw new NetworkConnectivityException("Network State is Blocked or Suspended");
                } else if (success && mDeviceWifiConnectionDetails.isNetworkConnected()) {
                    mWifiSuccessfullyConnected = true;
                    break;
                } else {
                    WJLog.d(TAG, "Waiting for network to connect");
                }

                mDeviceWifiConnectionDetails.waitForWifiConnected();
                WJLog.d(TAG, "Number of attempts left to connect to wifi = " + (MAX_NUM_OF_RETRY - (attempt + 1)));
            } else {
                WJLog.d(TAG, "Not waiting for Wi-Fi to connect...");
            }
        }

        // The next pass checks the connection after each wait; this check covers the last wait.
        mWifiSuccessfullyConnected |= success && mDeviceWifiConnectionDetails.isNetworkConnected();
        // success ties the outcome to the enableNetwork call made in this invocation.
        if (!success || !mWifiSuccessfullyConnected) {
            //If still not connected to the target network, relay disconnect
            if(mTargetWifiConfiguration != null && mDeviceWifiConnectionDetails.shouldWaitForWifiConnected()) {
                WJLog.d(TAG, "All attempts failed, sending provisioning manager disconected state for target network");
                mProvisioningManager.onWifiConnectionUpdated(new WifiConnectionDetails(mTargetWifiConfiguration.getSsid(),mTargetWifiConfiguration.getKeyManagement(), WifiConnectionDetails.State.DISCONNECTED));
            }
            throw new NetworkConnectivityException("Failed to connect to network. All attempts to connect to the network exhausted.");
        }
    }

    //Query state of device Wi-Fi radio
    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public ProvisioningCommandResponse handleRefreshWifiConnectionDetails() {
        return new ProvisioningCommandResponse(ProvisioningCommands.REFRESH_WIFI_CONNECTION_DETAILS_UUID, 0, mSerializer.serialize(mDeviceWifiConnectionDetails.getRefreshedConnectionDetails()));
    }

    public ProvisioningCommandResponse handleDeleteConfiguredNetworkCommand(byte[] payload) {
        WifiNetwork wifiNetwork = deserialize(payload, TypeToken.of(WifiNetwork.class));

        if(wifiNetwork == null) {
            return new ProvisioningCommandResponse(ProvisioningCommands.DELETE_CONFIGURED_NETWORK_COMMAND_UUID, 3);
        }

        WifiConfiguration currentWifiConfiguration = mNetworkHelper.getWifiConfiguration(wifiNetwork);

        if(currentWifiConfiguration == null) {
            WJLog.e(TAG, "handleDeleteConfiguredNetworkCommand failed, no existing configuration");
            // Status -10 means no configured network matched the request.
            return new ProvisioningCommandResponse(ProvisioningCommands.DELETE_CONFIGURED_NETWORK_COMMAND_UUID, -10);
        }

        // Because of &&, saveConfiguration runs only after the removal succeeded. Either failure
        // returns status 1.
        boolean success = mWifiManager.removeNetwork(currentWifiConfiguration.networkId) && mWifiManager.saveConfiguration();

        if (!success) {
            return new ProvisioningCommandResponse(ProvisioningCommands.DELETE_CONFIGURED_NETWORK_COMMAND_UUID, 1);
        }
        return new ProvisioningCommandResponse(ProvisioningCommands.DELETE_CONFIGURED_NETWORK_COMMAND_UUID, 0);
    }

    public ProvisioningCommandResponse handleDeleteAllConfiguredNetworksCommand() {
        WJLog.d(TAG, "handleDeleteAllConfiguredNetworksCommand");

        List<WifiConfiguration> unprocessedNetworkList = mWifiManager.getConfiguredNetworks();
        List<WifiConfiguration> removedNetworkList = new ArrayList<>();

        //Remove all networks one by one.
        for (WifiConfiguration config : unprocessedNetworkList) {
            //If any fail, remaining will not be deleted.
            if (!mWifiManager.removeNetwork(config.networkId)) {
                WJLog.e(TAG, "handleDeleteAllConfiguredNetworksCommand failed, reverting changes.");
                break;
            }
            removedNetworkList.add(config);
        }

        // If five networks exist and the third removal fails, two were removed and 2 != 5, so
        // those two are added back. An empty configured list gives 0 == 0, and the result then
        // rests on saveConfiguration.
        boolean allNetworksRemoved = (unprocessedNetworkList.size() == removedNetworkList.size());
        boolean success = allNetworksRemoved && mWifiManager.saveConfiguration();

        if (!success) {
            //Since we didn't acutally succeed at deleting the networks, clean up networks that were deleted.
            for(WifiConfiguration config : removedNetworkList) {
                // Re-added networks get whatever new id addNetwork assigns. A failed re-add is
                // only logged, and the response is still status 1.
                if(mWifiManager.addNetwork(config) == -1) {
                    WJLog.e(TAG, "Error re-adding deleted network in handleDeleteAllConfiguredNetworksCommand.");
                }
            }
            return new ProvisioningCommandResponse(ProvisioningCommands.DELETE_ALL_CONFIGURED_NETWORKS_COMMAND_UUID, 1);
        }

        return new ProvisioningCommandResponse(ProvisioningCommands.DELETE_ALL_CONFIGURED_NETWORKS_COMMAND_UUID,0);
    }

    private void saveSanitizedNetworkConfigForClient(WifiConfiguration wifiConfiguration) {

        // Credentials are blanked so the list kept for clients never holds the pre-shared key or
        // WEP keys.
        wifiConfiguration.preSharedKey = EMPTY;

        if(wifiConfiguration.wepKeys != null) {
            for (int x = 0; x < wifiConfiguration.wepKeys.length; x++) {
                wifiConfiguration.wepKeys[x] = EMPTY;
            }
        }

        mClientConfiguredNetworksList.add(wifiConfiguration);
    }

    private <T> T deserialize(byte[] data, TypeToken<T> token) {
        try {
            return mSerializer.deserialize(data, token);
        } catch (Exception exception) {
            WJLog.e(TAG, "Error deserializing payload for " + token + ": " + exception.getMessage());
            return null;
        }
    }

    //A network counts as hidden unless a visible network with a non-empty SSID matches it
    private boolean isWifiNetworkHidden(String networkSSID) {
        // With no scan results, every SSID is treated as hidden.
        boolean isWifiNetworkHidden = true;
        for (WifiScanResult visibleWifiConfiguration : mScanResults.getSetCollection()) {
            if (EMPTY.equals(visibleWifiConfiguration.getSsid())) {
                continue;
            }
            if (visibleWifiConfiguration.getSsid().equals(networkSSID)) {
                isWifiNetworkHidden = false;
                break;
            }
        }
        WJLog.d(TAG, "Wifi Network Hidden = " + isWifiNetworkHidden);
        return isWifiNetworkHidden;
    }
}
