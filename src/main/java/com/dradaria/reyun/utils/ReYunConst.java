/*
 * Constants shared by the SDK: bit flags for server switches and upload policies, data status
 * codes, server base URLs with API paths and response codes, timeouts, limits, and short
 * SharedPreferences keys. Policy flags are single bits combined into one int, and CommonUtil
 * checks IS_DEBUG through ReYunSDKManager.hasPolicy to gate all its logging. CommonUtil keeps
 * KEY_UUID and "lastDay" in the file named REYUN_STORE_PREFERENCE.
 */
package com.dradaria.reyun.utils;

import com.dradaria.reyun.sdk.ReYunSDK;

public interface ReYunConst {

    /**
     * Each switch occupies one bit so several can be ORed together, e.g. WHITE_LIST | AUDIT = 9.
     */
    interface Switch {
        int WHITE_LIST = 1;//bit0
        int SDK_UPLOAD = 1 << 1;//bit1
        int CC_UPLOAD = 1 << 2;//bit2
        int AUDIT = 1 << 3;//bit3
    }

    /**
     * Also one bit each; IS_DEBUG is 64.
     */
    interface Policy {
        int ONLY_WIFI = 1;
        int UPLOAD_IMMEDIATELY = 1 << 1;
        int UPLOAD_WHEN_STARTUP = 1 << 2;
        int UPLOAD_BATCH = 1 << 3;
        int UPLOAD_INTERVAL = 1 << 4;
        int UPLOAD_WHEN_QUIT = 1 << 5;
        int IS_DEBUG = 1 << 6;
    }

    interface DataStatus {
        int NONE = -1;
        int NORMAL = 0;
        int SENDING = 1;
    }

    /**
     * Base URLs that the request paths in the interface below are appended to.
     */
    interface Domain {
        //发布
        String RELEASE = "https://api.analytics.example";
        //测试版
        String TEST = "http://api-test.analytics.example";
        //研发版
        String DEV = "http://10.206.19.187:8000";
        //调试版
        String DEBUG = "http://10.206.19.187:8000";
    }

    interface NubiaAPI {
        String CHECK_WHITE = "/stat/check_white.do";
        String FETCH_TIME = "/stat/fetch_sys_time.do";
        String FETCH_POLICY = "/stat/fetch_report_policy.do";
        String UPLOAD_DATA = "/stat/upload_data.do";
    }

    /**
     * 0 means success; 1001 to 1003 are the error codes for bad parameters, upload time and
     * checksum.
     */
    interface NubiaResponseCode {
        int SUCCESS = 0;
        int ERROR_PARAM = 1001;
        int ERROR_UP_TIME = 1002;
        int ERROR_CHECK_SUM = 1003;
    }

    /**
     * Timeouts and SESSION_END_LIMIT are in milliseconds (30 seconds each); RETRY_DELAY is 300,000
     * ms, i.e. five minutes.
     */
    int CONNECT_TIMEOUT = 30 * 1000;
    int READ_TIMEOUT = 30 * 1000;
    long SESSION_END_LIMIT = 30 * 1000;
    int REQUEST_READ_PHONE_CODE = 11259375;
    long RETRY_DELAY = 300000;
    String REYUN_STORE_PREFERENCE = "ry";
    String REYUN_STORE_DS_PREFERENCE = "ds";
    String KEY_SESSION_START_TIME = "sst";
    String KEY_PAUSE_TIME = "pt";
    String KEY_RESUME_TIME = "rt";
    String KEY_ALREADY_INSTALLED = "ai";
    String KEY_POLICY = "p";
    String KEY_POLICY_COUNT = "p_count";
    String KEY_POLICY_TIME = "p_time";
    String KEY_TRACK_COUNT = "tc";
    String KEY_UUID = "uuid";

    /**
     * Units differ: FETCH_MIN_TIME (86,400,000, one day) and AUDIT_MIN_INTERVAL (10,800,000, three
     * hours) are milliseconds, while DEFAULT_INTERVAL_SECONDS is 21,600 seconds.
     */
    int FETCH_MIN_TIME = 24 * 60 * 60 * 1000;
    int AUDIT_MIN_INTERVAL = 3 * 60 * 60 * 1000;
    int DEFAULT_INTERVAL_SECONDS = 6 * 60 * 60;
    int RESEND_STARTUP_INTERVAL = 30 * 1000;
    int POST_BATCH_MIN_INTERVAL = 1 * 60 * 1000;
    int MAX_TRACK_COUNT_ONCE = 500;
    int MAX_TRACK_COUNT_ONE_DAY = 10000;
    int RETRY_COUNT_LIMIT = 2;
    /**
     * Four days in seconds (345,600), the unit clearExpiredRecordFromDbase expects.
     */
    int DATABASE_EXPIRED_SECONDS = 4 * 24 * 60 * 60;// seconds
    boolean IS_DATA_ENCRYPT = false;

    String encryptVersion = "1.0";
    String SDK_NAME = "nubia.reyun";
    String NUBIA_API_VERSION = "V1.0.2";

    String SDK_VERSION = "1.4.5_1214";
    String TAG = ReYunSDK.class.getSimpleName();

    String STR_SWITCH = "switch";

    String STR_CONTEXT = "context";
    String STR_SESSION = "session";
    String STR_PHONE = "phone";
    String STR_TABLET = "table";
    String STR_START_TIME = "start_time";
    String STR_END_TIME = "end_time";
    String STR_FETCH_TIME = "fetch_time";
    String STR_AUDIT_TIME = "audit_time";
    String STR_DURATION = "duration";
    String STR_POST_BATCH_TIME = "post_batch_time";
    String STR_UNKNOWN = "unknown";

    String KEY_AES_PUBKEY = "pubpsw";
    String KEY_AES_PUBVER = "pubver";

    String STR_AES_KEY_DEFAULT = "MIGfMA0GCSaILGt4QIVDKIQAV8TOEGESwZRZxGFC7j3PItuuetVvKR2uPqPqeTOxL2GMJWejjxigQ3ZCVVyAc+PXw9jDmNTtPDQHmYKU65pAR6aNBvWfk9EI+qqoy5ve5HnjolMgsYmmu3vfuyLREoFA2FTV8pxDqGAP42t81fwQO0tcdXPPxifa5+19YeTYOojPA3nIhRrckiq+AoKBPVQN";
    int STR_AES_KEY_DEFAULT_VERSION = 1;

    /**
     * The minimum versionCode that canAesToTrafficControl accepts.
     */
    int STR_AES_TRAFFIC_VERSION_CODE = 30;
}
