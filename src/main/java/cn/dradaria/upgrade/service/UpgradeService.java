/*
 * Downloads an app update, either a full APK or a binary patch, checks its MD5, merges a patch
 * with the installed APK when needed, and hands the result on for installation. onCreate starts a
 * worker thread whose Looper hosts ServiceHandler, and onStartCommand waits for that handler
 * before posting MSG_CHECK_INSTALL. That message either installs a file already on disk or starts
 * HttpDownloadManager with DownloadCallback, which relays events to the remote
 * DownloadBinderProxy. Completion is routed back to the worker thread for verification, while
 * notification building and progress run on the main thread through UIHandler. The service stops
 * itself two seconds after an install or a verification, and at once on pause or on certain error
 * codes.
 */
package cn.dradaria.upgrade.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import cn.dradaria.upgrade.api.NubiaUpdateConfiguration;
import cn.dradaria.upgrade.constants.HttpConstants;
import cn.dradaria.upgrade.http.DownloadRequest;
import cn.dradaria.upgrade.http.HttpDownloadManager;
import cn.dradaria.upgrade.http.IDownLoadListener;
import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.MD5Util;
import cn.dradaria.upgrade.util.Ulog;

import com.zupgrade.sdk.util.Bsdiff;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

/**
 * Implements Runnable only so that run() can host the worker Looper that ServiceHandler uses;
 * onCreate starts it on a thread named "DownAndInstall".
 */
public class UpgradeService extends Service implements Runnable {
	public static final String TAG = "UpgradeService";

	/**
	 * 开始下载的命令
	 */
	public final static int CMD_UPDATE = 3;
	/**
	 * 进行安装的命令
	 */
	public final static int CMD_INSTALL = 2;
	/**
	 * 暂停下载的命令 *
	 */
	public final static int CMD_PAUSE = 1;

	/**
	 * 当前状态 *
	 */
	public final static String Key_CMD = "CommandService";

	/**
	 * DownLoadBinderProxy *
	 */
	public final static String KEY_DOWNLOAD_PROXY = "downLoadBinderProxy";

	/**
	 * DownLoad Request *
	 */
	public final static String KEY_DOWNLOAD_REQUEST = "downloadRequest";

	public final static String KEY_VERSION_DATA = "versionData";
	public final static String KEY_CONFIGURATION_DATA = "ConfigurationData";

	public static final String KEY_DEBUG = "debug";
	/**YOUR_AUTHID **/
	public static final String KEY_AUTHID = "authid";
	/**YOUR_AUTHKEY **/
	public static final String KEY_AUTHKEY = "authkey";

	public static final String PAUSE_ACTION = "command_pause";

	/**
	 * API level compared with SDK_INT to choose between a FileProvider URI and a file URI, and
	 * between the two pm install command forms.
	 */
	private static final int VERSION_N = 24;
	/**
	 * Codes 100 to 102 go to ServiceHandler on the worker thread, while 103 and 10000 go to
	 * UIHandler on the main thread.
	 */
	private static final int MSG_CHECK_INSTALL = 100;

	private static final int MSG_KILL_SERVICE = 101;
	private static final int MSG_DOWNLOAD_COMPLETE = 102;
	private static final int DOWNLOAD_PROGRESS_MSG = 103;
	private static final int START_NOTIFICATION = 10000;

	/**
	 * Shared by startNotification, the progress updates and the cancel in onDestroy, so all three
	 * act on the same notification.
	 */
	private static final int NOTIFICATION_ID = 3;
	private Context mContext = null;
	/**DownLoadBinderProxy对象**/
	private DownloadBinderProxy mDownloadBinderProxy;
	/**
	 * mSubNotification is the configured content text and also the prefix of the progress text;
	 * the auth pair is passed unchanged to startDownload.
	 */
	private String mSubNotification = null, mAuthId = null, mAuthKey = null;
	private PackageManager mPackageManager;
	private NotificationManager mNotificationManager;
	private Notification mNotification = null;
	private Notification.Builder mBuilder = null;
	/**
	 * Volatile because run() assigns these on the worker thread while onStartCommand and onDestroy
	 * poll them on the main thread.
	 */
	private volatile Looper mServiceLooper;
	private volatile Handler mServiceHandler;
	/**下载回调对象**/
	private DownloadCallback mDownloadCallback;
	/**下载参数对象**/
	private DownloadRequest mRequest;
	/**下载管理对象**/
	private HttpDownloadManager mHttpDownloadManager;
	/**应用更新配置对象**/
	private NubiaUpdateConfiguration mUpdateConfiguration;
	/**下载文件的保存文件路径**/
	private String mDstApkFilePath;
	/**初始化消息对象**/
	private UIHandler mHandler;
	/**
	 * Taken from the start extras and also pushed into HttpConstants and Ulog, so logging follows
	 * the caller's flag.
	 */
	private boolean mDebug = false;

