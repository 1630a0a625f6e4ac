/*
 * Defines the four book queries as a Binder interface. Clients call through Proxy, which writes
 * the interface token and any argument into a Parcel, sends one of four transaction codes, then
 * reads an exception marker and a typed list of DkHomeBookInfo. On the service side, a Stub
 * subclass receives the call in onTransact, checks the token, runs its own implementation and
 * writes the reply in the matching order. asInterface chooses between the local Stub and a Proxy,
 * so both ends must share DESCRIPTOR and the transaction numbers.
 */
package com.evlerio.home.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IDkHome extends IInterface {
    public List<DkHomeBookInfo> getBookshelfBooks() throws RemoteException;
    public List<DkHomeBookInfo> getRecommendBooks() throws RemoteException;
    public List<DkHomeBookInfo> getPreloadBooks() throws RemoteException;
    public List<DkHomeBookInfo> getSearchBooks(String key) throws RemoteException;

    /**
     * Base class a service extends to implement the queries; attachInterface registers this object
     * under DESCRIPTOR so that queryLocalInterface can find it in the same process.
     */
    abstract class Stub extends Binder implements IDkHome {
        /**
         * Written as the token by every Proxy call and checked by enforceInterface, so a mismatch
         * makes the call fail.
         */
        private static final String DESCRIPTOR = "com.evlerio.home.sdk.IDkHome";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Inside the same process the Stub itself is returned and calls skip parceling; across
         * processes a Proxy wraps the raw binder.
         */
        public static IDkHome asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDkHome) {
                return (IDkHome) iin;
            }
            return new IDkHome.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * For each code, the token is checked, the implementation is called, then the no-exception
         * marker and the list are written, which is the order Proxy reads them back.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Lets a caller ask which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getBookshelfBooks: {
                    data.enforceInterface(DESCRIPTOR);
                    List<DkHomeBookInfo> result = this.getBookshelfBooks();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getRecommendBooks: {
                    data.enforceInterface(DESCRIPTOR);
                    List<DkHomeBookInfo> result = this.getRecommendBooks();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getPreloadBooks: {
                    data.enforceInterface(DESCRIPTOR);
                    List<DkHomeBookInfo> result = this.getPreloadBooks();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getSearchBooks: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    List<DkHomeBookInfo> result = this.getSearchBooks(key);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDkHome {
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
            public List<DkHomeBookInfo> getBookshelfBooks() throws RemoteException {
                // Both parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<DkHomeBookInfo> result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes transact block until the service has written its reply.
                    mRemote.transact(Stub.TRANSACTION_getBookshelfBooks, data, reply, 0);
                    // Rethrows on this side any exception the service recorded instead of the
                    // no-exception marker.
                    reply.readException();
                    // If the service wrote a null list, createTypedArrayList returns null rather
                    // than an empty list.
                    result = reply.createTypedArrayList(DkHomeBookInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List<DkHomeBookInfo> getRecommendBooks() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<DkHomeBookInfo> result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRecommendBooks, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(DkHomeBookInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List<DkHomeBookInfo> getPreloadBooks() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<DkHomeBookInfo> result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPreloadBooks, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(DkHomeBookInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List<DkHomeBookInfo> getSearchBooks(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<DkHomeBookInfo> result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The key follows the token, matching the order in which onTransact reads
                    // them.
                    data.writeString(key);
                    mRemote.transact(Stub.TRANSACTION_getSearchBooks, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(DkHomeBookInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION; client and service must agree on each
         * number, so renumbering breaks calls between builds that differ.
         */
        static final int TRANSACTION_getBookshelfBooks = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getRecommendBooks = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getPreloadBooks = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getSearchBooks = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }
}
