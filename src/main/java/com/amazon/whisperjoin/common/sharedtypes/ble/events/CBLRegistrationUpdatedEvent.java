/*
 * Wraps the device's CBL registration details as an event. Its type is always the CBL registration
 * UUID. The details object is stored as given and handed back by getEventData, so a null passed in
 * comes back as null.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble.events;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration.CBLRegistrationDetails;

import java.util.UUID;

/**
 * The device's registration state changed.
 */
public class CBLRegistrationUpdatedEvent extends ProvisionableEvent {
    private final CBLRegistrationDetails mRegistrationDetails;

    public CBLRegistrationUpdatedEvent(CBLRegistrationDetails registrationDetails) {
        mRegistrationDetails = registrationDetails;
    }

    @Override
    public UUID getUuid() {
        return ProvisionableEvents.CBL_REGISTRATION_DETAILS_UPDATED_EVENT_UUID;
    }

    @Override
    public CBLRegistrationDetails getEventData() {
        return mRegistrationDetails;
    }
}
