/*
 * Runs an app self-update flow: it asks HttpRequestManager for the latest version, keeps the
 * returned VersionData, and hands each download to UpgradeService by starting it with the
 * marshalled configuration, the marshalled DownloadRequest and a binder stub. The service reports
 * back through mDownloadProxy, which updates the shared mDownloadRequest state and passes events
 * on to the registered IDownLoadListener list. getInstance must be called first, and the context
 * and credentials from its first call are kept for the life of the process. Silent settings,
 * either local or overwritten by the server's flag bits, decide whether a download starts on its
 * own over Wi-Fi and which events reach listeners. isApkExist lets a checksum-verified file
 * already on disk skip the download and report completion at once.
 */
package cn.dradaria.upgrade.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.upgrade.constants.HttpConstants;
import cn.dradaria.upgrade.http.DownloadRequest;
import cn.dradaria.upgrade.http.HttpRequestManager;
import cn.dradaria.upgrade.http.IDownLoadListener;
import cn.dradaria.upgrade.http.IGetVersionListener;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.service.DownloadBinderProxy;
import cn.dradaria.upgrade.service.UpgradeService;
import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.MD5Util;
import cn.dradaria.upgrade.util.ReportUtils;
import cn.dradaria.upgrade.util.Ulog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NubiaUpgradeManager {
    private static final String TAG = "NubiaUpgradeManager";
    /**
     * Bit masks tested against VersionData.getSilentFlag(): bit 0 turns on silent download and bit
     * 1 turns on silent install, so a flag of 3 sets both and a flag of 2 sets only silent
     * install.
     */
    private static final int SILENT_DOWNLOAD = 1;
    private static final int SILENT_UPGRADE = 1<<1;

    /**
     * Single shared instance, created lazily under the class lock in getInstance.
     */
    private static NubiaUpgradeManager sUpgradeManager;
    private HttpRequestManager mRequestManager;
    private Context mContext;
    private NubiaUpdateConfiguration mUpdateConfiguration;
    private DownloadRequest mDownloadRequest;
    private String mAuthId;
    private String mAuthKey;
    private VersionData mVersionData;
    /**
     * A CopyOnWriteArrayList lets callbacks iterate over a snapshot while listeners are added or
     * removed from other threads without a ConcurrentModificationException.
     */
    private List<IDownLoadListener> mDownLoadListeners = new CopyOnWriteArrayList<IDownLoadListener>();
    /**
     * Forwarded to UpgradeService as an intent extra on every download start, in addition to
     * switching logging here.
     */
    private boolean mDebug = false;
    /**
     * Fallback directory used wherever the configured download path is null or empty.
     */
    private String defaultDownloadPath = "";

    private NubiaUpgradeManager(Context context, String authId, String authKey) {
        mAuthId = authId;
        mAuthKey = authKey;
        mRequestManager = new HttpRequestManager();
        // Only the application context is stored, because the singleton outlives any caller;
        // pauseDownload and the reports in mDownloadProxy use it later.
        mContext = context.getApplicationContext();
        defaultDownloadPath = CommonUtils.getInstance().getDefaultPath(context);

        // Defaults until setConfiguration replaces the whole object: mobile network not allowed,
        // no notification, and neither silent download nor silent install.
        NubiaUpdateConfiguration.Builder builder = new NubiaUpdateConfiguration.Builder();
        builder.mAllowMobileNetwork = false;
        builder.mAppName = "Upgrade";
        builder.mShowNotification = false;
        builder.mSlientDownload = false;
        builder.mSlientInstall = false;
        builder.mNotificationUpdateOffset = 1000L;
        mUpdateConfiguration = NubiaUpdateConfiguration.Builder.getConfiguration(builder);
    }

    public void setConfiguration(NubiaUpdateConfiguration configuration){
        // A null argument is ignored, so the previous configuration stays in place.
        if (configuration != null) {
            mUpdateConfiguration = configuration;
        }
    }

    public void debug(boolean debug) {
        mDebug = debug;
        HttpConstants.debug(debug);
        Ulog.debug = debug;
    }

    public static NubiaUpgradeManager getInstance(Context context, String authId, String authKey) {
        // The null check and the construction share one synchronized block, so concurrent first
        // calls build a single instance; arguments passed on later calls are ignored.
        synchronized (NubiaUpgradeManager.class) {
            if(sUpgradeManager == null)
                sUpgradeManager = new NubiaUpgradeManager(context, authId, authKey);
            return sUpgradeManager;
        }
    }

    /**
     * SDK版本信息
     */
    public String getSDKVersion(){
    	// Returns a fixed string and does not read any build metadata.
    	return "AppUpdate:version 1.3.0, versionCode 15";
    }
    /**
     * 请求版本更新
     */
    public void getVersion(Context context, final IGetVersionListener listener){
        Ulog.d(TAG, "getVersion() before");
        Log.i(TAG, "AppUpdate: Version 1.3.0, VersionCode 15");
        ReportUtils.selfReport(context, mAuthId, mAuthKey);
        mRequestManager.getVersion(context,mAuthId,mAuthKey, new IGetVersionListener() {
            @Override
            public void onGetNewVersion(VersionData data) {
                // The result is kept so that install(null) in silent mode and the version-code
                // reports in mDownloadProxy can use it later.
                mVersionData = data;
                Ulog.w(TAG, "onGetNewVersion data:"+ data);
                if (listener != null) {
                    listener.onGetNewVersion(data);
                }
                // The listener is told first; an automatic download follows only when the local
                // configuration is silent, the server says an update exists, and Wi-Fi is
                // connected. In every other case the caller must start the download itself.
                if (mUpdateConfiguration.isSlientDownload() && data.isUpdate() && CommonUtils.getInstance().isWifiConnected(context)) {
                    Ulog.d(TAG, "SlientDownload...");
                    startApkDown(context, data);
                }
            }

            @Override
            public void onGetNoVersion() {
                if (listener != null) {
                    listener.onGetNoVersion();
                }
            }

            @Override
            public void onError(int code) {
                Ulog.e(TAG, "getversion Error:"+code);
                if (listener != null) {
                    listener.onError(code);
                }
            }
        });
    }

    /**
     * 查询包名对应的最新版本信息,同时返回服务端本SDK版本的默认配置
     */
    public void getVersionWithServerConf(Context context,final IGetVersionListener listener){
        Ulog.d(TAG, "getVersion() before");
        ReportUtils.selfReport(context, mAuthId, mAuthKey);
        mRequestManager.getVersion(context,mAuthId,mAuthKey, new IGetVersionListener() {
            @Override
            public void onGetNewVersion(VersionData data) {
                mVersionData = data;
                // The server's silent flags override the local silent download/install settings
                boolean flagDownload = (data.getSilentFlag() & SILENT_DOWNLOAD) == SILENT_DOWNLOAD;
                boolean flagUpgrade = (data.getSilentFlag() & SILENT_UPGRADE) == SILENT_UPGRADE;
                Ulog.w(TAG, "onGetNewVersion data:"+ data );
                // These setters change the shared configuration, so the server's flags also govern
                // later install calls and which events mDownloadProxy forwards to listeners.
                mUpdateConfiguration.setSlientInstaller(flagUpgrade);
                mUpdateConfiguration.setSlientDownload(flagDownload);
                // In silent mode the listener never hears about the new version; the download
                // starts only when there is an update and Wi-Fi is connected, and otherwise
                // nothing further happens.
                if (mUpdateConfiguration.isSlientDownload()) {
                    if (data.isUpdate()&&CommonUtils.getInstance().isWifiConnected(context)) {
                        Ulog.d(TAG, "SlientDownload...");
                        startApkDown(context, data);
                    }
                } else {
                    if (listener != null) {
                        listener.onGetNewVersion(data);
                    }
                }
            }

            @Override
            public void onGetNoVersion() {
                if (listener != null) {
                    listener.onGetNoVersion();
                }
            }

            @Override
            public void onError(int code) {
                Ulog.e(TAG, "getversion Error:"+code);
                if (listener != null) {
                    listener.onError(code);
                }
            }
        },true);
    }

    /**
     * Builds a DownloadRequest from the version data, with patch mode chosen when a patch checksum
     * is present. If a verified APK already exists, completion is reported straight away instead
     * of starting the service.
     */
    public void startApkDown(Context context, VersionData data) {

        if (data == null) {
            Ulog.e(TAG, "startApkDown VersionData Null !!!");
            return;
        }
        DownloadRequest request = new DownloadRequest();
        request.setApkUrl(data.getApkUrl());
        request.setAppName(data.getPackageName());
        request.setFileSize(data.getFileSize());
		String downloadPath = mUpdateConfiguration.getDownloadPath();
		if (downloadPath == null || TextUtils.isEmpty(downloadPath)) {
			downloadPath = defaultDownloadPath;
		}
        request.setDownLoadPath(downloadPath);
        request.setDstVersion(data.getToVersionCode());
        request.setFromVersion(data.getFromVersionCode());
        request.setCheckSumNew(data.getCheckSumNew());
        request.setCheckSumPatch(data.getCheckSumPatch());
        if (data.getCheckSumPatch() != null && !TextUtils.isEmpty(data.getCheckSumPatch())) {
            request.setIsPatch(true);
        } else {
            request.setIsPatch(false);
        }
        request.setStorageLimit(mUpdateConfiguration.getDownloadStorageLimit());
        // The shortcut passes checkSum true, and onDownloadComplete sends a success report only
        // when checkSum is false, so reusing a file already on disk is not reported as a new
        // download. The path handed on is the request's download path followed directly by the new
        // checksum.
        if (isApkExist(data)) {
            try {
                mDownloadProxy.onDownloadComplete(request.getDownloadPath() + data.getCheckSumNew(), true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            startApkDown(context, request, mDownloadProxy);
        }
    }

    @SuppressLint("NewApi")
	private void startApkDown(final Context context, DownloadRequest request, DownloadBinderProxy.Stub downLoadBinderProxy) {
        // A request with no URL is reported through mDownloadProxy as error 1003, and the service
        // is not started.
        if (request == null || TextUtils.isEmpty(request.getUrl()) ) {
            try {
                Ulog.e(TAG, "Start ApkDown error Url empty");
                mDownloadProxy.onDownloadError(1003);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        if (request.getDownloadPath() == null||TextUtils.isEmpty(request.getDownloadPath())) {
            request.setDownLoadPath(defaultDownloadPath);
        }
        // Only the first request is recorded. Later calls leave mDownloadRequest untouched, so
        // isUpgrading and the callback state changes keep acting on that first object; for
        // example, after COMPLETE a new download's onStartDownload sets the old object back to
        // RUNNING.
        if (this.mDownloadRequest == null) {
            this.mDownloadRequest = request;
            this.mDownloadRequest.mState = DownloadRequest.State.PREPARE;
        }

        // The configuration and the request are flattened into byte arrays with Parcel.marshall so
        // they travel as plain byte extras. The service has to rebuild them with the same
        // writeToParcel layout, and each Parcel is recycled once its bytes are copied out.
        Parcel config = Parcel.obtain();
        config.setDataPosition(0);
        mUpdateConfiguration.writeToParcel(config, 0);
        byte[] configData = config.marshall();
        config.recycle();

        Parcel download = Parcel.obtain();
        request.writeToParcel(download,0);
        byte[] reqData = download.marshall();
        download.recycle();

        Intent upgradeIntent = new Intent(context, UpgradeService.class);
        Bundle extras = new Bundle();
        extras.putByteArray(UpgradeService.KEY_CONFIGURATION_DATA, configData);
        extras.putByteArray(UpgradeService.KEY_DOWNLOAD_REQUEST,reqData);
        // Bundle.putBinder exists only from API 18. Older releases reach putIBinder through
        // reflection, and any failure there is only printed, which leaves the callback binder out
        // of the extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            extras.putBinder(UpgradeService.KEY_DOWNLOAD_PROXY, downLoadBinderProxy);
        } else {
            Ulog.d(TAG, "startApkDown sdk<18");
            try {
                Class bundleClazz = Class.forName("android.os.Bundle");
                Method method = bundleClazz.getMethod("putIBinder", new Class[] { String.class, IBinder.class });
                method.invoke(extras,new Object[] { UpgradeService.KEY_DOWNLOAD_PROXY, downLoadBinderProxy });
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

        extras.putBoolean(UpgradeService.KEY_DEBUG, mDebug);
        extras.putString(UpgradeService.KEY_AUTHID, mAuthId);
        extras.putString(UpgradeService.KEY_AUTHKEY, mAuthKey);
        upgradeIntent.putExtras(extras);
        // Each call delivers a new intent to UpgradeService, carrying the current configuration,
        // request, debug flag and credentials.
        context.startService(upgradeIntent);
        return;
    }

    public void addDownLoadListener(IDownLoadListener listener) {
        // Null and duplicate listeners are ignored; duplicates are found with equals through
        // indexOf.
        if(listener==null||mDownLoadListeners.indexOf(listener)!=-1)
            return;
        mDownLoadListeners.add(listener);
    }

    public void removeDownloadListener(IDownLoadListener listener) {
        if(listener!=null)
        mDownLoadListeners.remove(listener);
    }

    /**
     * Callback stub that UpgradeService calls back on; it may run on a binder thread rather than
     * the main thread, so listeners should not assume the UI thread. Every callback first updates
     * mDownloadRequest's state, then forwards to listeners.
     */
    private DownloadBinderProxy.Stub mDownloadProxy = new DownloadBinderProxy.Stub() {

        @Override
        public void onStartDownload() throws RemoteException {
            Log.i(TAG, "NubiaUpgradeManager onStartDownload:");
            if (mDownloadRequest != null)
                mDownloadRequest.mState = DownloadRequest.State.RUNNING;
            // In silent mode start, resume, pause and progress events are not forwarded; error and
            // completion events always are.
            if (!mUpdateConfiguration.isSlientDownload() && mDownLoadListeners != null && mDownLoadListeners.size() > 0) {
                for (IDownLoadListener listener : mDownLoadListeners) {
                    listener.onStartDownload();
                }
            }
        }

        @Override
        public void onResumeDownload() throws RemoteException {
            if (mDownloadRequest != null)
                mDownloadRequest.mState = DownloadRequest.State.RUNNING;
            if (!mUpdateConfiguration.isSlientDownload() && mDownLoadListeners != null && mDownLoadListeners.size() > 0) {
                if (mUpdateConfiguration.isSlientDownload())
                    return;
                for (IDownLoadListener listener : mDownLoadListeners) {
                    listener.onResumeDownload();
                }
            }
        }

        @Override
        public void onDownloadPause() throws RemoteException {
            if (mDownloadRequest != null)
                mDownloadRequest.mState = DownloadRequest.State.PAUSE;
            if (!mUpdateConfiguration.isSlientDownload() && mDownLoadListeners != null && mDownLoadListeners.size() > 0) {
                if (mUpdateConfiguration.isSlientDownload())
                    return;
                for (IDownLoadListener listener : mDownLoadListeners) {
                    listener.onDownloadPause();
                }
            }
        }

        @Override
        public void onDownloadError(int code) throws RemoteException {
            Ulog.e(TAG, "onDownLoadError Code:" + code);
            // Codes 1002 and 1006 leave the state as it was, for example PAUSE or RUNNING, so
            // isUpgrading can still be true and pauseDownload still broadcasts. Any other code
            // sets ERROR.
            if (mDownloadRequest != null && (code != 1002) && (code != 1006)) {
                mDownloadRequest.mState = DownloadRequest.State.ERROR;
            }
            // The failure report parses both version codes with Integer.parseInt; a non-numeric
            // code throws, and the catch makes sure the listeners below are still notified.
            try {
                if(mVersionData!=null&&mContext!=null){
                    Ulog.w(TAG, "onGetNewVersion data:"+ mVersionData);
                    ReportUtils.report(mContext, mAuthId, mAuthKey, Integer.parseInt(mVersionData.getFromVersionCode()), Integer.parseInt(mVersionData.getToVersionCode()), ReportUtils.ReportStatus.DOWNLOAD_FAILURE);
                }
            }catch(Exception e){
                Ulog.w(TAG, "onDownloadError:"+e.getMessage());
            }
            if (mDownLoadListeners != null && mDownLoadListeners.size() > 0) {
                for (IDownLoadListener listener : mDownLoadListeners) {
                    listener.onDownloadError(code);
                }
            }
        }

        @Override
        public void onDownloadComplete(String path, boolean checkSum) throws RemoteException {
        	Log.i(TAG, "NubiaUpgradeManager onDownloadComplete:" + path);
        	// A success report is sent only for a real download, signalled by checkSum false; the
        	// isApkExist shortcut passes true.
        	if(!checkSum){
        	    try{
                    if(mVersionData!=null&&mContext!=null){
                        Ulog.w(TAG, "onGetNewVersion data:"+ mVersionData);
                        ReportUtils.report(mContext, mAuthId, mAuthKey, Integer.parseInt(mVersionData.getFromVersionCode()), Integer.parseInt(mVersionData.getToVersionCode()), ReportUtils.ReportStatus.DOWNLOAD_SUCCESS);
                    }
                }catch(Exception e){
                    Ulog.w(TAG, "onDownloadComplete:"+e.getMessage());
                }
        	}
            if (mDownloadRequest != null)
                mDownloadRequest.mState = DownloadRequest.State.COMPLETE;
            if (mDownLoadListeners != null && mDownLoadListeners.size() > 0) {
                for (IDownLoadListener listener : mDownLoadListeners) {
                    listener.onDownloadComplete(path);
                }
            }
        }

        @Override
        public void onDownloadProgress(int progress) throws RemoteException {
            // Progress values are forwarded unchanged, and only outside silent mode.
            if (!mUpdateConfiguration.isSlientDownload() && mDownLoadListeners != null && mDownLoadListeners.size() > 0) {
                for (IDownLoadListener listener : mDownLoadListeners) {
                    listener.onDownloadProgress(progress);
                }
            }
        }
    };

    /**
     * Builds the same kind of request as the public startApkDown, but always starts the service,
     * with no isApkExist shortcut.
     */
    public void install(Context context,VersionData data) {
        // Only in silent mode does a null argument fall back to the last VersionData received;
        // otherwise null is logged and the method returns.
        if (mUpdateConfiguration.isSlientDownload() && data == null) {
            data = mVersionData;
        }

        if (data == null) {
            Ulog.e(TAG, "Install VersionData Null !!!");
            return;
        }

        DownloadRequest request = new DownloadRequest();
        request.setApkUrl(data.getApkUrl());
        request.setFileSize(data.getFileSize());
        request.setAppName(data.getPackageName());
		String downloadPath = mUpdateConfiguration.getDownloadPath();
		if (downloadPath == null || TextUtils.isEmpty(downloadPath)) {
			downloadPath = defaultDownloadPath;
		}
        request.setDownLoadPath(downloadPath);
        request.setDstVersion(data.getToVersionCode());
        request.setFromVersion(data.getFromVersionCode());
        request.setCheckSumNew(data.getCheckSumNew());
        request.setCheckSumPatch(data.getCheckSumPatch());
        request.setStorageLimit(mUpdateConfiguration.getDownloadStorageLimit());
        if(data.getCheckSumPatch()!=null&&!TextUtils.isEmpty(data.getCheckSumPatch())){
            request.setIsPatch(true);
        }else{
            request.setIsPatch(false);
        }
        startApkDown(context, request, mDownloadProxy);
    }

    public void pauseDownload() {
        // The pause broadcast is sent only while the recorded request is PREPARE or RUNNING, as an
        // intent that carries just the action and names no component.
        if (isUpgrading()) {
            Intent pauseIntent = new Intent();
            pauseIntent.setAction(UpgradeService.PAUSE_ACTION);
            Ulog.d(TAG, "Pause Action Invoked!");
            mContext.sendBroadcast(pauseIntent);
        }
    }

    /**
     * True only for the PREPARE and RUNNING states of the first recorded request; it is false when
     * no request has been recorded yet.
     */
    private boolean isUpgrading() {
        if (mDownloadRequest != null) {
            DownloadRequest.State state = mDownloadRequest.getState();
            if (state == DownloadRequest.State.PREPARE || state == DownloadRequest.State.RUNNING) {
                return true;
            }
        }
        return false;
    }

    protected void startForceUpgrade(Context context, IDownLoadListener listener) {
    }

    /**
     * The APK is stored under the download directory with the new checksum as its file name, and
     * counts as present only if it exists and its MD5 matches that checksum, ignoring case. For
     * example, a directory "up" becomes "up/" followed by the checksum.
     */
    public boolean isApkExist(VersionData data) {
        boolean ret = false;
        String path = mUpdateConfiguration.getDownloadPath();
		if (path == null || TextUtils.isEmpty(path)) {
			path = defaultDownloadPath;
		}
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        String newApkPath = path + data.getCheckSumNew();
        File file = new File(newApkPath);
        ret = file.exists();
        if (ret) {
            String md5 = MD5Util.getFileMD5(newApkPath);
            // When the MD5 cannot be computed, the file is treated as absent and a fresh download
            // follows.
            if (md5 == null) {
                ret = false;
            } else {
                ret = md5.equalsIgnoreCase(data.getCheckSumNew());
            }
        }
        return ret;
    }
}
