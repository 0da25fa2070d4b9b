/*
 * Declares the control surface for provisioning: adding and removing update listeners, starting a
 * session with options, stopping it, checking whether one is active, and generating or clearing a
 * network sync token.
 */
package com.amazon.tv.ffsprovisioneeclientlib.provisioning;

import com.amazon.whisperjoin.provisionableSDK.ProvisioningSessionOptions;

import lombok.NonNull;

public interface IProvisioningController {
    void registerProvisioningUpdateListener(@NonNull final ProvisioningUpdateListener provisioningUpdateListener);

    void unregisterProvisioningUpdateListener(@NonNull final ProvisioningUpdateListener provisioningUpdateListener);

    boolean startProvisioningSession(@NonNull final ProvisioningSessionOptions sessionOptions);

    void stopProvisioningSession();

    boolean isProvisioningSessionActive();

    void generateNetworkSyncToken();

    void clearNetworkSyncToken();
}
