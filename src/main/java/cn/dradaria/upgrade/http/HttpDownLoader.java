/*
 * Downloads an update package in the background and reports start, resume, progress, completion,
 * pause and errors to an IDownLoadListener. HttpDownLoader keeps one DownLoadTask at a time, and
 * doDownLoad cancels the previous task before starting a new one on the thread-pool executor. The
 * task notes the current network type, then handleDownload calls doApkDownLoad and, on an I/O
 * failure, waits and retries while a suitable network is up. When the server answers with a JSON
 * body whose code is 2005, tryDownSignKeyUseless asks HttpRequestManager for fresh version data
 * and downloads again if the save file name still matches. Progress is shared through the
 * request's mState, which the task sets to RUNNING, COMPLETE, ERROR or PAUSE.
 */
package cn.dradaria.upgrade.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.dradaria.upgrade.model.PostApkInfo;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.InfoCollect;
import cn.dradaria.upgrade.util.Ulog;

import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownLoader {
    /**
     * Internal result codes returned by doApkDownLoad and handleDownload. They are separate from
     * the numeric codes such as 1000, 1004, 1007, 1008, 2004 and 2005 that are passed to
     * onDownloadError.
     */
    private static final int ERROR_FILESYSTEM_ERROR = 8;
    private static final int ERROR_CANCEL_PAUSE = 7;
    private static final int ERROR_IO_EXCEPTION = 6;
    private static final int ERROR_HTTP_OTHER = 5;
    private static final int ERROR_NET = 4;
    private static final int ERROR_SIGNKEY_USELESS = 3;
    private static final int ERROR_DNSHIJACK_DOUBT = 2;
    private static final int ERROR_SPACE_NOTENOUGH = 1;
    /**
     * Only the most recent task is referenced, so cancel and releaseDownload reach that task
     * alone.
     */
    private DownLoadTask mDownLoadTask;
    /**
     * Milliseconds that handleDownload sleeps after an I/O failure before it checks connectivity
     * and retries.
     */
    private static final int IO_TIME_OUT = 3500;
    private Context mContext;
    /**
     * Cap on retries, counted by mReconnectTime for the whole task. A second handleDownload call
     * made from tryDownSignKeyUseless therefore shares the same budget of two.
     */
    private static final int RECONNECT_TIME = 2;
    public static final String TAG = "HttpDownLoader";
    /**
     * Used only by tryDownSignKeyUseless to request version data again after the server rejects
     * the signature key.
     */
    HttpRequestManager mHttpRequestManager = new HttpRequestManager();

    public HttpDownLoader(Context context) {
        mContext = context;
    }

    /**
     * cancel(true) also interrupts the worker thread, so a retry sleep ends early. The isCancelled
     * checks in the loops then stop the transfer, and AsyncTask later calls onCancelled, which
     * marks the request PAUSE.
     */
    public void cancel() {
        if (mDownLoadTask != null) {
            mDownLoadTask.cancel(true);
        }
    }

    /**
     * The earlier task is cancelled before its reference is replaced, because that field is the
     * only handle used to stop it. THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks
     * instead of queuing it on the serial default executor. The Object argument is ignored by
     * doInBackground.
     */
    public void doDownLoad(DownloadRequest request, IDownLoadListener listener, String authId, String authKey) {
        if (mDownLoadTask != null) {
            mDownLoadTask.releaseDownload();
        }
        mDownLoadTask = new DownLoadTask(request, listener, authId, authKey);
        mDownLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object());
    }

    /**
     * Has the same effect as cancel, since the task's releaseDownload calls cancel(true).
     */
    public void releaseDownload() {
        if (mDownLoadTask != null) {
            mDownLoadTask.releaseDownload();
        }
    }

    /**
     * Runs one download for one request. All network and file work happens in doInBackground, and
     * the only main-thread hook it overrides is onCancelled.
     */
    @Instrumented
    private class DownLoadTask extends AsyncTask<Object, Object, Object> {

        private IDownLoadListener mListener;
        private DownloadRequest mRequest;
        /**
         * Holds the network type seen at start: TYPE_MOBILE, TYPE_WIFI, or -1 when neither is
         * connected. handleDownload compares it with the current connection to decide whether to
         * reconnect.
         */
        private int mNetWork = -1;
        /**
         * Keeps its last value between loop passes in handleDownload. It changes only when a
         * connectivity branch there matches.
         */
        private boolean mNeedReconnect = true;
        /**
         * Counts reconnect attempts for this task. It is never reset, so it limits retries across
         * every handleDownload call on the task.
         */
        private int mReconnectTime = 0;
        private String mAuthId;
        private String mAuthKey;

        public DownLoadTask(DownloadRequest request, IDownLoadListener listener, String authId, String authKey) {
            mRequest = request;
            mListener = listener;
            mAuthId = authId;
            mAuthKey = authKey;
        }

        public void releaseDownload() {
            cancel(true);
        }

        @Override
        protected Object doInBackground(Object... params) {
            String apkUrl = mRequest.getUrl();
            // Mobile is tested first, so if both checks report connected, mNetWork becomes
            // TYPE_MOBILE.
            if (CommonUtils.getInstance().isMobileConnected(mContext)) {
                mNetWork = ConnectivityManager.TYPE_MOBILE;
            } else {
                if (CommonUtils.getInstance().isWifiConnected(mContext)) {
                    mNetWork = ConnectivityManager.TYPE_WIFI;
                } else {
                    mNetWork = -1;
                }
            }
            int ret = handleDownload(apkUrl);
            Ulog.e(TAG, "downloader res:" + ret);
            // Only ERROR_SIGNKEY_USELESS leads to a second attempt. That result has not yet been
            // reported to the listener at this point.
            if (!isCancelled() && ret == ERROR_SIGNKEY_USELESS) {
                tryDownSignKeyUseless();
            }
            return null;
        }

        /**
         * Requests current version data with the same auth id and key, then retries the download
         * once using the returned URL and patch details. A missing result, a non-zero error code,
         * a changed save name, or a second key rejection each set ERROR and report 2005. A
         * response saying no update is available reports 2004 instead.
         */
        private void tryDownSignKeyUseless() {
            Ulog.d(TAG, " TryDown SignKey Useless---");
            PostApkInfo postApkInfo = InfoCollect.getPostApkInfo(mContext);
            HttpRequestManager.ResultInfo info = mHttpRequestManager.getVersion(postApkInfo, mAuthId, mAuthKey);
            // Checked after getVersion because that request can block for some time; a cancel that
            // arrives meanwhile then skips every listener call.
            if (!isCancelled()) {
                if (info == null) {
                    Ulog.e(TAG, " SignKey Useless PostApkInfo NULL");
                    mRequest.mState = DownloadRequest.State.ERROR;
                    if (mListener != null && !isCancelled()) {
                        mListener.onDownloadError(2005);
                    }
                } else {
                    if (info.versionData.isUpdate()) {
                        if (info.erorCode == 0) {
                            VersionData versionData = info.versionData;
                            // tRequest is built only to compute the save file name that the new
                            // version data would give. Only its patch flag, patch checksum and URL
                            // are copied back into mRequest.
                            DownloadRequest tRequest = new DownloadRequest();
                            tRequest.setApkUrl(versionData.getApkUrl());
                            if (versionData.getCheckSumPatch() != null && !TextUtils.isEmpty(versionData.getCheckSumPatch())) {
                                tRequest.setCheckSumPatch(versionData.getCheckSumPatch());
                                tRequest.setIsPatch(true);
                            } else {
                                tRequest.setIsPatch(false);
                            }
                            tRequest.setCheckSumNew(versionData.getCheckSumNew());
                            tRequest.setDstVersion(versionData.getToVersionCode());
                            tRequest.setFromVersion(versionData.getFromVersionCode());
                            tRequest.setAppName(mRequest.getAppName());
                            // The retry runs only when both requests map to the same save name,
                            // which keeps the same temp file path under the download directory.
                            if (tRequest.getSaveFileName().equalsIgnoreCase(mRequest.getSaveFileName())) {
                                mRequest.setIsPatch(tRequest.getIspatch());
                                mRequest.setCheckSumPatch(tRequest.getCheckSumPatch());
                                mRequest.setApkUrl(tRequest.getUrl());
                                if (!isCancelled()) {
                                    // The retry goes through handleDownload, so it gets the same
                                    // I/O retry loop and the remaining reconnect budget. A second
                                    // key rejection is reported rather than retried again.
                                    int tret = handleDownload(mRequest.getUrl());
                                    if (tret == ERROR_SIGNKEY_USELESS) {
                                        mRequest.mState = DownloadRequest.State.ERROR;
                                        if (mListener != null && !isCancelled()) {
                                            mListener.onDownloadError(2005);
                                        }
                                    }
                                }
                            } else {
                                mRequest.mState = DownloadRequest.State.ERROR;
                                if (mListener != null && !isCancelled()) {
                                    mListener.onDownloadError(2005);
                                }
                            }

                        } else {
                            Ulog.e(TAG, "info errorCode!=0");
                            mRequest.mState = DownloadRequest.State.ERROR;
                            if (mListener != null && !isCancelled()) {
                                mListener.onDownloadError(2005);
                            }
                        }
                    } else {
                        mRequest.mState = DownloadRequest.State.ERROR;
                        if (mListener != null && !isCancelled()) {
                            mListener.onDownloadError(2004);
                        }
                    }
                }
            }
        }

        /**
         * Returns ERROR_CANCEL_PAUSE without any request if the task is already cancelled.
         * ERROR_IO_EXCEPTION is the only result that loops. For example, a first attempt fails
         * with an I/O error while Wi-Fi is up: mReconnectTime goes from 0 to 1 and the download
         * retries. If that fails, it goes from 1 to 2 and retries again. A third failure reaches
         * the cap and returns ERROR_NET after reporting 1000.
         */
        private int handleDownload(String apkUrl) {
            int ret = ERROR_CANCEL_PAUSE;
            if (!isCancelled()) {
                ret = doApkDownLoad(apkUrl, false);
                while (ret == ERROR_IO_EXCEPTION) {
                    if (isCancelled()) {
                        ret = ERROR_CANCEL_PAUSE;
                        break;
                    }
                    try {
                        Ulog.e(TAG, "wait network change!!!");
                        Thread.sleep(IO_TIME_OUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        if (isCancelled()) {
                            ret = ERROR_CANCEL_PAUSE;
                            break;
                        }
                    }
                    boolean isMobile = CommonUtils.getInstance().isMobileConnected(mContext);
                    boolean isWifi = CommonUtils.getInstance().isWifiConnected(mContext);
                    Ulog.e(TAG, "handle IoException:isWifi:" + isWifi + ":isMobile" + isMobile);
                    // With no network the loop gives up. With Wi-Fi up it retries. With mobile
                    // only, it retries if the task started on mobile and gives up if it started on
                    // Wi-Fi. If the task started with no network (-1) and mobile is now up, no
                    // branch matches, so mNeedReconnect keeps its previous value, which starts as
                    // true.
                    if (!isWifi && !isMobile) {
                        mNeedReconnect = false;
                    } else if (isWifi) {
                        mNeedReconnect = true;
                    } else if (mNetWork == ConnectivityManager.TYPE_MOBILE && isMobile) {
                        mNeedReconnect = true;
                    } else if (mNetWork == ConnectivityManager.TYPE_WIFI && isMobile) {
                        mNeedReconnect = false;
                    }
                    if (!mNeedReconnect) {
                        ret = ERROR_NET;
                        mRequest.mState = DownloadRequest.State.ERROR;
                        if (mListener != null && !isCancelled()) {
                            mListener.onDownloadError(1000);
                        }
                        break;
                    }
                    if (mReconnectTime < RECONNECT_TIME) {
                        mReconnectTime++;
                        Ulog.e(TAG, "ReconnectTime---" + mReconnectTime);
                        if (!isCancelled()) {
                            // Uses mRequest.getUrl(), which matches the apkUrl passed in by both
                            // callers. Because the temp file from the failed attempt remains,
                            // doApkDownLoad resumes it with a ranged request.
                            ret = doApkDownLoad(mRequest.getUrl(), false);
                        } else {
                            ret = ERROR_CANCEL_PAUSE;
                            break;
                        }
                    } else {
                        ret = ERROR_NET;
                        mRequest.mState = DownloadRequest.State.ERROR;
                        if (mListener != null && !isCancelled()) {
                            mListener.onDownloadError(1000);
                        }
                        break;
                    }
                }
            }
            return ret;
        }

        /**
         * Downloads into "<path><name>.temp". An existing temp file switches to a ranged request
         * that continues from its length. On success the file is renamed to "<name>.patch" for
         * patches or "<name>" otherwise. resume only chooses between onStartDownload and
         * onResumeDownload.
         */
        private int doApkDownLoad(String apkUrl, boolean resume) {
            // ret stays 0 after a completed download. It also stays 0 when a 200 JSON body parses
            // with a code other than 2005, and in that case no listener call is made.
            int ret = 0;
            Ulog.d(TAG, "wifiConnected:" + CommonUtils.getInstance().isWifiConnected(mContext));
            Ulog.d(TAG, "mobileConnected:" + CommonUtils.getInstance().isMobileConnected(mContext));
            // This check runs before any file or connection work, so an offline start returns
            // ERROR_NET with listener code 1000. Unlike most later reports, this call is not gated
            // on isCancelled.
            if (!CommonUtils.getInstance().isMobileConnected(mContext) && !CommonUtils.getInstance().isWifiConnected(mContext)) {
                ret = ERROR_NET;
                mRequest.mState = DownloadRequest.State.ERROR;
                if (mListener != null) {
                    mListener.onDownloadError(1000);
                }
                Ulog.e(TAG, "begin download net error");
            } else {
                HttpURLConnection con = null;
                URL url = null;
                // set when a partial temp file already exists and the download continues from it
                boolean hasTempFile = false;
                // Byte offset for the ranged request. It stays 0 for a fresh download, so the
                // later total += start and the progress formula need no special case.
                long start = 0;
                try {
                    int code = 0;
                    File apkFile = new File(mRequest.getDownloadPath() + mRequest.getSaveFileName() + ".temp");
                    if (apkFile.exists()) {
                        hasTempFile = true;
                    } else {

                        Ulog.w(TAG, "path:" + mRequest.getDownloadPath() + mRequest.getSaveFileName() + ".temp");
                        // Creates missing ancestor directories from the root down. push adds each
                        // parent to the front of the deque and poll takes from the front, so for
                        // "/a/b/x.temp" the pushes are "/a/b", "/a", "/" and the polls are "/",
                        // "/a", "/a/b".
                        File parentFile = apkFile.getParentFile();
                        if (parentFile != null) {
                            ArrayDeque<String> dirs = new ArrayDeque<String>();
                            while (parentFile != null) {
                                dirs.push(parentFile.getPath());
                                parentFile = parentFile.getParentFile();
                            }
                            int dirCount = dirs.size();
                            for (int i = 0; i < dirCount; i++) {
                                String dir = dirs.poll();
                                // A missing directory is created under a name with a time suffix
                                // and then renamed into place. A path that exists but is not a
                                // directory is deleted first and replaced the same way.
                                File tDir = new File(dir + System.currentTimeMillis());
                                File oDir = new File(dir);
                                if (!oDir.exists() && !isCancelled()) {
                                    tDir.mkdir();
                                    tDir.renameTo(oDir);
                                }
                                if (oDir.exists() && !oDir.isDirectory() && !isCancelled()) {
                                    oDir.delete();
                                    tDir.mkdir();
                                    tDir.renameTo(oDir);
                                }
                            }
                        }
                    }
                    url = new URL(apkUrl);
                    // The connection passes through the instrumentation library's openConnection
                    // before use. The cast requires an HTTP or HTTPS URL.
                    URLConnection urlConnection = HttpInstrumentation.openConnection(url.openConnection());
                    con = (HttpURLConnection) urlConnection;
                    con.setDoOutput(false);
                    con.setDoInput(true);
                    con.setRequestMethod("GET");
                    con.setUseCaches(false);
                    // The connect timeout is 15 s and the read timeout is 5 s. A read that stalls
                    // longer throws SocketTimeoutException, an IOException, which sends
                    // handleDownload into its wait-and-retry loop.
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(5000);
                    if (hasTempFile) {
                        // start is the temp file's current length. A 1048576-byte temp file sends
                        // "bytes=1048576-", which asks for the rest of the file. Header names are
                        // case-insensitive in HTTP, so "RANGE" is read as Range.
                        start = apkFile.length();
                        con.setRequestProperty("RANGE", "bytes=" + start + "-");
                    }
                    if (hasTempFile) {
                        code = con.getResponseCode();
                        // A body is written only when the server answers 206 with Content-Type
                        // application/ausp; a missing Content-Type header is an HTTP error.
                        if (code == 206 && "application/ausp".equals(con.getHeaderField("Content-Type"))) { // Partial response
                            // For a 206 response the content length is the remaining byte count,
                            // so adding start below gives the full size. HttpURLConnection returns
                            // -1 when the length is unknown.
                            long total = con.getContentLength();
                            // A non-positive limit becomes 0 before the storage check, and failing
                            // that check returns ERROR_SPACE_NOTENOUGH with code 1007.
                            long storageLimit = mRequest.getStorageLimit();
                            if (storageLimit <= 0) {
                                storageLimit = 0;
                            }
                            if (!CommonUtils.getInstance().isStorageEnough(storageLimit)) {
                                ret = ERROR_SPACE_NOTENOUGH;
                                Ulog.e(TAG, "break continue down space not enough");
                                con.disconnect();
                                mRequest.mState = DownloadRequest.State.ERROR;
                                if (mListener != null && !isCancelled()) {
                                    mListener.onDownloadError(1007);
                                }
                                return ret;
                            }
                            total += start;
                            // The start or resume callback fires only on the change into RUNNING.
                            // An IOException leaves mState at RUNNING, so a retry from
                            // handleDownload does not announce the start again.
                            if (mListener != null && mRequest.mState != DownloadRequest.State.RUNNING && !resume) {
                                mListener.onStartDownload();
                            }
                            if (mListener != null && mRequest.mState != DownloadRequest.State.RUNNING && resume) {
                                mListener.onResumeDownload();
                            }
                            mRequest.mState = DownloadRequest.State.RUNNING;
                            RandomAccessFile raf = new RandomAccessFile(apkFile, "rw");
                            // Writing begins at the old end of the file, so the new bytes extend
                            // the partial data already there.
                            raf.seek(start);
                            InputStream is = con.getInputStream();
                            byte[] buf = new byte[4096];
                            int len;
                            float pCount = 0;
                            int result = 0;
                            while ((len = is.read(buf)) != -1) {
                                if (isCancelled()) {
                                    ret = ERROR_CANCEL_PAUSE;
                                    break;
                                }
                                raf.write(buf, 0, len);
                                pCount = pCount + len;
                                if (mListener != null) {
                                    // Progress counts the bytes already on disk. With start =
                                    // 600000, total = 1000000 and pCount = 100000, the result is
                                    // (700000 / 1000000) * 100 = 70. The listener is called only
                                    // when the integer percent changes, and 0% is never sent
                                    // because result starts at 0.
                                    int tr = (int) (((pCount + start) / total) * 100);
                                    if (result != tr) {
                                        result = tr;
                                        mListener.onDownloadProgress(result);
                                    }
                                }
                            }
                            // On cancel the temp file is kept, so the next download for this
                            // request sends a ranged request from its length.
                            if (!isCancelled()) {
                                mRequest.mState = DownloadRequest.State.COMPLETE;
                                String fileName;
                                if (mRequest.getIspatch()) {
                                    fileName = mRequest.getDownloadPath() + mRequest.getSaveFileName() + ".patch";

                                } else {
                                    fileName = mRequest.getDownloadPath() + mRequest.getSaveFileName();
                                }
                                apkFile.renameTo(new File(fileName));
                                if (mListener != null) {
                                    mListener.onDownloadComplete(fileName);
                                }
                            }
                            raf.close();
                            is.close();
                        } else if (code == 200) {
                            InputStream sis = con.getInputStream();
                            BufferedInputStream responseContent = new BufferedInputStream(sis);
                            StringBuilder sBuilder = new StringBuilder();
                            JSONObject responseInfo;
                            BufferedReader reader = new BufferedReader(new InputStreamReader(responseContent));
                            String str;
                            // Cancelling stops the read early. The partial body may then fail to
                            // parse, but the final isCancelled check still turns the result into
                            // ERROR_CANCEL_PAUSE.
                            while ((str = reader.readLine()) != null) {
                                if (isCancelled()) {
                                    break;
                                }
                                sBuilder.append(str);
                                sBuilder.append("\n");
                            }
                            str = sBuilder.toString();
                            sis.close();
                            try {
                                // A body that is not a JSON object, or lacks an integer code
                                // field, throws JSONException. That yields ERROR_DNSHIJACK_DOUBT,
                                // sets ERROR and reports 1000.
                                responseInfo = new JSONObject(str);
                                code = responseInfo.getInt("code");
                                if (code == 2005) {
                                    Ulog.e(TAG, "patch down sign key usless");
                                    ret = ERROR_SIGNKEY_USELESS;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ret = ERROR_DNSHIJACK_DOUBT;
                                mRequest.mState = DownloadRequest.State.ERROR;
                                Ulog.e(TAG, "download ERROR_DNS_HIJACK_DOUBT");
                                if (mListener != null && !isCancelled()) {
                                    mListener.onDownloadError(1000);
                                }
                            }
                        } else {
                            // Any other status, or a 206 without the application/ausp content
                            // type, ends with ERROR_HTTP_OTHER and listener code 1004. Range Not
                            // Satisfiable (416) is one such status.
                            ret = ERROR_HTTP_OTHER;
                            Ulog.e(TAG, "HTTP_RESPONSE_CODE_ERROR:" + con.getResponseCode());
                            mRequest.mState = DownloadRequest.State.ERROR;
                            if (mListener != null && !isCancelled()) {
                                mListener.onDownloadError(1004);
                            }
                        }
                    } else {
                        // Used when no temp file exists. Here only 200 with content type
                        // application/ausp carries file data, and the whole package is written
                        // from offset 0.
                        if (con.getResponseCode() == 200 && "application/ausp".equals(con.getHeaderField("Content-Type"))) { // 整包response
                            long total = con.getContentLength();
                            long storageLimit = mRequest.getStorageLimit();
                            // A negative limit becomes 0 before the storage check.
                            if (storageLimit < 0) {
                                storageLimit = 0;
                            }
                            if (!CommonUtils.getInstance().isStorageEnough(storageLimit)) {
                                ret = ERROR_SPACE_NOTENOUGH;
                                Ulog.e(TAG, "down complete apk space not enough");
                                con.disconnect();
                                mRequest.mState = DownloadRequest.State.ERROR;
                                if (mListener != null) {
                                    mListener.onDownloadError(1007);
                                }
                                return ret;
                            }
                            // start is 0 on this path, so total is just the content length.
                            total += start;
                            if (mListener != null && mRequest.mState != DownloadRequest.State.RUNNING && !resume) {
                                mListener.onStartDownload();
                            }
                            if (mListener != null && mRequest.mState != DownloadRequest.State.RUNNING && resume) {
                                mListener.onResumeDownload();
                            }
                            mRequest.mState = DownloadRequest.State.RUNNING;
                            // Opening with "rw" creates the temp file if it is missing. Writes
                            // begin at offset 0.
                            RandomAccessFile raf = new RandomAccessFile(apkFile, "rw");
                            InputStream is = con.getInputStream();
                            // This path uses a 40 KiB buffer, while the ranged path uses 4 KiB.
                            byte[] buf = new byte[40 * 1024];
                            int len;
                            float pCount = 0;
                            int result = 0;
                            while ((len = is.read(buf)) != -1) {
                                // This break leaves ret at 0, but the isCancelled check after the
                                // try block still returns ERROR_CANCEL_PAUSE.
                                if (isCancelled()) {
                                    break;
                                }
                                raf.write(buf, 0, len);
                                pCount = pCount + len;
                                if (mListener != null) {
                                    if (isCancelled()) {
                                        break;
                                    }
                                    int tResult = (int) (((pCount + start) / total) * 100);
                                    if (result != tResult) {
                                        result = tResult;
                                        mListener.onDownloadProgress(result);
                                    }
                                }
                            }
                            // The temp file is renamed only when the task was not cancelled, so a
                            // cancelled full download stays as ".temp" and the next attempt
                            // resumes it.
                            if (!isCancelled()) {
                                String fileName;
                                mRequest.mState = DownloadRequest.State.COMPLETE;
                                if (mRequest.getIspatch()) {
                                    fileName = mRequest.getDownloadPath() + mRequest.getSaveFileName() + ".patch";
                                    apkFile.renameTo(new File(fileName));
                                } else {
                                    fileName = mRequest.getDownloadPath() + mRequest.getSaveFileName();
                                    apkFile.renameTo(new File(fileName));
                                }
                                if (mListener != null) {
                                    mListener.onDownloadComplete(fileName);
                                }
                            }
                            raf.close();
                            is.close();
                        } else if (con.getResponseCode() == 200) {
                            InputStream sis = con.getInputStream();
                            BufferedInputStream responseContent = new BufferedInputStream(sis);
                            StringBuilder sBuilder = new StringBuilder();
                            JSONObject responseInfo;
                            BufferedReader reader = new BufferedReader(new InputStreamReader(responseContent));
                            String str;
                            // Unlike the ranged path, this loop does not check for cancellation
                            // and reads the whole JSON body.
                            while ((str = reader.readLine()) != null) {
                                sBuilder.append(str);
                                sBuilder.append("\n");
                            }
                            str = sBuilder.toString();
                            sis.close();
                            try {
                                responseInfo = new JSONObject(str);
                                code = responseInfo.getInt("code");
                                // Only code 2005 changes the result. Any other parsed code returns
                                // 0 with no listener call.
                                if (code == 2005) {
                                    Ulog.e(TAG, "sign key usless");
                                    ret = ERROR_SIGNKEY_USELESS;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ret = ERROR_DNSHIJACK_DOUBT;
                                mRequest.mState = DownloadRequest.State.ERROR;
                                Ulog.e(TAG, "ERROR_DNSHIJACK_DOUBT");
                                if (mListener != null && !isCancelled()) {
                                    mListener.onDownloadError(1000);
                                }
                            }
                        } else {
                            // Any other status, or a 200 without the application/ausp content type
                            // and without a parseable JSON body, is reported as 1004.
                            ret = ERROR_HTTP_OTHER;
                            Ulog.e(TAG, "Complete Down HTTP_RESPONSE_CODE_ERROR:" + con.getResponseCode());
                            mRequest.mState = DownloadRequest.State.ERROR;
                            if (mListener != null && !isCancelled()) {
                                mListener.onDownloadError(1004);
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    ret = ERROR_NET;
                    mRequest.mState = DownloadRequest.State.ERROR;
                    if (mListener != null && !isCancelled()) {
                        mListener.onDownloadError(1000);
                    }
                } catch (FileNotFoundException e) {
                    mRequest.mState = DownloadRequest.State.ERROR;
                    if (mListener != null && !isCancelled()) {
                        mListener.onDownloadError(1008);
                    }
                    ret = ERROR_FILESYSTEM_ERROR;
                } catch (IOException e) {
                    e.printStackTrace();
                    Ulog.e(TAG, "download apk io exception");
                    if (isCancelled()) {
                        ret = ERROR_CANCEL_PAUSE;
                    } else {
                        ret = ERROR_IO_EXCEPTION;
                    }
                } finally {
                    // Runs on every exit from the try block, including the early space-check
                    // returns that have already called disconnect.
                    if (con != null) {
                        con.disconnect();
                    }
                }
                // Once the task is cancelled, this returns ERROR_CANCEL_PAUSE whichever branch
                // ran. That stops handleDownload from retrying and keeps doInBackground from
                // starting the key retry.
                if (isCancelled()) {
                    ret = ERROR_CANCEL_PAUSE;
                }
                Ulog.d(TAG, "doapkDownLoad return:" + ret);
            }
            return ret;
        }

        /**
         * AsyncTask calls this on the main thread once a cancelled task's doInBackground returns.
         * It sets PAUSE whatever state the background work left, then calls onDownloadPause.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mRequest.mState = DownloadRequest.State.PAUSE;
            if (mListener != null) {
                mListener.onDownloadPause();
            }
        }

    }
}
