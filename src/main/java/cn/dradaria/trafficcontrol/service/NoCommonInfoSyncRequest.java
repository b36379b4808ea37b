/*
 * Sends its Bundle through the blocking IDataTransfer.transfer call and passes the Bundle filled
 * by the remote side to the callback's onSuccess. onStart is called before the send, and a
 * RemoteException is reported as onException(-1). With no callback set, the request is not sent.
 */
package cn.dradaria.trafficcontrol.service;

import android.os.Bundle;
import android.os.RemoteException;

import cn.dradaria.analytic.interfaces.RemoteDataCallback;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.trafficcontrol.interfaces.IDataTransfer;

public class NoCommonInfoSyncRequest extends ServiceRequest
{
  private static final String TAG = NoCommonInfoSyncRequest.class.getSimpleName();

  private Bundle mInBundle = null;

  public NoCommonInfoSyncRequest(Bundle inBundle, RemoteDataCallback callback)
  {
    super(callback);
    this.mInBundle = inBundle;
  }

  protected void processRequest(IDataTransfer transfer)
  {
    Bundle resultBundle = new Bundle();
    if (this.mCallback != null)
    {
      try
      {
        this.mCallback.onStart();
        // Blocks until the remote implementation returns; resultBundle is filled in place.
        transfer.transfer(this.mInBundle, resultBundle);
        NeoLog.i(TAG, "transfer");
        this.mCallback.onSuccess(resultBundle);
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
        NeoLog.e(TAG, "processRequest RemoteException");
        this.mCallback.onException(-1);
      }
    }
  }
}
