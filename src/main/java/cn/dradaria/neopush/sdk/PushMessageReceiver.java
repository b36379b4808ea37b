/*
 * Base receiver that host apps extend to get push callbacks. Its final onReceive accepts only
 * RECEIVE_MESSAGE intents. It wraps itself and the intent into a MessageHandleJob, queues the job
 * with MessageHandleService and starts that service. The other callbacks are empty defaults for a
 * subclass to override.
 */
package cn.dradaria.neopush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dradaria.analytic.util.NeoLog;

import java.util.List;

public class PushMessageReceiver extends BroadcastReceiver {

	/**
	 * Holds the context of the latest onReceive call. It is null until the first call and is
	 * replaced by each later one.
	 */
	Context context;

	@Override
	public final void onReceive(Context context, Intent intent) {
		this.context = context;
		try {
			NeoLog.i("zpy","PushMessageReceiver onReceive="+context.getPackageName());
			if (intent != null
					&& "cn.dradaria.neopush.RECEIVE_MESSAGE".equals(intent.getAction())) {
				NeoLog.i("zpy","PushMessageReceiver onReceive="+intent.getAction());
				MessageHandleService.MessageHandleJob job =
						new MessageHandleService.MessageHandleJob(this,intent);
				// The job is queued before startService. If the service is already running,
				// starting it again only delivers another start request.
				MessageHandleService.addJob(job);
				context.startService(new Intent(context, MessageHandleService.class));
			}
		} catch (Exception e) {
			NeoLog.i("PushMessageReceiver onReceive="+e.getMessage());
		}
	}

	/**
	 * 传递消息
	 * 
	 * @param msg
	 *            List&lt;NeoPushMessage&gt;
	 */
	public void onReceivePassThroughMessage(List<NeoPushMessage> msg) {
	}

	/**
	 * 通知消息被点击
	 * 
	 * @param msg
	 *            NeoPushMessage
	 */
	public void onNotificationMessageClick(NeoPushMessage msg) {
	}

	/**
	 * 注册回调
	 * 
	 * @param cmdMessage
	 *            NeoPushCommandMessage
	 */
	public void onReceiveRegisterResult(NeoPushCommandMessage cmdMessage) {
	}

	/**
	 * 命令回调
	 * 
	 * @param cmdMessage
	 *            NeoPushCommandMessage
	 */
	public void onCommandResult(NeoPushCommandMessage cmdMessage) {
	}

	public void onReceiveTopicsResult(List<String> topics) {}

	public final void doNubiaCode(Context context){
	}

	/**
	 * Returns null if called before any onReceive.
	 */
	public final Context getContext(){
		return this.context;
	}
}