	/**
	 * A PAUSE_ACTION broadcast only asks the download manager to pause; stopping the service
	 * happens later, in DownloadCallback.onDownloadPause.
	 */
	private BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null) {
				return;
			}
			if (intent.getAction().equals(PAUSE_ACTION)) {
				if (mHttpDownloadManager != null) {
					mHttpDownloadManager.pauseDownload();
				}
			}
		}
	};

	/**
	 * The UIHandler is built here on the main thread, so it binds to the main Looper;
	 * mServiceHandler stays null until the new thread reaches run().
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PAUSE_ACTION);
		registerReceiver(mCommandReceiver, intentFilter);
		mContext = this.getApplicationContext();
		mPackageManager = mContext.getPackageManager();
		mDownloadCallback = new DownloadCallback(UpgradeService.this);
		mHttpDownloadManager = new HttpDownloadManager(UpgradeService.this);
		mHandler = new UIHandler(UpgradeService.this);
		new Thread(null, this, "DownAndInstall").start();
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Blocks the caller in 100 ms steps until the worker thread has created its handler;
		// without this wait, the sendEmptyMessage calls below could hit a null handler.
		while (mServiceHandler == null) {
			synchronized (this) {
				try {
					wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// A null intent happens when the system restarts this sticky service; with no request
		// data, the service schedules its own shutdown.
		if (null != intent) {
			Bundle bunleIntent = intent.getExtras();
			if (null != bunleIntent) {
				// The configuration arrives as a marshalled Parcel byte array, and the extra must
				// be present. setDataPosition(0) is required because unmarshall leaves the
				// position at the end, so createFromParcel would otherwise read nothing.
				Parcel configparcel = Parcel.obtain();
				byte[] configbyte = bunleIntent
						.getByteArray(KEY_CONFIGURATION_DATA);
				configparcel.unmarshall(configbyte, 0, configbyte.length);
				configparcel.setDataPosition(0);
				mUpdateConfiguration = NubiaUpdateConfiguration.CREATOR
						.createFromParcel(configparcel);
				configparcel.recycle();
				mSubNotification = mUpdateConfiguration.getNotificationContent();
				// Bundle.getBinder is public only from API 18; older releases reach the hidden
				// getIBinder by reflection. If that fails, the error is printed and the proxy is
				// left as it was, which is why every later callback null-checks it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					mDownloadBinderProxy = DownloadBinderProxy.Stub
							.asInterface(bunleIntent
									.getBinder(KEY_DOWNLOAD_PROXY));
				} else {
					Ulog.d(TAG, "onstartCommand sdk<18");
					try {
						Class cl = Class.forName("android.os.Bundle");
						Method method = cl.getMethod("getIBinder", String.class);
						IBinder proxy = (IBinder) method.invoke(bunleIntent,
								KEY_DOWNLOAD_PROXY);
						mDownloadBinderProxy = DownloadBinderProxy.Stub
								.asInterface(proxy);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				// The request is read only on the first start, while configuration, proxy, debug
				// flag and auth are replaced on every start command.
				if (mRequest == null) {
					Parcel parcel = Parcel.obtain();
					byte[] bs = bunleIntent.getByteArray(KEY_DOWNLOAD_REQUEST);
					parcel.unmarshall(bs, 0, bs.length);
					parcel.setDataPosition(0);
					mRequest = DownloadRequest.CREATOR
							.createFromParcel(parcel);
					parcel.recycle();
				}
				mDebug = bunleIntent.getBoolean(KEY_DEBUG);
				HttpConstants.debug(mDebug);
				Ulog.debug = mDebug;
				mAuthId = bunleIntent.getString(KEY_AUTHID);
				mAuthKey = bunleIntent.getString(KEY_AUTHKEY);
				// Posted last, so the worker thread sees every field set above.
				mServiceHandler.sendEmptyMessage(MSG_CHECK_INSTALL);
			}
		} else {
			Ulog.e(TAG, ":UpgradeService Restart!!!");
			mServiceHandler.sendEmptyMessage(MSG_KILL_SERVICE);
		}
		return Service.START_STICKY;
	}

	/**
	 * Runs on the main thread via START_NOTIFICATION. An icon is set only for a positive resource
	 * id, and the title falls back to the app name. The builder is kept in mBuilder so that
	 * progress updates can rebuild the same notification.
	 */
	@SuppressLint("NewApi")
	private void startNotification() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new Notification.Builder(this);
		if (mUpdateConfiguration.getIconId() > 0) {
			mBuilder.setSmallIcon(mUpdateConfiguration.getIconId());
		}
		mBuilder.setAutoCancel(true);
		String notifyTitle = mUpdateConfiguration.getNotificationTitle();
		if (!TextUtils.isEmpty(notifyTitle)) {
			mBuilder.setContentTitle(notifyTitle);
		} else {
			mBuilder.setContentTitle(mUpdateConfiguration.getAppName());
		}
		if (!TextUtils.isEmpty(mSubNotification)) {
			mBuilder.setContentText(mSubNotification);
		}
		mBuilder.setWhen(System.currentTimeMillis());
		// Builder.build() exists from API 16; older releases use getNotification().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mNotification = mBuilder.build();
		} else {
			mNotification = mBuilder.getNotification();
		}
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	/**
	 * Uses the same polling wait as onStartCommand so that the Looper exists before quit().
	 * Quitting it ends the worker thread's loop, and the notification is canceled even if
	 * startNotification never created the manager.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCommandReceiver);
		if (mHttpDownloadManager != null) {
			mHttpDownloadManager.releaseDownload();
		}
		while (mServiceLooper == null) {
			synchronized (this) {
				try {
					wait(100);
				} catch (InterruptedException e) {
				}
			}
		}
		mServiceLooper.quit();
		if (mNotificationManager != null) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		} else {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
		Ulog.d(TAG, ":UpgradeService onDestroy over");
	}

	/**
	 * The Looper and handler are assigned before loop(), which blocks until onDestroy calls
	 * quit(); the polling loops elsewhere depend on this order.
	 */
	@Override
	public void run() {
		Looper.prepare();
		mServiceLooper = Looper.myLooper();
		mServiceHandler = new ServiceHandler();
		Looper.loop();
	}

	/**
	 * Does nothing when the file is missing. FLAG_ACTIVITY_NEW_TASK is needed because the activity
	 * is started from a non-Activity context.
	 */
	private void installApk(Context context, String apkPath) {
		File file = new File(apkPath);

		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data;
			// 判断版本大于等于7.0
			if (Build.VERSION.SDK_INT >= VERSION_N) {
				// authorities 为 包名 + ".FileProvider"
				data = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".FileProvider", file);
				// 给目标应用一个临时授权
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				// 不是7.0以上，依旧使用以前的
				data = Uri.fromFile(file);
			}
			// The APK MIME type lets the system package installer handle the intent.
			intent.setDataAndType(data, "application/vnd.android.package-archive");

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * 静默安装
	 *
	 * @param filePath
	 *            安装包路径
	 */
	private boolean slientInstall(String filePath) {
		boolean result = false;
		String command;
		// -r reinstalls while keeping app data; from API 24 the command also names this package as
		// installer with -i. Success means the exec output contains "Success", so null or empty
		// output counts as failure, and callers then fall back to installApk.
		if (Build.VERSION.SDK_INT < VERSION_N) {
			command = "pm install -r " + filePath;
		} else {
			command = "pm install -r -i " + mContext.getApplicationContext().getPackageName() + " " + filePath;
		}
		Ulog.w(TAG, "cmd:" + command);
		String resultCode = CommonUtils.doExec(command);
		Ulog.w(TAG, "doExec:" + resultCode);
		if (!TextUtils.isEmpty(resultCode) && resultCode.contains("Success")) {
			Ulog.e(TAG, "SlientInstall PACH Success!!!<installApk>");
			result = true;
		} else {
			Ulog.e(TAG, "SlientInstall PACH ERROR!!!<installApk>");
		}
		return result;
	}

	/**
	 * handleDownComplete
	 *
	 * @param filePath
	 *            filePath
	 */
	private void handleDownComplete(String filePath) {
		// Runs on the worker thread from MSG_DOWNLOAD_COMPLETE. For a patch, the download's MD5
		// must match getCheckSumPatch, and the merged APK's MD5 must match getCheckSumNew. For a
		// full package, only getCheckSumNew is checked. On success this only reports completion to
		// the proxy; installing is left to the receiver.
		if (mRequest.getIspatch()) {
			String md5newSrc = MD5Util.getFileMD5(filePath);

			// If no MD5 can be computed, the service shuts down without telling the proxy
			// anything.
			if (md5newSrc == null) {
				mServiceHandler
						.sendEmptyMessageDelayed(MSG_KILL_SERVICE, 2000);
				return;
			}

			if (md5newSrc.equalsIgnoreCase(mRequest.getCheckSumPatch())) {
				// 本地补丁合并新包
				try {
					// sourceDir is the path of the currently installed APK, which serves as the
					// old file the patch is applied to; the merged output goes to mDstApkFilePath.
					String currentApkFilePath = mPackageManager
							.getApplicationInfo(mContext.getPackageName(), 0).sourceDir;
					Bsdiff bsdiff = new Bsdiff();
					bsdiff.applyPatchToOldApk(currentApkFilePath,
							mDstApkFilePath, filePath);
					File patchFile = new File(filePath);
					if (patchFile.exists()) {
						patchFile.delete();
					}
					String md5newFile = MD5Util
							.getFileMD5(mDstApkFilePath);

					if (md5newFile == null) {
						mServiceHandler.sendEmptyMessageDelayed(MSG_KILL_SERVICE, 2000);
						return;
					}

					if (md5newFile.equalsIgnoreCase(mRequest.getCheckSumNew())) {
						// 合并新包成功，下载完成
						if (null != mDownloadBinderProxy) {
							mDownloadBinderProxy.onDownloadComplete(
									mDstApkFilePath, false);
						}

					} else {
						// 删除无用文件
						File readyToDelete = new File(mDstApkFilePath);
						if (readyToDelete.exists()) {
							readyToDelete.delete();
						}
						try {
							// 合并新包时md5值校验失败，安装包有问题，通知界面提示错误
							if (null != mDownloadBinderProxy) {
							mDownloadBinderProxy
									.onDownloadError(1005);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
							mDownloadBinderProxy = null;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						if (null != mDownloadBinderProxy) {
							mDownloadBinderProxy.onDownloadError(1005);
						}
					} catch (RemoteException re) {
						mDownloadBinderProxy = null;
					}
				}
			} else {
				// A patch whose checksum does not match is deleted before the error is reported,
				// so the next check cannot find a bad file.
				File readyToDeleteFile = new File(filePath);
				if (readyToDeleteFile.exists()) {
					readyToDeleteFile.delete();
				}
				if (null != mDownloadBinderProxy) {
					try {
						mDownloadBinderProxy
								.onDownloadError(1005);
					} catch (RemoteException e) {
						e.printStackTrace();
						mDownloadBinderProxy = null;
					}
				}
			}
		} else {
			// A full package is verified directly against the expected final checksum; there is no
			// merge step.
			String md5newFile = MD5Util.getFileMD5(filePath);

			if (md5newFile == null) {
				mServiceHandler.sendEmptyMessageDelayed(MSG_KILL_SERVICE, 2000);
				return;
			}

			if (md5newFile.equalsIgnoreCase(mRequest.getCheckSumNew())) {
				try {
					if (null != mDownloadBinderProxy) {
					mDownloadBinderProxy.onDownloadComplete(filePath, false);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					mDownloadBinderProxy = null;
				}
			} else {
				// 删除无用文件
				File readyToDelete = new File(filePath);
				if (readyToDelete.exists()) {
					readyToDelete.delete();
				}
				try {
					if (null != mDownloadBinderProxy) {
					// 下载包md5值校验失败，安装包有问题，通知界面提示错误
					mDownloadBinderProxy
							.onDownloadError(1005);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					mDownloadBinderProxy = null;
				}

			}
		}
		// 2秒后结束服务
		mServiceHandler.sendEmptyMessageDelayed(MSG_KILL_SERVICE, 2000);
	}

	/**
	 * Static with a weak reference, so the download manager holding this listener does not keep
	 * the service alive. Each callback does nothing once the service is gone. After a
	 * RemoteException the proxy is cleared, so later events skip it.
	 */
	private static class DownloadCallback implements IDownLoadListener {
		/**
		 * Time of the last progress post to the notification; it starts at construction, so the
		 * first post waits one full offset unless the rate reaches 100.
		 */
		private long mRealTime = SystemClock.elapsedRealtime();
		private WeakReference<UpgradeService> mReference;

		public DownloadCallback(UpgradeService service) {
			mReference = new WeakReference<UpgradeService>(service);
		}
		@Override
		public void onStartDownload() {
			if (null != mReference && null != mReference.get()) {
				// The notification is created on the main thread by UIHandler, not on the thread
				// that calls this method.
				mReference.get().mHandler.sendEmptyMessage(START_NOTIFICATION);
				if (null != mReference.get().mDownloadBinderProxy) {
					try {
						mReference.get().mDownloadBinderProxy.onStartDownload();
					} catch (RemoteException e) {
						e.printStackTrace();
						mReference.get().mDownloadBinderProxy = null;
					}
				}
			}
		}
		@Override
		public void onResumeDownload() {
			if (null != mReference && null != mReference.get()) {
				if (null != mReference.get().mDownloadBinderProxy) {
					try {
						mReference.get().mDownloadBinderProxy.onResumeDownload();
					} catch (RemoteException e) {
						e.printStackTrace();
						mReference.get().mDownloadBinderProxy = null;
					}
				}

			}
		}
		@Override
		public void onDownloadError(int code) {
			if (null != mReference && null != mReference.get()) {
				if (null != mReference.get().mDownloadBinderProxy) {
					try {
						mReference.get().mDownloadBinderProxy.onDownloadError(code);
					} catch (RemoteException e) {
						e.printStackTrace();
						mReference.get().mDownloadBinderProxy = null;
					}
				}
				// Only the listed codes stop the service; for any other code, it keeps running
				// after the proxy is told.
				switch (code) {
				case 1005:
				case 1000:
				case 1004:
				case 2005:
				case 1007:
				case 1008:
				case 2004:
					mReference.get().stopSelf();
					break;
				}
			}
		}
		@Override
		public void onDownloadPause() {
			if (null != mReference && null != mReference.get()) {
				if (null != mReference.get().mDownloadBinderProxy) {
					try {
						mReference.get().mDownloadBinderProxy.onDownloadPause();
					} catch (RemoteException e) {
						e.printStackTrace();
						mReference.get().mDownloadBinderProxy = null;
					}
				}
				// A pause always ends the service after the proxy has been told.
				mReference.get().stopSelf();
			}

		}
		@Override
		public void onDownloadComplete(String filePath) {
			if (null != mReference && null != mReference.get()) {
				Message message = new Message();
				message.what = MSG_DOWNLOAD_COMPLETE;
				message.obj = filePath;
				mReference.get().mServiceHandler.sendMessage(message);
			}
		}
		@Override
		public void onDownloadProgress(int rate) {
			if (null != mReference && null != mReference.get()) {
				long currentTime = SystemClock.elapsedRealtime();
				if (mReference.get().mUpdateConfiguration != null
						&& mReference.get().mUpdateConfiguration.isShowNotification()
						&& !mReference.get().mUpdateConfiguration.isSlientDownload()) {
					// Throttles notification updates. For example, with an offset of 1000, a last
					// post at 5000 ms and calls at 5600 and 6000 ms, only the 6000 call posts and
					// resets mRealTime. A rate of 100 or more always posts, so completion is
					// shown. The proxy below gets every rate without throttling.
					if (currentTime - mRealTime >= mReference.get().mUpdateConfiguration.getNotificationUpdateOffset() || rate >= 100) {
						mRealTime = currentTime;
						Message msg = mReference.get().mHandler.obtainMessage(DOWNLOAD_PROGRESS_MSG, rate);
						mReference.get().mHandler.sendMessage(msg);
					}
				}
				if (null != mReference.get().mDownloadBinderProxy) {
					try {
						mReference.get().mDownloadBinderProxy.onDownloadProgress(rate);
					} catch (RemoteException e) {
						e.printStackTrace();
						mReference.get().mDownloadBinderProxy = null;
					}
				}
			}
		}
	}
	/**
	 * Non-static and built inside run(), so its no-argument constructor binds it to the worker
	 * Looper.
	 */
	private class ServiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CHECK_INSTALL:
				// The target path is a plain concatenation, so getDownloadPath must end with a
				// separator, as in "/dl/" + "a.apk". The patch and full-package branches act the
				// same here: an existing file is installed and the service stops after two
				// seconds; otherwise a download starts.
				boolean isApkFielExist = CommonUtils.getInstance().isNewVersionApkExist(mRequest);
				mDstApkFilePath = mRequest.getDownloadPath()
						+ mRequest.getSaveFileName();
				Ulog.d(TAG, "MSG_CHECK_INSTALL->mDstApkFilePath:"
						+ mDstApkFilePath);
				if (!mRequest.getIspatch()) {
					// 不是请求的补丁
					if (isApkFielExist) {
						if (!mUpdateConfiguration.isSlientInstaller()) {
							installApk(mContext,mDstApkFilePath);
						} else {
							// If a silent install fails, the code falls back to the system
							// installer dialog.
							if (!slientInstall(mDstApkFilePath)) {
								Ulog.e(TAG,
										"SlientInstall PACH ERROR!!!");
								installApk(mContext,mDstApkFilePath);
							}
						}
						mServiceHandler.sendEmptyMessageDelayed(MSG_KILL_SERVICE, 2000);
					} else {
						// The outcome arrives later through mDownloadCallback, either as
						// MSG_DOWNLOAD_COMPLETE or as an error or pause that stops the service.
						mHttpDownloadManager.startDownload(
								UpgradeService.this, mRequest, mDownloadCallback,
								mAuthId, mAuthKey);
					}
				} else {
					if (isApkFielExist) {
						if (!mUpdateConfiguration.isSlientInstaller()) {
							installApk(mContext,mDstApkFilePath);
						} else {
							if (!slientInstall(mDstApkFilePath)) {
								Ulog.e(TAG, "SlientInstall PACH ERROR!!!");
								installApk(mContext,mDstApkFilePath);
							}
						}
						mServiceHandler.sendEmptyMessageDelayed(MSG_KILL_SERVICE, 2000);
					} else {
						mHttpDownloadManager.startDownload(
								UpgradeService.this, mRequest, mDownloadCallback,
								mAuthId, mAuthKey);
					}
				}
				break;
			case MSG_KILL_SERVICE:
				UpgradeService.this.stopSelf();
				break;
			case MSG_DOWNLOAD_COMPLETE:
				String filePath = (String) msg.obj;
				handleDownComplete(filePath);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Lives on the main Looper because onCreate constructs it there; the weak reference avoids
	 * pinning the service through queued messages.
	 */
	private static class UIHandler extends Handler {
		private WeakReference<UpgradeService> mReference;

		public UIHandler(UpgradeService service) {
			mReference = new WeakReference<UpgradeService>(service);
		}

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case START_NOTIFICATION:
				if (mReference.get().mUpdateConfiguration.isShowNotification() && !mReference.get().mUpdateConfiguration.isSlientDownload()) {
					mReference.get().startNotification();
				}
				break;
			case DOWNLOAD_PROGRESS_MSG:
				// Progress is applied only when mBuilder exists, which means START_NOTIFICATION
				// has already built the notification.
				if (mReference != null
						&& mReference.get() != null
						&& mReference.get().mUpdateConfiguration
								.isShowNotification() && mReference.get().mBuilder != null) {
					int newRate = (Integer) msg.obj;
					StringBuilder builder = new StringBuilder();

					long totoalM = mReference.get().mRequest.getFileSize();
					DecimalFormat fnum = new DecimalFormat("0.00");
					// Example: fileSize 10485760 and rate 45 give 10.00 total and
					// 45*10485760/(1048576*100) = 4.50, so the text reads "content(4.50/10.00M)".
					// newRate*totoalM is multiplied as a long before the float division.
					float totoalM2 = (float) totoalM / (1024 * 1024);
					float downlodM = newRate * totoalM / (1024f * 1024 * 100);
					builder.append(mReference.get().mSubNotification)
							.append("(")
							.append(fnum.format(downlodM))
							.append("/")
							.append(fnum.format(totoalM2))
							.append("M")
							.append(")");
					mReference.get().mBuilder.setContentText(builder.toString());
					// Maximum 100 with a determinate bar, so the rate maps straight onto the bar
					// and the "45%" content info.
					mReference.get().mBuilder.setProgress(100, newRate, false);
					mReference.get().mBuilder.setContentInfo(String.valueOf(newRate) + "%");
					mReference.get().mBuilder.setWhen(System.currentTimeMillis());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						mReference.get().mNotification = mReference.get().mBuilder.build();
					} else {
						mReference.get().mNotification = mReference.get().mBuilder.getNotification();
					}
					mReference.get().mNotificationManager.notify(NOTIFICATION_ID, mReference.get().mNotification);
				}
				break;
			}
		}
	}
}
