/*
 * Chooses the data handler from what is installed. It returns a BinderDataHandler when the
 * push-app checks pass, or else when the traffic-control checks pass, and sets the shared
 * ClientSdk's send-to-push flag to match. When neither holds it returns null, so callers must test
 * the result.
 */
package cn.dradaria.analytic.sdk;

import android.content.Context;

import cn.dradaria.analytic.interfaces.IDataHandler;
import cn.dradaria.analytic.util.AppUtil;
import cn.dradaria.analytic.util.NeoLog;

public class DataHandlerFactory {
	private static final String TAG = DataHandlerFactory.class.getSimpleName();
	
	public static IDataHandler getDataHandler(Context context){
		long startTime = System.currentTimeMillis();
		IDataHandler dataHandler = null;
		// The push route is tested first, so when both apps qualify, data goes to push.
		if(AppUtil.isNeoPushInstalled(context) && AppUtil.isNubiaRom(context)
				&& AppUtil.canTransferDataToPush(context)){
			NeoLog.iSdk(TAG, "send push:" + (System.currentTimeMillis() - startTime));
			ClientSdk.getInstance(context).setIsSendPush(true);
			dataHandler = new BinderDataHandler();
		}else if(AppUtil.isTrafficControlInstalled(context) && AppUtil.isNubiaRom(context)
				&& (AppUtil.canTransferDataToTrafficControl(context))){
			NeoLog.iSdk(TAG, "Use BinderDataHandler COST time:" + (System.currentTimeMillis() - startTime));
			ClientSdk.getInstance(context).setIsSendPush(false);
			dataHandler =new BinderDataHandler();
		}else {
			NeoLog.iSdk(TAG, "Use SdkDataHandler COST time:" + (System.currentTimeMillis() - startTime));

		}
		return dataHandler;
	}
}
