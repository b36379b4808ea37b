/*
 * Lets at most one download request run through a single HttpDownLoader at a time. A new request
 * is turned away while the held one is RUNNING or PREPARE and replaces it otherwise. Pause and
 * release are passed straight to the downloader.
 */
package cn.dradaria.upgrade.http;

import android.content.Context;

public class HttpDownloadManager {
    private static final String TAG = "HttpDownloadManager";
    private HttpDownLoader mDownLoader = null;
    private DownloadRequest mRequest;
    private Context mContext;

    public HttpDownloadManager(Context context) {
        mDownLoader = new HttpDownLoader(context);
        this.mContext = context;
    }

    /**
     * Synchronized so two callers cannot both pass the state checks. A held request in PAUSE,
     * COMPLETE or ERROR is dropped, and the new one is reset to PREPARE and started. A null
     * request is ignored without notifying the listener.
     */
    public synchronized void startDownload(Context context, DownloadRequest request,
            IDownLoadListener listener, String authId, String authKey) {
        if (request == null) {
            return;
        } else if (mRequest == null) {
            mRequest = request;
            mDownLoader.doDownLoad(mRequest, listener, authId, authKey);
        } else if (mRequest.getState() == DownloadRequest.State.RUNNING) {
            if (listener != null) {
                listener.onDownloadError(1002);
            }
            return;
        } else if (mRequest.getState() == DownloadRequest.State.PREPARE) {
            if (listener != null) {
                listener.onDownloadError(1006);
            }
            return;
        } else {
            mRequest = request;
            mRequest.mState = DownloadRequest.State.PREPARE;
            mDownLoader.doDownLoad(mRequest, listener, authId, authKey);
        }
    }

    public void cancel() {
        if (null != mDownLoader) {
            mDownLoader.cancel();
        }
    }

    public void pauseDownload() {
        cancel();
    }

    public void releaseDownload() {
        if (null != mDownLoader) {
            mDownLoader.releaseDownload();
        }
    }
}
