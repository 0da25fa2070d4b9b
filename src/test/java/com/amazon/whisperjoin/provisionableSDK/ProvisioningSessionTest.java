/*
 * Robolectric tests that run whole provisioning sessions over shadowed BLE against the bound
 * ProvisionableService. A Provisioner object plays the remote device through connect, one of the
 * handshakes, send and awaitEvent calls, while the WifiRadio shadow handles Wi-Fi. The client
 * callbacks record every session state in order, along with the last status bundle. Tests then
 * compare these with the WifiManager contents, the tokens issued and the reports received by
 * StandInServer. A test can start, stop and restart sessions on the same service, and the recorded
 * states keep growing across those sessions. The options helper is shared with
 * ProvisionableServiceTest.
 */
package com.amazon.whisperjoin.provisionableSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import androidx.test.core.app.ApplicationProvider;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.tv.ffsprovisioneeclient.RunApp;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisionableAuthProviderImpl;
import com.amazon.whispercloak.SecureChannelImpl;
import com.amazon.whisperjoin.common.sharedtypes.ble.BleConstants;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommands;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEvents;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.ProvisioningStatus;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.ProvisioningStatus.State;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration.ConfigurationKeySet;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration.DataMap;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning.DeviceDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration.CBLRegistrationRequest;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConfiguration;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiKeyManagement;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiNetwork;
import com.amazon.whisperjoin.common.sharedtypes.radios.SupportedRadios;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceResponse.Message;
import com.amazon.whisperjoin.provisionableSDK.ProvisioningSessionOptionsBuilder.SecurityMode;
import com.amazon.whisperjoin.provisionableSDK.assistants.provisioningdone.ProvisioningDoneResult;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.Provisioner;
import standin.StandInServer;
import standin.WifiRadio;

