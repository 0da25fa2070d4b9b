/*
 * Receives binder callbacks from the provisioning service and turns them into calls on one
 * application listener. Each update is dispatched on its message type. Status, Wi-Fi and
 * registration updates take a Parcelable out of the update's Bundle, using the key "status" or
 * "details", and the handlers map its state enum to a listener method. Advertising updates pass
 * the raw Bundle straight through. A missing payload or an unhandled state is only logged, and
 * custom commands are answered with null. The listener is called on the same thread that delivers
 * the callback.
 */
package com.amazon.tv.ffsprovisioneeclientlib.provisioning;

import android.os.RemoteException;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclientlib.Utils;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.ProvisioningStatus;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration.CBLRegistrationDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceClientInterface;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceUpdate;

import lombok.NonNull;

/**
 * This class handles all the events that are send by the ProvisionableService via callback. After handling the event, the application
 * specific implementation of IFfsEventListener is notified.
 */
@SuppressWarnings("LineLength")
public class FfsEventHandler extends ProvisionableServiceClientInterface.Stub {
    private final static String TAG = Utils.getSafeTag(FfsEventHandler.class.getSimpleName());
    /**
     * Set once in the constructor and never null. It receives every event this handler translates.
     */
    private final IFfsEventListener mIFfsEventListener;

    /**
     * Constructor of FfsEventHandler
     *
     * @param iFfsEventListener Registered implementation of IFfsEventListener.
     */
    public FfsEventHandler(@NonNull final IFfsEventListener iFfsEventListener) {
        if (iFfsEventListener == null) {
            throw new NullPointerException("iFfsEventListener");
        }

        mIFfsEventListener = iFfsEventListener;
    }

    /**
     * This method is invoked by the whisper join sdk to handle the events
     *
     * @param provisionableServiceUpdate ProvisionableServiceUpdate
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onProvisionableServiceUpdated(@NonNull final ProvisionableServiceUpdate provisionableServiceUpdate) throws RemoteException {
        if (provisionableServiceUpdate == null) {
            throw new NullPointerException("provisionableServiceUpdate");
        }

        // The binder entry point delegates to a package-private method, so the dispatch logic can
        // also be called directly without going through the binder interface.
        handleProvisionableServiceUpdate(provisionableServiceUpdate);
    }

    /**
     * Handle ProvisionableServiceUpdate actions.
     *
     * @param serviceUpdate ProvisionableServiceUpdate
     */
    @SuppressWarnings("ConstantConditions")
    void handleProvisionableServiceUpdate(@NonNull final ProvisionableServiceUpdate serviceUpdate) {
        if (serviceUpdate == null) {
            throw new NullPointerException("event");
        }

        Log.d(TAG, "Event received: " + serviceUpdate.getUpdateMessage());

        // Each message type reads its payload from getData() under its own key. Any message type
        // not listed falls to the default branch and is only logged.
        switch (serviceUpdate.getUpdateMessage()) {
            case PROVISIONING_SESSION_STATUS_UPDATED:
                // A null status, meaning the key is absent or the Bundle has no such Parcelable,
                // is logged and produces no listener call.
                final ProvisioningStatus provisioningStatus = serviceUpdate.getData().getParcelable("status");

                if (provisioningStatus == null) {
                    Log.i(TAG, "Provisioning state: Unknown");
                } else {
                    handleProvisioningStatusUpdatedEvent(provisioningStatus);
                }
                break;
            case ADVERTISING_STATUS_UPDATED:
                // The advertising Bundle is forwarded without being parsed, so the listener must
                // know its keys.
                mIFfsEventListener.onAdvertisingStateUpdate(serviceUpdate.getData());
                break;
            case WIFI_CONNECTION_UPDATED:
                // Wi-Fi and registration updates both use the key "details". Each case reads it as
                // its own type.
                final WifiConnectionDetails wifiConnectionDetails = serviceUpdate.getData()
                        .getParcelable("details");

                if (wifiConnectionDetails == null) {
                    Log.i(TAG, "Unknown wifi connection state ");
                } else {
                    handleWiFiConnectionStatusUpdatedEvent(wifiConnectionDetails);
                }
                break;
            case REGISTRATION_STATUS_UPDATED:
                final CBLRegistrationDetails registrationDetails = serviceUpdate.getData()
                        .getParcelable("details");

                if (registrationDetails == null) {
                    // A missing registration payload is logged at error level, while missing
                    // status or Wi-Fi payloads are logged at info level. In every case the
                    // listener is not notified.
                    Log.e(TAG, "Registration details is null");
                } else {
                    handleRegistrationStatusUpdatedEvent(registrationDetails);
                }
                break;
            default:
                Log.i(TAG, "Unhandled event : " + serviceUpdate.getUpdateMessage());
                break;
        }
    }

