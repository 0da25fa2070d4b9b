/*
 * Event marking successful setup. Its type is the done-success UUID and getEventData always
 * returns null, so a receiver gets no payload to read.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble.events;

import java.util.UUID;

/**
 * Setup finished successfully. It carries no data.
 */
public class ProvisioningDoneSuccessEvent extends ProvisionableEvent {
    @Override
    public UUID getUuid() {
        return ProvisionableEvents.PROVISIONING_DONE_SUCESS_EVENT_UUID;
    }

    @Override
    public Object getEventData() {
        return null;
    }
}
