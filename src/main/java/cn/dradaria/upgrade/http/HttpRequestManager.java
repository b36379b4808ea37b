/*
 * Checks with the server for a version update and reports the answer to an IGetVersionListener on
 * the main thread. Each async getVersion call cancels the previous task. A new AsyncTask then
 * collects a PostApkInfo from the context and posts its getEncryptParams output to the
 * check-version URL, or to the URL with config when extend is set. It parses the reply into a
 * ResultInfo whose code decides which listener method runs. A blocking variant does the same post
 * and parse on the caller's thread.
 */
package cn.dradaria.upgrade.http;

import android.content.Context;
import android.os.AsyncTask;

import cn.dradaria.upgrade.constants.HttpConstants;
import cn.dradaria.upgrade.model.PostApkInfo;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.parser.VersionDataParser;
import cn.dradaria.upgrade.util.InfoCollect;
import cn.dradaria.upgrade.util.Ulog;

import java.io.IOException;

public class HttpRequestManager {
    public final static String TAG = "HttpRequestManager";
    private AsyncTask<Object, Object, ResultInfo> mHttpRequesTask;

    public synchronized void getVersion(final Context context, final String authId, final String authKey,
            final IGetVersionListener listener) {
        getVersion(context, authId, authKey, listener, false);
    }

    public synchronized void getVersion(final Context context, final String authId, final String authKey,
            final IGetVersionListener listener, final boolean extend) {
        // Only the latest check is kept; cancel(true) also interrupts the old task's thread, and a
        // cancelled AsyncTask runs onCancelled instead of onPostExecute, so its listener hears
        // nothing.
        if (mHttpRequesTask != null) {
            mHttpRequesTask.cancel(true);
        }
        mHttpRequesTask = new AsyncTask<Object, Object, ResultInfo>() {

            protected ResultInfo doInBackground(Object... params) {
                ResultInfo rs = new ResultInfo();

                PostApkInfo info = InfoCollect.getPostApkInfo(context);
                // With no collected info, or once cancelled, the task yields null, which
                // onPostExecute logs without calling the listener.
                if (info == null) {
                    Ulog.e(TAG, "PostApkInfo NULL!!!");
                } else if (isCancelled()) {
                    return null;
                } else {
                    String result = null;
                    try {
                        if (extend) {
                            result = HttpUtils.post(HttpConstants.getVersionURLWithConfig(),
                                    info.getEncryptParams(authId, authKey), authId, authKey);
                        } else {
                            result = HttpUtils.post(HttpConstants.getCheckVersionURL(),
                                    info.getEncryptParams(authId, authKey), authId, authKey);
                        }

                        Ulog.d(TAG, "getVersionJsonResult:" + result);
                        // Error codes: 2004 when HttpUtils reports a 599 busy server, 1000 on a
                        // network failure, 1001 when the reply does not parse, and 0 on success.
                        if ((result != null) && result.equals(HttpUtils.SERVER_BUSY)) {
                            rs.erorCode = 2004;
                            return rs;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        rs.erorCode = 1000;
                        return rs;
                    }

                    VersionData vd = VersionDataParser.parse(result);

                    if (vd == null) {
                        rs.erorCode = 1001;
                        Ulog.e(TAG, "cheversion json parse error");
                    } else {
                        rs.versionData = vd;
                        rs.erorCode = 0;
                    }
                    return rs;
                }
                return null;
            }

            protected void onPostExecute(ResultInfo rs) {
                super.onPostExecute(rs);
                if (rs == null || listener == null) {
                    Ulog.e(TAG, "getVersion result null");
                    return;
                } else if (rs.erorCode == 0) {
                    // isUpdate decides between the new-version and no-version callbacks;
                    // versionData is non-null here because this task only sets code 0 alongside
                    // it.
                    if (rs.versionData.isUpdate()) {
                        // has new version
                        listener.onGetNewVersion(rs.versionData);
                    } else {
                        listener.onGetNoVersion();
                    }
                } else { // error occured
                    listener.onError(rs.erorCode);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        };
        // Runs on the shared thread pool rather than the default serial executor, so checks are
        // not queued behind other AsyncTasks.
        mHttpRequesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object());
    }

    /**
     * Synchronous version of the check, always against the plain check URL; it returns null for
     * null info and has no separate 2004 branch.
     */
    protected ResultInfo getVersion(PostApkInfo info, String authId, String authKey) {
        if (info == null) {
            return null;
        }
        ResultInfo rs = new ResultInfo();
        String result = null;
        try {
            result = HttpUtils.post(HttpConstants.getCheckVersionURL(),
                    info.getEncryptParams(authId, authKey), authId, authKey);
            Ulog.d(TAG, "JsonResult:" + result);
        } catch (IOException e) {
            e.printStackTrace();
            rs.erorCode = 1000;
            return rs;
        }

        VersionData vd = VersionDataParser.parse(result);

        if (vd == null) {
            rs.erorCode = 1001;
        } else {
            rs.versionData = vd;
        }
        return rs;
    }

    public class ResultInfo {
        /**
         * 0 means success and is the default, so the blocking getVersion only sets it on failure.
         */
        public int erorCode = 0;
        public VersionData versionData = null;
    }

}
