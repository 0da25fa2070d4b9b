package com.amazon.whisperjoin.provisionableSDK.assistants;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommands;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration.CBLRegistrationDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration.CBLRegistrationRequest;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.google.common.reflect.TypeToken;

import java.util.concurrent.CountDownLatch;

/**
 * Drives code-based-linking registration through MAPAccountManager. The blocking handlers start an
 * asynchronous MAP call and then wait on a latch until its callback fires.
 */
public class CBLRegistrationAssistant {
    private static final String TAG = CBLRegistrationAssistant.class.getSimpleName();
    private static final boolean KEY_DEREGISTERALL_AND_REGISTER_THIS_AS_PRIMARY_ACCOUNT_VAL = true;

    private static final String DEREG_CAUSE_KEY = "cause";
    private static final String DEREG_CAUSE = "REREGISTRATION";

    private final ProvisionerSessionManager mProvisioningManager;
    private final MAPAccountManager mMapAccountManager;
    private final Serializer mSerializer;

    /** Guards access to the registration details */
    private final Object mRegistrationStateSync = new Object();
    private CBLRegistrationRequest mRequest;
    private CBLRegistrationDetails mRegistrationDetails;

    /**
     * Only the deregistration error callback sets this, and nothing in this class clears it. Once
     * it is set, every later registration request gets the -10 response.
     */
    private boolean mFailedDeregistration = false;
    private boolean mIsRegistrationSuccessful = false;
    /**
     * Set by cleanUp(). Callbacks check it so that late MAP results are not pushed to clients.
     */
    private volatile boolean mIsCleanedUp = false;

    /**
     * Each call makes a new latch at one, released by countDown() in the matching callback, on
     * both the success and the error path.
     */
    CountDownLatch mRegistrationLatch = new CountDownLatch(1);
    CountDownLatch mDeregistrationLatch = new CountDownLatch(1);

    /**
     * Constructs a CBL registration assistant
     * @param context context for the app
     * @param provisioningManager manager for the provisioning service
     * @param serializer serializer for serializing data
     */
    public CBLRegistrationAssistant(Context context, 
        ProvisionerSessionManager provisioningManager, Serializer serializer) {
        mMapAccountManager = new MAPAccountManager(context);
        mProvisioningManager = provisioningManager;
        mSerializer = serializer;
    }

    /**
     * Handles a device registration request
     * @param command registration request command
     * @return response containing details of the registration process
     */
    public ProvisioningCommandResponse handleRegisterDeviceRequest(ProvisioningCommand command) {
        WJLog.i(TAG, "handleRegisterDeviceRequest: command=" + command);

        // A failed earlier deregistration blocks any new registration request
        if (mFailedDeregistration) {
            WJLog.d(TAG, "A previous async deregistration attempt failed. Returning a response...");

            return new ProvisioningCommandResponse(ProvisioningCommands.REGISTER_WITH_CODE_BASED_LINKING,
                -10);
        }

        // Build a CBL request
        mRequest = deserialize(command.getData(), TypeToken.of(CBLRegistrationRequest.class));
        // Null means the payload failed to deserialize. The answer is code 3, and the registration
        // details are left unchanged. mRequest has already been overwritten with null by then.
        if (mRequest == null) {
            return new ProvisioningCommandResponse(ProvisioningCommands.REGISTER_WITH_CODE_BASED_LINKING,
                3);
        }

        // The state moves to COMPLETING_REGISTRATION before any MAP call is made. The response
        // below serializes this state, not the final result.
        synchronized (mRegistrationStateSync) {
            mRegistrationDetails =
                new CBLRegistrationDetails(CBLRegistrationDetails.State.COMPLETING_REGISTRATION);
            WJLog.d(TAG, "Updated registration-details: " + mRegistrationDetails);
        }

        return new ProvisioningCommandResponse(ProvisioningCommands.REGISTER_WITH_CODE_BASED_LINKING,
            0, mSerializer.serialize(getRegistrationDetails()));
    }

