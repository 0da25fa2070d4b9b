/*
 * Event posted when setup ends in failure. It carries the ProvisioningFailure given at
 * construction, by reference, and always reports the done-failure UUID as its type.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble.events;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning.ProvisioningFailure;

import java.util.UUID;

/**
 * Setup finished and failed.
 */
public class ProvisioningDoneFailureEvent extends ProvisionableEvent {
    private final ProvisioningFailure mFailure;

    public ProvisioningDoneFailureEvent(ProvisioningFailure failure) {
        mFailure = failure;
    }

    @Override
    public UUID getUuid() {
        return ProvisionableEvents.PROVISIONING_DONE_FAILURE_EVENT_UUID;
    }

    @Override
    public ProvisioningFailure getEventData() {
        return mFailure;
    }
}
