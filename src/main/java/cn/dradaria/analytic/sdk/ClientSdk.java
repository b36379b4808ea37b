/*
 * Lazily creates one process-wide client that wraps a ServiceRequestHandler bound to the
 * application context, and routes request Bundles to it. send picks a request class from the
 * bundle's "type" string. If the handler reports the service as dead, send calls the callback's
 * onException(-1) itself. The other methods forward connection state and flags to the same
 * handler.
 */
package cn.dradaria.analytic.sdk;

import android.content.Context;
import android.os.Bundle;

import cn.dradaria.analytic.interfaces.RemoteDataCallback;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.trafficcontrol.binder.ServiceRequestHandler;
import cn.dradaria.trafficcontrol.service.CommonInfoAsyncRequest;
import cn.dradaria.trafficcontrol.service.NoCommonInfoSyncRequest;
import cn.dradaria.trafficcontrol.service.ServiceRequest;

public class ClientSdk {
	private static final String TAG = ClientSdk.class.getSimpleName();
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile ClientSdk sInstance = null;
	private ServiceRequestHandler mServiceRequestHandler = null;
	private Context mContext = null;

	private ClientSdk(Context context){
		// Keeping only the application context stops the singleton from holding an Activity; only
		// the first caller's context is ever used.
		mContext = context.getApplicationContext();
		mServiceRequestHandler = new ServiceRequestHandler(mContext);
	}

	public static ClientSdk getInstance(Context context){
		if (sInstance == null){
			synchronized (ClientSdk.class){
				if (sInstance == null){
					sInstance = new ClientSdk(context);
				}
			}
		}
		return sInstance;
	}

	/**
	 * send data to remote service
	 */
	public void send(Bundle bundle,RemoteDataCallback callback){
		if(null == bundle)return;
		String bundleType = bundle.getString("type");
		NeoLog.i(TAG,"send data type:"+bundleType);
		ServiceRequest req = null;
		// These four types become NoCommonInfoSyncRequest, and any other type, including a missing
		// one, becomes CommonInfoAsyncRequest. For example, "fetchSystemTime" goes sync and
		// "event" goes async.
		if("appInfoData".equals(bundleType)
				|| "fetchReportStrategy".equals(bundleType)
				|| "fetchSystemTime".equals(bundleType)
				|| "fetchWhiteSheet".equals(bundleType)){
			req = new NoCommonInfoSyncRequest(bundle,callback);
		}else {
			req = new CommonInfoAsyncRequest(bundle,callback);
		}

		// A true result means the service is down; with a null callback that failure is only
		// swallowed, not reported.
		boolean isServiceDie = mServiceRequestHandler.sendRequest(req);
		if (isServiceDie && callback != null) {
			callback.onException(-1);
			NeoLog.e(TAG, "isServiceDie:"+isServiceDie+",callback:"+callback);
		}
	}

	public boolean isServiceAvailable(){
		return mServiceRequestHandler.isServiceAvailable();
	}

	public void reconnect(){
		NeoLog.i("reconnect with isServiceAvailable:"+isServiceAvailable());
		// Rebinding happens only when the service is unavailable, so repeated calls leave a live
		// connection alone.
		if(!isServiceAvailable()) {
			mServiceRequestHandler.reconnect();
		}
	}

	public void disconnect(Context context){
		mServiceRequestHandler.disconnect(context);
	}

	public void setIsSendPush(boolean isSendPush){
		mServiceRequestHandler.setIsSendPush(isSendPush);
	}

	public void setIsSystemUid(boolean isSystemUid){
		mServiceRequestHandler.setIsSystemUid(isSystemUid);
	}
}
