/*
 * Replaces the outside BLE wrapper library (package com.amazon.whisperbridge.ble), which no
 * registry serves: a thin layer over android.bluetooth. A request from a GATT client.
 */
package com.amazon.whisperbridge.ble.request;

import android.bluetooth.BluetoothDevice;

/**
 * A request a GATT client made to the server; the server answers it with one response carrying
 * the request id and offset.
 */
public abstract class BleRequest {
    private final BluetoothDevice mDevice;
    private final int mRequestId;
    private final int mOffset;

    protected BleRequest(BluetoothDevice device, int requestId, int offset) {
        mDevice = device;
        mRequestId = requestId;
        mOffset = offset;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public int getRequestId() {
        return mRequestId;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * @return Whether the client waits for a response; reads always do.
     */
    public boolean isResponseNeeded() {
        return true;
    }
}
