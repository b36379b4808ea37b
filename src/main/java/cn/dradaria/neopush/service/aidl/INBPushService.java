/*
 * Binder plumbing for two calls that each take a package name and return a Bundle or null. A
 * caller gets an INBPushService from asInterface; across processes that is a Proxy, which writes
 * the interface token and arguments into a Parcel and transacts. The service's Stub subclass reads
 * them back in onTransact, runs the method and writes the result. Both sides must keep the same
 * descriptor, transaction codes and argument order.
 */
package cn.dradaria.neopush.service.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder contract of NeoPushService: the app fetches its stored messages. Each call returns a
 * Bundle, or null when there is nothing for the package.
 */
public interface INBPushService extends IInterface {

    Bundle getPassthroughMessageList(String pkgName) throws RemoteException;

    Bundle getClickedMessage(long msgId, String pkgName) throws RemoteException;

    public static abstract class Stub extends Binder implements INBPushService {
        private static final String DESCRIPTOR = "cn.dradaria.neopush.service.aidl.INBPushService";
        /**
         * These codes are what selects the method on the receiving side, so caller and service
         * must use the same numbering.
         */
        static final int TRANSACTION_getPassthroughMessageList = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getClickedMessage = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Attaching this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly within the same process, with no parcels involved.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself when the binder lives in this process, else a Proxy.
         */
        public static INBPushService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof INBPushService) {
                return (INBPushService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle result;
            switch (code) {
                // Answers the framework's descriptor query without any interface token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getPassthroughMessageList:
                    // Fails the call unless the caller first wrote this same descriptor with
                    // writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    result = getPassthroughMessageList(data.readString());
                    break;
                case TRANSACTION_getClickedMessage:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the Proxy's write order: the long message id before the package
                    // name.
                    long msgId = data.readLong();
                    result = getClickedMessage(msgId, data.readString());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // Written only after the method returns, so the reply always holds the no-exception
            // header first and then the presence marker.
            reply.writeNoException();
            writeBundle(reply, result);
            return true;
        }

        private static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle != null) {
                // The 1 or 0 marker lets a null result cross the binder; Proxy.call reads it with
                // readInt before deciding whether a Bundle follows.
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                parcel.writeInt(0);
            }
        }

        private static class Proxy implements INBPushService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle getPassthroughMessageList(String pkgName) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(pkgName);
                return call(TRANSACTION_getPassthroughMessageList, data);
            }

            @Override
            public Bundle getClickedMessage(long msgId, String pkgName) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeLong(msgId);
                data.writeString(pkgName);
                return call(TRANSACTION_getClickedMessage, data);
            }

            private Bundle call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the other side recorded in the reply, so remote
                    // failures surface here before any result is read.
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Both parcels go back to the pool here, so data must not be used after call
                    // returns.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