    @SuppressWarnings("Duplicates")
    private void handleRegistrationStatusUpdatedEvent(@NonNull final CBLRegistrationDetails registrationDetails) {
        if (registrationDetails == null) {
            throw new NullPointerException("registrationDetails");
        }

        final CBLRegistrationDetails.State registrationState = registrationDetails.getRegistrationState();
        Log.i(TAG, "Registration state: " + registrationState.getDescription());

        // REGISTRATION_COMPLETE maps to onRegistrationSuccess. The five REGISTRATION_FAILED_*
        // states all go to onRegistrationFailed with the exact state, so the listener can tell
        // them apart. Any other state is only logged.
        switch (registrationState) {
            case REGISTRATION_COMPLETE:
                mIFfsEventListener.onRegistrationSuccess();
                break;
            case REGISTRATION_FAILED_TOKEN_EXPIRED:
            case REGISTRATION_FAILED_TOKEN_INVALID:
            case REGISTRATION_FAILED_SERVER_NOT_REACHABLE:
            case REGISTRATION_FAILED_SERVER_ERROR:
            case REGISTRATION_FAILED_OTHER:
                // The HTTP code is logged for diagnosis only and is not passed to the listener.
                Log.e(TAG, "Error code: " + registrationDetails.getHttpCode() + ", State: " + registrationDetails.getRegistrationState()
                        + ", Reason: " + registrationDetails.getRegistrationState().getDescription());
                mIFfsEventListener.onRegistrationFailed(registrationState);
                break;
            default:
                Log.i(TAG, "Unhandled registration state : " + registrationState.getDescription());
                break;
        }
    }

    /**
     * Every custom command is answered with a null response.
     */
    @Override
    public ProvisioningCommandResponse onCustomCommandReceived(final ProvisioningCommand provisioningCommand) throws RemoteException {
        // Custom commands are not handled
        return null;
    }

    @SuppressWarnings("Duplicates")
    private void handleProvisioningStatusUpdatedEvent(@NonNull final ProvisioningStatus provisioningStatus) {
        if (provisioningStatus == null) {
            throw new NullPointerException("provisioningStatus");
        }

        final ProvisioningStatus.State state = provisioningStatus.getProvisioningState();
        Log.i(TAG, "Provisioning state: " + state + ", status: " + state.getString());

        final ProvisioningState provisioningState;
        // Four SDK states are translated into this library's ProvisioningState. TERMINATED becomes
        // PROVISIONING_FAILED, CONNECTED_TO_PROVISIONER keeps its name, AUTHORIZING_PROVISIONER
        // becomes PROVISIONING_STARTED and COMPLETE becomes PROVISIONING_SUCCESS. No other state
        // reaches the listener.
        switch (state) {
            case PROVISIONING_TERMINATED:
                provisioningState = ProvisioningState.PROVISIONING_FAILED;
                mIFfsEventListener.onProvisioningStateUpdate(provisioningState);
                break;
            case CONNECTED_TO_PROVISIONER:
                provisioningState = ProvisioningState.CONNECTED_TO_PROVISIONER;
                mIFfsEventListener.onProvisioningStateUpdate(provisioningState);
                break;
            case AUTHORIZING_PROVISIONER:
                provisioningState = ProvisioningState.PROVISIONING_STARTED;
                mIFfsEventListener.onProvisioningStateUpdate(provisioningState);
                break;
            case PROVISIONING_COMPLETE:
                provisioningState = ProvisioningState.PROVISIONING_SUCCESS;
                mIFfsEventListener.onProvisioningStateUpdate(provisioningState);
                break;
            default: //Other inactive states
                Log.i(TAG, "Unhandled provisioning status : " + state);
                break;
        }
    }

    private void handleWiFiConnectionStatusUpdatedEvent(@NonNull final WifiConnectionDetails wifiConnectionDetails) {
        if (wifiConnectionDetails == null) {
            throw new NullPointerException("wifiConnectionDetails");
        }

        final WifiConnectionDetails.State state = wifiConnectionDetails.getConnectionState();
        Log.i(TAG, "Wifi state: " + state + ", status: " + state.getDescription());

        // Limited connectivity and a captive portal count as failures even though the device
        // joined the network. The listener gets the exact state to tell these apart from real
        // connection errors.
        switch (state) {
            case CONNECTION_FAILED_AP_NOT_FOUND:
            case CONNECTION_FAILED_PSK_AUTHENTICATION:
            case CONNECTION_FAILED_INTERNAL_ERROR:
            case CONNECTED_LIMITED_CONNECTIVITY:
            case CONNECTED_BEHIND_CAPTIVE_PORTAL:
                mIFfsEventListener.onWifiConnectionFailed(wifiConnectionDetails.getSsid(), state);
                break;
            case CONNECTED:
                // Only the plain CONNECTED state counts as success, and only the SSID is passed
                // on.
                mIFfsEventListener.onWifiConnectionSuccess(wifiConnectionDetails.getSsid());
                break;
            default: //Other inactive events
                Log.i(TAG, "Unhandled wifi connection state : " + state);
                break;
        }
    }
}
