/*
 * Replaces the outside BLE wrapper library (package com.amazon.whisperbridge.ble), which no
 * registry serves: a thin layer over android.bluetooth. A GATT characteristic whose value is kept
 * in the platform's BluetoothGattCharacteristic.
 */
package com.amazon.whisperbridge.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.EnumSet;
import java.util.UUID;

/**
 * A characteristic of a {@link BleGattService}. Its stored value is the value of the platform
 * characteristic, which is what reads are served from and notifications carry.
 */
public final class BleGattCharacteristic {

    /**
     * Client characteristic configuration descriptor (Bluetooth assigned number 0x2902).
     */
    static final UUID CLIENT_CONFIGURATION_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * What a client may do with the characteristic.
     */
    public enum Properties {
        READ,
        WRITE,
        NOTIFY
    }

    private final BluetoothGattCharacteristic mCharacteristic;
    private final BleGattDescriptor mClientConfiguration;

    private BleGattCharacteristic(BluetoothGattCharacteristic characteristic,
                                  BleGattDescriptor clientConfiguration) {
        mCharacteristic = characteristic;
        mClientConfiguration = clientConfiguration;
    }

    /**
     * Creates a characteristic. NOTIFY adds a client configuration descriptor.
     *
     * @param uuid The characteristic UUID.
     * @param properties What a client may do with it.
     * @return The characteristic.
     */
    public static BleGattCharacteristic createCharacteristic(UUID uuid, EnumSet<Properties> properties) {
        int gattProperties = 0;
        int permissions = 0;
        if (properties.contains(Properties.READ)) {
            gattProperties |= BluetoothGattCharacteristic.PROPERTY_READ;
            permissions |= BluetoothGattCharacteristic.PERMISSION_READ;
        }
        if (properties.contains(Properties.WRITE)) {
            gattProperties |= BluetoothGattCharacteristic.PROPERTY_WRITE;
            permissions |= BluetoothGattCharacteristic.PERMISSION_WRITE;
        }
        if (properties.contains(Properties.NOTIFY)) {
            gattProperties |= BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        }

        BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(uuid, gattProperties, permissions);
        BleGattDescriptor clientConfiguration = null;
        if (properties.contains(Properties.NOTIFY)) {
            BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(CLIENT_CONFIGURATION_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            characteristic.addDescriptor(descriptor);
            clientConfiguration = new BleGattDescriptor(descriptor);
        }
        return new BleGattCharacteristic(characteristic, clientConfiguration);
    }

    public UUID getUuid() {
        return mCharacteristic.getUuid();
    }

    /**
     * Sets the value served to reads and sent in notifications.
     *
     * @param data The value; null clears it.
     */
    @SuppressWarnings("deprecation")
    public void setStoredData(byte[] data) {
        mCharacteristic.setValue(data);
    }

    @SuppressWarnings("deprecation")
    byte[] getStoredData() {
        return mCharacteristic.getValue();
    }

    BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
        return mCharacteristic;
    }

    /**
     * @return The client configuration descriptor, or null if the characteristic does not notify.
     */
    BleGattDescriptor getClientConfiguration() {
        return mClientConfiguration;
    }
}
