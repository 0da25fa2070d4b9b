/*
 * Holds the UUIDs that identify each event type. Every ProvisionableEvent subclass returns one of
 * these from getUuid. The private constructor means the class is never instantiated and only its
 * constants are used.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble.events;

import java.util.UUID;

/**
 * UUIDs of the event types the device may post to a provisioner.
 */
public final class ProvisionableEvents {
    /**
     * Each value is parsed once, when the class loads. Changing a string changes the identity of
     * that event type, so any side still comparing against the old UUID would no longer recognise
     * the event.
     */
    public static final UUID PROVISIONING_COMMAND_INTERFACE_UPDATED_EVENT_UUID =
            UUID.fromString("0c3285fb-0a22-4b82-9ec1-4d4c0c8a43a6");
    public static final UUID PROVISIONING_EVENT_INTERFACE_UPDATED_EVENT_UUID =
            UUID.fromString("429a7451-dd08-40b5-9a65-ffeb80a304d0");
    public static final UUID WIFI_VISIBLE_NETWORKS_UPDATED_EVENT_UUID =
            UUID.fromString("b4b204f5-55c7-442b-9073-6eadebcb7aaa");
    public static final UUID WIFI_CONNECTION_DETAILS_UPDATED_EVENT_UUID =
            UUID.fromString("26cd69dd-4745-4cce-be7c-76313c73e7bb");
    public static final UUID CBL_REGISTRATION_DETAILS_UPDATED_EVENT_UUID =
            UUID.fromString("960059af-e780-4e93-9bf2-2ff4b9363e42");
    public static final UUID PROVISIONING_DONE_SUCESS_EVENT_UUID =
            UUID.fromString("4d8482b9-375d-4833-a86e-d9ec08ab95f8");
    public static final UUID PROVISIONING_DONE_FAILURE_EVENT_UUID =
            UUID.fromString("0f0975f0-8236-4c2c-8ab5-bf50ed016e28");

    /**
     * Private and empty so that no instances can be created; the class only groups constants.
     */
    private ProvisionableEvents() {
    }
}
