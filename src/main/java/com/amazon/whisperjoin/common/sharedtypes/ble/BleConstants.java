/*
 * Holds the fixed identifiers that a provisioner and a device share for the provisioning GATT
 * service. Each characteristic carries one message type in one direction. The start request and
 * command packets are written. Status, the start response and notifications arrive by notify, and
 * command responses come back as packets. Both sides must use identical values, so changing one
 * breaks contact with any peer that still has the old value.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * UUIDs of the provisioning GATT service and its characteristics.
 */
public final class BleConstants {
    /**
     * The provisioning service. It has the 16-bit form of the Bluetooth base UUID, so that its
     * service data fits a legacy advertisement.
     */
    public static final UUID WHISPER_JOIN_UUID =
            UUID.fromString("00005a17-0000-1000-8000-00805f9b34fb");

    /** The provisioning service, as advertised. */
    public static final ParcelUuid WHISPER_JOIN_PARCEL_UUID = new ParcelUuid(WHISPER_JOIN_UUID);

    /** Read/notify: the serialized ProvisioningStatus. */
    public static final UUID PROVISIONING_STATUS_CHARACTERISTIC_UUID =
            UUID.fromString("65da78f5-f6ca-4a5d-b380-b3b740a8805b");

    /** Write: a serialized StartProvisioningRequest. */
    public static final UUID START_PROVISIONING_REQUEST_CHARACTERISTIC_UUID =
            UUID.fromString("cea42c9f-772e-47ac-a987-5f20069ef689");

    /** Notify: the serialized StartProvisioningResponse. */
    public static final UUID START_PROVISIONING_RESPONSE_CHARACTERISTIC_UUID =
            UUID.fromString("8ac6635e-903c-471f-a446-0cc5f0f7535c");

    /** Write: serialized WhisperJoinBlePackets of a ProvisioningCommand. */
    public static final UUID PROVISIONING_COMMAND_CHARACTERISTIC_UUID =
            UUID.fromString("c9090dc9-c019-499e-8bea-2fbe0e26dbe0");

    /** Read/notify/write: serialized WhisperJoinBlePackets of a ProvisioningCommandResponse. */
    public static final UUID PROVISIONING_COMMAND_RESPONSE_CHARACTERISTIC_UUID =
            UUID.fromString("41c705a4-daec-4261-b387-5c8717460260");

    /** Notify: a serialized ProvisionableEventNotification. */
    public static final UUID PROVISIONING_NOTIFICATION_CHARACTERISTIC_UUID =
            UUID.fromString("8393ef7c-ffbc-4a15-b42b-258d718a942a");

    /**
     * Constants only; the private constructor keeps the class from being instantiated.
     */
    private BleConstants() {
    }
}
