/*
 * Wraps the results of a finished Wi-Fi scan as an event typed by the visible-networks UUID. The
 * result collection is kept by reference and returned unchanged.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble.events;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiScanResultCollection;

import java.util.UUID;

/**
 * A Wi-Fi scan finished.
 */
public class VisibleNetworksUpdatedEvent extends ProvisionableEvent {
    private final WifiScanResultCollection mScanResults;

    public VisibleNetworksUpdatedEvent(WifiScanResultCollection scanResults) {
        mScanResults = scanResults;
    }

    @Override
    public UUID getUuid() {
        return ProvisionableEvents.WIFI_VISIBLE_NETWORKS_UPDATED_EVENT_UUID;
    }

    @Override
    public WifiScanResultCollection getEventData() {
        return mScanResults;
    }
}
