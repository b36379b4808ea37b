/*
 * Holds settings for downloading and installing an update and for its notification, and carries
 * them across processes as a Parcelable. Instances come either from the Builder through the static
 * getConfiguration, which copies the builder's fields one by one, or from a Parcel through
 * CREATOR. writeToParcel and the Parcel constructor must write and read the same fields in the
 * same order, because Parcel values carry no names. Once an instance is built, only the two silent
 * flags can be changed; all other fields are read through getters.
 */
package cn.dradaria.upgrade.api;

import android.os.Parcel;
import android.os.Parcelable;

public class NubiaUpdateConfiguration implements Parcelable {
    /**
     * Used by Parcel readers to rebuild instances from the stream that writeToParcel produces.
     */
    public static final Creator<NubiaUpdateConfiguration> CREATOR = new Creator<NubiaUpdateConfiguration>() {
        public NubiaUpdateConfiguration createFromParcel(Parcel in) {
            return new NubiaUpdateConfiguration(in);
        }

        // Returns a sized array with every slot null, as Parcel needs for typed arrays.
        public NubiaUpdateConfiguration[] newArray(int size) {
            return new NubiaUpdateConfiguration[size];
        }
    };
    private String appName;
    private boolean allowMobileNetwork;
    private String mNotificationContent;
    private String mNotificationTitle;
    private String mDownloadPath;
    private int iconId;
    private boolean slientInstaller;
    private boolean slientDownload;
    private boolean showNotification;
    /**
     * Defaults to -1 here and in the Builder when no limit is set.
     */
    private long mDownloadStorageLimit;
    /**
     * Defaults to 1000 when built without setNotificationUpdateOffset.
     */
    private long mNotificationUpdateOffset;

    /**
     * Defaults for the no-argument path. getConfiguration then overwrites every field from the
     * Builder, so these values last only for instances made directly.
     */
    public NubiaUpdateConfiguration() {
        this.iconId = -1;
        this.mNotificationContent = "";
        this.mDownloadStorageLimit = -1L;
        this.mNotificationUpdateOffset = 1000L;
    }

    protected NubiaUpdateConfiguration(Parcel in) {
        this.iconId = -1;
        this.mNotificationContent = "";
        this.mDownloadStorageLimit = -1L;
        this.mNotificationUpdateOffset = 1000L;
        // Reads values in the exact order writeToParcel writes them: three flag bytes, name, icon,
        // mobile flag, three strings, two longs. Any byte other than 0 reads as true.
        this.slientDownload = in.readByte() != 0;
        this.slientInstaller = in.readByte() != 0;
        this.showNotification = in.readByte() != 0;
        this.appName = in.readString();
        this.iconId = in.readInt();
        this.allowMobileNetwork = in.readByte() != 0;
        this.mNotificationTitle = in.readString();
        this.mNotificationContent = in.readString();
        this.mDownloadPath = in.readString();
        this.mDownloadStorageLimit = in.readLong();
        this.mNotificationUpdateOffset = in.readLong();
    }

    public String getDownloadPath() {
        return this.mDownloadPath;
    }

    public long getDownloadStorageLimit() {
        return this.mDownloadStorageLimit;
    }

    public long getNotificationUpdateOffset() {
        return this.mNotificationUpdateOffset;
    }

    public void setSlientDownload(boolean slientDownload) {
        this.slientDownload = slientDownload;
    }

    public void setSlientInstaller(boolean slientInstaller) {
        this.slientInstaller = slientInstaller;
    }

    public int getIconId() {
        return this.iconId;
    }

    public String getAppName() {
        return this.appName;
    }

    public boolean isSlientDownload() {
        return this.slientDownload;
    }

    public boolean isSlientInstaller() {
        return this.slientInstaller;
    }

    public boolean isShowNotification() {
        return this.showNotification;
    }

    public boolean isAllowMobileNetwork() {
        return this.allowMobileNetwork;
    }

    public String getNotificationTitle() {
        return this.mNotificationTitle;
    }

    /**
     * Empty by default; it is null only if null was set through the Builder or read from a Parcel.
     */
    public String getNotificationContent() {
        return this.mNotificationContent;
    }

