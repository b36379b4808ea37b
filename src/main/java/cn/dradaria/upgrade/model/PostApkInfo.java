/*
 * Carries the version code, checksum, unique key, patch value and version name that a caller fills
 * in through the setters, then hands the whole object, together with a caller-supplied auth id and
 * auth key, to CommonUtils.initParam to obtain a request parameter string. getEncryptParams reads
 * the current fields when it runs, so the setters must be called before it. If the helper throws,
 * it logs the error and returns an empty string.
 */
package cn.dradaria.upgrade.model;

import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.Ulog;
import cn.dradaria.upgrade.util.encode.InterceptorClientException;

import java.io.UnsupportedEncodingException;

public class PostApkInfo {

    private static final String TAG = "PostApkInfo";

    private int mVersionCode;
    private String mCheckSum;
    private String mUniqueKey;
    private String mJsonPatchValue;
    private String mEncryptParams;
    private String versionName;

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getCheckSum() {
        return mCheckSum;
    }

    public String getUniqueKey() {
        return mUniqueKey;
    }

    public String getJsonPatchValue() {
        return mJsonPatchValue;
    }

    public void setVersionCode(int versionCode) {
        this.mVersionCode = versionCode;
    }

    public void setCheckSum(String checkSum) {
        this.mCheckSum = checkSum;
    }

    public void setUniqueKey(String uniqueKey) {
        this.mUniqueKey = uniqueKey;
    }


    /**
     * Stores the value that later appears as patch_value in the logged parameter text.
     */
    public void setPatchValue(String jsonPatchValue) {
        this.mJsonPatchValue = jsonPatchValue;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Returns the encrypted parameter string for the given auth id and auth key, or "" if
     * encryption fails.
     */
    public String getEncryptParams(String authId, String authKey){
        // Built only for the debug log below; initParam receives this object, not this text. For
        // example, version code 12 with checksum "abc" and nothing else set gives
        // "version_code=12&check_sum=abc&unique_key=null&patch_value=null", because concatenation
        // prints null fields as "null".
        String beforeEncrypt = "version_code=" + mVersionCode +
                "&check_sum=" + mCheckSum +
                "&unique_key=" + mUniqueKey +
                "&patch_value=" + mJsonPatchValue;
        Ulog.d(TAG, "before Encrypt:" + beforeEncrypt);
        // Stays "" when initParam throws either checked exception, so a failure reaches the caller
        // as an empty string rather than as an exception.
        String param = "";
        try {
            param = CommonUtils.getInstance().initParam(this, authId, authKey);
            Ulog.d(TAG, "after Encrypt:" + param);
        } catch (InterceptorClientException e) {
            e.printStackTrace();
            Ulog.e(TAG, "PostApkInfo InterceptorClientException");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Ulog.e(TAG, "PostApkInfo UnsupportedEncodingException");
        }
        return param;
    }

    public void setEncryptParams(String encryptParams) {
        this.mEncryptParams = encryptParams;
    }

}
