/*
 * Routes push messages to the host app's own PushMessageReceiver subclass without sending a
 * broadcast. A message arrives in one of two ways. It can come as a started intent with the
 * RECEIVE_MESSAGE action, which runs on the IntentService worker thread. It can also come through
 * the bound binder, whose getMessage packs its arguments into the same kind of intent. Both paths
 * ask the package manager for broadcast receivers in this package that match the action, create
 * the first match by reflection and call its onReceive directly with the application context.
 */
package cn.dradaria.neopush.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.commons.Constant;
import cn.dradaria.neopush.service.aidl.IPushMessageHandler;

import java.util.Iterator;
import java.util.List;

public class PushMessageHandler extends IntentService {

	/**
	 * One binder object is handed to every client by onBind, and its calls run on binder threads
	 * rather than on the IntentService worker.
	 */
	ServiceStub mbinder = new ServiceStub();
	public PushMessageHandler() {
		super("PushMessageHandler");
	}

	@Override
	public IBinder onBind(Intent intent) {
		NeoLog.i("luzhi","PushMessageHandler onbind");
		return mbinder;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			NeoLog.i("luzhi", "PushMessageHandler onHandleIntent="+getPackageName());
			if (intent != null
					&& "cn.dradaria.neopush.RECEIVE_MESSAGE".equals(intent.getAction())) {
				// The new intent is limited to this package, so only this app's receivers can
				// resolve. Above API 19 the extras are attached before the query; at API 19 and
				// below they are attached only after a receiver is found. For example, on API 19
				// the query runs with the bare action, while on API 21 it carries every extra.
				Intent it = new Intent("cn.dradaria.neopush.RECEIVE_MESSAGE");
				it.setPackage(getPackageName());
				if (android.os.Build.VERSION.SDK_INT > 19) {
					it.putExtras(intent);
				}
				ActivityInfo activityInfo = null;
				List<ResolveInfo> resolves = getPackageManager()
						.queryBroadcastReceivers(it, PackageManager.GET_INTENT_FILTERS);
				if (resolves != null) {
					// Keeps the first resolved receiver whose package equals this one.
					// activityInfo is reset to null after each non-match, so it stays null when
					// nothing matches or the list is empty.
					for (Iterator<ResolveInfo> iterator = resolves.iterator(); iterator
							.hasNext();) {
						ResolveInfo resolveInfo = iterator.next();
						activityInfo = resolveInfo.activityInfo;
						if (activityInfo != null) {
							if (activityInfo.packageName
									.equals(getPackageName())) {
								NeoLog.i("PushMessageHandler hasActivityInfo");
								break;
							}
						}
						activityInfo = null;
					}
				}
				if (activityInfo != null) {
					// The receiver class needs a public no-argument constructor. A class that does
					// not extend PushMessageReceiver throws ClassCastException, which the catch
					// below logs and drops.
					Class cls = Class.forName(activityInfo.name);
					PushMessageReceiver receiver = (PushMessageReceiver) cls
							.newInstance();
					if (android.os.Build.VERSION.SDK_INT <= 19) {
						it.putExtras(intent);
					}
					// The receiver is called directly on this worker thread instead of getting a
					// broadcast, so its context argument is the application context.
					receiver.onReceive(getApplicationContext(), it);
				}
			}
		} catch (Exception e) {
			// Any failure, whether reflective or inside onReceive, is logged by its message only,
			// and the intent is not retried.
			NeoLog.i("PushMessageHandler onHandleIntent="+e.getMessage());
		}

	}
	
	private class ServiceStub extends IPushMessageHandler.Stub{

		@Override
		public int getSdkVersion() throws RemoteException {
			return Constant.SDK_VERSION;
		}

		@Override
		public void getMessage(long msgId,int msgType,int msgSubType, String packageName,
				int resultCode, String topics, String reason) throws RemoteException {
			// Packs the call arguments into extras under fixed keys (message_id, message_type,
			// message_sub_type, package_name, result_code, topics, reason). The receiver therefore
			// sees the same intent shape as on the started-intent path.
			Intent intent = new Intent();
			intent.setAction("cn.dradaria.neopush.RECEIVE_MESSAGE");
			Bundle bundle = new Bundle();
			bundle.putLong("message_id", msgId);
			bundle.putInt("message_type", msgType);
			bundle.putInt("message_sub_type", msgSubType);
			bundle.putString("package_name", packageName);
			bundle.putInt("result_code", resultCode);
			bundle.putString("topics", topics);
			bundle.putString("reason", reason);
			intent.putExtras(bundle);
			// Uses the same lookup and dispatch as onHandleIntent, but runs on the calling binder
			// thread and returns only after the receiver's onReceive returns. Failures print a
			// stack trace instead of going to the log.
			try {
				NeoLog.i("PushMessageHandler onHandleIntent="+getPackageName());
				if (intent != null
						&& "cn.dradaria.neopush.RECEIVE_MESSAGE".equals(intent.getAction())) {
					Intent it = new Intent("cn.dradaria.neopush.RECEIVE_MESSAGE");
					it.setPackage(getPackageName());
					if (android.os.Build.VERSION.SDK_INT > 19) {
						it.putExtras(intent);
					}
					ActivityInfo activityInfo = null;
					List<ResolveInfo> resolves = getPackageManager()
							.queryBroadcastReceivers(it, PackageManager.GET_INTENT_FILTERS);
					if (resolves != null) {
						for (Iterator<ResolveInfo> iterator = resolves.iterator(); iterator
								.hasNext();) {
							ResolveInfo resolveInfo = iterator.next();
							NeoLog.i("resolve info "+resolveInfo.resolvePackageName  + " ");
							activityInfo = resolveInfo.activityInfo;
							if (activityInfo != null) {
								if (activityInfo.packageName
										.equals(getPackageName())) {
									NeoLog.i("PushMessageHandler hasActivityInfo");
									break;
								}
							}
							activityInfo = null;
						}
					}
					if (activityInfo != null) {
						Class cls = Class.forName(activityInfo.name);
						PushMessageReceiver receiver = (PushMessageReceiver) cls
								.newInstance();
						if (android.os.Build.VERSION.SDK_INT <= 19) {
							it.putExtras(intent);
						}
						receiver.onReceive(getApplicationContext(), it);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
		
	}

}
