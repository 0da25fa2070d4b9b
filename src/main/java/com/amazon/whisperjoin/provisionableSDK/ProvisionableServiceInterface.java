/*
 * Defines a Binder IPC contract between a provisioning service and its clients. A caller in
 * another process gets a Proxy, which writes the interface token and each argument into a Parcel
 * and sends it under a numbered transaction code. The Stub on the service side reads the same
 * values in the same order, calls its own implementation and writes back a no-exception marker
 * followed by the result. Inside the service's own process, asInterface returns the Stub itself,
 * so calls skip parceling. Both ends must agree on DESCRIPTOR, on the code numbering and on the
 * argument order of every call.
 */
package com.amazon.whisperjoin.provisionableSDK;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The interface the {@link ProvisionableService} offers to a bound client. A client binds the
 * service, turns the returned binder into this interface with {@link Stub#asInterface(IBinder)},
 * registers for callbacks and starts or stops provisioning sessions or manages the network sync
 * token through it.
 */
public interface ProvisionableServiceInterface extends IInterface {

    /**
     * @return true while a provisioning session is active.
     */
    boolean isProvisioningSessionActive() throws RemoteException;

    /**
     * Registers a client to receive {@link ProvisionableServiceUpdate}s.
     */
    ProvisionableServiceResponse registerForCallbacks(ProvisionableServiceClientInterface client) throws RemoteException;

    /**
     * Unregisters the single registered client.
     */
    ProvisionableServiceResponse unregisterSingleCallback() throws RemoteException;

    /**
     * Unregisters the given client.
     */
    ProvisionableServiceResponse unregisterForCallbacks(ProvisionableServiceClientInterface client) throws RemoteException;

    /**
     * Starts a provisioning session with the given options, configuration handler, signing details
     * and the DER encoded public key of the device setup service.
     */
    ProvisionableServiceResponse startProvisioningSession(ProvisioningSessionOptions options,
                                                          ClientProvisioningConfigurationHandler clientProvisioningConfigurationHandler,
                                                          ProvisionableAuthProvider provisionableAuthProvider,
                                                          byte[] derEncodedDSSPublicKey) throws RemoteException;

    /**
     * Stops the active provisioning session.
     */
    ProvisionableServiceResponse stopProvisioningSession() throws RemoteException;

    /**
     * Fetches a network sync token signed with the given signing details and stores it.
     */
    ProvisionableServiceResponse generateNetworkSyncToken(ProvisionableAuthProvider provisionableAuthProvider) throws RemoteException;

    /**
     * Removes the stored network sync token.
     */
    ProvisionableServiceResponse clearNetworkSyncToken() throws RemoteException;

    /**
     * @return true when a network sync token is stored.
     */
    boolean isNetworkSyncTokenPresent() throws RemoteException;

    /**
     * Selects the gamma (true) or prod (false) device setup service.
     */
    void setDssEnvironment(boolean isGamma) throws RemoteException;

    /**
     * Local-side IPC implementation stub.
     */
    abstract class Stub extends Binder implements ProvisionableServiceInterface {
        /**
         * Interface token that the Proxy writes first into every call and that enforceInterface
         * checks before the Stub reads any argument. It is also the answer to
         * INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceInterface";
        /**
         * Codes follow the declaration order of the interface methods, starting at
         * FIRST_CALL_TRANSACTION. Both processes must share this numbering.
         */
        static final int TRANSACTION_isProvisioningSessionActive = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerForCallbacks = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_unregisterSingleCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_unregisterForCallbacks = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_startProvisioningSession = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_stopProvisioningSession = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_generateNetworkSyncToken = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_clearNetworkSyncToken = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_isNetworkSyncTokenPresent = (IBinder.FIRST_CALL_TRANSACTION + 8);
        /**
         * Example: setDssEnvironment is the tenth method, so its code is FIRST_CALL_TRANSACTION +
         * 9. Inserting a method earlier in the list would shift this code, and a peer built with
         * the old list would then call the wrong method.
         */
        static final int TRANSACTION_setDssEnvironment = (IBinder.FIRST_CALL_TRANSACTION + 9);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface hand this same object back to
            // callers in this process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ProvisionableServiceInterface interface,
         * generating a proxy if needed.
         */
        public static ProvisionableServiceInterface asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder is a Stub in this process that attached DESCRIPTOR in
            // its constructor. The instanceof check guards against another interface registered
            // under the same name.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ProvisionableServiceInterface) {
                return (ProvisionableServiceInterface) iin;
            }
            // The binder is remote, so every call from here on is parceled and sent through
            // transact.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, whereas asBinder on a Proxy returns the remote binder it
            // wraps.
            return this;
        }

        /**
         * Each case reads the arguments in the order the Proxy wrote them, calls the
         * implementation, then writes the no-exception marker and the result.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Dispatches on the transaction code, and every handled case returns true to report
            // the call as consumed.
            switch (code) {
                // Answers a query for the interface name. No token is checked because this request
                // carries none.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isProvisioningSessionActive: {
                    // Rejects, by throwing SecurityException, a parcel whose leading token is not
                    // DESCRIPTOR, before anything else is read.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isProvisioningSessionActive();
                    reply.writeNoException();
                    // A boolean travels as an int, 1 for true and 0 for false, and the Proxy's
                    // transactForBoolean turns any nonzero value back into true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerForCallbacks: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from the caller gives a null client, which is passed to the
                    // implementation unchanged. Otherwise the client is an interface over the
                    // caller's binder.
                    ProvisionableServiceClientInterface _arg0 = ProvisionableServiceClientInterface.Stub.asInterface(data.readStrongBinder());
                    writeResponse(reply, this.registerForCallbacks(_arg0));
                    return true;
                }
                case TRANSACTION_unregisterSingleCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    writeResponse(reply, this.unregisterSingleCallback());
                    return true;
                }
                case TRANSACTION_unregisterForCallbacks: {
                    data.enforceInterface(DESCRIPTOR);
                    ProvisionableServiceClientInterface _arg0 = ProvisionableServiceClientInterface.Stub.asInterface(data.readStrongBinder());
                    writeResponse(reply, this.unregisterForCallbacks(_arg0));
                    return true;
                }
                case TRANSACTION_startProvisioningSession: {
                    data.enforceInterface(DESCRIPTOR);
                    // Stays null when the presence flag is 0, which is what the Proxy writes for
                    // null options.
                    ProvisioningSessionOptions _arg0 = null;
                    // The int written by the Proxy tells whether the options follow.
                    if (0 != data.readInt()) {
                        _arg0 = ProvisioningSessionOptions.CREATOR.createFromParcel(data);
                    }
                    // For this call the order is flag, options, configuration handler binder,
                    // signing binder, then key bytes, matching the Proxy's
                    // startProvisioningSession write for write.
                    ClientProvisioningConfigurationHandler _arg1 = ClientProvisioningConfigurationHandler.Stub.asInterface(data.readStrongBinder());
                    ProvisionableAuthProvider _arg2 = ProvisionableAuthProvider.Stub.asInterface(data.readStrongBinder());
                    // Returns null when the Proxy wrote a null array, so the implementation may
                    // receive a null key.
                    byte[] _arg3 = data.createByteArray();
                    writeResponse(reply, this.startProvisioningSession(_arg0, _arg1, _arg2, _arg3));
                    return true;
                }
                case TRANSACTION_stopProvisioningSession: {
                    data.enforceInterface(DESCRIPTOR);
                    writeResponse(reply, this.stopProvisioningSession());
                    return true;
                }
                case TRANSACTION_generateNetworkSyncToken: {
                    data.enforceInterface(DESCRIPTOR);
                    ProvisionableAuthProvider _arg0 = ProvisionableAuthProvider.Stub.asInterface(data.readStrongBinder());
                    writeResponse(reply, this.generateNetworkSyncToken(_arg0));
                    return true;
                }
                case TRANSACTION_clearNetworkSyncToken: {
                    data.enforceInterface(DESCRIPTOR);
                    writeResponse(reply, this.clearNetworkSyncToken());
                    return true;
                }
                case TRANSACTION_isNetworkSyncTokenPresent: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isNetworkSyncTokenPresent();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setDssEnvironment: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int means gamma, and the Proxy writes only 1 or 0.
                    this.setDssEnvironment(0 != data.readInt());
                    // Written even though the method returns nothing, because the Proxy calls
                    // readException on every reply.
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's own handling, which covers its built-in
            // requests and returns false for unknown codes.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Writes the no-exception marker, then a 1/0 presence flag and the response.
         */
        private static void writeResponse(Parcel reply, ProvisionableServiceResponse response) {
            // Must come before the flag, because the Proxy calls readException before readInt and
            // would misread a flag written first.
            reply.writeNoException();
            // A null response becomes flag 0 with nothing after it.
            if (response != null) {
                reply.writeInt(1);
                // The return-value flag tells the parcelable that it is being written as a method
                // result.
                response.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
        }

        /**
         * Client side of a remote binder. Each method builds a request parcel and blocks in
         * transact until the Stub replies.
         */
        private static class Proxy implements ProvisionableServiceInterface {
            /**
             * Binder of the remote Stub, through which every transaction goes.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isProvisioningSessionActive() throws RemoteException {
                return transactForBoolean(Stub.TRANSACTION_isProvisioningSessionActive);
            }

            @Override
            public ProvisionableServiceResponse registerForCallbacks(ProvisionableServiceClientInterface client) throws RemoteException {
                // Parcels come from a pool, and this one is handed to transactForResponse, which
                // recycles it.
                Parcel _data = Parcel.obtain();
                // Must be the first thing written, since the Stub's enforceInterface reads it
                // before any argument.
                _data.writeInterfaceToken(DESCRIPTOR);
                // A null client is sent as a null binder, which the Stub turns back into null.
                _data.writeStrongBinder(client == null ? null : client.asBinder());
                return transactForResponse(Stub.TRANSACTION_registerForCallbacks, _data);
            }

            @Override
            public ProvisionableServiceResponse unregisterSingleCallback() throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return transactForResponse(Stub.TRANSACTION_unregisterSingleCallback, _data);
            }

            @Override
            public ProvisionableServiceResponse unregisterForCallbacks(ProvisionableServiceClientInterface client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(client == null ? null : client.asBinder());
                return transactForResponse(Stub.TRANSACTION_unregisterForCallbacks, _data);
            }

            @Override
            public ProvisionableServiceResponse startProvisioningSession(ProvisioningSessionOptions options,
                                                                         ClientProvisioningConfigurationHandler clientProvisioningConfigurationHandler,
                                                                         ProvisionableAuthProvider provisionableAuthProvider,
                                                                         byte[] derEncodedDSSPublicKey) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                // Example: non-null options are written as 1 followed by their fields, while null
                // options are written as a single 0 with nothing following.
                if (options != null) {
                    _data.writeInt(1);
                    // Flag 0 because the options are an argument, not a return value.
                    options.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                _data.writeStrongBinder(clientProvisioningConfigurationHandler == null ? null : clientProvisioningConfigurationHandler.asBinder());
                _data.writeStrongBinder(provisionableAuthProvider == null ? null : provisionableAuthProvider.asBinder());
                // Null is allowed here, and the Stub's createByteArray then yields null.
                _data.writeByteArray(derEncodedDSSPublicKey);
                return transactForResponse(Stub.TRANSACTION_startProvisioningSession, _data);
            }

            @Override
            public ProvisionableServiceResponse stopProvisioningSession() throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return transactForResponse(Stub.TRANSACTION_stopProvisioningSession, _data);
            }

            @Override
            public ProvisionableServiceResponse generateNetworkSyncToken(ProvisionableAuthProvider provisionableAuthProvider) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(provisionableAuthProvider == null ? null : provisionableAuthProvider.asBinder());
                return transactForResponse(Stub.TRANSACTION_generateNetworkSyncToken, _data);
            }

            @Override
            public ProvisionableServiceResponse clearNetworkSyncToken() throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return transactForResponse(Stub.TRANSACTION_clearNetworkSyncToken, _data);
            }

            @Override
            public boolean isNetworkSyncTokenPresent() throws RemoteException {
                return transactForBoolean(Stub.TRANSACTION_isNetworkSyncTokenPresent);
            }

            @Override
            public void setDssEnvironment(boolean isGamma) throws RemoteException {
                // Written out in full because this is the only call that both sends an argument
                // and returns nothing, which fits neither helper.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isGamma ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setDssEnvironment, _data, _reply, 0);
                    // Rethrows an exception recorded in the reply in place of the no-exception
                    // marker; otherwise the call is complete.
                    _reply.readException();
                } finally {
                    // Runs even when transact or readException throws, so neither pooled parcel is
                    // lost.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends a call without arguments and reads back the boolean the Stub wrote as an int.
             */
            private boolean transactForBoolean(int code) throws RemoteException {
                // Both parcels are owned here and recycled in finally, whether or not the call
                // succeeds.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes a two-way call that blocks until the Stub has written its
                    // reply.
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    // Example: the Stub writes 1 for true, so readInt returns 1 and the result is
                    // true, while 0 gives false.
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the written call and reads back the Stub's 1/0 presence flag and response; 0
             * yields a null response. Both parcels are recycled even when transact throws.
             */
            private ProvisionableServiceResponse transactForResponse(int code, Parcel _data) throws RemoteException {
                // The caller has already written the token and arguments into _data, and from here
                // this method owns both parcels.
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    // Flag 1 means the response's fields follow and are rebuilt through its
                    // CREATOR from the current read position.
                    if (0 != _reply.readInt()) {
                        return ProvisionableServiceResponse.CREATOR.createFromParcel(_reply);
                    }
                    return null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
