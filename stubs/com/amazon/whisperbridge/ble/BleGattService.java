/*
 * Replaces the outside BLE wrapper library (package com.amazon.whisperbridge.ble), which no
 * registry serves: a thin layer over android.bluetooth. A GATT service with default request
 * handling that subclasses override.
 */
package com.amazon.whisperbridge.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.amazon.whisperbridge.ble.request.BleReadCharacteristicRequest;
import com.amazon.whisperbridge.ble.request.BleRequest;
import com.amazon.whisperbridge.ble.request.BleWriteCharacteristicRequest;
import com.amazon.whisperbridge.ble.request.BleWriteDescriptorRequest;
import com.google.common.util.concurrent.Futures;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * A primary GATT service. {@link BleManager#bindBleService} adds it to the GATT server, which then
 * hands it the requests on its characteristics through the on*Request methods. Their defaults
 * serve the stored value, store written values, buffer prepared writes and keep the client
 * configuration per device; subclasses override them and call the handle* helpers.
 */
public class BleGattService {
    private static final String TAG = "BleGattService";

    private final BluetoothGattService mGattService;
    private final Map<UUID, BleGattCharacteristic> mCharacteristics = new LinkedHashMap<>();

    /**
     * Prepared writes per device, per characteristic, waiting for the execute write.
     */
    private final Map<BluetoothDevice, Map<BleGattCharacteristic, byte[]>> mPreparedWrites = new HashMap<>();

    /**
     * The server the service is bound to, or null while unbound.
     */
    private volatile BleGattServer mServer;

    public BleGattService(UUID uuid) {
        mGattService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /**
     * Adds a characteristic; call before the service is bound.
     *
     * @param characteristic The characteristic.
     * @return true if it was added.
     */
    protected boolean addBleCharacteristic(BleGattCharacteristic characteristic) {
        if (!mGattService.addCharacteristic(characteristic.getBluetoothGattCharacteristic())) {
            return false;
        }
        mCharacteristics.put(characteristic.getUuid(), characteristic);
        return true;
    }

    // ############################################
    // # Request handlers                         #
    // ############################################
    /**
     * A client reads a characteristic. Default: serve the stored value, failure if that fails.
     */
    protected void onCharacteristicReadRequest(BleReadCharacteristicRequest request) {
        if (!handleReadCharacteristicRequest(request)) {
            sendFailureResponse(request);
        }
    }

    /**
     * A client writes a characteristic. Default: buffer a prepared write; otherwise store the
     * value and ack it.
     */
    protected void onCharacteristicWriteRequest(BleWriteCharacteristicRequest request) {
        if (request.isPreparedWrite()) {
            if (!handlePreparedCharacteristicWrite(request)) {
                sendFailureResponse(request);
            }
            return;
        }
        request.getBleCharacteristic().setStoredData(request.getValue());
        sendAckResponse(request, request.getValue());
    }

    /**
     * A client writes a descriptor. Default: {@link #handleWriteDescriptorRequest}.
     */
    protected void onDescriptorWriteRequest(BleWriteDescriptorRequest request) {
        handleWriteDescriptorRequest(request);
    }

    /**
     * Answers a read with the stored value from the request's offset on (an empty value if none
     * is stored).
     *
     * @return false, with nothing sent, if the offset lies past the end of the value.
     */
    protected boolean handleReadCharacteristicRequest(BleReadCharacteristicRequest request) {
        byte[] value = request.getBleCharacteristic().getStoredData();
        if (value == null) {
            value = new byte[0];
        }
        int offset = request.getOffset();
        if (offset > value.length) {
            return false;
        }
        sendResponse(request, BluetoothGatt.GATT_SUCCESS, Arrays.copyOfRange(value, offset, value.length));
        return true;
    }

    /**
     * Keeps the client configuration the device wrote: notifications on or off for that device.
     * Any other value gets a failure response.
     */
    protected void handleWriteDescriptorRequest(BleWriteDescriptorRequest request) {
        byte[] value = request.getValue();
        boolean enable = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!enable && !Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            sendFailureResponse(request);
            return;
        }
        request.getBleDescriptor().setSubscribed(request.getBluetoothDevice(), enable);
        sendResponse(request, BluetoothGatt.GATT_SUCCESS, value);
    }

    /**
     * Buffers one part of a long write at its offset and acks it; the execute write later hands
     * the whole value to {@link #onCharacteristicWriteRequest} as a plain write that needs no
     * response.
     *
     * @return false, with nothing sent, if the offset leaves a gap in the buffered value.
     */
    protected synchronized boolean handlePreparedCharacteristicWrite(BleWriteCharacteristicRequest request) {
        Map<BleGattCharacteristic, byte[]> writes = mPreparedWrites.get(request.getBluetoothDevice());
        if (writes == null) {
            writes = new LinkedHashMap<>();
            mPreparedWrites.put(request.getBluetoothDevice(), writes);
        }
        byte[] buffered = writes.get(request.getBleCharacteristic());
        if (buffered == null) {
            buffered = new byte[0];
        }
        byte[] part = request.getValue() == null ? new byte[0] : request.getValue();
        int offset = request.getOffset();
        if (offset > buffered.length) {
            return false;
        }
        byte[] value = Arrays.copyOf(buffered, Math.max(buffered.length, offset + part.length));
        System.arraycopy(part, 0, value, offset, part.length);
        writes.put(request.getBleCharacteristic(), value);

        sendAckResponse(request, part);
        return true;
    }

    /**
     * Commits (execute) or drops the device's prepared writes.
     */
    void executePreparedWrites(BluetoothDevice device, int requestId, boolean execute) {
        Map<BleGattCharacteristic, byte[]> writes;
        synchronized (this) {
            writes = mPreparedWrites.remove(device);
        }
        if (writes == null || !execute) {
            return;
        }
        for (Map.Entry<BleGattCharacteristic, byte[]> write : writes.entrySet()) {
            onCharacteristicWriteRequest(new BleWriteCharacteristicRequest(device, requestId,
                    write.getKey(), false, false, 0, write.getValue()));
        }
    }

    // ############################################
    // # Responses and notifications              #
    // ############################################
    /**
     * Acks a write with the given value, if the client waits for a response.
     */
    protected void sendAckResponse(BleWriteCharacteristicRequest request, byte[] value) {
        sendResponse(request, BluetoothGatt.GATT_SUCCESS, value);
    }

    /**
     * Answers a request with a failure, if the client waits for a response.
     */
    protected void sendFailureResponse(BleRequest request) {
        sendResponse(request, BluetoothGatt.GATT_FAILURE, null);
    }

    private void sendResponse(BleRequest request, int status, byte[] value) {
        BleGattServer server = mServer;
        if (!request.isResponseNeeded()) {
            return;
        }
        if (server == null) {
            Log.w(TAG, "Service not bound, no response sent.");
            return;
        }
        server.sendResponse(request.getBluetoothDevice(), request.getRequestId(), status,
                request.getOffset(), value);
    }

    /**
     * Sets a characteristic's stored value without notifying.
     *
     * @param uuid The characteristic UUID.
     * @param data The value; null clears it.
     */
    protected void setCharacteristicData(UUID uuid, byte[] data) {
        BleGattCharacteristic characteristic = mCharacteristics.get(uuid);
        if (characteristic != null) {
            characteristic.setStoredData(data);
        }
    }

    /**
     * Sets a characteristic's stored value and notifies it to each device that enabled
     * notifications.
     *
     * @param uuid The characteristic UUID.
     * @param data The value.
     * @return true once every subscribed device was sent the notification (at once if none is
     *         subscribed); false if the characteristic does not notify, the service is unbound, or
     *         a notification fails.
     */
    protected Future<Boolean> setCharacteristicDataAndNotify(UUID uuid, byte[] data) {
        BleGattCharacteristic characteristic = mCharacteristics.get(uuid);
        BleGattServer server = mServer;
        if (characteristic == null || characteristic.getClientConfiguration() == null || server == null) {
            return Futures.immediateFuture(false);
        }
        characteristic.setStoredData(data);
        return server.notifyDevices(characteristic.getClientConfiguration().getSubscribedDevices(),
                characteristic.getBluetoothGattCharacteristic(), data);
    }

    // ############################################
    // # Binding, used by the server              #
    // ############################################
    BluetoothGattService getBluetoothGattService() {
        return mGattService;
    }

    /**
     * @return The characteristic of this service wrapping the platform one, or null.
     */
    BleGattCharacteristic findCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getService() != mGattService) {
            return null;
        }
        return mCharacteristics.get(characteristic.getUuid());
    }

    void onBound(BleGattServer server) {
        mServer = server;
    }

    /**
     * Forgets the server and every device's subscriptions and prepared writes.
     */
    synchronized void onUnbound() {
        mServer = null;
        mPreparedWrites.clear();
        for (BleGattCharacteristic characteristic : mCharacteristics.values()) {
            if (characteristic.getClientConfiguration() != null) {
                characteristic.getClientConfiguration().clearSubscriptions();
            }
        }
    }

    /**
     * Forgets a disconnected device's subscriptions and prepared writes.
     */
    synchronized void onDeviceDisconnected(BluetoothDevice device) {
        mPreparedWrites.remove(device);
        for (BleGattCharacteristic characteristic : mCharacteristics.values()) {
            if (characteristic.getClientConfiguration() != null) {
                characteristic.getClientConfiguration().setSubscribed(device, false);
            }
        }
    }
}
