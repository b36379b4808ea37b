/*
 * Public entry point of the SDK. Either initialize overload fills the static NubiaConfig identity
 * fields, sets up ComponentAgent once per process, then fetches a white sheet and reports through
 * WhiteSheetCallback. The result flag is false when no qualifying remote app exists or when the
 * package is on the sheet. It is true when the fetch fails, returns nothing, or omits the package.
 * sendData forwards only non-empty lists to ComponentAgent.
 */
package cn.dradaria.analytic.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dradaria.analytic.interfaces.RemoteDataCallback;
import cn.dradaria.analytic.util.AppUtil;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.trafficcontrol.interfaces.WhiteSheetCallback;

import java.util.List;

public class NubiaAnalytic {

	public static final String NUBIA_APPID = "NUBIA_APPID";
	public static final String NUBIA_APPKEY = "NUBIA_APPKEY";
	public static final String NUBIA_CHANNEL = "NUBIA_CHANNEL";

	/**
	 * 数据即时存储，并发送给 SDK 后台
	 */
	public static final int UPLOAD_POLICY_REAL_TIME = -1;

	/**
	 * 定时存储，发送给 SDK 后台的时间间隔由外部设置
	 */
	public static final int UPLOAD_POLICY_TIME_INTERVAL = -2;

	/**
	 * App 启动进行发送
	 */
	public static final int UPLOAD_POLICY_APP_START = -3;

    private static final String TAG = "NubiaAnalytic";

    /**
     * Guards ComponentAgent.setParams, so repeated initialize calls only overwrite the config
     * values.
     */
    private static boolean sInitialized = false;

	/**
	 * 初始化 SDK，传入 Context，appId、appKey、channel 从 meta-data 读取
	 */
	public static void initialize(final Context context, WhiteSheetCallback callback) {
		if (context == null) {
			throw new IllegalArgumentException("initialize() context is null!");
		}
		Context appContext = context.getApplicationContext();
		NubiaConfig.sPackageName = appContext.getPackageName();
		String appid = null;
		String appKey = null;
		String channel = null;
        try {
            ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(NubiaConfig.sPackageName,
                    PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (null != bundle) {
				if(bundle.containsKey(NUBIA_APPID)) {
					// String.valueOf is used because Android parses numeric meta-data as Integer,
					// so a value of 123 becomes "123".
					appid = String.valueOf(bundle.get(NUBIA_APPID));
				}
				if(bundle.containsKey(NUBIA_APPKEY)) {
					appKey = String.valueOf(bundle.get(NUBIA_APPKEY));
				}
				if(bundle.containsKey(NUBIA_CHANNEL)) {
					channel = String.valueOf(bundle.get(NUBIA_CHANNEL));
				}
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves all three values null, so the check below throws.
            e.printStackTrace();
        }

		// The check comes after sPackageName has been written but before the other fields, so a
		// failed call changes only sPackageName.
		if(TextUtils.isEmpty(appid) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(channel)){
			throw new IllegalArgumentException("appID,appKey or channel is empty.");
		}

		NeoLog.i(TAG,"appID:"+appid+",appKey:"+appKey+",channel:"+channel);

		NubiaConfig.sAppId = appid;
		NubiaConfig.sAppKey = appKey;
		NubiaConfig.sChannel = channel;
		if(!sInitialized) {
			ComponentAgent.getInstance().setParams(appContext);
		}
		sInitialized = true;
		checkTrafficReport(appContext,NubiaConfig.sPackageName,callback,false);
	}

	/**
	 * 初始化 SDK，传入 Context,appId,appKey,channel
	 */
	public static void initialize(final Context context,String appid,String appKey,
								  String channel,WhiteSheetCallback callback,boolean isSystemUid){
		if (context == null) {
			throw new IllegalArgumentException("initialize() context is null!");
		}

		// Here validation comes before any assignment, so a failed call changes no config.
		if(TextUtils.isEmpty(appid) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(channel)){
			throw new IllegalArgumentException("appID,appKey or channel is empty.");
		}
		Context appContext = context.getApplicationContext();
		NubiaConfig.sPackageName = appContext.getPackageName();
		NubiaConfig.sAppId = appid;
		NubiaConfig.sAppKey = appKey;
		NubiaConfig.sChannel = channel;
		if(!sInitialized) {
			ComponentAgent.getInstance().setParams(appContext);
		}
		sInitialized = true;
		// Only this overload passes isSystemUid through; the meta-data overload always sends
		// false.
		checkTrafficReport(appContext,NubiaConfig.sPackageName,callback,isSystemUid);
	}

	/**
	 * 自定义上传的标准数据。需要手动上传的数据通过此接口上传。
	 * context： 上下文
	 * list： 上传的格式化数据列表
	 */
	public static void sendData(final Context context, List<String> list) {
		// Null or empty lists are dropped here, so ComponentAgent never receives them.
		if(list==null || list.size()==0) return;
		ComponentAgent.getInstance().sendData(context, list);
	}

	private static void checkTrafficReport(Context context,String packageName,WhiteSheetCallback callback,boolean isSystemUid){
		// These are the same two routes as in DataHandlerFactory, tested in the reverse order, and
		// either one is enough to fetch the sheet.
		if((AppUtil.isTrafficControlInstalled(context) && AppUtil.isNubiaRom(context)
				&& AppUtil.canTransferDataToTrafficControl(context))
				|| (AppUtil.isNeoPushInstalled(context)
				&& AppUtil.isNubiaRom(context)
				&& AppUtil.canTransferDataToPush(context))){
			ClientSdk.getInstance(context).setIsSystemUid(isSystemUid);
			fetchWhiteSheet(context,packageName,callback);
		}else{
			// callback is used without a null check here and in every sheet callback, so
			// initialize needs a non-null callback.
			callback.onResult(false,"");
		}
	}

	/**
	 * The package name is what is matched against the sheet.
	 */
	private static void fetchWhiteSheet(Context context,final String packageName,final WhiteSheetCallback callback)
	{
		NeoLog.i(TAG,"fetchWhiteSheet");
		ComponentAgent.getInstance().fetchWhiteSheet(context, new RemoteDataCallback() {
			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(Bundle bundle) {
				NeoLog.i(TAG,"fetchWhiteSheet onSuccess");
				// A null response is treated like a sheet that lacks the package: the result is
				// true with an empty id.
				if(bundle == null){
					callback.onResult(true,"");
					return;
				}
				List<String> whiteSheet = bundle.getStringArrayList("responseFetchWhiteSheet");
				String trafficUuid = bundle.getString("responseTrafficUUID");
				NeoLog.i(TAG,"trafficUUID :"+trafficUuid);
				if(whiteSheet != null  && whiteSheet.size() > 0)
				{
					for(int index = 0;index<whiteSheet.size();index++)
					{
						NeoLog.i(TAG,"whiteSheet :"+index+":key:"+whiteSheet.get(index));
						// The match is exact and case-sensitive. With sheet ["a.b","c.d"] and
						// package "c.d", it reports onResult(false, uuid) at index 1 and stops.
						if(packageName.equals(whiteSheet.get(index)))
						{
							callback.onResult(false,trafficUuid);
							return;
						}
					}

				}else
				{
					NeoLog.i(TAG,"whiteSheet null");
				}
				// Reached when the sheet is missing, empty or lacks the package; the uuid from the
				// response is still passed on.
				callback.onResult(true,trafficUuid);
			}

			@Override
			public void onException(int error) {
				// Failure yields true, as for a missing sheet, but with an empty id instead of the
				// response uuid.
				callback.onResult(true,"");
				NeoLog.i(TAG,"whitesheet error");
			}
		});
	}
}
