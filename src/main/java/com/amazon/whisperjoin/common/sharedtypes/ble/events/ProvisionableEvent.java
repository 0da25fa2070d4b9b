package com.amazon.whisperjoin.common.sharedtypes.ble.events;

import java.util.UUID;

/**
 * An event the device posts to a provisioner. The provisioner is notified of the event's type
 * and key, and fetches the event itself with the RETRIEVE_EVENT_OBJECT command.
 */
public abstract class ProvisionableEvent {
    /**
     * @return the event type, one of {@link ProvisionableEvents}
     */
    public abstract UUID getUuid();

    /**
     * @return the data the event carries, or null if it carries none
     */
    public abstract Object getEventData();
}
