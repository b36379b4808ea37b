/*
 * Gathers device identifiers, two system properties and the app's own package details for upgrade
 * requests and reports. getPhoneParameter and getPostApkInfo both join the MEID from
 * CommonUtils.getMEID and each IMEI from getAllImei into one comma-separated string. They also
 * read "ro.build.rom.internal.id" and "ro.product.model" through reflection on
 * android.os.SystemProperties. The first returns these values in a map, and the second stores them
 * as JSON in the PostApkInfo patch value. getUniqueKey and getPostApkInfo read the integer
 * manifest meta-data "unique_key".
 */
package cn.dradaria.upgrade.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.dradaria.upgrade.model.PostApkInfo;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class InfoCollect {
    private static final String TAG = InfoCollect.class.getSimpleName();


    /**
     * 获取手机参数信息
     * 
     * @param context
     */
    public static Map<String,Object> getPhoneParameter(Context context){
    	// Keys are added in the order imei, rom, mobile_type. An exception stops the later puts,
    	// so the returned map may be partial or empty but is never null.
    	Map<String,Object> map=new HashMap<String,Object>();
    	try{
    		String mei = CommonUtils.getMEID(context);
            List<String> imeiList = CommonUtils.getAllImei(context);
            // Joins the MEID first, then each IMEI. For example, MEID "A" with IMEIs ["B","C"]
            // gives "A,B,C", and a null MEID with ["B"] gives "B". With nothing found, "imei" maps
            // to the MEID value as returned, which may be null.
            for (String imei : imeiList) {
                if (!TextUtils.isEmpty(mei)) {
                    mei = mei + "," + imei;
                } else {
                    mei = imei;
                }
            }

            map.put("imei", mei);
            Ulog.w("imei", mei);

            Method getProp = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class);
            String rom_id = (String) getProp.invoke(null, "ro.build.rom.internal.id");
            String model = (String) getProp.invoke(null, "ro.product.model");

            map.put("rom", rom_id);
            map.put("mobile_type",model);

        } catch (Exception e) {
            e.printStackTrace();
            Ulog.e(TAG, e.getMessage());
        }
    	
    	return map;
    }
    /**
     * 获取UniqueKey
     * 
     * @param context
     */
    public static String getUniqueKey(final Context context, final String packageName) {
   
            // Bundle.getInt returns 0 when "unique_key" is absent or not stored as an int, so the
            // result is then "0". Null is returned only when the package has no meta-data bundle
            // or the lookup throws, for example when the package is not installed.
            try {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(packageName,
                                PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    return String.valueOf(appInfo.metaData.getInt("unique_key"));
                }
            } catch (Exception e) {
                Ulog.w(TAG, "getUniqueKey exception:"
                +e.getMessage());
            }
        
        
        return null;
    }
    
    /**
     * Returns "" when the package info lookup fails. The log text names getUniqueKey even though
     * this is getVersionName.
     */
    public static String getVersionName(final Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Ulog.w(TAG, "getUniqueKey exception:"
                    +e.getMessage());
        }
        return versionName;
    }

    /**
     * Describes the calling app's own package with its unique key ("0" when there is no
     * meta-data), version code and name, and the MD5 of the installed APK at sourceDir. It returns
     * null only when the package cannot be found.
     */
    public static PostApkInfo getPostApkInfo(final Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            String uniqueKey = String.valueOf(appInfo.metaData == null ? 0 : appInfo.metaData
                    .getInt("unique_key"));

          
            int versionCode = packageInfo.versionCode;
            String md5 = MD5Util
                    .getFileMD5(packageInfo.applicationInfo.sourceDir);
            PostApkInfo apkInfo = new PostApkInfo();
            apkInfo.setCheckSum(md5);
            apkInfo.setUniqueKey(uniqueKey);
            apkInfo.setVersionCode(versionCode);
            apkInfo.setVersionName(packageInfo.versionName);

            JSONObject jsonObj = new JSONObject();
            Ulog.w("InfoCollect", "AppPackage"
                    + appInfo.packageName);
            // Identifier collection has its own try, so a failure there leaves the JSON partly
            // filled but still returns apkInfo.
            try {
                String mei = CommonUtils.getMEID(context);
                List<String> imeiList = CommonUtils.getAllImei(context);

                for (String imei : imeiList) {
                    if (!TextUtils.isEmpty(mei)) {
                        mei = mei + "," + imei;
                    }else{
                        mei = imei;
                    }
                }

                jsonObj.put("imei", mei);

                Method getProp = Class.forName("android.os.SystemProperties")
                        .getMethod("get", String.class);
                String rom_id = (String) getProp.invoke(null,
                        "ro.build.rom.internal.id");
                String model = (String) getProp.invoke(null,
                        "ro.product.model");

                jsonObj.put("rom", rom_id);
                jsonObj.put("mobile_type", model);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
                Ulog.e(TAG, e.getMessage());
            }finally{
                
                        // Runs in finally, so the patch value is set from whatever keys were put
                        // before any exception.
                        apkInfo.setPatchValue(JSONObjectInstrumentation.toString(jsonObj)) ;
                
                Ulog.d("InfoCollect", JSONObjectInstrumentation.toString(jsonObj));
            }
            return apkInfo;
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
            Ulog.e(TAG, e.getMessage());
        }
        return null;
    }

}
