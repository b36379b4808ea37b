/*
 * Checks a remote upgrade service for a newer app version, asks the user through dialogs, and
 * drives download and install of the APK. getInstance builds one shared manager whose constructor
 * configures the upgrade library and a notification. onCreate or getVersion then queries the
 * server, and mGetVersionListener stores the result in mVersionData and opens the normal or forced
 * dialog. Download events come back through mDownloadApkListener and are posted to mUpdateHandler,
 * which updates the forced progress dialog when mProgressChangeListener is set, or else the status
 * bar notification, and toasts errors. Forced updates end the process when declined, when storage
 * is missing, or once install is requested.
 */
package cn.dradaria.hybrid.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.hybrid.R;
import cn.dradaria.hybrid.net.HttpConstant;
import cn.dradaria.upgrade.api.NubiaUpdateConfiguration;
import cn.dradaria.upgrade.api.NubiaUpgradeManager;
import cn.dradaria.upgrade.http.IDownLoadListener;
import cn.dradaria.upgrade.http.IGetVersionListener;
import cn.dradaria.upgrade.model.VersionData;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.io.File;

import org.brivirel.g.a;

/**
 * The onCreate override is the entry point that receives an Activity, and a single instance is
 * shared through getInstance.
 */
public class AppUpdateManager implements a.a_2 {

    /**
     * Preference key under which setLastNotifyTime stores the time, in milliseconds, that a normal
     * update was last offered.
     */
    private static final String LAST_NOTIFY_TIME = "last_notify_time";
    private static final String TAG = "AppUpdateManager";
    /**
     * The sole instance handed out by getInstance, created lazily on the first call.
     */
    private static AppUpdateManager mAppUpdateManager;

    /**
     * Message codes for mUpdateHandler, which switches on them, so each value must be distinct;
     * error codes travel in arg1, and notification progress travels in obj.
     */
    private static final int MSG_GET_VERSION_ERROR = 1;
    private static final int MSG_NO_NEWVERSION = 3;
    private static final int MSG_UPDATE_PROGRESS = 4;
    private static final int MSG_START_NOTIFICATION = 5;
    private static final int MSG_DOWNLOAD_PROGRESS = 6; // 普通升级通知栏下载进度
    private static final int MSG_DOWNLOAD_COMPLETE = 7;
    private static final int MSG_DOWNLOAD_ERROR = 2;

    /**
     * A single notification slot: notify with this ID replaces the previous progress notification,
     * and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 3;

    /**
     * Context from the first getInstance call, used for resources, system services, preferences
     * and toasts.
     */
    private Context mContext;
    /**
     * Host for every dialog; set in onCreate when a check starts, and cleared by the cancel
     * buttons of the normal and forced dialogs.
     */
    private Activity mCurrentActivity;

    private NotificationManager mNotificationManager;
    /**
     * Notification posted when a normal download starts; each progress message rebuilds it from
     * mNotificationBuilder.
     */
    private Notification mNotification;
    private NotificationCompat.Builder mNotificationBuilder;

    private NubiaUpgradeManager mUpgradeManager;
    private NubiaUpdateConfiguration mNubiaUpdateConfiguration;
    /**
     * Kept so that startDownload can rebuild the configuration from the same settings.
     */
    private NubiaUpdateConfiguration.Builder mBuilder;
    /**
     * Version from the latest successful check; the download listener reads it to choose between
     * notification and dialog, and to install on completion.
     */
    private VersionData mVersionData;

    /**
     * Set by showDownloadDlg and cleared by its cancel button; while it is non-null, download
     * progress goes to the forced dialog instead of the notification.
     */
    private ProgressChangeListener mProgressChangeListener;

    @Override
    public void onCreate(Activity activity) {
        // shouldCheckNewVersion returns true on every call, so each onCreate starts a server
        // query.
        if (shouldCheckNewVersion()) {
            mCurrentActivity = activity;
            getVersion();
        }
    }

