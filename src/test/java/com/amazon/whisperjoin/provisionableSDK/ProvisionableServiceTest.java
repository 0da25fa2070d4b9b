/*
 * Robolectric tests that drive ProvisionableService through the AIDL interface its onBind returns,
 * as the client library would. Each test gets a freshly created service, a started StandInServer,
 * cleared Provisioner.Bluetooth and Provisioner.Advertiser records and an enabled Bluetooth
 * adapter. It then checks the response messages for session start and stop, network sync token
 * generation and clearing, and client callbacks. After each test a running session is stopped, the
 * server is shut down and the base URL property is cleared. Session starts are followed by idling
 * the main looper, so the GATT server, advertisement and status updates exist before the
 * assertions read them.
 */
package com.amazon.whisperjoin.provisionableSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.tv.ffsprovisioneeclient.RunApp;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisionableAuthProviderImpl;
import com.amazon.whisperjoin.common.sharedtypes.ble.BleConstants;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.ProvisioningStatus;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration.DataMap;
import com.amazon.whisperjoin.common.sharedtypes.radios.SupportedRadios;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceResponse.Message;
import com.amazon.whisperjoin.provisionableSDK.ProvisioningSessionOptionsBuilder.SecurityMode;
import com.amazon.whisperjoin.provisionableSDK.assistants.provisioningdone.ProvisioningDoneResult;
import com.amazon.whisperjoin.provisionableSDK.exceptions.FetchNetworkSyncTokenException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.Provisioner;
import standin.StandInServer;

