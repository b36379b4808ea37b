/*
 * Push receiver that mostly logs each callback and then defers to the base PushMessageReceiver.
 * Pass-through messages are different: after the base class runs, the content of each non-empty
 * message goes to ControllerMessageHandler with the application context. The other callbacks only
 * add logging around the inherited behaviour.
 */
package cn.dradaria.neopush;

import android.text.TextUtils;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.sdk.NeoPushCommandMessage;
import cn.dradaria.neopush.sdk.NeoPushMessage;
import cn.dradaria.neopush.sdk.PushMessageReceiver;

import java.util.List;

public class ControllerMessageReceiver extends PushMessageReceiver{
	
	public ControllerMessageReceiver() {
		super();
	}

	/**
	 * 接收透传消息
	 * */
	public void onReceivePassThroughMessage(List<NeoPushMessage> messages)
	{
		
		NeoLog.i("ControllerMessageReceiver onReceivePassThroughMessage");
		// The base handling runs first, so the messages are processed by the base class before any
		// are forwarded.
		super.onReceivePassThroughMessage(messages);
		if (messages != null && messages.size()>0) {
			NeoLog.i("ControllerMessageReceiver onReceivePassThroughMessage size="+messages.size());
			for (NeoPushMessage msg : messages) {
				String data = msg.getContent();
				// Messages with null or empty content are skipped; each remaining one starts its
				// own worker thread in the handler.
				if (!TextUtils.isEmpty(data)) {
				    NeoLog.i("ControllerMessageReceiver onReceivePassThroughMessage content="+data);
					// getContext stays null unless PushApplication ran its main-process setup, so
					// the task may receive a null context here.
					ControllerMessageHandler.handlePassthroughMessage(data,PushApplication.getContext());
				}
			}
		}
	}

	/**
	 * 处理 notification 用户点击事件
	 * **/
	public void onNotificationMessageClick(NeoPushMessage message) {
		NeoLog.i("ControllerMessageReceiver onNotificationMessageClick");
		if (message!=null) {
			// The message is only logged when non-null, but super is called either way, so the
			// base class also sees null.
			NeoLog.i("ControllerMessageReceiver onNotificationMessageClick="+message.toString());
		}
		super.onNotificationMessageClick(message);
	}

	/**
	 * 接收注册消息
	 * **/
	public void onReceiveRegisterResult(
			NeoPushCommandMessage commandMessage) {
		NeoLog.i("ControllerMessageReceiver onReceiveRegisterResult");
		if (commandMessage!=null) {
			NeoLog.i("ControllerMessageReceiver onReceiveRegisterResult="+commandMessage.toString());
		}
		// The base class runs after logging, so any base-side effects follow the log entries.
		super.onReceiveRegisterResult(commandMessage);
	}

	public void onCommandResult(NeoPushCommandMessage message) {
		NeoLog.i("ControllerMessageReceiver onCommandResult");
		if (message!=null) {
			NeoLog.i("ControllerMessageReceiver onCommandResult="+message.toString());
		}
		super.onCommandResult(message);
	}

	public void onReceiveTopicsResult(List<String> list) {

		// Pure delegation, with no logging added.
		super.onReceiveTopicsResult(list);
	}

}