    /**
     * Instance field initializers, including both listeners and mUpdateHandler, run before this
     * body, so initUpdateManager registers a non-null mDownloadApkListener and callbacks find a
     * ready handler.
     */
    private AppUpdateManager(Context context) {
        mContext = context;
        initUpdateManager();
    }

    /**
     * Returns the shared instance, creating it with the given context on first use; contexts
     * passed on later calls are ignored. The first caller's thread must have a Looper, because
     * mUpdateHandler binds to it.
     */
    public static AppUpdateManager getInstance(Context context) {
        if (mAppUpdateManager == null) {
            mAppUpdateManager = new AppUpdateManager(context);
        }
        return mAppUpdateManager;
    }

    private void initUpdateManager() {
        LogUtil.log(TAG, "initUpdateManager()");
        //初始化配置信息
        mBuilder = new NubiaUpdateConfiguration.Builder(); //创建NubiaUpdateConfiguration builder对象
        mBuilder.setAppName(mContext.getResources().getString(R.string.app_name)); //配置应用名字
        mBuilder.setIcon(R.mipmap.ic_launcher); //配置App ICON
        // The download path is set only when the cache directory resolves; otherwise no path is
        // passed to the library.
        File app_dir = NubiaStorageUtil.getOwnCacheDirectory(mContext, AppConfig.UPDATE_PATH);
        if (app_dir != null) {
            String app_dir_path = app_dir.getAbsolutePath() + File.separator;
            mBuilder.setDownloadPath(app_dir_path); //配置下载路径
        }
        mBuilder.setShowNotification(false); //不显示升级库自带的下载Notification
        mBuilder.setSlientInstall(false); //不配置自动安装
        mBuilder.setSlientDownload(false);
        String authId;
        String authKey;
        // The debug flag selects both the credential pair and the library's debug mode below.
        if (HttpConstant.getIsUpdateDebug()) {
            authId = "YOUR_DEBUG_AUTH_ID";
            authKey = "YOUR_DEBUG_AUTH_KEY";
        } else {
            authId = "YOUR_AUTH_ID";
            authKey = "YOUR_AUTH_KEY";
        }
        LogUtil.log(TAG, "authId:" + authId);
        mUpgradeManager = NubiaUpgradeManager.getInstance(mContext, authId, authKey);//获取更新单例
        mUpgradeManager.debug(HttpConstant.getIsUpdateDebug());
        // The configuration must exist before initNotification runs, because that method reads its
        // icon, title and app name.
        mNubiaUpdateConfiguration = NubiaUpdateConfiguration.Builder.getConfiguration(mBuilder); //创建配置信息
        mUpgradeManager.setConfiguration(mNubiaUpdateConfiguration); //设置更新配置信息
        mUpgradeManager.addDownLoadListener(mDownloadApkListener); //添加下载监听
        initNotification();
        // Fills FusionCode.VERSION_NAME, which the forced-update dialog text shows as the
        // installed version.
        getCurrentVersion();
    }

    /**
     * Runs initialization again if the library manager is missing, then queries the server; the
     * answer arrives later in mGetVersionListener.
     */
    public void getVersion() {
        if (mUpgradeManager == null) {
            initUpdateManager();
        }
        if (mUpgradeManager != null) {
            mUpgradeManager.getVersion(mContext, mGetVersionListener); //获取版本信息
        }
    }

