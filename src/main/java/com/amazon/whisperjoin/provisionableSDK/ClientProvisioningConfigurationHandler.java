/*
 * Defines a Binder interface through which a client component receives its provisioning data and
 * then reports whether it has finished processing it. A caller turns an IBinder into the interface
 * with Stub.asInterface, getting the local object itself when it lives in the same process, or a
 * Proxy otherwise. Each Proxy method writes the interface token and its arguments into a Parcel,
 * sends them under a transaction code and reads back the reply. On the receiving side,
 * Stub.onTransact reads the same fields in the same order, calls the implementation and writes the
 * reply, so both sides must agree on codes, descriptor and field order.
 */
package com.amazon.whisperjoin.provisionableSDK;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration.DataMap;
import com.amazon.whisperjoin.provisionableSDK.assistants.provisioningdone.ProvisioningDoneResult;

/**
 * This interface allows the client to receive and verify their provisioning data.
 */
public interface ClientProvisioningConfigurationHandler extends IInterface {

    /**
     * Delivers the client's provisioning data to the client component.
     *
     * @param dataMap client provisioning data.
     * @exception android.os.RemoteException
     *
     */
    void onProvisioningConfigurationSet(DataMap dataMap) throws RemoteException;

    /**
     * Asks the client to confirm it has received and processed its provisioning data.
     *
     * @return the client's provisioning done result.
     * @exception android.os.RemoteException
     *
     */
    ProvisioningDoneResult verifyProvisioningDone() throws RemoteException;

    /**
     * Local-side IPC implementation stub.
     */
    public static abstract class Stub extends Binder implements ClientProvisioningConfigurationHandler {
        /**
         * Interface token written at the head of every Proxy call and checked by onTransact; the
         * constructor also registers this object under it for same-process lookup.
         */
        private static final String DESCRIPTOR = "com.amazon.whisperjoin.provisionableSDK.ClientProvisioningConfigurationHandler";
        /**
         * Codes start at IBinder.FIRST_CALL_TRANSACTION (1), so this method is 1 and
         * verifyProvisioningDone is 2; Proxy and onTransact must use the same numbers.
         */
        static final int TRANSACTION_onProvisioningConfigurationSet = (IBinder.FIRST_CALL_TRANSACTION +0);
        static final int TRANSACTION_verifyProvisioningDone = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub()
        {
            // Registering under the descriptor lets queryLocalInterface in asInterface return this
            // object directly, so same-process callers skip the Parcel round trip.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ClientProvisioningConfigurationHandler interface,
         * generating a proxy if needed.
         */
        public static ClientProvisioningConfigurationHandler asInterface (IBinder obj) {
            // A null binder yields null rather than a Proxy wrapping nothing.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Only a local object of this interface type is returned as-is; any other binder, such
            // as one from another process, is wrapped in a Proxy.
            if (( iin != null) && iin instanceof ClientProvisioningConfigurationHandler) {
                return (ClientProvisioningConfigurationHandler) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with this interface's token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onProvisioningConfigurationSet: {
                    // Throws SecurityException when the incoming interface token differs from
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    DataMap _arg0;
                    // The sender writes 1 before a non-null DataMap and 0 for null, so a 0 here
                    // passes null to the implementation.
                    if ((0 != data.readInt())) {
                        _arg0 = DataMap.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onProvisioningConfigurationSet(_arg0);
                    // Marks success at the head of the reply, which the Proxy's readException
                    // consumes before reading any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_verifyProvisioningDone: {
                    data.enforceInterface(DESCRIPTOR);
                    ProvisioningDoneResult _result = this.verifyProvisioningDone();
                    reply.writeNoException();
                    // Same 1/0 null marker as the argument, followed by the parcelled result;
                    // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel the object is a return
                    // value.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ClientProvisioningConfigurationHandler {
            /**
             * Remote binder that every call is sent to; asBinder hands it back unchanged.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onProvisioningConfigurationSet(DataMap dataMap) throws RemoteException {
                // Parcels come from a shared pool and go back to it in the finally block, even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((dataMap != null)) {
                        _data.writeInt(1);
                        dataMap.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes the call synchronous: transact blocks until the remote
                    // onTransact has written the reply.
                    mRemote.transact(Stub.TRANSACTION_onProvisioningConfigurationSet, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply instead of the
                    // success marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public ProvisioningDoneResult verifyProvisioningDone() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ProvisioningDoneResult _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_verifyProvisioningDone, _data, _reply, 0);
                    _reply.readException();
                    // Reads the marker written by onTransact; 0 means the implementation returned
                    // null, so no object follows.
                    if ((0 != _reply.readInt())) {
                        _result = ProvisioningDoneResult.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
