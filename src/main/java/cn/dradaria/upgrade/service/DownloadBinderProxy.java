/*
 * Declares six download-event callbacks that can be invoked across processes through Android
 * Binder. Stub is the receiving side: an implementation extends it, and onTransact checks the
 * interface token, reads each call's arguments and calls the matching method. Proxy is the calling
 * side: each method writes the token and arguments into a Parcel, transacts synchronously and
 * rethrows any exception reported in the reply. asInterface chooses between them, returning the
 * local object directly when the binder lives in the same process. Both sides must agree on the
 * descriptor, the transaction numbers and the argument order.
 */
package cn.dradaria.upgrade.service;

public interface DownloadBinderProxy extends android.os.IInterface {
    /**
     * Abstract because the six callbacks are left to subclasses. Each instance registers itself
     * under DESCRIPTOR so that asInterface can find it locally.
     */
    abstract class Stub extends android.os.Binder implements cn.dradaria.upgrade.service.DownloadBinderProxy {
        /**
         * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
         * so both ends must use the same text.
         */
        private static final java.lang.String DESCRIPTOR = "cn.dradaria.upgrade.service.DownloadBinderProxy";
        /**
         * Codes start at FIRST_CALL_TRANSACTION (1) and follow declaration order. For example,
         * onDownloadComplete is 1 + 4 = 5, and both ends must map each number to the same method.
         */
        static final int TRANSACTION_onStartDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onResumeDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onDownloadError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onDownloadPause = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onDownloadComplete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onDownloadProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);

        public Stub() {
            // Lets queryLocalInterface on this binder return this object, which is how asInterface
            // skips marshalling within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the object itself when the binder is a local
         * Stub, and otherwise a Proxy that marshals every call over the binder.
         */
        public static cn.dradaria.upgrade.service.DownloadBinderProxy asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof cn.dradaria.upgrade.service.DownloadBinderProxy))) {
                return ((cn.dradaria.upgrade.service.DownloadBinderProxy) iin);
            }
            return new cn.dradaria.upgrade.service.DownloadBinderProxy.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(
                int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // A query for the descriptor, answered without checking the token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onStartDownload: {
                    // Reads the token written by writeInterfaceToken; a mismatch throws before the
                    // callback runs.
                    data.enforceInterface(descriptor);
                    this.onStartDownload();
                    // Puts a success marker in the reply, which the caller's readException
                    // consumes.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onResumeDownload: {
                    data.enforceInterface(descriptor);
                    this.onResumeDownload();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDownloadError: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    // Arguments are read in the order Proxy wrote them after the token.
                    _arg0 = data.readInt();
                    this.onDownloadError(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDownloadPause: {
                    data.enforceInterface(descriptor);
                    this.onDownloadPause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDownloadComplete: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _arg1;
                    // Any nonzero int is true, matching the 1 or 0 that Proxy.onDownloadComplete
                    // writes.
                    _arg1 = (0 != data.readInt());
                    this.onDownloadComplete(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDownloadProgress: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onDownloadProgress(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Calling side, used when the binder belongs to another process; it keeps only the remote
         * binder.
         */
        private static class Proxy implements cn.dradaria.upgrade.service.DownloadBinderProxy {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder rather than the proxy, so handing this object on
                // passes the original binder along.
                return mRemote;
            }

            /**
             * Not part of the interface; it exposes the token this proxy writes.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onStartDownload() throws android.os.RemoteException {
                // Each call takes two pooled Parcels and recycles both in finally, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous, so the caller waits until the remote
                    // callback returns.
                    mRemote.transact(Stub.TRANSACTION_onStartDownload, _data, _reply, 0);
                    // Rethrows an exception the remote side recorded in the reply; a failed
                    // transport instead makes transact throw RemoteException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onResumeDownload() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onResumeDownload, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadError(int error) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The argument follows the token in the order onTransact reads it.
                    _data.writeInt(error);
                    mRemote.transact(Stub.TRANSACTION_onDownloadError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadPause() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onDownloadPause, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadComplete(java.lang.String filePath, boolean checkSum) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filePath);
                    // The boolean is sent as 1 or 0.
                    _data.writeInt(((checkSum) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_onDownloadComplete, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadProgress(int progress) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The progress value is passed through unchanged; this code puts no range on
                    // it.
                    _data.writeInt(progress);
                    mRemote.transact(Stub.TRANSACTION_onDownloadProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Called through Proxy, each callback can throw RemoteException when the binder call fails.
     */
    void onStartDownload() throws android.os.RemoteException;

    void onResumeDownload() throws android.os.RemoteException;

    void onDownloadError(int error) throws android.os.RemoteException;

    void onDownloadPause() throws android.os.RemoteException;

    /**
     * filePath may be null, since writeString and readString carry null across.
     */
    void onDownloadComplete(java.lang.String filePath, boolean checkSum) throws android.os.RemoteException;

    void onDownloadProgress(int progress) throws android.os.RemoteException;
}