    /**
     * Receives the result of getVersion; errors are forwarded to mUpdateHandler, while a new
     * version opens a dialog directly from this callback.
     */
    private IGetVersionListener mGetVersionListener = new IGetVersionListener() {
        @Override
        public void onGetNoVersion() {
            LogUtil.log(TAG, "onGetNoVersion()- no new version");
            mUpdateHandler.obtainMessage(MSG_NO_NEWVERSION).sendToTarget();
        }

        @Override
        public void onGetNewVersion(VersionData versionData) {
            if (versionData != null) {
                LogUtil.log(TAG, "onGetNewVersion()- get new version " + "url:" + versionData.getApkUrl() + ";content;" + versionData.getUpgradeContent() + ";ChecsumPatch:" + versionData.getCheckSumPatch() + ";checsum:" + versionData.getCheckSumNew());
                // Stored before any dialog opens, so the download listener can later install this
                // version or route its progress.
                mVersionData = versionData;
                if (!versionData.isForce()) {
                    // Only normal updates record the offer time; forced updates skip it.
                    setLastNotifyTime();
                    showNomalUpdateDlg(versionData);
                } else {
                    showForeUpdateDialog(versionData);
                }
            }
        }

        @Override
        public void onError(int code) {
            LogUtil.log(TAG, "onError()- arg0:" + code);
            // The handler maps codes 1000, 1001 and 2004 to specific toasts and shows a generic
            // error for any other code.
            Message msg = mUpdateHandler.obtainMessage(MSG_GET_VERSION_ERROR);
            msg.arg1 = code;
            msg.sendToTarget();
        }
    };

    /**
     * 普通版本更新
     *
     * @param versionData
     */
    public void showNomalUpdateDlg(final VersionData versionData) {
        // Looks for an already downloaded APK first, so the confirm button offers install instead
        // of download.
        final boolean isNewVersionApkExist = isVersionExist(versionData);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.updateinfo, null);
        TextView titleTextView = (TextView) layout.findViewById(R.id.updateinfo);
        TextView contentTextView = (TextView) layout.findViewById(R.id.updatecontent);
        titleTextView.setText(mContext.getResources().getString(R.string.update_title));
        if (!TextUtils.isEmpty(versionData.getUpgradeContent())) {
            contentTextView.setText(versionData.getUpgradeContent());
        } else {
            // With no release notes, the content view is hidden rather than left blank.
            contentTextView.setVisibility(View.GONE);
        }

