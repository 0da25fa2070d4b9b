/*
 * Immutable pair of integers sent to a provisioner. The instance key is what the event is fetched
 * by, and the type key is a position in the supported event types rather than the type's UUID.
 * toString prints both values for logging.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble.events;

import com.google.common.base.MoreObjects;

/**
 * Tells a provisioner that an event was posted: the key to fetch it by and the index of its type
 * in the supported event types.
 */
public class ProvisionableEventNotification {
    private final int mInstanceKey;
    private final int mEventTypeKey;

    public ProvisionableEventNotification(int instanceKey, int eventTypeKey) {
        mInstanceKey = instanceKey;
        mEventTypeKey = eventTypeKey;
    }

    public int getInstanceKey() {
        return mInstanceKey;
    }

    public int getEventTypeKey() {
        return mEventTypeKey;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("instanceKey", mInstanceKey)
                .add("eventTypeKey", mEventTypeKey)
                .toString();
    }
}
