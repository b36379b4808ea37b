/*
 * Defines a Binder interface that moves Bundles between processes. A Stub subclass handles calls
 * on the receiving side, and a Proxy makes them on the calling side. Stub.asInterface returns the
 * local object when the binder lives in the same process, and otherwise wraps the binder in a
 * Proxy. The Proxy writes the interface token, a 1 or 0 presence flag and the Bundle into a
 * Parcel, then sends it with a transaction code. Stub.onTransact checks the token, rebuilds the
 * Bundle and calls transfer or transferAsync. Both sides must agree on the descriptor, the codes
 * and the order of values in the Parcel.
 */
package cn.dradaria.trafficcontrol.interfaces;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDataTransfer extends IInterface
{
  public void transfer(Bundle inBundle, Bundle outBundle)
    throws RemoteException;

  public void transferAsync(Bundle bundle)
    throws RemoteException;

  
  public static abstract class Stub extends Binder
    implements IDataTransfer
  {
    /**
     * Token written by the Proxy and checked by enforceInterface; both sides must use the same
     * string or the call is rejected.
     */
    private static final String DESCRIPTOR = "cn.dradaria.trafficcontrol.interfaces.IDataTransfer";
    /**
     * Transaction codes that onTransact switches on; the Proxy must send the same values.
     */
    static final int TRANSACTION_transfer = 1;
    static final int TRANSACTION_transferAsync = 2;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static IDataTransfer asInterface(IBinder binder)
    {
      IDataTransfer dataTransfer;
      if (binder == null)
        dataTransfer = null;
      else
      {
        IInterface localInterface = binder
          .queryLocalInterface(DESCRIPTOR);
        // A same-process binder returns the object itself, so calls skip Parcel marshalling
        // entirely.
        if ((localInterface != null) && ((localInterface instanceof IDataTransfer)))
          dataTransfer = (IDataTransfer)localInterface;
        else
          dataTransfer =  new Proxy(binder);
      }
      return dataTransfer;
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      Bundle inBundle = null;
      boolean handled;

      switch (code)
      {
      default:
        handled = super.onTransact(code, data, reply, flags);
        break;
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        handled = true;
        break;
      case TRANSACTION_transfer:
        data.enforceInterface(DESCRIPTOR);
        Bundle syncBundle;
        // A leading 0 means the caller passed a null Bundle, so the implementation receives null.
        if (data.readInt() != 0)
          syncBundle = Bundle.CREATOR.createFromParcel(data);
        else
          syncBundle = inBundle;
        // The reply Bundle is created here and filled by the implementation, then written back
        // after the no-exception marker.
        Bundle outBundle = new Bundle();
        transfer(syncBundle, outBundle);
        reply.writeNoException();
        if (outBundle != null)
        {
          reply.writeInt(1);
          outBundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else
        {
          reply.writeInt(0);
        }
        handled = true;
        break;
      case TRANSACTION_transferAsync:
        data.enforceInterface(DESCRIPTOR);
        if (data.readInt() != 0)
          inBundle = Bundle.CREATOR.createFromParcel(data);
        // No reply is written because the Proxy sends this code one-way.
        transferAsync(inBundle);
        handled = true;
      }

      return handled;
    }

    private static class Proxy
      implements IDataTransfer
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public void transfer(Bundle inBundle, Bundle outBundle)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          if (inBundle != null)
          {
            data.writeInt(1);
            inBundle.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.mRemote.transact(Stub.TRANSACTION_transfer, data, reply, 0);
          reply.readException();
          // The reply Bundle is copied into the caller's outBundle rather than returned, so
          // outBundle must be non-null.
          if (reply.readInt() != 0)
             outBundle.readFromParcel(reply);
        }
        finally
        {
          // Both Parcels are recycled even when transact or readException throws.
          reply.recycle();
          data.recycle();
        }
      }

      public void transferAsync(Bundle bundle)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          if (bundle != null)
          {
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // A one-way call returns without waiting and gets no reply, so exceptions thrown by the
          // remote implementation never reach this caller.
          this.mRemote.transact(Stub.TRANSACTION_transferAsync, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
