/*
 * Defines a binder interface with two calls, a version query and an install request that takes a
 * Uri, each returning an int. Stub.asInterface returns the object itself when the binder is local,
 * and otherwise wraps it in a Proxy. The Proxy writes a descriptor token and the arguments into a
 * Parcel and calls transact. Stub.onTransact on the receiving side reads them back in the same
 * order, calls the implementation, and writes an exception marker followed by the int result.
 */
package com.orange.update;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPartnerAppInstallService extends IInterface {

    public int getVersion() throws RemoteException;

    public int installApp(Uri uri) throws RemoteException;

    static abstract class Stub extends Binder implements IPartnerAppInstallService {

        private static final String DESCRIPTOR =
                "com.orange.update.IPartnerAppInstallService";

        /**
         * Transaction codes must be identical in the proxy and in onTransact, so changing or
         * reordering them breaks calls between separately built callers and services.
         */
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_installApp =
                IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPartnerAppInstallService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPartnerAppInstallService) {
                return (IPartnerAppInstallService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Descriptor queries are answered without checking an interface token, because
                // they carry none.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getVersion: {
                    // enforceInterface rejects a parcel whose leading token is not DESCRIPTOR, so
                    // a caller using another interface fails instead of having its data misread.
                    data.enforceInterface(DESCRIPTOR);
                    int version = getVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
                }
                case TRANSACTION_installApp: {
                    data.enforceInterface(DESCRIPTOR);
                    Uri uri = null;
                    // A leading int flags whether a Uri follows: 0 means null and any other value
                    // means a parcelled Uri. This matches the 1 or 0 the proxy writes before the
                    // Uri.
                    if (data.readInt() != 0) {
                        uri = Uri.CREATOR.createFromParcel(data);
                    }
                    int resultCode = installApp(uri);
                    reply.writeNoException();
                    reply.writeInt(resultCode);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPartnerAppInstallService {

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
            public int getVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVersion, _data, _reply,
                            0);
                    // readException rethrows any exception the remote side recorded. It must run
                    // before readInt, since the stub writes its marker ahead of the result.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Parcels come from a pool through obtain, so both are recycled even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int installApp(Uri uri) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (uri != null) {
                        _data.writeInt(1);
                        uri.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_installApp, _data, _reply,
                            0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
