/*
 * Connects provisioning session logic to the BLE radio. open initializes BleManager if needed,
 * creates a GATT server with this object as its callback, and binds the provisioning and
 * device-information services. Commands on bound UUIDs go through BleProvisioningService receivers
 * to ProvisionerSessionManager.onCommandReceived, and each returned response goes back to the
 * service. Advertising and connection callbacks from the BLE layer become session-manager calls,
 * while status and event notifications flow the other way into the provisioning service.
 * startAdvertising reads the options that open stores, so open must come first.
 */
package com.amazon.whisperjoin.provisionableSDK.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.amazon.whisperbridge.ble.BleAdvertiser;
import com.amazon.whisperbridge.ble.BleException;
import com.amazon.whisperbridge.ble.BleGattServer;
import com.amazon.whisperbridge.ble.BleGattService;
import com.amazon.whisperbridge.ble.BleManager;
import com.amazon.whisperbridge.ble.BluetoothDisabledException;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEventNotification;
import com.amazon.whisperjoin.common.sharedtypes.exceptions.RadioNotEnabledException;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.ProvisioningStatus;
import com.amazon.whisperjoin.common.sharedtypes.radios.SupportedRadios;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceConstants;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableTransport;
import com.amazon.whisperjoin.provisionableSDK.ProvisionerSessionManagerImpl;
import com.amazon.whisperjoin.provisionableSDK.ProvisioningSessionOptions;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;
import com.amazon.whisperjoin.provisionableSDK.di.ProvisionableSDKDaggerWrapper;
import com.amazon.whisperjoin.provisionableSDK.exceptions.ProvisioningException;

import java.util.UUID;

import javax.inject.Inject;

/**
 * Manages the BLE transport of the Provisioner and events/callbacks for the transport. This class
 * handles application logic for starting and stopping the BLE radio and registers callbacks with
 * the ProvisioningManager/Server
 */
