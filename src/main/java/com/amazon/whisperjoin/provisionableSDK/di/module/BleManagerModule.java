/*
 * Supplies a newly constructed BleManager on each call to provideBleManager.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import com.amazon.whisperbridge.ble.BleManager;

public class BleManagerModule {

    public BleManager provideBleManager() {
        return new BleManager();
    }
}
