/*
 * Replaces the outside BLE wrapper library (package com.amazon.whisperbridge.ble), which no
 * registry serves: a thin layer over android.bluetooth. A descriptor write request.
 */
package com.amazon.whisperbridge.ble.request;

import android.bluetooth.BluetoothDevice;

import com.amazon.whisperbridge.ble.BleGattDescriptor;

/**
 * A client writes a descriptor, such as the client configuration that turns notifications on or
 * off.
 */
public class BleWriteDescriptorRequest extends BleRequest {
    private final BleGattDescriptor mDescriptor;
    private final boolean mResponseNeeded;
    private final byte[] mValue;

    public BleWriteDescriptorRequest(BluetoothDevice device, int requestId, BleGattDescriptor descriptor,
                                     boolean responseNeeded, int offset, byte[] value) {
        super(device, requestId, offset);
        mDescriptor = descriptor;
        mResponseNeeded = responseNeeded;
        mValue = value;
    }

    public BleGattDescriptor getBleDescriptor() {
        return mDescriptor;
    }

    @Override
    public boolean isResponseNeeded() {
        return mResponseNeeded;
    }

    public byte[] getValue() {
        return mValue;
    }
}
