/*
 * Defines a Binder interface through which another process is asked for signing material: a
 * signature over given bytes, an encoded public key, an integer version, a PEM certificate chain
 * and a barcode pin. Stub.asInterface wraps a remote IBinder in a Proxy, or returns the local
 * object directly when it was registered in the same process. Each Proxy method sends the
 * interface token plus any argument under its own transaction code and blocks for the reply.
 * Stub.onTransact checks the token, calls the matching method on the implementation and writes the
 * result back, so codes, descriptor and the order of fields in each Parcel must match on both
 * sides.
 */
package com.amazon.whisperjoin.provisionableSDK;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This service exposes the client's signing details, provided by the client provider application.
 */
public interface ProvisionableAuthProvider extends IInterface {
    /**
     * The method allows WhisperJoin to retrieve a signature for specific data.
     *
     * @param dataToSign data to sign.
     * @return the signature of the data.
     */
    byte[] sign(byte[] dataToSign) throws RemoteException;

    /**
     * This method allows WhisperJoin to retrieve the encoded public key.
     *
     * @return the encoded public key.
     */
    byte[] getPublicKeyEncoded() throws RemoteException;

    /**
     * This method allows WhisperJoin to retrieve the DHA version.
     *
     * @return the DHA version
     */
    int getDHAVersion() throws RemoteException;

    /**
     * This method allows WhisperJoin to retrieve the PEM Certificate
     *
     * @return the PEM encoded certificate chain
     */
    String getPemCertificateChain() throws RemoteException;

    /**
     * This method allows WhisperJoin to request the barcode pin of the device.
     * @return the barcode pin for the device
     */
    String getBarcodePin() throws RemoteException;

    /**
     * Implementations extend this class; as a Binder its onTransact turns incoming transactions
     * into calls on the abstract methods, while the nested Proxy does the reverse for callers.
     */
    abstract class Stub extends Binder implements ProvisionableAuthProvider {
        /**
         * Token written first by every Proxy call, checked by onTransact, and used by the
         * constructor to register this object for same-process lookup.
         */
        private static final String DESCRIPTOR = "com.amazon.whisperjoin.provisionableSDK.ProvisionableAuthProvider";
        /**
         * Codes run from FIRST_CALL_TRANSACTION (1) for sign up to 5 for getBarcodePin; changing
         * or reordering a number breaks any peer built with the old one.
         */
        static final int TRANSACTION_sign = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getPublicKeyEncoded = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getDHAVersion = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getPemCertificateChain = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getBarcodePin = (IBinder.FIRST_CALL_TRANSACTION + 4);

        /**
         * Construct a stub and attach it to this interface.
         */
        public Stub() {
            // Lets queryLocalInterface in asInterface find this object, so callers in the same
            // process get it directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ProvisionableAuthProvider interface,
         * generating a proxy if needed.
         */
        public static ProvisionableAuthProvider asInterface(IBinder obj) {
            // A null binder gives a null interface, not a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Only a local object that really implements this interface is returned as-is;
            // everything else is wrapped in a Proxy.
            if (iin != null && iin instanceof ProvisionableAuthProvider) {
                return (ProvisionableAuthProvider) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Framework query for the interface name; replies with the descriptor alone.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_sign: {
                    // Throws SecurityException if the caller's interface token differs from
                    // DESCRIPTOR, before the argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0;
                    // createByteArray reads a length and then the bytes; a length of -1 yields
                    // null, so a null dataToSign from the Proxy reaches sign as null.
                    _arg0 = data.createByteArray();
                    byte[] _result = this.sign(_arg0);
                    reply.writeNoException();
                    // writeByteArray writes length -1 for null, so a null signature arrives at the
                    // Proxy as null rather than an empty array.
                    reply.writeByteArray(_result);
                    return true;
                }

                case TRANSACTION_getPublicKeyEncoded: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result = this.getPublicKeyEncoded();
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }

                case TRANSACTION_getDHAVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    // An int has no null case, so it is written with no presence marker.
                    int _result = this.getDHAVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_getPemCertificateChain: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getPemCertificateChain();
                    reply.writeNoException();
                    // writeString also carries null, which readString on the Proxy side returns as
                    // null.
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_getBarcodePin: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getBarcodePin();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ProvisionableAuthProvider {
            /**
             * Remote binder that all five calls are sent to.
             */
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

            @Override
            public byte[] sign(byte[] dataToSign) throws RemoteException {
                // Both parcels come from a pool and go back to it in the finally block, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The argument follows the interface token, matching the order onTransact
                    // reads them.
                    _data.writeByteArray(dataToSign);
                    // Flags 0 makes this a blocking two-way call that waits for the remote reply.
                    mRemote.transact(Stub.TRANSACTION_sign, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote in place of the success marker,
                    // so no result is read after a failure.
                    _reply.readException();
                    // Returns null when the remote side sent a null array.
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] getPublicKeyEncoded() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPublicKeyEncoded, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getDHAVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDHAVersion, _data, _reply, 0);
                    _reply.readException();
                    // The int sits directly after the no-exception header, with no marker before
                    // it.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getPemCertificateChain() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPemCertificateChain, _data, _reply, 0);
                    _reply.readException();
                    // May return null if the implementation returned null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getBarcodePin() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getBarcodePin, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
