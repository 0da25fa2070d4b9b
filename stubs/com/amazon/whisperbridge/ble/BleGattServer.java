/*
 * Replaces the outside BLE wrapper library (package com.amazon.whisperbridge.ble), which no
 * registry serves: a thin layer over android.bluetooth. The open GATT server, which routes the
 * platform's server callbacks to the bound services.
 */
package com.amazon.whisperbridge.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.whisperbridge.ble.request.BleReadCharacteristicRequest;
import com.amazon.whisperbridge.ble.request.BleWriteCharacteristicRequest;
import com.amazon.whisperbridge.ble.request.BleWriteDescriptorRequest;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A GATT server opened by {@link BleManager#createBleServer}. Each request on a characteristic or
 * descriptor goes to the bound {@link BleGattService} that owns it; connection changes go to the
 * {@link Callback} as well.
 */
public final class BleGattServer {
    private static final String TAG = "BleGattServer";

    /**
     * How long to wait for the stack to confirm an added service.
     */
    private static final long SERVICE_ADDED_TIMEOUT_SECONDS = 10;

    /**
     * Told of connection changes on the server.
     */
    public interface Callback {
        /**
         * @param device The client.
         * @param status GATT status of the change.
         * @param newState BluetoothProfile.STATE_CONNECTED or STATE_DISCONNECTED.
         */
        void onConnectionStateChanged(BluetoothDevice device, int status, int newState);
    }

    /**
     * One notify call; its future completes once each notified device reported it sent.
     */
    private static final class PendingNotification {
        final SettableFuture<Boolean> mResult = SettableFuture.create();
        final AtomicInteger mRemaining;

        PendingNotification(int devices) {
            mRemaining = new AtomicInteger(devices);
        }

        void onSent(boolean success) {
            if (!success) {
                mResult.set(false);
            } else if (mRemaining.decrementAndGet() == 0) {
                mResult.set(true);
            }
        }
    }

    private final Callback mCallback;
    private final List<BleGattService> mBoundServices = new CopyOnWriteArrayList<>();

    /**
     * Notifications sent and not yet reported sent, oldest first, per device.
     */
    private final Map<BluetoothDevice, Queue<PendingNotification>> mPendingNotifications = new HashMap<>();

    private BluetoothGattServer mGattServer;
    private volatile CountDownLatch mServiceAdded;

    private final BluetoothGattServerCallback mServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                for (BleGattService service : mBoundServices) {
                    service.onDeviceDisconnected(device);
                }
                failPendingNotifications(device);
            }
            mCallback.onConnectionStateChanged(device, status, newState);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            CountDownLatch serviceAdded = mServiceAdded;
            if (serviceAdded != null) {
                serviceAdded.countDown();
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            for (BleGattService service : mBoundServices) {
                BleGattCharacteristic owned = service.findCharacteristic(characteristic);
                if (owned != null) {
                    service.onCharacteristicReadRequest(
                            new BleReadCharacteristicRequest(device, requestId, offset, owned));
                    return;
                }
            }
            refuse(device, requestId, offset, true);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {
            for (BleGattService service : mBoundServices) {
                BleGattCharacteristic owned = service.findCharacteristic(characteristic);
                if (owned != null) {
                    service.onCharacteristicWriteRequest(new BleWriteCharacteristicRequest(device,
                            requestId, owned, preparedWrite, responseNeeded, offset, value));
                    return;
                }
            }
            refuse(device, requestId, offset, responseNeeded);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor, boolean preparedWrite,
                                             boolean responseNeeded, int offset, byte[] value) {
            for (BleGattService service : mBoundServices) {
                BleGattCharacteristic owned = service.findCharacteristic(descriptor.getCharacteristic());
                if (owned != null && owned.getClientConfiguration() != null
                        && owned.getClientConfiguration().getBluetoothGattDescriptor() == descriptor) {
                    service.onDescriptorWriteRequest(new BleWriteDescriptorRequest(device, requestId,
                            owned.getClientConfiguration(), responseNeeded, offset, value));
                    return;
                }
            }
            refuse(device, requestId, offset, responseNeeded);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            for (BleGattService service : mBoundServices) {
                service.executePreparedWrites(device, requestId, execute);
            }
            sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            PendingNotification pending;
            synchronized (mPendingNotifications) {
                Queue<PendingNotification> queue = mPendingNotifications.get(device);
                pending = queue == null ? null : queue.poll();
            }
            if (pending != null) {
                pending.onSent(status == BluetoothGatt.GATT_SUCCESS);
            }
        }
    };

    private BleGattServer(Callback callback) {
        mCallback = callback;
    }

    /**
     * Opens a GATT server.
     *
     * @return The server, or null if the platform gave none.
     */
    static BleGattServer open(Context context, BluetoothManager bluetoothManager, Callback callback) {
        BleGattServer server = new BleGattServer(callback);
        server.mGattServer = bluetoothManager.openGattServer(context, server.mServerCallback);
        return server.mGattServer == null ? null : server;
    }

    /**
     * Adds the service to the server and waits until the stack confirms it, then routes its
     * requests to it. One service is added at a time.
     *
     * @return true if the service was added.
     */
    synchronized boolean bind(BleGattService service) throws InterruptedException {
        BluetoothGattService gattService = service.getBluetoothGattService();
        mServiceAdded = new CountDownLatch(1);
        if (!mGattServer.addService(gattService)) {
            return false;
        }
        // The server lists a service once the stack confirmed it in onServiceAdded.
        if (mGattServer.getService(gattService.getUuid()) == null) {
            mServiceAdded.await(SERVICE_ADDED_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
        if (mGattServer.getService(gattService.getUuid()) == null) {
            return false;
        }
        service.onBound(this);
        mBoundServices.add(service);
        return true;
    }

    synchronized void unbind(BleGattService service) {
        if (mBoundServices.remove(service)) {
            mGattServer.removeService(service.getBluetoothGattService());
            service.onUnbound();
        }
    }

    /**
     * Unbinds every service and closes the server.
     */
    synchronized void close() {
        for (BleGattService service : mBoundServices) {
            service.onUnbound();
        }
        mBoundServices.clear();
        mGattServer.close();
        synchronized (mPendingNotifications) {
            for (BluetoothDevice device : new ArrayList<>(mPendingNotifications.keySet())) {
                failPendingNotifications(device);
            }
        }
    }

    void sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        if (!mGattServer.sendResponse(device, requestId, status, offset, value)) {
            Log.w(TAG, "Response to request " + requestId + " not sent.");
        }
    }

    /**
     * Notifies a characteristic's new value to the devices.
     */
    @SuppressWarnings("deprecation")
    Future<Boolean> notifyDevices(Collection<BluetoothDevice> devices,
                                  BluetoothGattCharacteristic characteristic, byte[] value) {
        if (devices.isEmpty()) {
            return Futures.immediateFuture(true);
        }
        PendingNotification pending = new PendingNotification(devices.size());
        for (BluetoothDevice device : devices) {
            synchronized (mPendingNotifications) {
                Queue<PendingNotification> queue = mPendingNotifications.get(device);
                if (queue == null) {
                    queue = new LinkedList<>();
                    mPendingNotifications.put(device, queue);
                }
                queue.add(pending);
            }
            boolean sent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                sent = mGattServer.notifyCharacteristicChanged(device, characteristic, false, value)
                        == BluetoothStatusCodes.SUCCESS;
            } else {
                sent = mGattServer.notifyCharacteristicChanged(device, characteristic, false);
            }
            if (!sent) {
                // No onNotificationSent follows a notification the stack refused.
                synchronized (mPendingNotifications) {
                    Queue<PendingNotification> queue = mPendingNotifications.get(device);
                    if (queue != null) {
                        queue.remove(pending);
                    }
                }
                Log.w(TAG, "Notification of " + characteristic.getUuid() + " not sent to " + device);
                pending.onSent(false);
            }
        }
        return pending.mResult;
    }

    private void failPendingNotifications(BluetoothDevice device) {
        Queue<PendingNotification> queue;
        synchronized (mPendingNotifications) {
            queue = mPendingNotifications.remove(device);
        }
        if (queue != null) {
            for (PendingNotification pending : queue) {
                pending.onSent(false);
            }
        }
    }

    private void refuse(BluetoothDevice device, int requestId, int offset, boolean responseNeeded) {
        Log.w(TAG, "Request " + requestId + " on an attribute of no bound service.");
        if (responseNeeded) {
            sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
        }
    }
}
