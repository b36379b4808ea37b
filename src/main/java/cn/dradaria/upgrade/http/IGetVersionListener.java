package cn.dradaria.upgrade.http;

import cn.dradaria.upgrade.model.VersionData;

/**
 * Result of a version check. Error codes: 1000 network or IO, 1001 unreadable reply or unknown
 * server code, 2004 server busy.
 */
public interface IGetVersionListener {
    void onGetNewVersion(VersionData versionData);

    void onGetNoVersion();

    /**
     * Here 2004 means server busy, unlike in IDownLoadListener.
     */
    void onError(int code);
}
