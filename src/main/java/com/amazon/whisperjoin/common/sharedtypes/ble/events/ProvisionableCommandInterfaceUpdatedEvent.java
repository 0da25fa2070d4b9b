/*
 * Wraps the set of command UUIDs the device currently accepts as an event typed by the
 * command-interface UUID. The collection is kept by reference rather than copied, so later changes
 * to it show through getEventData.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble.events;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning.UuidCollection;

import java.util.UUID;

/**
 * The set of commands the device accepts changed.
 */
public class ProvisionableCommandInterfaceUpdatedEvent extends ProvisionableEvent {
    private final UuidCollection mCommands;

    public ProvisionableCommandInterfaceUpdatedEvent(UuidCollection commands) {
        mCommands = commands;
    }

    @Override
    public UUID getUuid() {
        return ProvisionableEvents.PROVISIONING_COMMAND_INTERFACE_UPDATED_EVENT_UUID;
    }

    @Override
    public UuidCollection getEventData() {
        return mCommands;
    }
}
