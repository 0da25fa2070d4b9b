/*
 * Keeps its own HashSet of the given UUIDs, so changes the caller makes to its set afterwards do
 * not reach this collection.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A set of UUIDs, such as the commands the device accepts.
 */
public class UuidCollection {
    private final Set<UUID> mUuids;

    /**
     * @param uuids the UUIDs; they are copied
     */
    public UuidCollection(Set<UUID> uuids) {
        mUuids = new HashSet<>(uuids);
    }
}
