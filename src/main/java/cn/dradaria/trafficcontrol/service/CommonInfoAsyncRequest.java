/*
 * Sends its Bundle one-way through IDataTransfer.transferAsync and reports to the callback around
 * the call. onSuccess receives an empty Bundle as soon as the send returns, since a one-way call
 * brings back no data. A RemoteException from the send is reported as onException(-1).
 */
package cn.dradaria.trafficcontrol.service;

import android.os.Bundle;
import android.os.RemoteException;

import cn.dradaria.analytic.interfaces.RemoteDataCallback;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.trafficcontrol.interfaces.IDataTransfer;

public class CommonInfoAsyncRequest extends ServiceRequest
{
  private static final String TAG = CommonInfoAsyncRequest.class.getSimpleName();

  private Bundle mInBundle = null;

  public CommonInfoAsyncRequest(Bundle inBundle, RemoteDataCallback callback)
  {
    super(callback);
    this.mInBundle = inBundle;
  }

  protected void processRequest(IDataTransfer transfer)
  {
    Bundle resultBundle = new Bundle();
    // With no callback set, nothing is sent.
    if (this.mCallback != null)
    {
      try
      {
        this.mCallback.onStart();
        transfer.transferAsync(this.mInBundle);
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
