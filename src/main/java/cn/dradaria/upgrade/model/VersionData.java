/*
 * Holds one parsed answer about an available upgrade, including update and force flags, version
 * strings, download URL, checksums, file size and silent flag, and moves it between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel are a matched pair that
 * read and write values in one fixed order. Booleans travel as the ints 1 or 0. mPackageName is
 * the only field without a slot in the parcel, so a copy rebuilt through CREATOR has it null.
 */
package cn.dradaria.upgrade.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Version Data.
 *
 */
public class VersionData implements Parcelable {

    private boolean mUpdate; // this update is true or false
    /**
     * update Time.
     */
    private String mUpgradeTime;
    /**
     * version Number.
     */
    private String mVersion;

    /**
     * upgrade content.
     */
    private String mUpgradeContent;

    /**
     * apk download url.
     */
    private String mApkUrl;

    /**
     * target update version Check Sum.
     */
    private String mCheckSumNew;

    /**
     * From Version Code number .
     */
    private String mFromVersionCode;

    /**
     * To Version Code number.
     */
    private String mToVersionCode;

    /**
     * is Force update.
     */
    private boolean mIsForce;

    /**
     * patch file CheckSum.
     */
    private String mCheckSumPatch;

    /**
     * packageName from Info.
     */
    private String mPackageName;

    /**
     * silent flag.
     */
    private int silentFlag;

    /**
     * file Size.
     */
    private long mFileSize = 0L;

    /**
     * Leaves every field at its default: strings null, both flags false, silentFlag 0 and
     * mFileSize 0.
     */
    public VersionData() {
        super();
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. A change to one must be
     * mirrored in the other, or every later field reads the wrong bytes.
     */
    public VersionData(final Parcel in) {
        // Any nonzero int reads as true, matching the 1 or 0 that writeToParcel writes.
        if (in.readInt() != 0) {
            mUpdate = true;
        } else {
            mUpdate = false;
        }
        mUpgradeTime = in.readString();
        mVersion = in.readString();
        mUpgradeContent = in.readString();
        mApkUrl = in.readString();
        mCheckSumNew = in.readString();
        mFromVersionCode = in.readString();
        mToVersionCode = in.readString();
        if (in.readInt() != 0) {
            mIsForce = true;
        } else {
            mIsForce = false;
        }
        mCheckSumPatch = in.readString();
        // The long and the final int come after mCheckSumPatch, just as they are written.
        mFileSize = in.readLong();
        silentFlag = in.readInt();
    }

    /**
     * Used by the framework to rebuild instances from a Parcel through the Parcel constructor and
     * to allocate typed arrays of them.
     */
    public static final Creator<VersionData> CREATOR = new Creator<VersionData>() {
        @Override
        public VersionData createFromParcel(Parcel in) {
            return new VersionData(in);
        }

        @Override
        public VersionData[] newArray(int size) {
            return new VersionData[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Writes twelve values: the update flag, seven strings, the force flag, the patch checksum,
     * the file size and the silent flag. The flags argument does not change the output.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (mUpdate) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        out.writeString(mUpgradeTime);
        out.writeString(mVersion);
        out.writeString(mUpgradeContent);
        out.writeString(mApkUrl);
        out.writeString(mCheckSumNew);
        out.writeString(mFromVersionCode);
        out.writeString(mToVersionCode);
        if (mIsForce) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        out.writeString(mCheckSumPatch);
        out.writeLong(mFileSize);
        out.writeInt(silentFlag);
    }

    public boolean isUpdate() {
        return mUpdate;
    }

    public void setUpdate(boolean update) {
        this.mUpdate = update;
    }

    public String getUpgradeTime() {
        return mUpgradeTime;
    }

    public void setUpgradeTime(String upgradeTime) {
        this.mUpgradeTime = upgradeTime;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public String getUpgradeContent() {
        return mUpgradeContent;
    }

    public void setUpgradeContent(String upgradeContent) {
        this.mUpgradeContent = upgradeContent;
    }

    public String getApkUrl() {
        return mApkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.mApkUrl = apkUrl;
    }

    public String getCheckSumNew() {
        return mCheckSumNew;
    }

    public void setCheckSumNew(String checkSumNew) {
        this.mCheckSumNew = checkSumNew;
    }

    public String getFromVersionCode() {
        return mFromVersionCode;
    }

    public void setFromVersionCode(String fromVersionCode) {
        this.mFromVersionCode = fromVersionCode;
    }

    public String getToVersionCode() {
        return mToVersionCode;
    }

    public void setToVersionCode(String toVersionCode) {
        this.mToVersionCode = toVersionCode;
    }

    public boolean isForce() {
        return mIsForce;
    }

    public void setIsForce(boolean isForce) {
        this.mIsForce = isForce;
    }

    public String getCheckSumPatch() {
        return mCheckSumPatch;
    }

    public void setCheckSumPatch(String checkSumPatch) {
        this.mCheckSumPatch = checkSumPatch;
    }

    public int getSilentFlag() {
        return silentFlag;
    }

    public void setSilentFlag(int silentFlag) {
        this.silentFlag = silentFlag;
    }

    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String pkgName) {
        this.mPackageName = pkgName;
    }

    /**
     * Shows only the two version codes, the version and the silent flag; a null string prints as
     * "null".
     */
    @Override
    public String toString() {
        return "fromVer:" + mFromVersionCode
                +" toVer:" +mToVersionCode
                +" mVersion:"+mVersion
                +" silentFlag:"+silentFlag;
    }

}
