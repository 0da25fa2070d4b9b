/*
 * Replaces the outside BLE wrapper library (package com.amazon.whisperbridge.ble), which no
 * registry serves: a thin layer over android.bluetooth. Entry point: Bluetooth adapter, GATT
 * server and advertising.
 */
package com.amazon.whisperbridge.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.util.Log;

/**
 * Runs this device as a BLE peripheral: one GATT server with bound {@link BleGattService}s and one
 * advertisement. {@link #initializeBluetoothLE} comes first.
 */
public class BleManager {
    private static final String TAG = "BleManager";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BleGattServer mBleGattServer;
    private BleAdvertiser mBleAdvertiser;

    public boolean isInitialized() {
        return mBluetoothAdapter != null;
    }

    public boolean isBleServerActive() {
        return mBleGattServer != null;
    }

    public boolean isAdvertising() {
        return mBleAdvertiser != null && mBleAdvertiser.isAdvertising();
    }

    /**
     * Finds the Bluetooth adapter and, if a name is given, names the device with it.
     *
     * @param context Context to reach the Bluetooth service.
     * @param deviceName The name peers see, or null to keep the current one.
     * @throws BleException If the device has no Bluetooth adapter.
     */
    public void initializeBluetoothLE(Context context, String deviceName) throws BleException {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (adapter == null) {
            throw new BleException("Bluetooth is not supported on this device.");
        }
        if (deviceName != null && !adapter.setName(deviceName)) {
            Log.w(TAG, "Could not set the Bluetooth name.");
        }
        mBluetoothManager = bluetoothManager;
        mBluetoothAdapter = adapter;
    }

    /**
     * Opens the GATT server, closing one opened before.
     *
     * @param context Context for the server.
     * @param callback Told of connection changes.
     * @throws BluetoothDisabledException If Bluetooth is off.
     */
    public void createBleServer(Context context, BleGattServer.Callback callback) throws BluetoothDisabledException {
        if (!mBluetoothAdapter.isEnabled()) {
            throw new BluetoothDisabledException("Bluetooth is disabled.");
        }
        releaseBleServer();
        mBleGattServer = BleGattServer.open(context, mBluetoothManager, callback);
        if (mBleGattServer == null) {
            throw new BluetoothDisabledException("Could not open the GATT server.");
        }
    }

    /**
     * Unbinds every service and closes the GATT server.
     */
    public void releaseBleServer() {
        if (mBleGattServer != null) {
            mBleGattServer.close();
            mBleGattServer = null;
        }
    }

    /**
     * Adds the service to the GATT server, waiting until the stack has it, and routes its
     * requests to it.
     *
     * @throws InterruptedException If interrupted while waiting.
     */
    public void bindBleService(BleGattService service) throws InterruptedException {
        if (mBleGattServer == null) {
            throw new IllegalStateException("No GATT server.");
        }
        if (!mBleGattServer.bind(service)) {
            Log.e(TAG, "Could not add service " + service.getBluetoothGattService().getUuid());
        }
    }

    public void unbindBleService(BleGattService service) {
        if (mBleGattServer != null) {
            mBleGattServer.unbind(service);
        }
    }

    /**
     * Starts advertising; the callback gets the outcome.
     *
     * @throws BluetoothDisabledException If Bluetooth is off.
     * @throws BleException If BLE is not initialized or the device cannot advertise.
     */
    public void startAdvertising(BleAdvertiser.Callback callback, AdvertiseSettings settings,
                                 AdvertiseData advertiseData, AdvertiseData scanResponse) throws BleException {
        if (mBluetoothAdapter == null) {
            throw new BleException("Bluetooth LE is not initialized.");
        }
        if (!mBluetoothAdapter.isEnabled()) {
            throw new BluetoothDisabledException("Bluetooth is disabled.");
        }
        if (mBleAdvertiser == null) {
            BluetoothLeAdvertiser advertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                throw new BleException("BLE advertising is not supported on this device.");
            }
            mBleAdvertiser = new BleAdvertiser(advertiser);
        }
        mBleAdvertiser.start(callback, settings, advertiseData, scanResponse);
    }

    public void stopAdvertising() {
        if (mBleAdvertiser != null) {
            mBleAdvertiser.stop();
        }
    }
}
