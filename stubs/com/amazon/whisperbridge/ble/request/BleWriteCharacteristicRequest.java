/*
 * Replaces the outside BLE wrapper library (package com.amazon.whisperbridge.ble), which no
 * registry serves: a thin layer over android.bluetooth. A characteristic write request.
 */
package com.amazon.whisperbridge.ble.request;

import android.bluetooth.BluetoothDevice;

import com.amazon.whisperbridge.ble.BleGattCharacteristic;

/**
 * A client writes a value to a characteristic. A prepared write is one part, at the offset, of a
 * long value that the client commits with an execute write.
 */
public class BleWriteCharacteristicRequest extends BleRequest {
    private final BleGattCharacteristic mCharacteristic;
    private final boolean mPreparedWrite;
    private final boolean mResponseNeeded;
    private final byte[] mValue;

    public BleWriteCharacteristicRequest(BluetoothDevice device, int requestId,
                                         BleGattCharacteristic characteristic, boolean preparedWrite,
                                         boolean responseNeeded, int offset, byte[] value) {
        super(device, requestId, offset);
        mCharacteristic = characteristic;
        mPreparedWrite = preparedWrite;
        mResponseNeeded = responseNeeded;
        mValue = value;
    }

    public BleGattCharacteristic getBleCharacteristic() {
        return mCharacteristic;
    }

    public boolean isPreparedWrite() {
        return mPreparedWrite;
    }

    @Override
    public boolean isResponseNeeded() {
        return mResponseNeeded;
    }

    public byte[] getValue() {
        return mValue;
    }
}
