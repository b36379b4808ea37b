/*
 * Application entry point that first decides which process it is running in. In the main process
 * it stores the context and resources in static fields, installs a crash handler and records an
 * app-start event. A background thread also reports device info when it has changed. In any other
 * process of the app, release builds only install a handler that kills the process.
 * getNewConfiguration reads the static context and asks the server for configuration at most once
 * per throttling window, and ConfigurationListener stores the fetch time.
 */
package cn.dradaria.neopush;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Process;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.configuration.Configuration;
import cn.dradaria.neopush.protocol.http.HttpUtils;
import cn.dradaria.neopush.protocol.model.BeatHeartConfig;
import cn.dradaria.neopush.service.NeoPushService;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class PushApplication extends Application {
	/**
	 * Passed to AppUtil.saveCrashInfo when a crash is saved.
	 */
	Properties mCrashInfo = new Properties();
	/**
	 * Set only in the main process, so in other processes it stays null and every static helper
	 * that checks it does nothing.
	 */
	static Context mContext = null;
	private static Resources mRes = null;
	/**
	 * This flag is separate from AppUtil.isCanUpload, which is what the crash handler checks; it
	 * is only read and written through the two accessors below.
	 */
	private static boolean isCanUpload = false;

	@Override
	public void onCreate() {
		super.onCreate();


		// shouldInitTraffic is true for any process whose name differs from the package name, so
		// the main process takes this branch.
		if (!shouldInitTraffic()) {// 主进程
			mContext = this;
			mRes = mContext.getResources();
			setUncaughtExceptionHandler();

			trackAppStart(mContext);
			new Thread(new Runnable() {
				@Override
				public void run() {

					// The device check runs off the main thread. Info is saved only after the
					// change event is tracked, so a crash between the two steps leads to a new
					// report on the next start.
					if (AppUtil.isDeviceChange(mContext)) {

						trackDeviceChange(mContext);
						AppUtil.saveDeviceInfo(mContext);
					}
				}
			}).start();
			NeoLog.i("jdoe", "application onCreate");
		} else {// 多意出来的进程 traffic control process
			if (BuildConfig.isDebug()) {
				BuildConfig.Builder config = BuildConfig.CONFIG;
				if (config == BuildConfig.Builder.TEST_DEV || config == BuildConfig.Builder.TEST_INTERGRATION) {
				}
			} else {
				// In release builds a crash in a secondary process only logs and kills it, without
				// stopping the service or saving a crash log.
				Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						NeoLog.e("asmith", "traffic control crash");
						Process.killProcess(Process.myPid());
						System.exit(10);
					}
				});
			}

		}
	}

	public boolean shouldInitTraffic() {
		boolean initTraffic = false;
		try {
			ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
			List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
			String packageName = this.getPackageName();
			int myPid = Process.myPid();
			if (processInfos != null && processInfos.size() > 0) {
				for (ActivityManager.RunningAppProcessInfo info : processInfos) {
					// Only this process's own entry is compared. A lookup failure or an empty list
					// falls through to false, and the process is treated as the main one.
					if (info.pid == myPid && !packageName.equals(info.processName)) {
						initTraffic = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			initTraffic = false;
		}
		return initTraffic;
	}

	private void setUncaughtExceptionHandler() {
		if (!BuildConfig.isDebug()) {
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, final Throwable ex) {
					NeoLog.i("setUncaughtExceptionHandler ");
					try {
						// 停止服务
						Intent serviceIntent = new Intent(PushApplication.this, NeoPushService.class);
						stopService(serviceIntent);
						// The crash is only written to disk when AppUtil allows uploads; the
						// service is stopped either way.
						if (AppUtil.isCanUpload(mContext)) {
							final String error = AppUtil.getErrorinfo(ex);
							new Thread() {
								@Override
								public void run() {
									super.run();
									try {
										AppUtil.saveCrashInfo(getApplicationContext(), error, mCrashInfo);

										// 只存储最新的5
										final String[] allcrashLogs = AppUtil.getCrashLogs(mContext);
										// Keeping five means deleting the first length minus 5
										// names in array order; for 8 logs, indices 0 to 2 are
										// removed. Whether those are the oldest depends on the
										// order getCrashLogs returns.
										if (allcrashLogs != null && allcrashLogs.length > 5) {
											for (int i = 0; i < allcrashLogs.length - 5; i++) {
												String filename = allcrashLogs[i];
												NeoLog.i("asmith", "delete crash log " + filename);
												File crashlog = new File(getFilesDir(), filename);
												crashlog.delete();
											}
										}
									} catch (Exception e) {
										if (e != null) {
											e.printStackTrace();
										}
									}
								}
							}.start();
						}

						// The two-second sleep gives the save thread time to finish before the
						// kill below ends the process.
						Thread.sleep(2000);
					} catch (Exception e) {
						NeoLog.i("setUncaughtExceptionHandler =" + e.getMessage());
						e.printStackTrace();
					}

					Process.killProcess(Process.myPid());
					System.exit(10);
				}
			});
		}

	}

	public static Context getContext() {
		return mContext;
	}

	public static Resources getResource() {
		return mRes;
	}

	public static boolean isCanUploadError() {
		return PushApplication.isCanUpload;
	}

	public static void setCanUploadError(boolean isCanUpload) {
		PushApplication.isCanUpload = isCanUpload;
	}

	public static void getNewConfiguration() {
		if (mContext != null) {
			final SharedPreferences sp = mContext.getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
			long lastConfigurationTime = sp.getLong("last_configuration_get_time", 0);
			NeoLog.i("jdoejdoe", "getNewConfiguration lastConfigurationTime=" + lastConfigurationTime);

			// 距上次获取不足7天，且心跳开启或不足1天时不请求
			if (System.currentTimeMillis() - lastConfigurationTime < 604800000L
					&& (BeatHeartConfig.getInstance().isBeatHeartOn()
							|| System.currentTimeMillis() - lastConfigurationTime < 86400000L)) {
				return;
			}

			Configuration configuration = Configuration.getInstance();
			NeoLog.i("jdoejdoe", "getNewConfiguration");

			String type = "1";
			String configurationVersion = configuration.getVersion();
			String deviceId = "";
			// A device id is computed only when none has been saved; otherwise the saved one is
			// reused, so the request carries a stable id.
			if (!AppUtil.isHasDeviceID(mContext)) {
				deviceId = AppUtil.getDeviceId(mContext);
			} else {
				deviceId = AppUtil.getHasSavedDeviceID(mContext);
			}
			String deviceManufature = AppUtil.getDeviceManufature();
			String deviceModel = AppUtil.getDeviceModel();
			String imei = AppUtil.getImei(mContext);
			String uiVersion = AppUtil.getUiVersion();
			String versionName = "";
			try {
				// The version name stays empty unless the AppUtil check passes, and it also stays
				// empty if the package lookup fails.
				if (AppUtil.shouldUseNubiaPush(mContext)) {
					versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				}
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

			String deviceInternal = AppUtil.getDeviceInternal();
			NeoLog.i("asmith", "系统版本号 " + deviceInternal);
			// The request runs asynchronously; the result comes back in ConfigurationListener,
			// which also records the fetch time.
			HttpUtils.requestConfiguration(type, configurationVersion, deviceId, deviceManufature, deviceModel, imei, uiVersion,
					deviceInternal, versionName, new ConfigurationListener(sp));
		}
	}

	private void trackAppStart(Context context) {
		if (context != null) {
			Bundle bundle = new Bundle();
			bundle.putString("relate_id", AppUtil.getSolidDeviceID(context));
			bundle.putString("app_package", context.getPackageName());
			// The version is a fixed number rather than one read from the package.
			bundle.putInt("app_version", 162);
			AppUtil.trackAppEvent(context, "push_app_start", "count", "1", bundle);
		}
	}

	private void trackDeviceChange(Context context) {
		if (context != null) {

			Bundle bundle = new Bundle();
			// Unlike trackAppStart, this uses getDeviceId instead of getSolidDeviceID for
			// relate_id.
			bundle.putString("relate_id", AppUtil.getDeviceId(context));
			bundle.putString("device_info_device_brand", AppUtil.getDeviceManufature());
			bundle.putString("device_info_imei", AppUtil.getImei(getApplicationContext()));
			bundle.putString("device_info_model", AppUtil.getDeviceModel());
			bundle.putString("device_info_os_version", AppUtil.getAndroidVersion());
			bundle.putString("device_info_software", AppUtil.getDeviceInternal());
			bundle.putString("device_info_ui_version", AppUtil.getUiVersion());
			AppUtil.trackAppEvent(context, "push_device_info", "count", "1", bundle);
		}
	}

}
