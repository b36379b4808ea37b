/*
 * Turns the server's JSON answer to an upgrade check into a VersionData, or into null when no
 * usable answer can be read. A top-level code of 0 leads into the data object. When its update key
 * is true, each optional detail key that is present is copied onto the result. Code 2004 gives a
 * result with update set to false. Any other code, empty input or a JSON error gives null.
 */
package cn.dradaria.upgrade.parser;

import android.text.TextUtils;

import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.util.Ulog;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionDataParser {
    public static final String TAG = "VersionDataParser";

    /**
     *
     * @param json json String
     * @return VersionData
     */
    public static VersionData parse(String json) {
        // Stays null on each failure path: null or empty input, a JSON error before the object is
        // created, or an unhandled code.
        VersionData versionData = null;
        if (null == json || TextUtils.isEmpty(json)) {
            Ulog.e(TAG, "Json Null or Empty!!!");
            return versionData;
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            // getInt throws if code is absent or not numeric; the catch below then returns null.
            int code = jsonObj.getInt("code");
            if (code == 0) {
                // A missing or non-object data value throws here, before versionData exists, so
                // the result is null.
                JSONObject jsonObject = jsonObj.getJSONObject("data");
                // From here on, a JSONException from any getter is caught below and this partly
                // filled object is still returned. For example, is_force given as "maybe" leaves
                // every field read after it unset.
                versionData = new VersionData();
                // An absent update key counts as no update.
                boolean update = false;
                if (jsonObject.has("update")) {
                    update = jsonObject.getBoolean("update");
                }
                versionData.setUpdate(update);
                // Detail keys are read only when an update is offered; otherwise the result
                // carries just update=false. Any absent key leaves its field at the default, so
                // file_size stays 0 and strings stay null.
                if (update) {

                    if (jsonObject.has("upgrade_time")) {
                        String upgradeTime = jsonObject.getString("upgrade_time");
                        versionData.setUpgradeTime(upgradeTime);
                    }

                    if (jsonObject.has("upgrade_content")) {
                        String upgradeContent = jsonObject.getString("upgrade_content");
                        versionData.setUpgradeContent(upgradeContent);
                    }
                    if (jsonObject.has("apk_url")) {
                        String apkUrl = jsonObject.getString("apk_url");
                        versionData.setApkUrl(apkUrl);
                        // An empty URL is only logged and still stored, so callers must check
                        // getApkUrl themselves.
                        if(apkUrl==null || TextUtils.isEmpty(apkUrl)){
                            Ulog.e(TAG, "versionData no apk_url empty");
                        }
                    } else {
                        Ulog.e(TAG, "versionData no apk_url error!");
                    }
                    if (jsonObject.has("version")) {
                        String version = jsonObject.getString("version");
                        versionData.setVersion(version);
                    }
                    if (jsonObject.has("check_sum_new")) {
                        String checkSumNew = jsonObject.getString("check_sum_new");
                        versionData.setCheckSumNew(checkSumNew);
                    }

                    if (jsonObject.has("from_version_code")) {
                        String fromVersionCode = jsonObject.getString("from_version_code");
                        versionData.setFromVersionCode(fromVersionCode);
                    }

                    if (jsonObject.has("to_version_code")) {
                        String toVersionCode = jsonObject.getString("to_version_code");
                        versionData.setToVersionCode(toVersionCode);
                    }

                    if (jsonObject.has("is_force")) {
                        boolean isForce = jsonObject.getBoolean("is_force");
                        versionData.setIsForce(isForce);
                    }

                    if (jsonObject.has("check_sum_patch")) {
                        String checkSumPatch = jsonObject.getString("check_sum_patch");
                        versionData.setCheckSumPatch(checkSumPatch);
                    }

                    if (jsonObject.has("file_size")) {
                        long fileSize = jsonObject.getLong("file_size");
                        versionData.setFileSize(fileSize);
                    }

                    if (jsonObject.has("package_name")) {
                        String pkgName = jsonObject.getString("package_name");
                        versionData.setPackageName(pkgName);
                    }

                    if (jsonObject.has("silent_flag")) {
                        int silentFlag = jsonObject.getInt("silent_flag");
                        versionData.setSilentFlag(silentFlag);
                    }

                }
            } else if (2004 == code) {
                // This code yields a no-update object instead of null, unlike other non-zero
                // codes.
                versionData = new VersionData();
                versionData.setUpdate(false);
            } else {
                // The result stays null. If message is absent, getString throws, and the catch
                // logs a parse error in place of this line.
                Ulog.e(TAG, "code is " + code+ ","+ jsonObj.getString("message"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Ulog.e(TAG, "ParseJson Error!!!");
        }

        return versionData;
    }
}