        String cancelTxt;
        String confirm;
        if (isNewVersionApkExist) {
            cancelTxt = mContext.getResources().getString(R.string.later);
            confirm = mContext.getResources().getString(R.string.install);
        } else {
            cancelTxt = mContext.getResources().getString(R.string.later);
            confirm = mContext.getResources().getString(R.string.update_version);
        }
        AlertUtils.showAlert(mCurrentActivity, layout, confirm, cancelTxt, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, AppUpdateManager.class);
                // Normal updates download without a progress dialog; their progress appears in the
                // notification because mVersionData is not forced.
                if (isNewVersionApkExist) {
                    installApk(versionData);
                } else {
                    // Downloading needs mounted external storage; without it the user sees only a
                    // toast and nothing starts.
                    if (CommonUtils.externalMemoryAvailable()) {
                        startDownload(versionData, false);
                    } else {
                        toastNormal(R.string.sdcard_not_available);
                    }
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, AppUpdateManager.class);
                // Clears the dialog host; only a later onCreate sets it again.
                mCurrentActivity = null;
            }
        });
    }

    public void showForeUpdateDialog(final VersionData data) {
        String cancelTxt = mContext.getResources().getString(R.string.later);
        final boolean isNewVerApkExist = isVersionExist(data);
        String content;
        String confirm;
        if (isNewVerApkExist) {
            // The message is formatted with the new version and the installed version name read by
            // getCurrentVersion.
            content = mContext.getResources().getString(R.string.force_install, data.getVersion(), FusionCode.VERSION_NAME);
            confirm = mContext.getResources().getString(R.string.install);
        } else {
            content = mContext.getResources().getString(R.string.force_update, data.getVersion(), FusionCode.VERSION_NAME);
            confirm = mContext.getResources().getString(R.string.download_install);
        }
        Dialog forceDialog = AlertUtils.showAlert(mCurrentActivity, content, confirm, cancelTxt, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, AppUpdateManager.class);
                if (isNewVerApkExist) {
                    installApk(data);
                } else {
                    if (CommonUtils.externalMemoryAvailable()) {
                        // Forced downloads pass true, so a blocking progress dialog tracks the
                        // download.
                        startDownload(data, true);
                    } else {
                        toastNormal(R.string.sdcard_not_available);
                        // 强制升级 无sdcard 退出app
                        Handler handler = new Handler();
                        // Without storage a forced update cannot go ahead, so the process is
                        // killed 300 ms after the toast is queued.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }, 300);
                    }
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, AppUpdateManager.class);
                mCurrentActivity = null;
                Handler handler = new Handler();
                // Declining a forced update ends the app in the same way after 300 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 300);
            }
        });
        // Not cancelable, so neither the back key nor a touch outside can skip the forced choice.
        forceDialog.setCancelable(false);
    }

    public void showDownloadDlg(final VersionData versionData) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.update_progress_layout, null);
        final TextView downloadProgress = (TextView) layout.findViewById(R.id.download_progress);
        final TextView downloadSize = (TextView) layout.findViewById(R.id.download_size);
        final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);

        // Total size in bytes drives the size text, and progress is a percentage from 0 to 100.
        final long totalFileSize = versionData.getFileSize();
        // 显示强制升级进度条
        mProgressChangeListener = new ProgressChangeListener() {
            @Override
            public void onProgressChange(int progress) {
                progressBar.setProgress(progress);
                // Example: a 2,048,000-byte file at 50% shows 1000KB/2000KB. Multiplying before
                // dividing keeps partial kilobytes, and the long total keeps the product from
                // overflowing int.
                downloadSize.setText((totalFileSize * progress) / (100 * 1024) + "KB/" + totalFileSize / 1024 + "KB");
                downloadProgress.setText("" + progress + "%");
            }
        };
        String cancelTxt = mContext.getResources().getString(R.string.cancel);
        Dialog downloadDialog = AlertUtils.showAlert(mCurrentActivity, layout, cancelTxt, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, AppUpdateManager.class);
                // Clearing the listener stops mUpdateHandler from touching this dialog's views
                // when more progress arrives.
                mProgressChangeListener = null;
                mUpgradeManager.pauseDownload();//暂停下载
                //取消下载  退出强制升级App
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 300);
            }
        });
        // The only way out of this dialog is the cancel button, which ends the app.
        downloadDialog.setCancelable(false);
    }

    public void startDownload(VersionData versionData, boolean progressDialog) {
        // Only the forced dialog passes true; normal downloads report through the notification.
        if (progressDialog) {
            showDownloadDlg(versionData);
        }
        // 每次开始下载时重新设置配置信息
        mUpgradeManager.setConfiguration(NubiaUpdateConfiguration.Builder.getConfiguration(mBuilder));
        // Progress, completion and errors come back through mDownloadApkListener, registered in
        // initUpdateManager.
        mUpgradeManager.startApkDown(mContext, versionData); //开始下载apk更新包

    }

    public boolean isVersionExist(VersionData versionData) {
        // True when the library reports this version's APK as already present, which lets the
        // dialogs offer install directly.
        return mUpgradeManager.isApkExist(versionData);
    }

    public void installApk(VersionData versionData) {
        mUpgradeManager.install(mContext, versionData);
        // Forced updates end the process 300 ms after the install request, as the forced dialogs
        // do when declined.
        if (versionData.isForce()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 300);
        }
    }

    private void initNotification() {
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationBuilder = new NotificationCompat.Builder(mContext);
        Bitmap bm = null;
        if (bm == null) {
            try {
                PackageManager packageManager = mContext.getPackageManager();
                // The launcher icon is cast to BitmapDrawable to get a Bitmap for the large icon;
                // if the package is not found, the error is only printed and no large icon is set.
                bm = ((BitmapDrawable) packageManager.getApplicationIcon(mContext.getPackageName())).getBitmap();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        mNotificationBuilder.setSmallIcon(mNubiaUpdateConfiguration.getIconId());//设置ICON
        // A recycled bitmap cannot be drawn, so it is skipped along with null.
        if (bm != null && !bm.isRecycled()) {
            mNotificationBuilder.setLargeIcon(bm);
        }
        // Auto cancel removes the notification when the user taps it.
        mNotificationBuilder.setAutoCancel(true);
        String notificationTitle = mNubiaUpdateConfiguration.getNotificationTitle(); //设置APK下载标题
        // Falls back to the configured app name when no notification title is set.
        if (!TextUtils.isEmpty(notificationTitle)) {
            mNotificationBuilder.setContentTitle(notificationTitle);
        } else {
            mNotificationBuilder.setContentTitle(mNubiaUpdateConfiguration.getAppName());
        }
        mNotificationBuilder.setWhen(System.currentTimeMillis());
        int osVersion = Build.VERSION.SDK_INT;
        // On API 21 to 25 the notification gets a group and a sort key; newer versions pass the
        // sort category in an extras bundle instead and keep the same sort key.
        if (osVersion >= Build.VERSION_CODES.LOLLIPOP && osVersion <= Build.VERSION_CODES.N_MR1) {
            mNotificationBuilder.setSortKey("10");
            mNotificationBuilder.setGroup("Transmitting");
        } else if (osVersion > Build.VERSION_CODES.N_MR1) {
            Bundle localBundle = new Bundle();
            localBundle.putString("nubiaSort", "Transmitting");
            mNotificationBuilder.setExtras(localBundle);
            mNotificationBuilder.setSortKey("10");
        }
        // build() exists from API 16, and earlier versions use getNotification().
        if (osVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            mNotification = mNotificationBuilder.build();
        } else {
            mNotification = mNotificationBuilder.getNotification();
        }
    }

    /**
     * 普通下载监听
     */
    private IDownLoadListener mDownloadApkListener = new IDownLoadListener() {
        @Override
        public void onStartDownload() {
            LogUtil.log(TAG, "onStartDownload()- onStartDownload ");
            // Forced updates show progress in their own dialog, so only normal updates post the
            // notification.
            if (mVersionData != null && !mVersionData.isForce()) {
                mUpdateHandler.sendEmptyMessage(MSG_START_NOTIFICATION);
            }
        }

        @Override
        public void onResumeDownload() {
            LogUtil.log(TAG, "onResumeDownload()- onResumeDownload ");
        }

        @Override
        public void onDownloadError(int code) {
            LogUtil.log(TAG, "onDownloadError()- onDownError " + code);
            // The error code travels in arg1; the handler toasts a matching message and removes
            // the notification.
            Message msg = mUpdateHandler.obtainMessage(MSG_DOWNLOAD_ERROR);
            msg.arg1 = code;
            msg.sendToTarget();
        }

        @Override
        public void onDownloadPause() {
            LogUtil.log(TAG, "onDownloadPause()- ");
        }

        @Override
        public void onDownloadComplete(String path) {
            LogUtil.log(TAG, "onDownloadComplete()-->path: " + path);
            // Install is requested before the notification is cancelled; without stored version
            // data nothing is installed.
            if (mVersionData != null) {
                installApk(mVersionData);
            } else {
                LogUtil.log(TAG, "error mVersionData == null");
            }
            mUpdateHandler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
        }

        @Override
        public void onDownloadProgress(int progress) {
            LogUtil.log(TAG, "onDownloadProgress()->progress:" + progress);
            // A showing progress dialog takes precedence; otherwise only a normal update feeds the
            // notification, and a forced update whose dialog was cancelled gets no progress
            // display.
            if (mProgressChangeListener != null) {
                Message msg = mUpdateHandler.obtainMessage(MSG_UPDATE_PROGRESS);
                msg.arg1 = progress;
                msg.sendToTarget();

            } else if (mVersionData != null && !mVersionData.isForce()) {
                // Progress is boxed into obj here, unlike the arg1 used for the dialog message,
                // and handleMessage unboxes it to match.
                Message msg = mUpdateHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS, progress);
                mUpdateHandler.sendMessage(msg);

            }
        }
    };

    /**
     * Bound to the Looper of the thread that constructs the instance; library callbacks post here,
     * so toasts, dialog views and notifications are updated on that thread.
     */
    private Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_VERSION_ERROR: {
                    switch (msg.arg1) {
                        case 1000:
                            toastNormal(R.string.network_not_connected);
                            break;
                        case 1001:
                            toastNormal(R.string.network_error);
                            break;
                        case 2004:
                            toastNormal(R.string.upgrade_server_busy);
                            break;
                        default:
                            toastNormal(R.string.unknow_error);
                            break;
                    }
                    break;
                }
                case MSG_DOWNLOAD_ERROR: {
                    switch (msg.arg1) {
                        case 1000:
                            toastNormal(R.string.update_error_1000);
                            break;
                        case 1001:
                            toastNormal(R.string.update_error_1001);
                            break;
                        case 1002:

                            toastNormal(R.string.update_error_1002);
                            break;
                        case 1003:
                            toastNormal(R.string.update_error_1003);
                            break;
                        case 1004:

                            toastNormal(R.string.update_error_1004);
                            break;
                        case 1005:
                            toastNormal(R.string.update_error_1005);
                            break;
                        case 1006:
                            toastNormal(R.string.update_error_1006);
                            break;
                        case 1007:
                            toastNormal(R.string.update_error_1007);
                            break;
                        case 1008:
                            toastNormal(R.string.file_system_error);
                            break;
                        case 2004:
                            toastNormal(R.string.update_error_2004);
                            break;
                        case 2005:
                            toastNormal(R.string.update_error_2005);
                            break;

                        default:
                            toastNormal(R.string.unknow_error);
                            break;
                    }
                    // Any download error also removes the progress notification.
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(NOTIFICATION_ID);
                    }
                    break;
                }
                case MSG_DOWNLOAD_PROGRESS: {
                    // The cast matches the Integer boxed by onDownloadProgress; reading arg1 here
                    // would give 0.
                    int progress = (Integer) msg.obj;
                    mNotificationBuilder.setContentText(progress + "%");
                    // A maximum of 100 matches the percentage scale, and false makes the bar
                    // determinate.
                    mNotificationBuilder.setProgress(100, progress, false);
                    mNotificationBuilder.setWhen(System.currentTimeMillis());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mNotification = mNotificationBuilder.build();
                    } else {
                        mNotification = mNotificationBuilder.getNotification();
                    }
                    // Reusing NOTIFICATION_ID replaces the earlier notification instead of adding
                    // a second one.
                    mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                    break;
                }
                case MSG_UPDATE_PROGRESS:
                    if (mProgressChangeListener != null) {//强制升级 进度条
                        mProgressChangeListener.onProgressChange(msg.arg1);
                    }
                    break;
                case MSG_START_NOTIFICATION: {
                    if (mNotificationManager != null) {
                        // Shows the initial notification built in initNotification, which has no
                        // progress bar.
                        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                    }
                    break;
                }
                case MSG_DOWNLOAD_COMPLETE:
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(NOTIFICATION_ID);
                    }
                    break;
            }
        }

    };

    private void toastNormal(int res) {
        // Uses mContext, so the toast needs no activity.
        Toast.makeText(mContext, mContext.getResources().getString(res), Toast.LENGTH_LONG).show();
    }

    private void toastNormal(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Implemented in showDownloadDlg to update the forced-update progress views, and called only
     * from mUpdateHandler.
     */
    interface ProgressChangeListener {
        void onProgressChange(int progress);
    }

    public void setLastNotifyTime() {
        // Records the current time in milliseconds; called each time a normal update dialog is
        // shown.
        PrefEditor.writePublicLong(mContext, LAST_NOTIFY_TIME, System.currentTimeMillis());
    }

    /**
     * Gates the check in onCreate, and returns true on every call.
     */
    public boolean shouldCheckNewVersion() {
        PrefEditor.readPublicLong(mContext, LAST_NOTIFY_TIME, 0L);
        return true;
    }

    private void getCurrentVersion() {
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            // Stores the installed version in static FusionCode fields for other code; on failure
            // the exception is only printed and the fields keep their previous values.
            FusionCode.VERSION_CODE = packageInfo.versionCode;
            FusionCode.VERSION_NAME = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