    /**
     * Handles a request to register the device
     * @return details of the registration
     */
    public CBLRegistrationDetails handleDeviceRegistration() {
        WJLog.i(TAG, "handleDeviceRegistration");

        // Populate auth data, request, and callback
        Bundle authData = new Bundle();
        // Precondition: handleRegisterDeviceRequest must have stored a non-null mRequest first, or
        // this dereference fails.
        authData.putString("pre_authorized_link_code",
            mRequest.getLinkCode());
        // With the flag set to true, MAP is asked to deregister all accounts and register this one
        // as primary.
        authData.putBoolean("deregisterall_register_this_as_primary",
            KEY_DEREGISTERALL_AND_REGISTER_THIS_AS_PRIMARY_ACCOUNT_VAL);

        WJLog.d(TAG, "Attempting to register the device...");
        mRegistrationLatch = new CountDownLatch(1);
        mMapAccountManager.registerAccount(RegistrationType.WITH_LINK_CODE, authData, new Callback() {
            @Override
            public void onSuccess(Bundle resultBundle) {
                WJLog.i(TAG, "onSuccess");

                // After cleanup the result is only logged. The latch is still counted down below
                // so the waiting thread is released.
                if (!mIsCleanedUp) {
                    // The details are updated before onRegistrationUpdated so the session manager
                    // receives the new state.
                    setRegistrationSuccessDetails();
                    mProvisioningManager.onRegistrationUpdated(mRegistrationDetails);
                    mIsRegistrationSuccessful = true;
                    WJLog.d(TAG, "Successfully registered the device!");
                } else {
                    WJLog.e(TAG, "Cleaned up, but MAP Callback finished. Update will not be " + 
                        "sent to clients.");
                }

                mRegistrationLatch.countDown();
            }

            @Override
            public void onError(Bundle errorBundle) {
                WJLog.i(TAG, "onError");

                if (!mIsCleanedUp) {
                    // Bundle.getInt returns 0 when the key is absent, so the boxed code passed on
                    // here is never null.
                    setRegistrationFailureDetailsUsingErrorCode(errorBundle.
                        getInt("com.amazon.dcp.sso.ErrorCode"),
                        errorBundle.getString("com.amazon.dcp.sso.ErrorMessage"));
                    mProvisioningManager.onRegistrationUpdated(mRegistrationDetails);
                    WJLog.e(TAG, "Failed to register the device... ");
                } else {
                    WJLog.e(TAG, "Cleaned up, but MAP Callback finished. Update will not be " + 
                        "sent to clients.");
                }

                mRegistrationLatch.countDown();
            }
        });

        // Blocks the calling thread until one of the callbacks fires. If interrupted, it returns
        // whatever details are current, which may still be COMPLETING_REGISTRATION.
        try {
            mRegistrationLatch.await();
        } catch (InterruptedException e) {
            WJLog.e(TAG, "Registration latch was interrupted", e);
        }

        return mRegistrationDetails;
    }
 
    /**
     * Handles request to get the registration details
     * @return response containing registration details
     */ 
    public ProvisioningCommandResponse handleRefreshRegistrationStateRequest() {
        WJLog.i(TAG, "handleRefreshRegistrationStateRequest");

        return new ProvisioningCommandResponse(ProvisioningCommands.REFRESH_CBL_REGISTRATION_DETAILS_UUID,
            0, mSerializer.serialize(getRegistrationDetails()));
    }

    /**
     * Gets the device's registration status.
     * @return true if any account is registered on the device, false otherwise.
     */
    public boolean isDeviceRegistered() {
        // True for any account on the device, not only one registered through this assistant.
        return !mMapAccountManager.getAccounts().isEmpty();
    }

    /**
     * Handle a request to deregister a device
     */
    public void handleDeregisterDevice() {
        WJLog.i(TAG, "handleDeregisterDevice");

        // Set only when a MAP deregistration call was actually issued. Without it, the method
        // would wait forever on a latch that no callback will release.
        boolean isLatchUsed = false;

        if (isDeviceRegistered()) {
            WJLog.i(TAG, "Attempting to deregister the device with deregistration reason...");
            mDeregistrationLatch = new CountDownLatch(1);
            mMapAccountManager.deregisterDevice(new Callback() {
                @Override
                public void onSuccess(Bundle resultBundle) {
                    WJLog.i(TAG, "Successfully deregistered the device!");
                    mDeregistrationLatch.countDown();
                }

                @Override
                public void onError(Bundle errorBundle) {
                    // A failure that arrives after cleanup is not recorded, so it cannot block
                    // later registrations.
                    if (!mIsCleanedUp) {
                        mFailedDeregistration = true;

                        WJLog.e(TAG, "Failed to deregister the device: " + errorBundle.toString());
                    } else {
                        WJLog.e(TAG, "Cleaned up, but MAP Callback finished. Will not " + 
                            "mark that a registration failed.");
                    }

                    mDeregistrationLatch.countDown();
                }
            }, configureDeregistrationBundle());

            isLatchUsed = true;
        } else {
            WJLog.d(TAG, "No accounts on device; skipping deregistration... ");
        }

        if (isLatchUsed) {
            try {
                WJLog.d(TAG, "Deregistration Latch Await");
                mDeregistrationLatch.await();
            } catch (InterruptedException e) {
                WJLog.e(TAG, "Deregistration latch was interrupted", e);
            }
        }
    }

