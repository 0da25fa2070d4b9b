package com.amazon.whisperjoin.provisionableSDK;

import android.content.Context;

import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEventNotification;
import com.amazon.whisperjoin.common.sharedtypes.exceptions.RadioNotEnabledException;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.ProvisioningStatus;

import java.util.UUID;

/**
 * Interface that defines the API of a {@link ProvisionableTransport} object.
 */
public interface ProvisionableTransport {

    /**
     * This method will open the transport so that it can respond to requests received over the radio.
     *
     * @param context defines the {@link Context} in which the transport should be initialized.
     * @param options defines session options used to configure the provisioning session.
     * @throws RadioNotEnabledException when the radio is not enabled.
     */
    void open(Context context, ProvisioningSessionOptions options)
        throws RadioNotEnabledException;

    /**
     * This method will close the transport.
     */
    void close();

    /**
     * This method is used to determine whether this transport is open and ready to receive transmissions.
     * @return {@code true} if this transport is ready to receive transmissions.  {@code false} otherwise.
     */
    boolean isOpen();

    /**
     * This method will cause the underlying transport to start advertising.
     *
     * @throws RadioNotEnabledException when the radio is not enabled.
     */
    void startAdvertising() throws RadioNotEnabledException;

    /**
     * This method will cause the underlying transport to stop advertising.
     */
    void stopAdvertising();

    /**
     * This method can be used to determine if the peripheral is currently advertising.
     *
     * @return {@code true} if the peripheral is advertising, otherwise {@code false}.
     */
    boolean isAdvertising();

    /**
     * This will bind a command.
     *
     * @param messageUuid defines the {@link UUID} of the command that will be bound.
     */
    void bindCommand(UUID messageUuid);

    /**
     * This will unbind a command.
     *
     * @param commandUuid defines the {@link UUID} of the command that will be unbound.
     */
    void unbindCommand(UUID commandUuid);

    /**
     * Notifies the transport that the {@link ProvisioningStatus provisioning status} has changed.
     *
     * @param status defines the {@link ProvisioningStatus provisioning status} that should be passed across the transport.
     */
     void onProvisioningStatusChanged(ProvisioningStatus status);

    /**
     * Notifies the transport about an event that has occurred on the platform.
     * 
     * @param event defines the {@link ProvisionableEventNotification provisionable event}.
     */
    void onProvisionableEvent(ProvisionableEventNotification event);
}
