/*
 * Client of a bound service. It queues ServiceRequest runnables until an IDataTransfer binder
 * exists, then posts them, each carrying that interface, to a background HandlerThread.
 * sendRequest either posts at once or queues the request and starts a bind; onServiceConnected
 * links to death and drains the queue. Binder death or disconnection marks the service
 * unavailable, quits the thread and clears the queue. The next sendRequest then calls reconnect,
 * which rebuilds them before retrying. setIsSendPush and setIsSystemUid choose the target package
 * and the bind call, so they take effect on the next connect.
 */
package cn.dradaria.trafficcontrol.binder;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.trafficcontrol.interfaces.IDataTransfer;
import cn.dradaria.trafficcontrol.interfaces.IDisconnectListener;
import cn.dradaria.trafficcontrol.service.DisconnectTask;
import cn.dradaria.trafficcontrol.service.ServiceRequest;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 *binder client
 */
public class ServiceRequestHandler implements ServiceConnection, 
		 IBinder.DeathRecipient, IDisconnectListener{

	private static final String TAG = ServiceRequestHandler.class.getSimpleName();
	/**
	 * Non-null exactly while bound; isConnected tests only this field.
	 */
	private IDataTransfer mDataTransfer = null;
	/**
	 * Created together with the handler thread in initData and emptied by close.
	 */
	private BlockingQueue<ServiceRequest> mWaitingQueue;

	/**
	 * Created by initData and set to null by close, so it is null only between a close and the
	 * next initData.
	 */
	private Handler mRequestCacheHandler = null;
	private HandlerThread mRequestCacheHandlerThread = null;
	private Context mContext = null;
	private IBinder mBinder = null;
	/**
	 * Starts true; set to false on death or disconnection until reconnect or a new connection sets
	 * it back.
	 */
	private boolean mIsServiceAvailable = true;
	/**
	 * True while a bind is in flight, so further requests queue without starting a second bind.
	 */
	private boolean mIsConnecting = false;
	//diff for push
	private boolean mIsSendPush = false;
	//bind as user when running with the system uid
    private boolean mIsSystemUid = false;
	
	/**
	 * Keeps the application context, so the binding is not tied to the caller's lifetime.
	 */
	public ServiceRequestHandler(Context context){
		mContext = context.getApplicationContext();
		initData();	
        NeoLog.i(TAG,"getInstance() mIsServiceAvailable:"+mIsServiceAvailable+
        		",mIsConnecting:"+mIsConnecting);
	}
	/**
	 * send upload request to server
	 */
	public synchronized boolean sendRequest(ServiceRequest request){
		NeoLog.i(TAG, "mIsServiceAvailable: " + mIsServiceAvailable );
		// When unavailable, reconnect sets the flag back to true, so the recursive call takes this
		// first branch and recurses only once. The method returns false when the request was
		// posted or queued directly and true when a reconnect came first.
		if(mIsServiceAvailable){
			if(isConnected()){
				NeoLog.i(TAG,"service is connected,post request to handler");
				DisconnectTask.getInstance(this).trigger(mContext);
				// The request gets the interface before it is posted, so it runs on the handler
				// thread with a bound transfer object.
				request.setDataTransfer(mDataTransfer);
				mRequestCacheHandler.post(request);
			}else{
				NeoLog.i(TAG,"service is not connected,put request to mWaitingQueue");
				// The queue is an unbounded LinkedBlockingQueue, so offer always succeeds here.
				mWaitingQueue.offer(request);
				connect();
			}
			return false;
		}
		else{
			reconnect();
			sendRequest(request);
			return true;
		}
	}
	
	public void reconnect(){	
		// Acts only after death or disconnection; initData must rebuild the thread and queue
		// because close discarded the thread.
		if(!mIsServiceAvailable){
			NeoLog.i(TAG,"reconnect After Upgrad or crash");
			mIsServiceAvailable = true;
			mIsConnecting = false;
			initData();
		}
	}
	public boolean isServiceAvailable(){
		NeoLog.i(TAG,"getServiceAvailable:"+mIsServiceAvailable);
		return mIsServiceAvailable;
	}
	
	/**send all request which is in mWaitingQueue*/
	private void handleWaitingQueue(){
		// Drains until poll returns null, posting each request with the current interface; a
		// request polled while the handler is null is not posted.
		boolean isRunning = true;
		while(isRunning){
			ServiceRequest request;
			if ((request = mWaitingQueue.poll()) != null) {		
				NeoLog.i(TAG,"handleWaitingQueue");
				DisconnectTask.getInstance(this).trigger(mContext);
				request.setDataTransfer(mDataTransfer);
				if(mRequestCacheHandler != null){
					mRequestCacheHandler.post(request);
				}
			} else {
				NeoLog.i(TAG,"handleWaitingQueue have no ServiceRequest");
				isRunning = false;
			}
		}
	}
	/**
	 * bind to server
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void connect(){
		NeoLog.i(TAG,"connect mIsConnecting:"+mIsConnecting+",mDataTransfer:"+mDataTransfer);
		// Binds only when not connected and no bind is pending, so repeated sendRequest calls
		// during a bind do not start more binds.
		if(mDataTransfer == null && !mIsConnecting){
			NeoLog.i(TAG,"connect");
			mIsConnecting = true;
			Intent intent = new Intent();
			intent.setAction("cn.dradaria.trafficcontrol.service.TrafficControlService");
			// The action stays the same; push mode only switches the target package.
			String packageName = "cn.dradaria.trafficcontrol";
			if(mIsSendPush){
				packageName = "cn.dradaria.neopush";
				NeoLog.i(TAG, "send push");
			}
			intent.setPackage(packageName);
			if(!mIsSystemUid){
			    // A refused bind brings no callback, so the flag stays clear and the next request retries.
			    mIsConnecting = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
			}else{
            	// Under the system uid, bindServiceAsUser is looked up by reflection and called
            	// with the current user handle; any exception falls back to a plain bindService.
            	try {
            		 Method method =  
            				    ContextWrapper.class.getDeclaredMethod("bindServiceAsUser",
                                Intent.class,ServiceConnection.class,int.class,UserHandle.class);  

					mIsConnecting = (Boolean) method.invoke(mContext,intent,this,Context.BIND_AUTO_CREATE,android.os.Process.myUserHandle());

				} catch (Exception e) {
					e.printStackTrace();
					mIsConnecting = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	/**
	 * check if bind to service
	 */
	private boolean isConnected(){
		return mDataTransfer != null;
	}
	/**
	 * called when service died
	 */
	@Override
	public synchronized void binderDied() {
		mIsServiceAvailable = false;
		mDataTransfer = null;
		close();
		NeoLog.e(TAG,"client receive binderDied");
	}
	/**
	 * disconnect from trafficcontro service,cancel bind
	 * @param context
	 */
	@Override
	public synchronized void disconnect(Context context){
		NeoLog.i(TAG,"disconnect");
		// A null mDataTransfer means nothing is bound, so there is nothing to unlink or unbind.
		if(mDataTransfer != null){
			NeoLog.i(TAG,"disconnect unbindService");
			// Unlinking before unbinding keeps an intentional disconnect from later reporting
			// binderDied.
			mBinder.unlinkToDeath(this, 0);	
			context.getApplicationContext().unbindService(this);
			mDataTransfer = null;
		}
	}
	@Override
	public boolean isConnectionFree() {
		return mWaitingQueue.isEmpty();
	}
	/**
	 * called when connect to server is successful
	 */
	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		NeoLog.e(TAG,"onServiceConnected");
		// Recreates the thread and queue if a close discarded them before this connection arrived.
		initData();
		mBinder = binder;
		mDataTransfer = IDataTransfer.Stub.asInterface(binder);	
		mIsConnecting = false;
		mIsServiceAvailable = true;	
		try {
			// linkToDeath throws RemoteException when the binder is already dead; that path is
			// treated as a death, and the queue is not drained.
			binder.linkToDeath(this, 0);
			handleWaitingQueue();
		} catch (RemoteException e) {
			binderDied();
		}
	}
	
	/**
	 * Guarded by the thread being null, so the queue is recreated only together with the thread,
	 * and a second call does nothing.
	 */
	private void initData(){
		if(mRequestCacheHandlerThread == null){
			mWaitingQueue = new LinkedBlockingQueue<ServiceRequest>();
			mRequestCacheHandlerThread = new HandlerThread(
					"sdk-request-cache",Process.THREAD_PRIORITY_BACKGROUND);
			mRequestCacheHandlerThread.start();
			mRequestCacheHandler = new Handler(mRequestCacheHandlerThread.getLooper());
		}
	}
	/**
	 * called when disconnect from server
	 */
	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		mIsServiceAvailable = false;
		mDataTransfer = null;
		close();
		NeoLog.e(TAG,"onServiceDisconnected");
	}
	
	/**
	 * Removes posted requests that have not yet run, quits the looper and empties the waiting
	 * queue, so pending work is discarded rather than sent later.
	 */
	private void close(){
		if(mRequestCacheHandlerThread != null){
			mRequestCacheHandler.removeCallbacksAndMessages(null);
			mRequestCacheHandler = null;
			mRequestCacheHandlerThread.quit();
			mRequestCacheHandlerThread = null;
		}
		mWaitingQueue.clear();
		NeoLog.i(TAG,"close() mIsServiceAvailable:"+mIsServiceAvailable+
				",mIsConnecting:"+mIsConnecting);
	}
	/**
	 * for push
	 * @param isSendPush
	 */
	public void setIsSendPush(boolean isSendPush){
		mIsSendPush = isSendPush; 
	}
	
	/**
	 * When true, connect binds through bindServiceAsUser instead of bindService.
	 */
	public void setIsSystemUid(boolean isSystemUid){
		mIsSystemUid = isSystemUid;
	}
}
