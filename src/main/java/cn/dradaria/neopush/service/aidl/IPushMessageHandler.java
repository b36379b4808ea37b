/*
 * Binder plumbing for two calls the push service makes into an app: one returns an int version,
 * and the other passes a message result in seven arguments with no return value. asInterface hands
 * out the local Stub in the same process or a Proxy otherwise. The Proxy writes the token and
 * arguments and waits for the reply, and the Stub's onTransact reads them back in the same order
 * and calls the app's implementation.
 */
package cn.dradaria.neopush.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of an app's PushMessageHandler: the push service asks for the SDK version and
 * hands over message and command results.
 */
public interface IPushMessageHandler extends IInterface {

    int getSdkVersion() throws RemoteException;

    void getMessage(long msgId, int msgType, int msgSubType, String packageName, int resultCode, String topics,
            String reason) throws RemoteException;

    public static abstract class Stub extends Binder implements IPushMessageHandler {
        private static final String DESCRIPTOR = "cn.dradaria.neopush.service.aidl.IPushMessageHandler";
        static final int TRANSACTION_getSdkVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getMessage = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Needed so asInterface finds this object through queryLocalInterface within the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself when the binder lives in this process, else a Proxy.
         */
        public static IPushMessageHandler asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPushMessageHandler) {
                return (IPushMessageHandler) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getSdkVersion:
                    // Rejects a transaction whose interface token is not this DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    int version = getSdkVersion();
                    reply.writeNoException();
                    // The version follows the no-exception header, the order in which Proxy reads
                    // them.
                    reply.writeInt(version);
                    return true;
                case TRANSACTION_getMessage:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so these reads run in the Proxy's
                    // write order: long id, type, subtype, package, result code, topics, reason.
                    // Moving one argument on either side shifts every later value into the wrong
                    // parameter.
                    getMessage(data.readLong(), data.readInt(), data.readInt(), data.readString(), data.readInt(),
                            data.readString(), data.readString());
                    // The reply holds only the header, which lets the caller's readException
                    // confirm the call finished.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPushMessageHandler {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getSdkVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking call that waits for the app's reply.
                    mRemote.transact(TRANSACTION_getSdkVersion, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getMessage(long msgId, int msgType, int msgSubType, String packageName, int resultCode,
                    String topics, String reason) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(msgId);
                    data.writeInt(msgType);
                    data.writeInt(msgSubType);
                    data.writeString(packageName);
                    data.writeInt(resultCode);
                    data.writeString(topics);
                    data.writeString(reason);
                    // Also blocking, so the push service waits until getMessage returns in the
                    // app.
                    mRemote.transact(TRANSACTION_getMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
