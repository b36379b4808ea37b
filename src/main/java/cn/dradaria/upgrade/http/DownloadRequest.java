/*
 * Carries the parameters of one upgrade download (URL, version pair, target directory, checksums,
 * size, patch flag, storage limit) and its progress state, and moves them between components
 * through a Parcel. writeToParcel and the Parcel constructor form a pair that must write and read
 * the same fields in the same order. mState is not part of that pair, so a request rebuilt from a
 * Parcel begins again at PREPARE.
 */
package cn.dradaria.upgrade.http;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class DownloadRequest implements Parcelable {
    /**
     * Lets the Android framework rebuild requests from a Parcel; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Creator<DownloadRequest> CREATOR = new Creator<DownloadRequest>() {
        @Override
        public DownloadRequest createFromParcel(Parcel source) {
            return new DownloadRequest(source);
        }

        @Override
        public DownloadRequest[] newArray(int size) {
            return new DownloadRequest[size];
        }
    };
    /**
     * Public, and written directly by HttpDownloadManager as well as through setState; it is never
     * parceled.
     */
    public State mState = State.PREPARE;
    private String mDstVersion;
    private String mFromVersion;
    private String mApkUrl;
    private String mDownLoadPath;
    private String mAppName;
    private String mCheckSumNew;
    private String mCheckSumPatch;
    private long mFileSize;
    private boolean mIsPatch = false;
    /**
     * -1 is kept until setStorageLimit is called, and it travels through the Parcel like the other
     * fields.
     */
    private long mDownloadStorageLimit = -1L;

    public DownloadRequest() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the patch flag arrives as
     * an int, and any non-zero value means true.
     */
    public DownloadRequest(Parcel source) {
        mApkUrl = source.readString();
        mDstVersion = source.readString();
        mFromVersion = source.readString();
        mAppName = source.readString();
        mDownLoadPath = source.readString();
        mCheckSumNew = source.readString();
        mCheckSumPatch = source.readString();
        if (source.readInt() == 0) {
            mIsPatch = false;
        } else {
            mIsPatch = true;
        }
        mDownloadStorageLimit = source.readLong();
        mFileSize = source.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mApkUrl);
        dest.writeString(mDstVersion);
        dest.writeString(mFromVersion);
        dest.writeString(mAppName);
        dest.writeString(mDownLoadPath);
        dest.writeString(mCheckSumNew);
        // The checksum slot is filled in both branches because the reader always consumes one
        // string here; for a non-patch request the patch checksum does not survive the trip and is
        // read back as an empty string.
        if (mIsPatch) {
            dest.writeString(mCheckSumPatch);
            dest.writeInt(1);
        } else {
            dest.writeString("");
            dest.writeInt(0);
        }
        dest.writeLong(mDownloadStorageLimit);
        dest.writeLong(mFileSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setStorageLimit(long storageLimit) {
        mDownloadStorageLimit = storageLimit;
    }

    public long getStorageLimit() {
        return mDownloadStorageLimit;
    }

    public void setCheckSumPatch(String CheckSumPatchMd5) {
        mCheckSumPatch = CheckSumPatchMd5;
    }

    public String getCheckSumPatch() {
        return mCheckSumPatch;
    }

    public void setCheckSumNew(String md5) {
        mCheckSumNew = md5;
    }

    public String getCheckSumNew() {
        return mCheckSumNew;
    }

    public void setIsPatch(boolean isPatch) {
        mIsPatch = isPatch;
    }

    public boolean getIspatch() {
        return mIsPatch;
    }

    public String getFileName() {
        return null;
    }

    public void setApkUrl(String url) {
        this.mApkUrl = url;
    }

    public void setDstVersion(String version) {
        this.mDstVersion = version;
    }

    public String getDstVersion() {
        return mDstVersion;
    }

    public void setFromVersion(String fromVersion) {
        this.mFromVersion = fromVersion;
    }

    public String getFromVersion() {
        return mFromVersion;
    }

    public void setAppName(String mAppName) {
        this.mAppName = mAppName;
    }

    public String getAppName() {
        return this.mAppName;
    }

    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }

    public long getFileSize() {
        return this.mFileSize;
    }

    public void setDownLoadPath(String downLoadPath) {
        mDownLoadPath = downLoadPath;
    }

    public void setState(State state) {
        mState = state;
    }

    public State getState() {
        return mState;
    }

    public String getUrl() {
        return mApkUrl;
    }

    public String getDownloadPath() {
        String path = "";
        // Makes the directory end with the platform separator so callers can append a file name,
        // e.g. "/sdcard/up" becomes "/sdcard/up/"; a path that already ends in the separator, or
        // null, is returned unchanged.
        if (this.mDownLoadPath != null && !this.mDownLoadPath.endsWith(File.separator)) {
            path = this.mDownLoadPath + File.separator;
        } else {
            path = this.mDownLoadPath;
        }
        return path;
    }

    /**
     * The saved file is named by the new-file checksum, so two requests with the same checksum
     * share one file name.
     */
    public String getSaveFileName() {
        return this.mCheckSumNew;
    }

    public enum State {
        PREPARE, // first start download
        RUNNING, // download is running;
        PAUSE, // download is paused;
        COMPLETE, // download complete;
        ERROR, // download error;
    }
}