/**
 * The provisioning SDK's service as the client library binds it: in process, through
 * ProvisionableServiceInterface, with the client's AIDL callbacks implemented here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {Provisioner.Bluetooth.class, Provisioner.Advertiser.class})
public class ProvisionableServiceTest {
    // Besides the WHISPER_JOIN service, a started session must expose a GATT service under this
    // UUID; startAndStopSession checks both.
    private static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /** The client library's callbacks: collects the updates the service pushes. */
    private static class Client extends ProvisionableServiceClientInterface.Stub {
        /**
         * Synchronized because the service, not the test, appends the updates. The test only reads
         * them after the session start has returned and the looper has been idled.
         */
        final List<ProvisionableServiceUpdate> mUpdates = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onProvisionableServiceUpdated(ProvisionableServiceUpdate update) {
            mUpdates.add(update);
        }

        @Override
        public ProvisioningCommandResponse onCustomCommandReceived(ProvisioningCommand command) {
            // No custom commands are handled here, so null is returned for any command.
            return null;
        }
    }

    private static class ConfigurationHandler extends ClientProvisioningConfigurationHandler.Stub {
        @Override
        public void onProvisioningConfigurationSet(DataMap dataMap) {
        }

        @Override
        public ProvisioningDoneResult verifyProvisioningDone() {
            // Verification always succeeds, so a session that reaches provisioning done is never
            // held back by this handler.
            return ProvisioningDoneResult.success();
        }
    }

    // Started in setUp and stopped in tearDown, so each test gets its own server and its own
    // record of issued tokens.
    private StandInServer mServer;
    private ProvisionableService mProvisionableService;
    private ProvisionableServiceInterface mService;
    // JUnit creates a new test instance per method, so each test gets its own provider. Within one
    // test, the same instance is passed to every session start and token call.
    private final ProvisionableAuthProviderImpl mAuthProvider = new ProvisionableAuthProviderImpl();

    @Before
    public void setUp() {
        mServer = StandInServer.start();
        // Clears the GATT server and advertisement data kept by the previous test, so
        // getLastServer and getLastData only see this test's session.
        Provisioner.Bluetooth.forget();
        Provisioner.Advertiser.forget();
        mProvisionableService = Robolectric.buildService(ProvisionableService.class).create().get();
        // Binds with an empty Intent and wraps the returned binder in the interface, so all calls
        // reach the service on the test thread.
        mService = ProvisionableServiceInterface.Stub.asInterface(mProvisionableService.onBind(new Intent()));
        // Without an enabled adapter, a start is refused with
        // START_PROVISIONING_SESSION_FAILED_RADIO_NOT_ENABLED;
        // startRefusedWithoutAccountOrBluetooth relies on switching it off again.
        shadowOf(adapter()).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        // Ends any session a test left running. When none is active, this returns
        // STOP_PROVISIONING_SESSION_FAILED_NOT_STARTED and the result is ignored.
        mService.stopProvisioningSession();
        mServer.stop();
        // A JVM-wide property that a test can point at another server, so it is cleared to keep it
        // from reaching the next test.
        System.clearProperty("ffs.service.baseUrl");
    }

    private BluetoothAdapter adapter() {
        return mProvisionableService.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Distress options, as the app builds them: the last Wi-Fi details are set. */
    private ProvisionableServiceResponse startDistressSession() throws Exception {
        // Reuses ProvisioningSessionTest's builder. Distress mode means the device details carry a
        // last Wi-Fi connection that failed PSK authentication.
        ProvisioningSessionOptions options = ProvisioningSessionTest.options(true, SecurityMode.AUTHENTICATED_ECDHE);
        ProvisionableServiceResponse response = mService.startProvisioningSession(options, new ConfigurationHandler(),
                mAuthProvider, StandInServer.getSetupServicePublicKeyDer());
        // Runs work the service posted to the main looper during the start, such as advertising
        // and status updates, before the caller inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        return response;
    }

    @Test
    public void startAndStopSession() throws Exception {
        // Without a registered account, the start answers
        // START_PROVISIONING_SESSION_FAILED_NOT_REGISTERED.
        RunApp.registerAccount(mProvisionableService);

        assertEquals(Message.START_PROVISIONING_SESSION_SUCCEEDED, startDistressSession().getResponseMessage());
        assertTrue(mService.isProvisioningSessionActive());
        BluetoothGattServer server = Provisioner.Bluetooth.getLastServer();
        assertNotNull(server.getService(BleConstants.WHISPER_JOIN_UUID));
        assertNotNull(server.getService(DEVICE_INFORMATION_SERVICE_UUID));
        byte[] advert = Provisioner.Advertiser.getLastData().getServiceData().get(BleConstants.WHISPER_JOIN_PARCEL_UUID);
        // The advertisement's service data is 21 bytes. Bytes 13 to 18 are the product index {1,
        // 2, 3, 4} followed by the capability index {0x00, 0x01}, as set in the options.
        assertEquals(21, advert.length);
        assertEquals(1, advert[0]);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 0x00, 0x01}, Arrays.copyOfRange(advert, 13, 19));

        // A second start while one is active is refused, and the first session stays active. Only
        // the first stop succeeds; the next finds nothing to stop.
        assertEquals(Message.START_PROVISIONING_SESSION_FAILED_ALREADY_STARTED, startDistressSession().getResponseMessage());
        assertEquals(Message.STOP_PROVISIONING_SESSION_SUCCEEDED, mService.stopProvisioningSession().getResponseMessage());
        assertEquals(Message.STOP_PROVISIONING_SESSION_FAILED_NOT_STARTED, mService.stopProvisioningSession().getResponseMessage());
    }

    @Test
    public void startRefusedWithoutAccountOrBluetooth() throws Exception {
        // The account check comes first: the adapter is still enabled here, yet the refusal names
        // the missing registration.
        assertEquals(Message.START_PROVISIONING_SESSION_FAILED_NOT_REGISTERED, startDistressSession().getResponseMessage());

        RunApp.registerAccount(mProvisionableService);
        // With the account now present, turning the adapter off is the only reason left for the
        // refusal, and no session becomes active.
        shadowOf(adapter()).setEnabled(false);
        assertEquals(Message.START_PROVISIONING_SESSION_FAILED_RADIO_NOT_ENABLED, startDistressSession().getResponseMessage());
        assertFalse(mService.isProvisioningSessionActive());
    }

    @Test
    public void registeredClientReceivesStatusUpdates() throws Exception {
        RunApp.registerAccount(mProvisionableService);
        Client client = new Client();
        // Registers before the start, so the callbacks pushed during the start reach this client.
        assertEquals(Message.REGISTER_CLIENT_SUCCEEDED, mService.registerForCallbacks(client).getResponseMessage());

        startDistressSession();

        Bundle advertising = null;
        Bundle session = null;
        // Several updates of each kind can arrive. The loop keeps the last of each, so the
        // assertions check the final advertising and session status.
        for (ProvisionableServiceUpdate update : client.mUpdates) {
            if (update.getUpdateMessage() == ProvisionableServiceUpdate.Message.ADVERTISING_STATUS_UPDATED) {
                advertising = update.getData();
            } else if (update.getUpdateMessage() == ProvisionableServiceUpdate.Message.PROVISIONING_SESSION_STATUS_UPDATED) {
                session = update.getData();
            }
        }
        // The last advertising update reports status 0, a non-null message and BLE as its radio.
        // The session status is still waiting for a provisioner, because nothing has connected.
        assertEquals(0, advertising.getInt("status"));
        assertNotNull(advertising.getString("msg"));
        assertEquals(SupportedRadios.BLE, advertising.getParcelable("radio"));
        assertEquals(ProvisioningStatus.State.WAITING_FOR_PROVISIONER,
                ((ProvisioningStatus) session.getParcelable("status")).getProvisioningState());
    }

    @Test
    public void generateAndClearNetworkSyncToken() throws Exception {
        // No account or session is needed for a token. The first request fetches one from the
        // server and stores it.
        assertEquals(Message.NETWORK_SYNC_TOKEN_GENERATE_SUCCEEDED,
                mService.generateNetworkSyncToken(mAuthProvider).getResponseMessage());
        assertEquals(1, mServer.getIssuedTokens().size());
        assertTrue(mService.isNetworkSyncTokenPresent());
        // A second request with a token present returns the NO_UPDATE variant and makes no new
        // server request, so the server still lists one issued token.
        assertEquals(Message.NETWORK_SYNC_TOKEN_GENERATE_SUCCEEDED_NO_UPDATE,
                mService.generateNetworkSyncToken(mAuthProvider).getResponseMessage());
        assertEquals(1, mServer.getIssuedTokens().size());

        assertEquals(Message.NETWORK_SYNC_TOKEN_CLEAR_SUCCEEDED, mService.clearNetworkSyncToken().getResponseMessage());
        // Clearing mirrors generating: the first clear succeeds, and the second finds nothing and
        // reports NO_UPDATE.
        assertEquals(Message.NETWORK_SYNC_TOKEN_CLEAR_SUCCEEDED_NO_UPDATE, mService.clearNetworkSyncToken().getResponseMessage());
    }

    @Test
    public void refusedTokenRequestAnswersErrorWithResultAndRetryAfter() throws Exception {
        // The server refuses with HTTP 503 and a retry-after of 60000. The response data carries
        // the result text and the retry-after value unchanged, and no token is issued.
        mServer.failTokenRequests(503, 60000L);
        ProvisionableServiceResponse response = mService.generateNetworkSyncToken(mAuthProvider);
        assertEquals(Message.NETWORK_SYNC_TOKEN_GENERATE_ERROR, response.getResponseMessage());
        assertEquals("service throttle error",
                response.getData().getString(FetchNetworkSyncTokenException.FETCH_NETWORK_SYNC_TOKEN_EXCEPTION_RESULT));
        assertEquals(60000L,
                response.getData().getLong(FetchNetworkSyncTokenException.FETCH_NETWORK_SYNC_TOKEN_EXCEPTION_RETRY_AFTER));
        assertTrue(mServer.getIssuedTokens().isEmpty());
    }
}
