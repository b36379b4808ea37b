/*
 * Schedules a delayed disconnect from a remote service on one shared background thread.
 * getInstance builds the single instance on first use with double-checked locking, and it keeps
 * the listener from that first call. Each trigger clears any pending task and posts a new one. The
 * disconnect therefore runs only after Consts.sUnBindServiceTimeout passes with no further
 * trigger, and then only if the listener reports the connection as free.
 */
package cn.dradaria.trafficcontrol.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import cn.dradaria.analytic.util.Consts;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.trafficcontrol.interfaces.IDisconnectListener;

public class DisconnectTask
{
  private static final String TAG = DisconnectTask.class.getSimpleName();
  /**
   * Marked volatile so that the unsynchronized read in getInstance sees a fully built instance.
   */
  private static volatile DisconnectTask sInstance = null;
  private IDisconnectListener mListener = null;
  private Handler mDisconnectTaskHandler = null;
  private HandlerThread mDisconnectTaskHandlerThread = null;

  private DisconnectTask(IDisconnectListener listener)
  {
    this.mListener = listener;
    // The background priority keeps unbind work off foreground scheduling.
    this.mDisconnectTaskHandlerThread = new HandlerThread("unbind-remote-service-handler", Process.THREAD_PRIORITY_BACKGROUND);
    this.mDisconnectTaskHandlerThread.start();
    this.mDisconnectTaskHandler = new Handler(this.mDisconnectTaskHandlerThread.getLooper());
  }

  public static DisconnectTask getInstance(IDisconnectListener listener)
  {
    if (sInstance == null)
      synchronized (DisconnectTask.class)
      {
        if (sInstance == null)
          sInstance = new DisconnectTask(listener);
      }
    return sInstance;
  }

  public void trigger(final Context context)
  {
    // Clearing first makes repeated triggers restart the timer instead of stacking disconnects.
    this.mDisconnectTaskHandler.removeCallbacksAndMessages(null);
    this.mDisconnectTaskHandler.postDelayed(new Runnable()
    {
      public void run()
      {
        if ((DisconnectTask.this.mListener != null) && (DisconnectTask.this.mListener.isConnectionFree()))
        {
          NeoLog.e(DisconnectTask.TAG, "unbind to remote service for too long not send data");
          DisconnectTask.this.mListener.disconnect(context);
        }
      }
    }
    , Consts.sUnBindServiceTimeout);
  }
}