public final class BleProvisionableTransport implements
        BleAdvertiser.Callback,
        BleGattServer.Callback,
        ProvisionableTransport {

    private static final String TAG = "BleProvisionableTransport";

    /**
     * The no-argument constructor fills this through the generated members injector, and the test
     * constructor sets it directly. It is package-private so the injector can assign it.
     */
    @Inject
    BleManager mBleManager;

    @Inject
    ProvisionerSessionManager mProvisioningManager;

    /**
     * Both services are created once per transport instance, and open binds both to the GATT
     * server.
     */
    private final BleDeviceInformationService mBleDeviceInformationService;
    private final BleProvisioningService mBleProvisioningService;

    /**
     * This stays null until open runs. startAdvertising dereferences it, so calling
     * startAdvertising before open throws a NullPointerException.
     */
    private ProvisioningSessionOptions mProvisioningOptions;

    /**
     * Constructor injection for unit testing.
     */
    public BleProvisionableTransport(final BleManager bleManager,
                                     final ProvisionerSessionManagerImpl provisioningSessionManager,
                                     final BleDeviceInformationService bleDeviceInformationService,
                                     final BleProvisioningService bleProvisioningService) {

        mBleManager = bleManager;
        // The test constructor takes the concrete ProvisionerSessionManagerImpl and stores it
        // under the interface type.
        mProvisioningManager = provisioningSessionManager;
        mBleDeviceInformationService = bleDeviceInformationService;
        mBleProvisioningService = bleProvisioningService;
    }

    /**
     * Constructor used in normal operations (injection via Dagger)
     */
    public BleProvisionableTransport() {
        // inject assigns mBleManager and mProvisioningManager. The two services need no injection
        // and are created directly afterwards.
        ProvisionableSDKDaggerWrapper.getMainComponent().inject(this);

        mBleDeviceInformationService = new BleDeviceInformationService();
        mBleProvisioningService = new BleProvisioningService();
    }

    @Override
    public boolean isOpen() {
        // Being initialized is not enough to count as open. Once close has released the server,
        // this returns false even though BleManager stays initialized.
        return mBleManager.isInitialized() && mBleManager.isBleServerActive();
    }

    @Override
    public void open(final Context context, final ProvisioningSessionOptions options) throws RadioNotEnabledException {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        if (options == null) {
            throw new IllegalArgumentException("option cannot be null.");
        }

        mProvisioningOptions = options;

        // Initialization runs only once per BleManager. A later open skips it, so the beacon name
        // chosen by the first options is kept even if new options name a different device.
        if ( !mBleManager.isInitialized()) {
            try {
                // The name stays null unless the options ask to use the device name as the
                // peripheral name.
                String bleBeaconName = null;
                if (mProvisioningOptions.useAsPeripheralName()) {
                    bleBeaconName = mProvisioningOptions.getDeviceName();
                }
                WJLog.i(TAG, "Using Ble beacon name =" + bleBeaconName);
                mBleManager.initializeBluetoothLE(context, bleBeaconName);
            } catch (BleException e) {
                // An initialization failure surfaces as an unchecked IllegalArgumentException that
                // carries the BleException message.
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        try {
            // Disabled Bluetooth is turned into RadioNotEnabledException, the same type
            // startAdvertising throws for that case.
            mBleManager.createBleServer(context, this);
        } catch (BluetoothDisabledException e) {
            throw new RadioNotEnabledException("Bluetooth LE");
        }

        // Binding happens only after createBleServer succeeds, so if that throws, no service is
        // bound. The provisioning service is bound before the device-information service.
        activateService(mBleProvisioningService);
        activateService(mBleDeviceInformationService);
    }

    /**
     * The server is released first and advertising stopped second, each only if active, so calling
     * close repeatedly does no harm. Unlike stopAdvertising, close does not report
     * ADVERTISING_STOPPED to the session manager.
     */
    @Override
    public void close() {
        // Make sure BLE gattServer is turned down
        if (mBleManager != null && mBleManager.isBleServerActive()) {
            mBleManager.releaseBleServer();
        }

        // Make sure BLE advertising is turned down
        if (mBleManager != null && mBleManager.isAdvertising()) {
            mBleManager.stopAdvertising();
        }
    }

    /**
     * bindBleService can be interrupted. The interruption is wrapped in an IllegalStateException,
     * which propagates out of open.
     */
    private void activateService(BleGattService service) {
        try {
            mBleManager.bindBleService(service);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void deactivateService(BleGattService service) {
        mBleManager.unbindBleService(service);
    }

    @Override
    public void bindCommand(UUID commandUuid) {
        // Every registered command UUID gets the same handler. It passes the request to
        // mProvisioningManager.onCommandReceived and returns that response to the provisioning
        // service.
        mBleProvisioningService.registerCommandReceiver(commandUuid, new BleProvisioningService.CommandReceiver() {
            @Override
            public ProvisioningCommandResponse onReceivedCommand(ProvisioningCommand request) {
                return mProvisioningManager.onCommandReceived(request);
            }
        });
    }

    @Override
    public void unbindCommand(UUID commandUuid) {
        mBleProvisioningService.unregisterCommandReceiver(commandUuid);
    }

    @Override
    public void onAdvertisingStateChanged(BleAdvertiser.State newState) {
        // Each advertiser state maps one-to-one to a ProvisionableServiceConstants code, sent
        // together with the state's string and the BLE radio. Any state not listed throws
        // IllegalStateException from inside this callback.
        switch(newState) {
            case SUCCESS:
                mProvisioningManager.onAdvertisingStateChanged(
                        ProvisionableServiceConstants.ADVERTISING_STARTED,
                        newState.getString(),
                        SupportedRadios.BLE);
                break;
            case ADVERTISE_FAILED_ALREADY_STARTED:
                mProvisioningManager.onAdvertisingStateChanged(
                        ProvisionableServiceConstants.ADVERTISING_FAILED_ALREADY_STARTED,
                        newState.getString(),
                        SupportedRadios.BLE);
                break;
            case ADVERTISE_FAILED_DATA_TOO_LARGE:
                mProvisioningManager.onAdvertisingStateChanged(
                        ProvisionableServiceConstants.ADVERTISING_FAILED_DATA_TOO_LARGE,
                        newState.getString(),
                        SupportedRadios.BLE);
                break;
            case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                mProvisioningManager.onAdvertisingStateChanged(
                        ProvisionableServiceConstants.ADVERTISING_FAILED_FEATURE_UNSUPPORTED,
                        newState.getString(),
                        SupportedRadios.BLE);
                break;
            case ADVERTISE_FAILED_INTERNAL_ERROR:
                mProvisioningManager.onAdvertisingStateChanged(
                        ProvisionableServiceConstants.ADVERTISING_FAILED_INTERNAL_ERROR,
                        newState.getString(),
                        SupportedRadios.BLE);
                break;
            case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                mProvisioningManager.onAdvertisingStateChanged(
                        ProvisionableServiceConstants.ADVERTISING_FAILED_TOO_MANY_ADVERTISERS,
                        newState.getString(),
                        SupportedRadios.BLE);
                break;
            default:
                throw new IllegalStateException("Unknown advertising state encountered.");
        }
    }

    @Override
    public boolean isAdvertising() {
        return mBleManager.isAdvertising();
    }

    @Override
    public void startAdvertising() throws RadioNotEnabledException {
        try {
            mBleManager.startAdvertising(
                    this,
                    mProvisioningOptions.getBleAdvertiseSettings(),
                    mProvisioningOptions.getBleAdvertiseData(),
                    mProvisioningOptions.getBleScanResponsePacket());
        } catch (BluetoothDisabledException e) {
            throw new RadioNotEnabledException("Bluetooth LE");
        } catch (BleException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public void stopAdvertising() {
        // The stop call and the ADVERTISING_STOPPED report happen only while advertising is
        // active, so repeated calls report the stop once.
        if(mBleManager.isAdvertising()) {
            mBleManager.stopAdvertising();
            mProvisioningManager.onAdvertisingStateChanged(
                    ProvisionableServiceConstants.ADVERTISING_STOPPED,
                    "Advertising Stopped",
                    SupportedRadios.BLE);
        }
    }

    @Override
    public void onConnectionStateChanged(BluetoothDevice deviceHandle, int status, int newState) {
        WJLog.i(TAG, "BleGattServer.Callback onConnectionStateChange: status=" + status + ", new state=" + newState);
        // Only disconnections are acted on. A disconnect is reported only during an active session
        // and only for the active provisioner; disconnects from other devices are ignored.
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            try {
                if (mProvisioningManager.isSessionActive()) {
                    if (mProvisioningManager.isActiveProvisioner(deviceHandle)) {
                        mProvisioningManager.onProvisionerDisconnected(deviceHandle);
                    }
                }
            } catch (ProvisioningException e) {
                // A ProvisioningException from the session manager is logged and not rethrown, so
                // the BLE callback finishes normally.
                WJLog.e(TAG, "Device handle cannot be null / Device handle is not the active provisioner. Error: ", e);
            }
        }
    }

    @Override
    public void onProvisioningStatusChanged(final ProvisioningStatus status) {
        WJLog.i(TAG, "onProvisioningStatusChanged");

        try {
            // The status is forwarded to the provisioning service. A ProvisioningException from it
            // is logged and swallowed.
            mBleProvisioningService.onProvisioningStatusChanged(status);
        } catch (ProvisioningException e) {
            WJLog.e(TAG, "Provisioning Status is null. Error: " + e);
        }
    }

    @Override
    public void onProvisionableEvent(final ProvisionableEventNotification eventNotification) {
        WJLog.i(TAG, "onProvisionableEvent");
        // Event notifications are passed on unchanged, with no error handling here.
        mBleProvisioningService.onProvisioningUpdated(eventNotification);
    }
}
