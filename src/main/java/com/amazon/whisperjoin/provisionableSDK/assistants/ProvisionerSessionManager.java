package com.amazon.whisperjoin.provisionableSDK.assistants;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEvent;
import com.amazon.whisperjoin.common.sharedtypes.exceptions.TrustProviderInitializationFailedException;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.ProvisioningStatus;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration.CBLRegistrationDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiScanResultCollection;
import com.amazon.whisperjoin.common.sharedtypes.radios.SupportedRadios;
import com.amazon.whisperjoin.provisionableSDK.ClientProvisioningConfigurationHandler;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceClientInterface;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceResponse;
import com.amazon.whisperjoin.provisionableSDK.ProvisioningSessionOptions;
import com.amazon.whisperjoin.provisionableSDK.ProvisioningSessionOptionsBuilder;
import com.amazon.whisperjoin.provisionableSDK.exceptions.ProvisioningException;

import java.util.concurrent.TimeUnit;

/**
 * Manages a provisioner session, including secure communication, configuration and
 * mechanics about how that will actually work. Also manages the state of provisioning sessions
 * and provides a context for the current provisioning session
 */
public interface ProvisionerSessionManager {
    /**
     * Prepare the provisioning service session for new provisioning operation
     * @param applicationContext app context
     * @param provisioningSessionOptions options for the provisioning session
     * @param configurationHandler configuration handler for configuring provisioning session
     * @param cblAssistant assistant for device registration
     * @return ProvisionableServiceResponse response from the Provisioning Service
     */
    ProvisionableServiceResponse handleStartProvisioningSession(Context applicationContext,
                                             ProvisioningSessionOptions provisioningSessionOptions,
                                             ClientProvisioningConfigurationHandler configurationHandler,
                                             CBLRegistrationAssistant cblAssistant);
    /**
     * Stops the provisioning session
     * @return Response of the stop provisioning operation
     */
    ProvisionableServiceResponse handleStopProvisioningSession();

    /**
     * Convenience wrapper for the connection status handler.
     *
     * @param deviceToConnect - the device to connect to
     * @throws ProvisioningException Thrown when the operation cannot be performed due to an internal issue.
     */
    void onProvisionerConnected(Object deviceToConnect)
            throws TrustProviderInitializationFailedException, ProvisioningException;

    /*
     * Convenience wrapper for the disconnection status handler.
     * @param disconnectedDevice - the device who disconnected
     * @throws ProvisioningException Thrown when the operation cannot be performed due to an internal issue.
     */
    void onProvisionerDisconnected(Object disconnectedDevice) throws ProvisioningException;

    /**
     * Sets the security mode used for provisioning
     * @param securityMode security mode of the provisioning session
     */
    void setProvisioningMethod(ProvisioningSessionOptionsBuilder.SecurityMode securityMode);

    /**
     * To send events to provisioner
     * @param event event to send to provisioner
     * @param timeout time after which the posted event expires
     * @param unit TimeUnit of the timeout
     */
    void sendEventToProvisioner(ProvisionableEvent event, long timeout,
                                TimeUnit unit);

    /**
     * Update provisioning status to the provisioner
     * @param newState new update state of provisioning
     */
    void setProvisioningStatus(ProvisioningStatus.State newState);

    /**
     * Function to determine if the session is active or not
     * @return active state of session
     */
    boolean isSessionActive();

    /**
     * Provides the current state of the provisioning service
     * @return provisioning status of provisioning service
     */
    ProvisioningStatus getProvisioningStatus();
    /**
     * Takes the same untyped Object handle that onProvisionerConnected and
     * onProvisionerDisconnected receive.
     */
    boolean isActiveProvisioner(Object provisioner);

    /**
     * This and the notification methods below return void, so an implementation cannot report
     * failure back to whoever raised the update.
     */
    void onProvisioningCommandInterfaceUpdated();
    /**
     * The advertising state is passed as a raw int together with the radios in use.
     */
    void onAdvertisingStateChanged(int advertisingState, String message, SupportedRadios supportedRadios);
    void onProvisioningServiceStatusChanged();
    /**
     * Scan results arrive as a whole collection in one call.
     */
    void onVisibleNetworksUpdated(WifiScanResultCollection scanResultCollection);
    void onWifiConnectionUpdated(WifiConnectionDetails connectionResult);
    /**
     * The only notification here that returns a ProvisioningCommandResponse. The returned value is
     * the reply for the received command.
     */
    ProvisioningCommandResponse onCommandReceived(ProvisioningCommand provisioningCommand);
    /**
     * CBLRegistrationAssistant calls this from MAP callbacks after it stores new success or
     * failure details, and only before its cleanUp(). The argument is the assistant's own details
     * object.
     */
    void onRegistrationUpdated(CBLRegistrationDetails registrationDetails);
    void onProvisioningEventInterfaceUpdated();
    /**
     * Unlike handleUnregisterForCallbacks, this takes no callback argument.
     */
    ProvisionableServiceResponse handleUnregisterSingleCallback();

    /**
     * Handle function to register for the callbacks
     * @param callback callbacks for the provisioning client
     * @return response to the registering call
     */
    ProvisionableServiceResponse handleRegisterForCallbacks(ProvisionableServiceClientInterface callback);

    /**
     * Handle function to unregister from the callbacks
     * @param callback callbacks of the provisioning client
     * @return response to the unregistration
     */
    ProvisionableServiceResponse handleUnregisterForCallbacks(ProvisionableServiceClientInterface callback);
    /**
     * Hands out a SharedPreferences object, so callers read and write the stored values directly.
     */
    SharedPreferences getNetworkSyncTokenSharedPreferences();
}