/**
 * Sessions with a provisioner over BLE, through the bound service as the client library uses it,
 * with the provisioner and Wi-Fi radio stand-ins playing the devices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {Provisioner.Bluetooth.class, Provisioner.Advertiser.class, Provisioner.GattServer.class, WifiRadio.class})
public class ProvisioningSessionTest {
    // The PIN the JPAKE session expects. It is given to the auth provider as the barcode PIN and
    // typed by the provisioner.
    private static final String SET_UP_PIN = "1234";

    /** The client library's callbacks: the session states pushed, and the last status bundle. */
    private static class Client extends ProvisionableServiceClientInterface.Stub {
        /**
         * One entry per session status update, in arrival order. It is never cleared between
         * sessions in one test, so later sessions append to it.
         */
        final List<State> mStates = Collections.synchronizedList(new ArrayList<>());
        /**
         * Overwritten on every session status update. After a session, it holds the keys such as
         * WIFI_NETWORKS_CONFIGURED, PROVISIONING_DONE_VERIFIED and REGISTRATION_COMPLETED that the
         * tests read.
         */
        volatile Bundle mLastStatus;

        @Override
        public void onProvisionableServiceUpdated(ProvisionableServiceUpdate update) {
            if (update.getUpdateMessage() == ProvisionableServiceUpdate.Message.PROVISIONING_SESSION_STATUS_UPDATED) {
                mLastStatus = update.getData();
                mStates.add(((ProvisioningStatus) mLastStatus.getParcelable("status")).getProvisioningState());
            }
        }

        @Override
        public ProvisioningCommandResponse onCustomCommandReceived(ProvisioningCommand command) {
            return null;
        }
    }

    private static class ConfigurationHandler extends ClientProvisioningConfigurationHandler.Stub {
        /**
         * Counts verifyProvisioningDone calls. Tests expect exactly one, even when the provisioner
         * sends PROVISIONING_COMPLETE again later.
         */
        volatile int mVerifications;

        @Override
        public void onProvisioningConfigurationSet(DataMap dataMap) {
        }

        @Override
        public ProvisioningDoneResult verifyProvisioningDone() {
            mVerifications++;
            return ProvisioningDoneResult.success();
        }
    }

    /** The client library's auth provider, with the set-up barcode's PIN that the app does not give. */
    private static class AuthProvider extends ProvisionableAuthProviderImpl {
        /**
         * Null by default, so getBarcodePin returns null and a JPAKE handshake is refused until a
         * test sets the PIN.
         */
        volatile String mPin;

        @Override
        public String getBarcodePin() {
            return mPin;
        }
    }

    private StandInServer mServer;
    private Context mContext;
    private WifiManager mWifiManager;
    private ProvisionableServiceInterface mService;
    // Created once per test method and handed to every session that test starts. State lists
    // therefore span sessions within a test but never across tests.
    private final Client mClient = new Client();
    private final AuthProvider mAuthProvider = new AuthProvider();
    private final ConfigurationHandler mHandler = new ConfigurationHandler();

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
        Provisioner.Bluetooth.forget();
        Provisioner.Advertiser.forget();
        mContext = ApplicationProvider.getApplicationContext();
        mService = ProvisionableServiceInterface.Stub.asInterface(
                Robolectric.buildService(ProvisionableService.class).create().get().onBind(new Intent()));
        shadowOf(mContext.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // Registered before any session starts, so the first WAITING_FOR_PROVISIONER state is
        // recorded; the exact sequence asserted in the distress test depends on it.
        mService.registerForCallbacks(mClient);
        mWifiManager = mContext.getSystemService(WifiManager.class);
        // One visible network named Home, which the scan and visible network commands are expected
        // to report.
        shadowOf(mWifiManager).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412)));
    }

    @After
    public void tearDown() throws Exception {
        mService.stopProvisioningSession();
        mServer.stop();
        System.clearProperty("ffs.service.baseUrl");
    }

    /** Session options in distress mode (last Wi-Fi failed on its password) or set-up mode. */
    static ProvisioningSessionOptions options(boolean distress, SecurityMode mode) {
        // SSIDs are written in quoted form. In distress mode, the device details hold a last
        // connection to Home that failed PSK authentication; set-up mode passes null.
        WifiConnectionDetails lastWifi = distress ? new WifiConnectionDetails("\"Home\"", WifiKeyManagement.WPA_PSK,
                WifiConnectionDetails.State.CONNECTION_FAILED_PSK_AUTHENTICATION) : null;
        // The product index {1, 2, 3, 4} and capability index {0x00, 0x01} set here are the bytes
        // ProvisionableServiceTest finds at offset 13 of the advertisement.
        return ProvisioningSessionOptions.builder()
                .addDeviceName("TV-123")
                .addDeviceCapabilityIndex(new byte[]{0x00, 0x01})
                .addProductIndex(new byte[]{1, 2, 3, 4})
                .addDeviceDetails(new DeviceDetails("Maker", "Model", "SERIAL123", "hw", "15", new DataMap(), lastWifi))
                .addSupportedRadio(SupportedRadios.BLE)
                .addSecurityModesSupported(Collections.singleton(mode))
                .build();
    }

    /** Starts a session, in distress mode or set-up mode. */
    private void start(boolean distress, SecurityMode mode) throws Exception {
        // Every session here also uses the StandInServer setup service public key. In
        // ProvisionableServiceTest, a start without a registered account is refused, yet the
        // set-up mode tests start without registering one.
        assertEquals(Message.START_PROVISIONING_SESSION_SUCCEEDED, mService.startProvisioningSession(options(distress, mode),
                mHandler, mAuthProvider, StandInServer.getSetupServicePublicKeyDer()).getResponseMessage());
        // Idles the main looper so the advertisement and the first status update are in place
        // before the provisioner connects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int status(Provisioner provisioner, UUID command, Object payload) {
        // Returns only the status. Used where a non-zero status is expected or the data does not
        // matter.
        return provisioner.send(command, payload).getStatus();
    }

    private static String text(Provisioner provisioner, UUID command, Object payload) {
        ProvisioningCommandResponse response = provisioner.send(command, payload);
        // Fails the test on any non-zero status before the response data is decoded as UTF-8 text.
        assertEquals(0, response.getStatus());
        return new String(response.getData(), StandardCharsets.UTF_8);
    }

    /** A configuration as the provisioner sends it: the wire form of a DataMap. */
    private static byte[] configuration(String key, String value) {
        // Builds the JSON by plain concatenation, so the key and value must not contain quotes or
        // backslashes.
        return ("{\"mValues\":{\"" + key + "\":\"" + value + "\"}}").getBytes(StandardCharsets.UTF_8);
    }

    private State lastState() {
        // The most recent state across all sessions of the test. It throws if no status update has
        // arrived yet.
        return mClient.mStates.get(mClient.mStates.size() - 1);
    }

    @Test
    public void distressSessionWithAuthenticatedEcdhe() throws Exception {
        RunApp.registerAccount(mContext);
        start(true, SecurityMode.AUTHENTICATED_ECDHE);
        // The whole flow runs with the device's own public key. The new password reaches the
        // configured network, Home becomes the connection, and provisioning done is verified once.
        assertTrue(new Provisioner(mContext).provisionWifi(mAuthProvider.getPublicKeyEncoded(), "Home", "new password"));

        assertEquals("\"new password\"", mWifiManager.getConfiguredNetworks().get(0).preSharedKey);
        assertEquals("\"Home\"", mWifiManager.getConnectionInfo().getSSID());
        assertEquals(1, mHandler.mVerifications);
        // The full state sequence of one successful distress session, with no repeats: it starts
        // at waiting and ends at complete.
        assertEquals(List.of(State.WAITING_FOR_PROVISIONER, State.CONNECTED_TO_PROVISIONER, State.AUTHORIZING_PROVISIONER,
                State.ACTIVELY_PROVISIONING, State.PROVISIONING_COMPLETE), mClient.mStates);
        // The status bundle lists the Android Wi-Fi configurations saved during the session.
        List<android.net.wifi.WifiConfiguration> configured =
                mClient.mLastStatus.getParcelableArrayList("WIFI_NETWORKS_CONFIGURED");
        assertEquals("\"Home\"", configured.get(0).SSID);
        assertTrue(mClient.mLastStatus.getBoolean("PROVISIONING_DONE_VERIFIED"));

        // A second session in the same service starts afresh. Signed by the setup service for
        // another device's key: refused, no command is read, and leaving ends the session.
        mService.stopProvisioningSession();
        start(true, SecurityMode.AUTHENTICATED_ECDHE);
        Provisioner provisioner = new Provisioner(mContext);
        assertEquals(0, provisioner.connect());
        // The same handshake with a fresh SecureChannelImpl key, standing for another device, is
        // refused with status 5. A following command gets the same status 5 instead of being read.
        assertEquals(5, provisioner.authenticatedEcdhe(new SecureChannelImpl().getDerEncodedPublicKey()));
        assertEquals(5, status(provisioner, ProvisioningCommands.GET_DEVICE_DETAILS_UUID, null));
        provisioner.disconnect();
        // The disconnect ends the session as terminated. One more status update follows it, so
        // termination is the second-to-last state.
        assertEquals(State.PROVISIONING_TERMINATED, mClient.mStates.get(mClient.mStates.size() - 2));
    }

    @Test
    public void networkBehindCaptivePortalAfterOneThatConnected() throws Exception {
        RunApp.registerAccount(mContext);
        start(true, SecurityMode.AUTHENTICATED_ECDHE);
        Provisioner provisioner = new Provisioner(mContext);
        provisioner.connect();
        // Authenticated with the device's own key, so every command below runs on the secure
        // channel.
        provisioner.authenticatedEcdhe(mAuthProvider.getPublicKeyEncoded());
        provisioner.send(ProvisioningCommands.SET_CONFIGURATION_UUID, new DataMap());
        provisioner.send(ProvisioningCommands.SAVE_CONFIGURED_NETWORK_COMMAND_UUID,
                new WifiConfiguration("\"Home\"", WifiKeyManagement.WPA_PSK, "password"));
        // This completion connects to Home and triggers the single verification this test expects.
        // The two awaits make sure its done and details events have arrived before the portal is
        // set up.
        provisioner.send(ProvisioningCommands.PROVISIONING_COMPLETE_UUID, null);
        provisioner.awaitEvent(ProvisionableEvents.PROVISIONING_DONE_SUCESS_EVENT_UUID);
        provisioner.awaitEvent(ProvisionableEvents.WIFI_CONNECTION_DETAILS_UPDATED_EVENT_UUID);

        // Another network, behind a captive portal: each attempt ends as soon as the portal is
        // seen, so the next one runs, and neither counts as connected.
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        portal.start();
        // Points the service's base URL at the portal, so connectivity is checked against this
        // local server instead of StandInServer.
        System.setProperty("ffs.service.baseUrl", "http://127.0.0.1:" + portal.getAddress().getPort());
        provisioner.send(ProvisioningCommands.SAVE_CONFIGURED_NETWORK_COMMAND_UUID,
                new WifiConfiguration("\"Cafe\"", WifiKeyManagement.WPA_PSK, "password"));
        // Each PROVISIONING_COMPLETE produces its own details event reporting
        // CONNECTED_BEHIND_CAPTIVE_PORTAL. Two rounds show the first attempt ended and a new one
        // could run.
        for (int attempt = 0; attempt < 2; attempt++) {
            provisioner.send(ProvisioningCommands.PROVISIONING_COMPLETE_UUID, null);
            assertTrue(new String(provisioner.awaitEvent(ProvisionableEvents.WIFI_CONNECTION_DETAILS_UPDATED_EVENT_UUID),
                    StandardCharsets.UTF_8).contains("CONNECTED_BEHIND_CAPTIVE_PORTAL"));
        }
        portal.stop(0);
        // Still one verification, from the Home completion. Neither portal attempt counted as
        // connected, so neither reached verification.
        assertEquals(1, mHandler.mVerifications);
    }

    @Test
    public void unauthenticatedEcdheAndJpake() throws Exception {
        // A set-up session that offers only unauthenticated ECDHE, with no account registered.
        start(false, SecurityMode.UNAUTHENTICATED_ECDHE);
        Provisioner provisioner = new Provisioner(mContext);
        provisioner.connect();
        // No barcode PIN: J-PAKE is refused with a status.
        assertEquals(5, provisioner.jpake(SET_UP_PIN));
        // Unauthenticated ECDHE succeeds with either argument. A second handshake on the same
        // connection also works, and commands keep succeeding after each one.
        assertEquals(0, provisioner.unauthenticatedEcdhe(false));
        assertEquals(0, status(provisioner, ProvisioningCommands.RETRIEVE_SUPPORTED_COMMANDS_UUID, null));
        assertEquals(0, provisioner.unauthenticatedEcdhe(true));
        assertEquals(0, status(provisioner, ProvisioningCommands.RETRIEVE_SUPPORTED_COMMANDS_UUID, null));
        mService.stopProvisioningSession();

        // Set before the start, so the provider returns the PIN to the new JPAKE session.
        mAuthProvider.mPin = SET_UP_PIN;
        start(false, SecurityMode.JPAKE);
        provisioner = new Provisioner(mContext);
        provisioner.connect();
        assertEquals(0, provisioner.jpake(SET_UP_PIN));
        assertEquals(0, status(provisioner, ProvisioningCommands.RETRIEVE_SUPPORTED_COMMANDS_UUID, null));
        mService.stopProvisioningSession();

        // A wrong PIN in the next session does not run on the last session's key.
        start(false, SecurityMode.JPAKE);
        provisioner = new Provisioner(mContext);
        provisioner.connect();
        // The wrong PIN fails with status 5. The following command is also refused, which shows
        // the previous session's key was not reused.
        assertEquals(5, provisioner.jpake("9999"));
        assertEquals(5, status(provisioner, ProvisioningCommands.RETRIEVE_SUPPORTED_COMMANDS_UUID, null));
    }

    @Test
    public void commandsOverTheSecureSession() throws Exception {
        // Adds and enables Old, so it is the current connection before any session starts.
        android.net.wifi.WifiConfiguration old = new WifiConfiguration("\"Old\"", WifiKeyManagement.WPA_PSK, "old password")
                .toAndroidConfiguration();
        mWifiManager.enableNetwork(mWifiManager.addNetwork(old), true);
        // The token is generated before the session, so the device details sent over the channel
        // contain the token the server issued.
        assertEquals(Message.NETWORK_SYNC_TOKEN_GENERATE_SUCCEEDED,
                mService.generateNetworkSyncToken(mAuthProvider).getResponseMessage());
        start(false, SecurityMode.UNAUTHENTICATED_ECDHE);
        Provisioner provisioner = new Provisioner(mContext);
        provisioner.connect();
        // A command sent before any handshake is answered with status 5.
        assertEquals(5, status(provisioner, ProvisioningCommands.GET_DEVICE_DETAILS_UUID, null));
        provisioner.unauthenticatedEcdhe(false);

        assertTrue(text(provisioner, ProvisioningCommands.GET_DEVICE_DETAILS_UUID, null)
                .contains(mServer.getIssuedTokens().get(0)));
        // A random UUID that matches no command gets status 2.
        assertEquals(2, status(provisioner, UUID.randomUUID(), null));
        // The client returns no custom commands, so the supported list serializes as an empty UUID
        // array.
        assertEquals("{\"mUuids\":[]}", text(provisioner, ProvisioningCommands.RETRIEVE_SUPPORTED_COMMANDS_UUID, null));
        // Starting a scan returns 0 at once. The results come later as an event, hence the await
        // before asserting. SSIDs appear with escaped quotes because the quoted SSID is serialized
        // inside JSON.
        assertEquals(0, status(provisioner, ProvisioningCommands.INITIATE_VISIBLE_NETWORK_SCAN_COMMAND_UUID, null));
        assertTrue(new String(provisioner.awaitEvent(ProvisionableEvents.WIFI_VISIBLE_NETWORKS_UPDATED_EVENT_UUID),
                StandardCharsets.UTF_8).contains("\\\"Home\\\""));
        assertTrue(text(provisioner, ProvisioningCommands.GET_VISIBLE_NETWORKS_COMMAND_UUID, null).contains("\\\"Home\\\""));
        assertTrue(text(provisioner, ProvisioningCommands.REFRESH_WIFI_CONNECTION_DETAILS_UUID, null).contains("\\\"Old\\\""));
        // With no failure recorded, the failure cause command returns -10 instead of data.
        assertEquals(-10, status(provisioner, ProvisioningCommands.GET_PROVISIONING_FAILURE_CAUSE_UUID, null));

        WifiNetwork oldNetwork = new WifiNetwork("\"Old\"", WifiKeyManagement.WPA_PSK);
        // The first delete removes Old and returns 0. Repeating it finds nothing to delete and
        // returns -10.
        assertEquals(0, status(provisioner, ProvisioningCommands.DELETE_CONFIGURED_NETWORK_COMMAND_UUID, oldNetwork));
        assertEquals(-10, status(provisioner, ProvisioningCommands.DELETE_CONFIGURED_NETWORK_COMMAND_UUID, oldNetwork));
        // Re-added so that delete-all has a network to remove, leaving the configured list empty.
        mWifiManager.addNetwork(old);
        assertEquals(0, status(provisioner, ProvisioningCommands.DELETE_ALL_CONFIGURED_NETWORKS_COMMAND_UUID, null));
        assertTrue(mWifiManager.getConfiguredNetworks().isEmpty());

        // A configuration that cannot be read is refused.
        assertEquals(3, status(provisioner, ProvisioningCommands.SET_CONFIGURATION_UUID, new byte[]{1, 2}));
    }

    /** Set-up options without device details, as they cross to the service in a parcel. */
    @Test
    public void setUpOptionsWithoutDeviceDetails() throws Exception {
        // Writes the options into a parcel and reads them back, as they would arrive over binder,
        // without device details.
        Parcel parcel = Parcel.obtain();
        ProvisioningSessionOptions.builder()
                .addDeviceName("TV-123")
                .addDeviceCapabilityIndex(new byte[]{0x00, 0x01})
                .addProductIndex(new byte[]{1, 2, 3, 4})
                .addSupportedRadio(SupportedRadios.BLE)
                .addSecurityModesSupported(Collections.singleton(SecurityMode.UNAUTHENTICATED_ECDHE))
                .build().writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);
        ProvisioningSessionOptions options = ProvisioningSessionOptions.CREATOR.createFromParcel(parcel,
                getClass().getClassLoader());
        assertEquals(Message.START_PROVISIONING_SESSION_SUCCEEDED, mService.startProvisioningSession(options,
                mHandler, mAuthProvider, StandInServer.getSetupServicePublicKeyDer()).getResponseMessage());
        shadowOf(Looper.getMainLooper()).idle();
        Provisioner provisioner = new Provisioner(mContext);
        provisioner.connect();
        assertEquals(0, provisioner.unauthenticatedEcdhe(false));
        // With no device details supplied, GET_DEVICE_DETAILS still answers status 0.
        assertEquals(0, status(provisioner, ProvisioningCommands.GET_DEVICE_DETAILS_UUID, null));
    }

    @Test
    public void commandWritesFromOtherDevicesAndUnreadableChunks() throws Exception {
        start(false, SecurityMode.UNAUTHENTICATED_ECDHE);
        Provisioner provisioner = new Provisioner(mContext);
        provisioner.connect();
        provisioner.unauthenticatedEcdhe(false);
        // The GATT server and service created by this session, used both to look up
        // characteristics and to intercept the write callback.
        BluetoothGattServer server = Provisioner.Bluetooth.getLastServer();
        BluetoothGattService service = server.getService(BleConstants.WHISPER_JOIN_UUID);
        BluetoothDevice other = mContext.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:33:44:66");
        // A one-element array so the anonymous callback can record the provisioner's device for
        // use after the command completes.
        BluetoothDevice[] provisionerDevice = new BluetoothDevice[1];
        // The service's own callback, captured before it is replaced. Every intercepted event is
        // forwarded to it.
        BluetoothGattServerCallback device = shadowOf(server).getGattServerCallback();
        // Another device nearby writes to the command response characteristic after each command.
        shadowOf(server).setGattServerCallback(new BluetoothGattServerCallback() {
            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice from, int requestId, BluetoothGattCharacteristic written,
                                                     boolean prepared, boolean responseNeeded, int offset, byte[] value) {
                // The provisioner's write is forwarded first, then followed by the write from the
                // other device. This puts an unrelated write between every chunk of a command.
                device.onCharacteristicWriteRequest(from, requestId, written, prepared, responseNeeded, offset, value);
                if (BleConstants.PROVISIONING_COMMAND_CHARACTERISTIC_UUID.equals(written.getUuid())) {
                    provisionerDevice[0] = from;
                    device.onCharacteristicWriteRequest(other, 0, service.getCharacteristic(
                            BleConstants.PROVISIONING_COMMAND_RESPONSE_CHARACTERISTIC_UUID), false, true, 0, new byte[]{1});
                }
            }

            @Override
            public void onNotificationSent(BluetoothDevice to, int status) {
                // Forwarded so the service's own callback still sees each notification completion.
                // The replacement overrides only these two callbacks, so any other server event is
                // not forwarded.
                device.onNotificationSent(to, status);
            }
        });
        // The provisioner still gets every chunk of the device details.
        assertTrue(text(provisioner, ProvisioningCommands.GET_DEVICE_DETAILS_UUID, null).contains("SERIAL123"));

        // A chunk from the provisioner that cannot be read is answered, not a crash.
        device.onCharacteristicWriteRequest(provisionerDevice[0], 0, service.getCharacteristic(
                BleConstants.PROVISIONING_COMMAND_CHARACTERISTIC_UUID), false, true, 0, new byte[]{1, 2});
    }

    @Test
    public void setUpSessionRegistersWithLinkCodeAndReports() throws Exception {
        start(false, SecurityMode.UNAUTHENTICATED_ECDHE);
        Provisioner provisioner = new Provisioner(mContext);
        provisioner.connect();
        // The set-up handshake, with no account registered. The account checked at the end
        // therefore comes from code-based linking.
        provisioner.unauthenticatedEcdhe(true);
        assertEquals(0, status(provisioner, ProvisioningCommands.SET_CONFIGURATION_UUID,
                configuration("DSS.ReportUrl", "report-1")));
        assertEquals(0, status(provisioner, ProvisioningCommands.SAVE_CONFIGURED_NETWORK_COMMAND_UUID,
                new WifiConfiguration("\"Home\"", WifiKeyManagement.WPA_PSK, "password")));
        // Registration with a link code answers at once with a COMPLETING_REGISTRATION state;
        // REFRESH_CBL_REGISTRATION_DETAILS shows REGISTRATION_COMPLETE once provisioning is done.
        assertTrue(text(provisioner, ProvisioningCommands.REGISTER_WITH_CODE_BASED_LINKING,
                new CBLRegistrationRequest("CODE")).contains("COMPLETING_REGISTRATION"));
        assertEquals(0, status(provisioner, ProvisioningCommands.PROVISIONING_COMPLETE_UUID, null));
        provisioner.awaitEvent(ProvisionableEvents.PROVISIONING_DONE_SUCESS_EVENT_UUID);

        assertTrue(text(provisioner, ProvisioningCommands.REFRESH_CBL_REGISTRATION_DETAILS_UUID, null)
                .contains("\"REGISTRATION_COMPLETE\""));
        assertTrue(text(provisioner, ProvisioningCommands.GET_CONFIGURATION_UUID, null).contains("report-1"));
        // Deleting the key set removes DSS.ReportUrl, so the next GET_CONFIGURATION no longer
        // contains report-1.
        assertEquals(0, status(provisioner, ProvisioningCommands.DELETE_CONFIGURATION_SET_UUID,
                new ConfigurationKeySet(Collections.singleton("DSS.ReportUrl"))));
        assertFalse(text(provisioner, ProvisioningCommands.GET_CONFIGURATION_UUID, null).contains("report-1"));
        assertEquals(0, status(provisioner, ProvisioningCommands.DELETE_CONFIGURATION_UUID, null));
        provisioner.disconnect();

        assertEquals(State.PROVISIONING_COMPLETE, lastState());
        assertTrue(mClient.mLastStatus.getBoolean("REGISTRATION_COMPLETED"));
        assertNotNull(new MAPAccountManager(mContext).getAccount());
        List<String> reports = mServer.getReports();
        // Three reports in order: NETWORKED, which carries the report-1 value set earlier, then
        // REGISTERED, then DONE.
        assertEquals(3, reports.size());
        assertTrue(reports.get(0).contains("\"NETWORKED\"") && reports.get(0).contains("report-1"));
        assertTrue(reports.get(1).contains("\"REGISTERED\""));
        assertTrue(reports.get(2).contains("\"DONE\""));

        // A link code the sign-in service refuses: the registration failed, so the session does too.
        mService.stopProvisioningSession();
        start(false, SecurityMode.UNAUTHENTICATED_ECDHE);
        provisioner = new Provisioner(mContext);
        provisioner.connect();
        provisioner.unauthenticatedEcdhe(false);
        provisioner.send(ProvisioningCommands.SET_CONFIGURATION_UUID, configuration("DSS.ReportUrl", "report-2"));
        provisioner.send(ProvisioningCommands.SAVE_CONFIGURED_NETWORK_COMMAND_UUID,
                new WifiConfiguration("\"Home\"", WifiKeyManagement.WPA_PSK, "password"));
        // An empty link code that the sign-in service refuses. Provisioning still signals done,
        // but the session ends as terminated.
        provisioner.send(ProvisioningCommands.REGISTER_WITH_CODE_BASED_LINKING, new CBLRegistrationRequest(""));
        provisioner.send(ProvisioningCommands.PROVISIONING_COMPLETE_UUID, null);
        provisioner.awaitEvent(ProvisionableEvents.PROVISIONING_DONE_SUCESS_EVENT_UUID);
        provisioner.disconnect();
        assertEquals(State.PROVISIONING_TERMINATED, mClient.mStates.get(mClient.mStates.size() - 2));
        // Reports from the second session follow the first three. None of them contains
        // REGISTERED, because the registration failed.
        assertFalse(String.join("", mServer.getReports().subList(3, mServer.getReports().size())).contains("REGISTERED"));
    }
}