    /**
     * Returns 0, reporting no special objects such as file descriptors in the parcelled data.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as one byte each, 1 for true and 0 for false. Adding or moving a field
        // here must be matched in the Parcel constructor.
        dest.writeByte((byte) (this.slientDownload ? 1 : 0));
        dest.writeByte((byte) (this.slientInstaller ? 1 : 0));
        dest.writeByte((byte) (this.showNotification ? 1 : 0));
        dest.writeString(this.appName);
        dest.writeInt(this.iconId);
        dest.writeByte((byte) (this.allowMobileNetwork ? 1 : 0));
        dest.writeString(this.mNotificationTitle);
        dest.writeString(this.mNotificationContent);
        dest.writeString(this.mDownloadPath);
        dest.writeLong(this.mDownloadStorageLimit);
        dest.writeLong(this.mNotificationUpdateOffset);
    }

    /**
     * Collects settings through chained setters, each of which returns the same Builder. The
     * result comes from the static getConfiguration(builder) rather than an instance build method.
     */
    public static class Builder {
        public boolean mSlientInstall;
        public boolean mSlientDownload;
        public boolean mShowNotification;
        public String mAppName;
        public int mIconId;
        public boolean mAllowMobileNetwork;
        public String mNotificationTitle;
        public String mNotificationContent;
        public long mNotificationUpdateOffset;
        public String mDownloadPath;
        public int mVersionCode;
        public String mPackageName;
        public long mDownLoadStorageLimit;

        /**
         * Notifications default to on and both silent modes to off. The icon, storage limit,
         * content and update offset get the same defaults as the configuration.
         */
        public Builder() {
            this.mSlientInstall = false;
            this.mSlientDownload = false;
            this.mShowNotification = true;
            this.mIconId = -1;
            this.mNotificationContent = "";
            this.mDownLoadStorageLimit = -1L;
            this.mNotificationUpdateOffset = 1000L;
        }

        /**
         * Feeds the configuration's slientInstaller field through getConfiguration.
         */
        public Builder setSlientInstall(boolean mSlientInstall) {
            this.mSlientInstall = mSlientInstall;
            return this;
        }

        public Builder setShowNotification(boolean mShowNotification) {
            this.mShowNotification = mShowNotification;
            return this;
        }

        public Builder setSlientDownload(boolean mSlientDownload) {
            this.mSlientDownload = mSlientDownload;
            return this;
        }

        public Builder setAppName(String mAppName) {
            this.mAppName = mAppName;
            return this;
        }

        public Builder setIcon(int mIconId) {
            this.mIconId = mIconId;
            return this;
        }

        public Builder setAllowMobileNetwork(boolean mAllowMobileNetwork) {
            this.mAllowMobileNetwork = mAllowMobileNetwork;
            return this;
        }

        public Builder setNotificationTitle(String mNotificationTitle) {
            this.mNotificationTitle = mNotificationTitle;
            return this;
        }

        public Builder setNotificationContent(String mNotificationContent) {
            this.mNotificationContent = mNotificationContent;
            return this;
        }

        public Builder setNotificationUpdateOffset(long mNotificationUpdateOffset) {
            this.mNotificationUpdateOffset = mNotificationUpdateOffset;
            return this;
        }

        public Builder setDownloadPath(String mDownloadPath) {
            this.mDownloadPath = mDownloadPath;
            return this;
        }

        public Builder setStorageLimit(long mDownLoadStorageLimit) {
            this.mDownLoadStorageLimit = mDownLoadStorageLimit;
            return this;
        }

        /**
         * Copies each configuration field from the builder's public fields; because those fields
         * are public, values can also be set without the setters. Example: new
         * Builder().setAppName("x") yields appName "x", showNotification true, iconId -1 and an
         * update offset of 1000.
         */
        public static NubiaUpdateConfiguration getConfiguration(Builder builder) {
            NubiaUpdateConfiguration configuration = new NubiaUpdateConfiguration();
            configuration.slientInstaller = builder.mSlientInstall;
            configuration.slientDownload = builder.mSlientDownload;
            configuration.showNotification = builder.mShowNotification;
            configuration.appName = builder.mAppName;
            configuration.iconId = builder.mIconId;
            configuration.allowMobileNetwork = builder.mAllowMobileNetwork;
            configuration.mNotificationTitle = builder.mNotificationTitle;
            configuration.mDownloadPath = builder.mDownloadPath;
            configuration.mDownloadStorageLimit = builder.mDownLoadStorageLimit;
            configuration.mNotificationContent = builder.mNotificationContent;
            configuration.mNotificationUpdateOffset = builder.mNotificationUpdateOffset;
            return configuration;
        }
    }
}
