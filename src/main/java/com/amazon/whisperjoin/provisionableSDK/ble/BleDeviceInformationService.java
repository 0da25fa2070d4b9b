/*
 * Publishes a GATT service whose characteristics each hold one Android Build property as UTF-8
 * bytes and allow only reads. The constructor hands the service UUID to BleGattService and then
 * creates and adds five characteristics. Their values are captured once, when the object is built,
 * and each is stored under its own characteristic UUID. Nothing in the class changes a value after
 * construction.
 */
package com.amazon.whisperjoin.provisionableSDK.ble;

import android.os.Build;

import com.amazon.whisperbridge.ble.BleGattCharacteristic;
import com.amazon.whisperbridge.ble.BleGattService;
import com.google.common.base.Charsets;

import java.util.EnumSet;
import java.util.UUID;

/**
 * Class that implements the Device Information Service in GATT to provide a standardize way for BLE
 * central/peripheral device to access device information
 */
public class BleDeviceInformationService extends BleGattService {

    /**
     * The service UUID goes to the superclass, and the five UUIDs below name the individual values
     * inside it. Values are stored under these UUIDs, so changing one changes where a client has
     * to look for that value.
     */
    private static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_MANUFACTURER_NAME_UUID =  UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_MODEL_NUMBER_UUID =  UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_SERIAL_NUMBER_UUID =  UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_HARDWARE_REVISION_UUID =  UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_FIRMWARE_REVISION_UUID =  UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * Instantiates DeviceInformation BLE Service.
     */
    public BleDeviceInformationService() {
        super(DEVICE_INFORMATION_SERVICE_UUID);

        // Characteristics are added only after super() has set the service UUID. Each one declares
        // only the READ property.
        addCharacteristics();
    }

    /**
     * Adds characteristics to generic Device information characteristic(GATT)
     */
    private void addCharacteristics() {
        // Each characteristic repeats the same three steps: create it with READ only, store its
        // bytes, then add it to the service.
        BleGattCharacteristic manufacturerNameChar = BleGattCharacteristic.createCharacteristic(
                DEVICE_MANUFACTURER_NAME_UUID,
                EnumSet.of(BleGattCharacteristic.Properties.READ));
        // The characteristic keeps these UTF-8 bytes as stored data. Build is not re-read when a
        // read request arrives.
        manufacturerNameChar.setStoredData(Build.MANUFACTURER.getBytes(Charsets.UTF_8));
        addBleCharacteristic(manufacturerNameChar);

        BleGattCharacteristic modelNumberChar = BleGattCharacteristic.createCharacteristic(
                DEVICE_MODEL_NUMBER_UUID,
                EnumSet.of(BleGattCharacteristic.Properties.READ));
        modelNumberChar.setStoredData(Build.MODEL.getBytes(Charsets.UTF_8));
        addBleCharacteristic(modelNumberChar);

        BleGattCharacteristic serialNumberChar = BleGattCharacteristic.createCharacteristic(
                DEVICE_SERIAL_NUMBER_UUID,
                EnumSet.of(BleGattCharacteristic.Properties.READ));
        // The serial characteristic carries Build.SERIAL exactly as the platform reports it.
        serialNumberChar.setStoredData(Build.SERIAL.getBytes(Charsets.UTF_8));
        addBleCharacteristic(serialNumberChar);

        BleGattCharacteristic hardwareRevisionChar = BleGattCharacteristic.createCharacteristic(
                DEVICE_HARDWARE_REVISION_UUID,
                EnumSet.of(BleGattCharacteristic.Properties.READ));
        hardwareRevisionChar.setStoredData(Build.HARDWARE.getBytes(Charsets.UTF_8));
        addBleCharacteristic(hardwareRevisionChar);

        BleGattCharacteristic firmwareRevisionChar = BleGattCharacteristic.createCharacteristic(
                DEVICE_FIRMWARE_REVISION_UUID,
                EnumSet.of(BleGattCharacteristic.Properties.READ));
        // The firmware revision slot carries the Android OS release string from
        // Build.VERSION.RELEASE, not a separate firmware identifier.
        firmwareRevisionChar.setStoredData(Build.VERSION.RELEASE.getBytes(Charsets.UTF_8));
        addBleCharacteristic(firmwareRevisionChar);
    }
}
