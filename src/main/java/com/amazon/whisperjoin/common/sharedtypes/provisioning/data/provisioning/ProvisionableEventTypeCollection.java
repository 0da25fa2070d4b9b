/*
 * Maps each supported event type UUID to its notification index; the map is copied into a new
 * HashMap, so later changes to the caller's map are not seen here.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The event types the device supports, each with the index its notifications carry.
 */
public class ProvisionableEventTypeCollection {
    private final Map<UUID, Integer> mEventTypes;

    public ProvisionableEventTypeCollection(Map<UUID, Integer> eventTypes) {
        mEventTypes = new HashMap<>(eventTypes);
    }
}
