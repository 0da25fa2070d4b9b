package com.amazon.whisperjoin.provisionableSDK;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;

/**
 * A {@link IInterface} which is used internally for the Provisionable service to communicate
 * with the client app. It defines both the interface that the provisionable service will expect to be implemented
 * by the client application, and the internal binder stub responsible for converting the abstract AIDL calls into data
 * representations to pass over the binder (semantically, the process of "marshalling" data for transport to the other side
 * of the binder IPC) and converting the returned data back into Java objects that the provisionable service can handle.
 */

public interface ProvisionableServiceClientInterface extends IInterface {
    /**
     * Callback for the {@link ProvisionableServiceClientInterface}
     *
     * This callback is called when an update is triggered by the {@link ProvisionableService}.
     *
     * After the client registers through {@link ProvisionableServiceInterface#registerForCallbacks(ProvisionableServiceClientInterface)},
     * it receives updates about the state of the {@link ProvisionableService}, for example when
     * {@link ProvisionableServiceInterface#startProvisioningSession} or
     * {@link ProvisionableServiceInterface#stopProvisioningSession()} changes the state of the service.
     */
    void onProvisionableServiceUpdated(ProvisionableServiceUpdate provisionableServiceUpdate) throws RemoteException;

    /**
     * Callback for the {@link ProvisionableServiceClientInterface}
     *
     * This callback is called when the {@link ProvisionableService}
     * receives a {@link ProvisioningCommand} that is not handled by the internal ProvisionableSDK code (i.e. any {@linkplain ProvisioningCommand}
     * that has a custom command type). The client app is responsible for creating and returning a non-null {@link ProvisioningCommandResponse}.
     */
    ProvisioningCommandResponse onCustomCommandReceived(ProvisioningCommand provisioningCommand) throws RemoteException;

    /**
     * The Local implementation of the {@link IInterface} interface defined above.
     * Implementing classes extend the Stub; the {@link #asInterface(IBinder)} method
     * returns the implementing object directly if it is local, otherwise a Proxy that
     * forwards the calls over the binder.
     */
    abstract class Stub extends Binder implements ProvisionableServiceClientInterface {
        /**
         * The descriptor is the key for queryLocalInterface, the token written before every call,
         * and the value checked by enforceInterface. Both processes must use the identical string,
         * or every call fails.
         */
        private static final String DESCRIPTOR = "com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceClientInterface";

        /**
         * Transaction codes are part of the wire contract and must match on both sides.
         */
        static final int TRANSACTION_onProvisionableServiceUpdated = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onCustomCommandReceived = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registering here lets queryLocalInterface return this object to callers in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder to the actual IInterface, providing either the local implementation or
         * the one over IPC.
         *
         * @param obj - The binder to convert
         * @return local implementation of ClientInterface if it's local, or a proxy if remote
         */
        public static ProvisionableServiceClientInterface asInterface(IBinder obj) {
            //If the local "side" of the IPC call is null then return null;
            if ((obj == null)) {
                return null;
            }

            // In the same process this returns the stub itself, so calls are plain Java calls with
            // no parceling.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);

            //If the interface is local then return the
            //local ClientInterface "call" implementation
            if (((iface != null) && (iface instanceof ProvisionableServiceClientInterface))) {
                return ((ProvisionableServiceClientInterface) iface);
            }

            //Else Return a Proxy instance. (Meaning this interface is "acting" as the "other side" of the
            //IPC Access to the ClientInterface.)
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }


        private static class Proxy implements ProvisionableServiceClientInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onProvisionableServiceUpdated(ProvisionableServiceUpdate update) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // The write order is token, presence flag, then payload. onTransact reads in
                    // exactly this order, so both must change together.
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((update != null)) {
                        //Writes a 1 here as a flag that tells the other side
                        //a ProvisionableServiceUpdate follows
                        data.writeInt(1);
                        update.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Flags 0 makes the call synchronous, so it waits for the reply. readException
                    // rethrows any exception the remote side wrote into the reply.
                    mRemote.transact(Stub.TRANSACTION_onProvisionableServiceUpdated, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public ProvisioningCommandResponse onCustomCommandReceived(ProvisioningCommand provisioningCommand) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((provisioningCommand != null)) {
                        data.writeInt(1);
                        provisioningCommand.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_onCustomCommandReceived, data, reply, 0);
                    reply.readException();
                    // Stays null when the remote wrote flag 0, so callers must handle a null
                    // response.
                    ProvisioningCommandResponse _result = null;
                    //Read the 1 or 0 flag from the reply, which tells the service if the
                    //reply contains a response  or not (respectively)
                    if ((0 != reply.readInt())) {
                        _result = ProvisioningCommandResponse.CREATOR.createFromParcel(reply);
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers descriptor queries from the binder framework.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case Stub.TRANSACTION_onProvisionableServiceUpdated: {
                    // Throws SecurityException if the caller's token does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    ProvisionableServiceUpdate _arg0;
                    //reads the flag "int" that tells whether a ProvisionableServiceUpdate follows
                    if ((0 != data.readInt())) {
                        _arg0 = ProvisionableServiceUpdate.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    onProvisionableServiceUpdated(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_onCustomCommandReceived: {
                    data.enforceInterface(DESCRIPTOR);
                    ProvisioningCommand provisioningCommand = null;
                    if ((0 != data.readInt())) {
                        provisioningCommand = ProvisioningCommand.CREATOR.createFromParcel(data);
                    }
                    ProvisioningCommandResponse response = onCustomCommandReceived(provisioningCommand);
                    reply.writeNoException();
                    // The flag written here is the one the proxy's readInt checks: 1 means a
                    // response follows, 0 means null.
                    if ((null != response)) {
                        reply.writeInt(1);
                        response.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
