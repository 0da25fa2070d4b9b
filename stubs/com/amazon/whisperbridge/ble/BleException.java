/*
 * Replaces the outside BLE wrapper library (package com.amazon.whisperbridge.ble), which no
 * registry serves: a thin layer over android.bluetooth. Failure of a BLE operation.
 */
package com.amazon.whisperbridge.ble;

/**
 * A BLE operation could not be carried out.
 */
public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }
}
