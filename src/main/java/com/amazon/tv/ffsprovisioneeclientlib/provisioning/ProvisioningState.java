package com.amazon.tv.ffsprovisioneeclientlib.provisioning;

/**
 * <code>ProvisioningState</code> describes different states of provisioning in
 * {@link ProvisioningUpdateListener#onProvisioningStateUpdate(ProvisioningState)}.
 */
public enum ProvisioningState {
    /**
     * Provisioning state update state when {@link IProvisioningController} has not been used
     * to start any session.
     */
    PROVISIONING_NOT_STARTED,
    /**
     * Provisioning state update after calling
     * {@link IProvisioningController#startProvisioningSession(ProvisioningSessionOptions)} unless
     * it fails.
     */
    PROVISIONING_START_IN_PROGRESS,
    /**
     * Provisioning state update state when there was any failure during provisioning session
     * establishment.
     */
    PROVISIONING_START_FAILED,
    /**
     * Provisioning state update state when the device has successfully connected to provisioner.
     */
    CONNECTED_TO_PROVISIONER,
    /**
     * Provisioning state update state on successful establishment of provisioning session.
     */
    PROVISIONING_STARTED,
    /**
     * Provisioning State update after wifi provisioning is successful and registration is not
     * started.
     */
    PROVISIONING_SUCCESS,
    /**
     * Provisioning state update state when there was any failure during provisioning.
     */
    PROVISIONING_FAILED,
    /**
     * Provisioning state update after calling
     * {@link IProvisioningController#stopProvisioningSession()} unless it's stopped completely.
     */
    PROVISIONING_STOP_IN_PROGRESS,
    /**
     * Provisioning state update state on stop provisioning session.
     */
    PROVISIONING_STOPPED
}
