/*
 * Replaces the outside BLE wrapper library (package com.amazon.whisperbridge.ble), which no
 * registry serves: a thin layer over android.bluetooth. A GATT descriptor.
 */
package com.amazon.whisperbridge.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.HashSet;
import java.util.Set;

/**
 * The client configuration descriptor of a notifying {@link BleGattCharacteristic}. It keeps,
 * per device, whether that device enabled notifications.
 */
public final class BleGattDescriptor {
    private final BluetoothGattDescriptor mDescriptor;
    private final Set<BluetoothDevice> mSubscribedDevices = new HashSet<>();

    BleGattDescriptor(BluetoothGattDescriptor descriptor) {
        mDescriptor = descriptor;
    }

    public BluetoothGattDescriptor getBluetoothGattDescriptor() {
        return mDescriptor;
    }

    synchronized void setSubscribed(BluetoothDevice device, boolean subscribed) {
        if (subscribed) {
            mSubscribedDevices.add(device);
        } else {
            mSubscribedDevices.remove(device);
        }
    }

    synchronized Set<BluetoothDevice> getSubscribedDevices() {
        return new HashSet<>(mSubscribedDevices);
    }

    synchronized void clearSubscriptions() {
        mSubscribedDevices.clear();
    }
}
