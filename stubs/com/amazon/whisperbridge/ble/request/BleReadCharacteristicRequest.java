/*
 * Replaces the outside BLE wrapper library (package com.amazon.whisperbridge.ble), which no
 * registry serves: a thin layer over android.bluetooth. A characteristic read request.
 */
package com.amazon.whisperbridge.ble.request;

import android.bluetooth.BluetoothDevice;

import com.amazon.whisperbridge.ble.BleGattCharacteristic;

/**
 * A client reads a characteristic's value from the offset on.
 */
public class BleReadCharacteristicRequest extends BleRequest {
    private final BleGattCharacteristic mCharacteristic;

    public BleReadCharacteristicRequest(BluetoothDevice device, int requestId, int offset,
                                        BleGattCharacteristic characteristic) {
        super(device, requestId, offset);
        mCharacteristic = characteristic;
    }

    public BleGattCharacteristic getBleCharacteristic() {
        return mCharacteristic;
    }
}
