/*
 * Bridges Android's service binding to the session listener. When the service connects, its
 * IBinder is wrapped as a ProvisionableServiceInterface and handed over as the session start. When
 * the service disconnects, the listener is told the session stopped.
 */
package com.amazon.tv.ffsprovisioneeclientlib.provisioning;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclientlib.Utils;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceInterface;

/**
 * Connection to the ProvisionableService that forwards connect and disconnect events to the session listener.
 */
public class ProvisionableServiceConnection implements ServiceConnection {
    private final static String TAG = Utils.getSafeTag(ProvisionableServiceConnection.class.getSimpleName());
    /**
     * Not checked for null, and used on both connection callbacks.
     */
    private final IProvisioningSessionListener mProvisioningSessionListener;

    public ProvisionableServiceConnection(final IProvisioningSessionListener provisioningSessionListener) {
        mProvisioningSessionListener = provisioningSessionListener;
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        Log.i(TAG, "Provisionable Service connected");
        // Stub.asInterface returns a local or proxy implementation for the binder, so the listener
        // can make calls on the service directly.
        mProvisioningSessionListener.onProvisioningSessionStarted(ProvisionableServiceInterface.Stub.asInterface(service));
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
        Log.i(TAG, "Provisionable Service disconnected");
        // Android calls this when the service's process is lost, not when the client unbinds, so
        // an ordinary unbind does not reach the listener here.
        mProvisioningSessionListener.onProvisioningSessionStopped();
    }
}
