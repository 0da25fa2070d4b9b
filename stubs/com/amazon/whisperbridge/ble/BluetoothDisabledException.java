/*
 * Replaces the outside BLE wrapper library (package com.amazon.whisperbridge.ble), which no
 * registry serves: a thin layer over android.bluetooth. Bluetooth is switched off.
 */
package com.amazon.whisperbridge.ble;

/**
 * The operation needs Bluetooth switched on, and it is off.
 */
public class BluetoothDisabledException extends BleException {
    public BluetoothDisabledException(String message) {
        super(message);
    }
}
