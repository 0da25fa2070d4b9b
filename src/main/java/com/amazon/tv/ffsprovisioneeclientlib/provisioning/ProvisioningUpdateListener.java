package com.amazon.tv.ffsprovisioneeclientlib.provisioning;

import android.os.Bundle;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclientlib.Utils;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration.CBLRegistrationDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.radios.SupportedRadios;

import lombok.NonNull;

/**
 * <code>ProvisioningUpdateListener</code> listen to different state update from
 * {@link IProvisioningController}.
 *
 */
public abstract class ProvisioningUpdateListener {
    /**
     * Every callback has a default that only logs, so subclasses override just the events they
     * need. An override skips the null checks here unless it calls super.
     */
    private static final String TAG = Utils.getSafeTag(ProvisioningUpdateListener.class.getSimpleName());

    /**
     * Method invoked on a successful established provisioning session.
     * <br> <b>Note:</b> It is optional method.
     */
    public void onProvisioningSessionStarted() {
        Log.i(TAG, "Provisioning session started");
    }

    /**
     * Method invoked on a successful stopped provisioning session.
     * <br> <b>Note:</b> It is optional method.
     *
     * @see IProvisioningController#stopProvisioningSession()
     */
    public void onProvisioningSessionStopped() {
        Log.i(TAG, "Provisioning session stopped");
    }

    /**
     * Method invoked for the all different states of provisioning session.
     * <br> <b>Note:</b> It is optional method.
     *
     * @param provisioningState certain state of provisioning. <br> <b>Important:</b> The
     *                          <code>provisioningState</code> should not be null.
     */
    public void onProvisioningStateUpdate(@NonNull ProvisioningState provisioningState) {
        // The check runs despite @NonNull, so a null argument fails with a NullPointerException
        // naming the parameter instead of being logged.
        if (provisioningState == null) {
            throw new NullPointerException("provisioningState");
        }
        Log.i(TAG, "Provisioning state updated : " + provisioningState);
    }

    /**
     * Method invoked when provisioning is successful.
     * <br> <b>Note:</b> It is optional method.
     *
     * @param ssid of the network to which the provisionee has connected to.
     *             <br> <b>Important:</b> The <code>ssid</code>  should not be null.
     */
    public void onWifiConnectionSuccess(@NonNull String ssid) {
        if (ssid == null) {
            throw new NullPointerException("ssid");
        }
        Log.i(TAG, "Wifi connection success");
    }

    /**
     * Method invoked when wifi provisioning session has failed.
     * <br> <b>Note:</b> It is optional method.
     *
     * @param ssid      of the network to which provisionee could not connect to.
     *                  <br> <b>Important:</b> The <code>ssid</code> should not be null.
     * @param errorCode is the wifi connection error code
     *                  <br> <b>Important:</b> The <code>errorCode</code> should not be null.
     */
    public void onWifiConnectionFailed(@NonNull String ssid, @NonNull WifiConnectionDetails.State errorCode) {
        // Both arguments are checked, ssid first, so a call with both null reports "ssid".
        if (ssid == null) {
            throw new NullPointerException("ssid");
        }
        if (errorCode == null) {
            throw new NullPointerException("errorCode");
        }
        Log.i(TAG, "Wifi connection failed due to " + errorCode);
    }

    /**
     * Method invoked when sync network is successful.
     * <br> <b>Note:</b> It is optional method.
     */
    public void onSyncNetworkTokenSuccess() {
        Log.i(TAG, "Sync network token success");
    }

    /**
     * Method invoked when sync network token fails.
     * <br> <b>Note:</b> It is optional method.
     */
    public void onSyncNetworkTokenFailed() {
        Log.i(TAG, "Sync network token failed");
    }

    /**
     * Method invoked when clear network sync token is successful.
     * <br> <b>Note:</b> It is optional method.
     */
    public void onClearNetworkTokenSuccess() {
        Log.i(TAG, "Clear network token success");
    }

    /**
     * Method invoked when clear network token fails.
     * <br> <b>Note:</b> It is optional method.
     */
    public void onClearNetworkTokenFailed() {
        Log.i(TAG, "Clear network token failed");
    }

    /**
     * Method invoked when provisioning and registration are both successful.
     * <br> <b>Note:</b> It is optional method.
     */
    public void onRegistrationSucceeded() {
        Log.i(TAG, "Registration successful");
    }

    /**
     * Method invoked if registration has failed.
     * <br> <b>Note:</b> It is optional method.
     *
     * @param errorCode is the registration error code.
     *                  <br> <b>Important:</b> The <code>errorCode</code> should not be null.
     */
    public void onRegistrationFailed(@NonNull CBLRegistrationDetails.State errorCode) {
        if (errorCode == null) {
            throw new NullPointerException("errorCode");
        }
        Log.e(TAG, "Registration failed. Error code = " + errorCode);
    }

    /**
     * Method invoked for different advertising states.
     * <br> <b>Note:</b> It is optional method.
     *
     * @param bundle contains advertising radio information and data containing key-value pair.
     */
    public void onAdvertisingStateUpdate(@NonNull Bundle bundle) {
        if (bundle == null) {
            throw new NullPointerException("bundle");
        }

        // Missing keys fall back to defaults: status reads as 0, msg and radio as null, and these
        // are logged as they are. The keys must match those the advertising update puts in the
        // bundle.
        int statusCode = bundle.getInt("status");
        String msg = bundle.getString("msg");
        SupportedRadios radio = bundle.getParcelable("radio");

        Log.i(TAG, "Supported radios: " + radio + ", Status: " + statusCode + ", Message: " + msg);
    }
}
