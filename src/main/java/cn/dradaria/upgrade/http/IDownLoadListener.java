package cn.dradaria.upgrade.http;

/**
 * Download progress callbacks. Error codes: 1000 network or IO, 1002 already running, 1003 no
 * URL, 1004 other HTTP status, 1005 checksum mismatch, 1006 already preparing, 1007 low storage,
 * 1008 file system, 2004 no update, 2005 sign key expired.
 */
public interface IDownLoadListener {
    void onStartDownload();

    void onResumeDownload();

    /**
     * Takes the codes listed above. Here 2004 means no update, not server busy.
     */
    void onDownloadError(int code);

    void onDownloadPause();

    void onDownloadComplete(String filePath);

    void onDownloadProgress(int percent);
}