    /**
     * Marks the assistant as cleaned up so pending callbacks no longer report updates
     */
    public void cleanUp() {
        mIsCleanedUp = true;
    }

    /**
     * Configures a bundle of data to be sent to the cloud for deregistration
     * @return a bundle containing data to be posted for deregistration
     */
    private Bundle configureDeregistrationBundle() {

        WJLog.d(TAG, "configureDeregistrationBundle");

        // Populate deregistration cause key
        Bundle data = new Bundle();
        // The cause sits in a nested bundle under "deregistration_metadata", not at the top level.
        data.putString(DEREG_CAUSE_KEY, DEREG_CAUSE);

        // Populate outer bundle with metadata bundle
        Bundle deregisterData = new Bundle();
        deregisterData.putBundle("deregistration_metadata", data);

        return deregisterData;
    }

    /**
     * Set the registration details when registration succeeds
     */
    private void setRegistrationSuccessDetails() {
        synchronized (mRegistrationStateSync) {
            mRegistrationDetails = new CBLRegistrationDetails
                (CBLRegistrationDetails.State.REGISTRATION_COMPLETE, null, null);
            WJLog.d(TAG, "Updated registration-details: " + mRegistrationDetails);
        }
    }

    /**
     * Set the registration failure details according to the error code
     * @param errorCode error code of the failure
     * @param errorMsg message for the error
     */
    private void setRegistrationFailureDetailsUsingErrorCode(Integer errorCode, String errorMsg) {
        // Checked before taking the lock. Callers must pass a real code.
        if (errorCode == null) {
            throw new IllegalArgumentException("errorCode can not be null");
        }

        synchronized (mRegistrationStateSync) {
            WJLog.i(TAG, "registerResultReady: errorCode=" + errorCode + ", msg=" + errorMsg);
            CBLRegistrationDetails.State state = getRegistrationState(errorCode);
            mRegistrationDetails = new CBLRegistrationDetails(state, errorMsg, errorCode);
            WJLog.d(TAG, "Updated registration-details: " + mRegistrationDetails);
        }
    }

    /**
     * Get the device's registration details
     * @return the device's registration details
     */
    private CBLRegistrationDetails getRegistrationDetails() {
        synchronized (mRegistrationStateSync) {
            // With nothing recorded yet, the state is derived once from MAP: any account means
            // REGISTRATION_COMPLETE. The result is cached, so later MAP changes are not reflected
            // until a handler overwrites it.
            if (null == mRegistrationDetails) {
                CBLRegistrationDetails.State state;
                if (null != mMapAccountManager.getAccount()) {
                    state = CBLRegistrationDetails.State.REGISTRATION_COMPLETE;
                } else {
                    state = CBLRegistrationDetails.State.NOT_REGISTERED;
                }

                mRegistrationDetails = new CBLRegistrationDetails(state);
                WJLog.d(TAG, "Updated registration-details: " + mRegistrationDetails);
            }

            return mRegistrationDetails;
        }
    }

     /**
     * Transforms from MAP registration error types to CBLRegistrationDetails.State.
     * @return The CBLRegistrationDetails.State corresponding to the given MAP registration failure
     * type.
     */
    private CBLRegistrationDetails.State 
        getRegistrationState(int errorCode) {
        switch (MAPAccountManager.RegistrationError.fromValue(errorCode)) {
            // All four authentication-related errors map to the same token-invalid state.
            case AUTHENTICATION_CHALLENGED:
            case AUTHENTICATION_FAILED:
            case BAD_REQUEST:
            case BAD_SECRET:
                return CBLRegistrationDetails.State.REGISTRATION_FAILED_TOKEN_INVALID;
            case NETWORK_FAILURE:
                return CBLRegistrationDetails.State.REGISTRATION_FAILED_SERVER_NOT_REACHABLE;
            case ACCOUNT_ALREADY_EXISTS:
                //consider duplicate registration as successful
                return CBLRegistrationDetails.State.REGISTRATION_COMPLETE;
            // Any error not listed above maps to REGISTRATION_FAILED_OTHER.
            default:
                return CBLRegistrationDetails.State.REGISTRATION_FAILED_OTHER;
        }
    }

    /**
     * Deserialize data into a given data structure
     * @param data data to deserialize
     * @param typeToken type of the deserialize data
     * @param <T> data structure to deserialize to
     * @return the deserialized data
     */
    private <T> T deserialize(byte[] data, TypeToken<T> typeToken) {
        // Every exception is swallowed and logged. Callers must treat a null result as a bad
        // payload.
        T result = null;
        try {
            result = mSerializer.deserialize(data, typeToken);
        } catch (Exception e) {
            WJLog.e(TAG, "Error deserializing payload for " + typeToken + ": " + e.getMessage());
        }

        return result;
    }

}
