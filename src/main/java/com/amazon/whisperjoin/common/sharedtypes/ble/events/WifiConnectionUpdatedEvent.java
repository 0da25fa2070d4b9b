/*
 * Wraps the device's current Wi-Fi connection details as an event typed by the connection-updated
 * UUID. The details object is stored as given and returned unchanged by getEventData.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble.events;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;

import java.util.UUID;

/**
 * The device's Wi-Fi connection changed.
 */
public class WifiConnectionUpdatedEvent extends ProvisionableEvent {
    private final WifiConnectionDetails mConnectionDetails;

    public WifiConnectionUpdatedEvent(WifiConnectionDetails connectionDetails) {
        mConnectionDetails = connectionDetails;
    }

    @Override
    public UUID getUuid() {
        return ProvisionableEvents.WIFI_CONNECTION_DETAILS_UPDATED_EVENT_UUID;
    }

    @Override
    public WifiConnectionDetails getEventData() {
        return mConnectionDetails;
    }
}
