/*
 * Collects analytics events (install, startup, session, login, register, profile and custom
 * events), wraps each in a JSON envelope and hands it to an IPointTracker, which receives the
 * upload URL, form parameters and retry limits back from this class. Callers first call init (or
 * trackProfileSend), which stores the app identity, builds the executors and device-info helper,
 * then reloads the stored policy and switch bit masks on the single work thread. Every later track
 * call checks the upload gate isUpload and queues its work on that same single-thread executor, so
 * events run in submission order after the init task. Session timing is kept in SharedPreferences
 * and derived from a server-anchored clock in calculateRealTime.
 */
package com.dradaria.reyun.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.dradaria.analytic.sdk.NubiaAnalytic;
import cn.dradaria.analytic.util.AppUtil;
import cn.dradaria.trafficcontrol.interfaces.WhiteSheetCallback;

import com.dradaria.reyun.utils.CommonUtil;
import com.dradaria.reyun.utils.NetWorkUtil;
import com.dradaria.reyun.utils.ReYunConst;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ReYunSDKManager {

    /**
     * Process-wide singleton, created lazily under the class lock in getInstance.
     */
    private static ReYunSDKManager mInstance;
    private Context mContext;
    private IPointTracker mPointTracker;
    private BaseDeviceInfo mDeviceInfo;
    private ExecutorService mSingleTaskExeService;
    private ExecutorService mHttpSingleTaskExeService;
    /**
     * Read lazily by BaseDeviceInfo.getDeviceID, so only a value set before the first device-ID
     * request affects the cached ID.
     */
    private String mUuidFromCentralControl;//值由中控服务器生成，可能为空，如为空请使用本地数据采集生成的UUID
    private String mAppKey;
    private String mChannelId;
    private boolean mIsInit = false;
    private boolean mUploadSwitch = true;
    private boolean mPrivacy = true;
    private String mAppId;
    /**
     * Default expiry read through getExpiredTime; setExpiredTime is the only writer shown.
     */
    private int mExpiredTime = ReYunConst.DATABASE_EXPIRED_SECONDS;
    /**
     * Sentinel -1 means the elapsed-time anchor is not yet taken; calculateRealTime takes it on
     * first use.
     */
    private long mElapsedRealtime = -1;
    /**
     * Static batch settings are loaded by readPolicy and saved by storePolicy together with
     * sPolicy and sSwitch.
     */
    private static int sPostBatchCount;
    private static int sPostBatchInterval;
    /**
     * Bit masks tested with hasSwitch and hasPolicy; being static, they are shared by every caller
     * in the process.
     */
    public static int sSwitch;
    public static int sPolicy;

    private List<String> mDisableEvents;
    /**
     * Stays -1 until init or trackProfileSend seeds it with the local wall clock; setServerTime
     * replaces it.
     */
    private long mServerTime = -1;
    /**
     * True until the first trackSessionStart task runs, which then takes the initFirstSend path
     * instead of the resume check.
     */
    private boolean mIsfirst = true;
    private String mAccountId;

    private boolean mIsInternetApp = false;
    private boolean mIsEncrypt = true;
    private boolean mIsUseNet = true;
    private boolean mIsSystemUid = false;

    private boolean mIsSendByNubia = false;
    private boolean mIsVistor;
    private LocationManager mLocationManager;
    private Geocoder mGeocoder;
    private boolean mTestArt = false;

    /**
     * Static so setEnvironment can be called before the singleton exists; the domain itself is
     * only resolved by switchEnvironment.
     */
    private static ReYunSDK.Environment mCurrentEnvironment = ReYunSDK.Environment.Dev;
    private String mCurrentDomain;

    String mAesKey = "";

    private static ReYunSDK.EventSwitch mStartUpSwitch = ReYunSDK.EventSwitch.On;
    private static ReYunSDK.EventSwitch mSessionSwitch = ReYunSDK.EventSwitch.On;
    private static boolean sSendBySelf = false;

    /**
     * Characters rejected in event names, map keys and string values; while the array is empty,
     * isIllegalCharInString always returns false.
     */
    private char[] mIllegalChars = {};
    /**
     * The network and GPS requests each keep their own callback and geocode flag, so a new request
     * of one kind replaces only that kind's pending callback.
     */
    private LocationCallback mNetCallback;
    private LocationCallback mGpsCallback;
    private boolean mGpsAnalyze;
    private boolean mNetAnalyze;

    /**
     * Values sent as the "what" field; isIllegalEventName also reads these constants by
     * reflection, so a custom event or map key equal to any of them is rejected.
     */
    protected interface EventName {
        String INSTALL = "install";
        String STARTUP = "startup";
        String REGISTER = "register";
        String LOGIN = "loggedin";
        String EVENT = "event";
        String SESSION = "session";
        String PROFILE = "profile";
        String EXCEPTIONS = "exceptions";
        String BATCH = "batch";
        String BATCH_WHEN_QUIT = "batchwhenquit";
        String BATCH_WITH_LIMIT = "batchwithlimit";
        String CHECK_WHITE = "checkwhite";
        String FETCH_TIME = "fetchtime";
        String FETCH_POLICY = "fetchpolicy";
    }

    private ReYunSDKManager() {
    }

    /**
     * Resolves mCurrentDomain from the static environment; getUploadUrl prefixes every path with
     * this domain, so it must run before the first upload URL is built.
     */
    void switchEnvironment() {
        if (mCurrentEnvironment == ReYunSDK.Environment.Dev) {
            mCurrentDomain = "http://203.0.113.10:8000";
        } else if (mCurrentEnvironment == ReYunSDK.Environment.Debug) {
            mCurrentDomain = "http://203.0.113.10:8000";
        } else if (mCurrentEnvironment == ReYunSDK.Environment.Release) {
            mCurrentDomain = "https://stats.example";
        } else if (mCurrentEnvironment == ReYunSDK.Environment.Test) {
            mCurrentDomain = "http://stats-test.example";
        } else {
            mCurrentDomain = "http://203.0.113.10:8000";
        }
    }

    /**
     * The check and the construction share one lock, so concurrent first callers still get a
     * single instance.
     */
    public static ReYunSDKManager getInstance() {
        synchronized (ReYunSDKManager.class) {
            if (mInstance == null) {
                mInstance = new ReYunSDKManager();
            }
        }
        return mInstance;
    }

    /**
     * Updates the static environment and, if the singleton already exists, re-resolves its domain
     * at once; otherwise the domain is left for a later call.
     */
    static void setEnvironment(ReYunSDK.Environment env) {
        mCurrentEnvironment = env;
        if (mInstance != null)
            mInstance.switchEnvironment();
    }

    /**
     * Lazily computes and caches per-device identity values from the outer mContext, so it needs
     * mContext set before its getters run.
     */
    private class BaseDeviceInfo {
        private String mDeviceID;
        private String mVersionName;
        private static final String AES_KEY_STR_RELEASE = "";
        private static final String AES_IV_STR_RELEASE = "";
        private String mImei = null;

        /**
         * Computed once: the raw ID is derived from the context and the central-control UUID, then
         * replaced by its AES form; if encryption throws, the raw ID is kept and cached. A UUID
         * arriving after the first call does not change the cached value.
         */
        public String getDeviceID() {
            if (mDeviceID == null) {
                mDeviceID = CommonUtil.getDeviceID(mContext, mUuidFromCentralControl);
                try {
                    mDeviceID = NetWorkUtil.toAes(AES_KEY_STR_RELEASE, AES_IV_STR_RELEASE, mDeviceID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return mDeviceID;
        }

        public String getDeviceModel() {
            return Build.MODEL;
        }

        public String getDeviceBrand() {
            return Build.BRAND;
        }

        public String getVersionName() {
            if (mVersionName == null) {
                mVersionName = CommonUtil.getVersionName(mContext, "unknown");
            }
            return mVersionName;
        }

        /**
         * Tries the first entry of the full IMEI list, then the single-IMEI lookup, and uses
         * "unknown" when both are empty or any step throws. Because the result is cached even when
         * it is "unknown", later calls never retry.
         */
        public String getImei() {
            try {
                if (mImei == null) {
                    List<String> imeiList = CommonUtil.getAllImei(mContext);
                    if (imeiList != null && imeiList.size() > 0) {
                        mImei = imeiList.get(0);
                    }
                    if (TextUtils.isEmpty(mImei)) {
                        mImei = CommonUtil.getImei(mContext);
                    }
                    if (TextUtils.isEmpty(mImei)) {
                        mImei = "unknown";
                    }

                }
            } catch (Exception e) {
                mImei = "unknown";
            }
            return mImei;
        }
    }

    /**
     * Lighter start path that sends only a profile: it sets the identity fields and executors,
     * forces the Release environment, adds the immediate-upload policy bit on the work thread, and
     * sends the profile from the analytic library's init callback. It does not create the
     * LocationManager or Geocoder, so the location methods find mLocationManager null unless init
     * ran before.
     */
    void trackProfileSend(Context context, String appKey, String appId, String channelId, String accountId, final Map<String, Object> map) {
        if (context == null)
            throw new RuntimeException("context cannot be null");
        // Set before any work is queued so that trackProfile, called from the callback, passes its
        // init check.
        mIsInit = true;
        if (mSingleTaskExeService == null)
            mSingleTaskExeService = Executors.newSingleThreadExecutor();
        if (mHttpSingleTaskExeService == null)
            mHttpSingleTaskExeService = Executors.newSingleThreadExecutor();
        mContext = context;
        mAppKey = appKey;
        mAppId = appId;
        mChannelId = CommonUtil.checkStringValue(channelId, "unknown", "method init:param [channelId] is Null or empty!");
        mAccountId = CommonUtil.checkStringValue(accountId, "unknown", "Set accountId is null!");
        // Local wall clock seeds mServerTime so calculateRealTime returns a usable timestamp
        // before any server time is known.
        mServerTime = System.currentTimeMillis();// 初始化一个默认的时间
        mPointTracker = PointTrackerFactory.getDefaultPointTracker(this);
        mDeviceInfo = new BaseDeviceInfo();

        setEnvironment(ReYunSDK.Environment.Release);// just for release
        mSingleTaskExeService.execute(new Runnable() {
            @Override
            public void run() {
                readPolicy(mContext);
                addPolicy(ReYunConst.Policy.UPLOAD_IMMEDIATELY);
                storePolicy(mContext);
                // True only when the ROM check and the traffic-control transfer check both pass;
                // init uses a wider rule.
                mIsSendByNubia = AppUtil.isNubiaRom(mContext) && AppUtil.canTransferDataToTrafficControl(mContext);
                NubiaAnalytic.initialize(mContext, mAppKey, "appKey", mChannelId, new WhiteSheetCallback() {
                    @Override
                    public void onResult(boolean isSuccess, String trafficUuid) {
                        CommonUtil.logi(ReYunConst.TAG, "WhiteSheetCallback.onResult = " + isSuccess);
                        if (!CommonUtil.isNullOrEmpty(trafficUuid)) {
                            mUuidFromCentralControl = trafficUuid;
                        }
                        // The callback calls trackProfile, which queues the real send on the work
                        // executor again, so the send runs on that thread whatever thread delivers
                        // the callback.
                        trackProfile(mAccountId, map);
                    }
                }, false);
            }
        });
    }

    /**
     * Convenience overload that leaves both the session and startup switches on.
     */
    public void init(Context context, String appKey, String appId, String channelId, String accountId) {
        init(context, appKey, appId, channelId, ReYunSDK.EventSwitch.On, ReYunSDK.EventSwitch.On, accountId);
    }

    /**
     * Full init: stores the switches and identity, builds the executors and location services,
     * then queues the policy restore on the single work thread. Since that executor is
     * single-threaded, track tasks queued after this call run only after the stored policy has
     * been read.
     */
    void init(Context context, String appKey, String appId, String channelId, ReYunSDK.EventSwitch sessionSwitch, ReYunSDK.EventSwitch startUpSwitch, String accountId) {
        if (context == null)
            throw new RuntimeException("context cannot be null");
        mSessionSwitch = sessionSwitch;
        mStartUpSwitch = startUpSwitch;
        // Reset so the next trackSessionStart treats this as a first launch and sends
        // install/startup/session.
        mIsfirst = true;
        if (mSingleTaskExeService == null)
            mSingleTaskExeService = Executors.newSingleThreadExecutor();
        if (mHttpSingleTaskExeService == null)
            mHttpSingleTaskExeService = Executors.newSingleThreadExecutor();
        mContext = context;
        mAppKey = appKey;
        mAppId = appId;
        // Null or empty channel and account IDs are replaced by "unknown", which later triggers
        // the device-ID fallback in getBaseJson and the visitor flag.
        mChannelId = CommonUtil.checkStringValue(channelId, "unknown", "method init:param [channelId] is Null or empty!");
        mAccountId = CommonUtil.checkStringValue(accountId, "unknown", "Set accountId is null!");
        mServerTime = System.currentTimeMillis();// 先初始一个时间
        mPointTracker = PointTrackerFactory.getDefaultPointTracker(this);
        mDeviceInfo = new BaseDeviceInfo();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mGeocoder = new Geocoder(mContext);
        // Set only after every field above is assigned, since the track methods gate on this flag
        // before using them.
        mIsInit = true;
        mSingleTaskExeService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    readPolicy(mContext);
                    // no stored policy bit between 2 and 32: fall back to the default policy
                    if (!hasPolicy(62)) {
                        clearPolicy();
                        addPolicy(ReYunConst.Policy.UPLOAD_IMMEDIATELY);
                        storePolicy(mContext);
                    }
                    // Apps marked as internet apps get the white-list switch bit added in memory;
                    // storePolicy is not called after it here.
                    if (mIsInternetApp) {
                        addSwitch(ReYunConst.Switch.WHITE_LIST);
                    }
                    // Reduces to: ROM check passes and at least one of the traffic-control or push
                    // transfer checks passes.
                    mIsSendByNubia = (!AppUtil.isNubiaRom(mContext) || !AppUtil.canTransferDataToTrafficControl(mContext)) && (!AppUtil.isNubiaRom(mContext) || !AppUtil.canTransferDataToPush(mContext)) ? false : true;
                    // Runs the throttled policy/time fetch that only applies when both the session
                    // and startup switches are off.
                    checkFetchPolicy();
                    NubiaAnalytic.initialize(mContext, mAppKey, "appKey", mChannelId, new WhiteSheetCallback() {
                        @Override
                        public void onResult(boolean isSuccess, String trafficUuid) {
                            CommonUtil.logi(ReYunConst.TAG, "WhiteSheetCallback.onResult = " + isSuccess);
                            if (!CommonUtil.isNullOrEmpty(trafficUuid)) {
                                mUuidFromCentralControl = trafficUuid;
                            }
                        }
                    }, mIsSystemUid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Queues a fetch-policy request with no payload, only while the screen is on; otherwise
     * nothing is sent.
     */
    private void fetchPolicyFromServer() {
        if (CommonUtil.isScreenOn(mContext)) {
            mPointTracker.track(EventName.FETCH_POLICY, null);
        }
    }

    /**
     * Same screen-on guard as the policy fetch, for the server-time request.
     */
    private void fetchTimeFromServer() {
        if (CommonUtil.isScreenOn(mContext)) {
            mPointTracker.track(EventName.FETCH_TIME, null);
        }
    }

    /**
     * Used when both switches are off, because then trackSessionStart never reaches its own policy
     * fetch. A fetch happens when at least FETCH_MIN_TIME has passed since the stored fetch time;
     * with no stored time the default 0 makes the first check pass.
     */
    private void checkFetchPolicy() {
        if (mSessionSwitch == ReYunSDK.EventSwitch.Off && mStartUpSwitch == ReYunSDK.EventSwitch.Off) {
            long realTime = calculateRealTime();
            if (realTime - getFetchPolicyTime(mContext) >= ReYunConst.FETCH_MIN_TIME) {
                // The new time is saved before the requests are queued, so a failed request still
                // waits the full interval before retrying.
                saveFetchTime(mContext, realTime);
                fetchPolicyFromServer();
                fetchTimeFromServer();
            }
        }
    }

    private void saveFetchTime(Context mContext, long realTime) {
        if (mContext != null) {
            SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(ReYunConst.STR_FETCH_TIME, realTime);
            editor.apply();
        }
    }

    /**
     * Returns 0 when no time was stored or the context is null, which makes checkFetchPolicy treat
     * the fetch as due.
     */
    private long getFetchPolicyTime(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
            return prefs.getLong(ReYunConst.STR_FETCH_TIME, 0);
        } else {
            return 0;
        }
    }

    /**
     * Sends the install event synchronously on the calling thread; initFirstSend calls it from the
     * work thread and only when the installed flag is not yet stored.
     */
    void trackInstall() {
        if (isUpload()) {
            if (mStartUpSwitch != ReYunSDK.EventSwitch.Off) {
                if (getContext() == null) {
                    CommonUtil.loge(ReYunConst.TAG, "trackInstall Error: Null context! Did you call the method 'init'?");
                    return;
                }
                try {
                    String accountId = CommonUtil.checkStringValue(mAccountId, "unknown", "method trackInstall:param [accountId] is Null or empty!");
                    JSONObject dataJson = getBaseJson(accountId, EventName.INSTALL);
                    // The context timestamp reuses the envelope's "when" so both fields carry the
                    // same instant.
                    JSONObject contextJson = getBaseContextData(dataJson.optLong("when"));
                    dataJson.put("context", contextJson);

                    mPointTracker.track(EventName.INSTALL, dataJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a startup event and adds the given activity name to its context; skipped when uploads
     * are off or the startup switch is off.
     */
    void trackStartup(String activityName) {
        if (isUpload()) {
            if (mStartUpSwitch != ReYunSDK.EventSwitch.Off) {
                if (getContext() == null) {
                    CommonUtil.loge(ReYunConst.TAG, "trackStartup Error: Null context! Did you call the method 'init'?");
                    return;
                }
                try {
                    String accountId = CommonUtil.checkStringValue(mAccountId, "unknown", "method trackStartup:param [accountId] is Null or empty!");
                    JSONObject dataJson = getBaseJson(accountId, EventName.STARTUP);

                    JSONObject contextJson = getBaseContextData(dataJson.optLong("when"));
                    contextJson.put("activityname", activityName);
                    dataJson.put("context", contextJson);
                    mPointTracker.track(EventName.STARTUP, dataJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The account is updated before the init checks, and a null or empty argument keeps the
     * previous account. The upload gate is checked on the work thread, at run time rather than
     * submit time.
     */
    void trackRegister(final String accountId) {
        mAccountId = CommonUtil.checkStringValue(accountId, mAccountId, "method trackRegister:param [accountId] is Null or empty!");
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG, "trackRegister Error: mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG, "trackRegister Error: Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();

        mSingleTaskExeService.execute(new Runnable() {
            public void run() {
                if (!isUpload())
                    return;
                try {

                    JSONObject dataJson = getBaseJson(mAccountId, EventName.REGISTER);
                    JSONObject contextJson = getBaseContextData(dataJson.optLong("when"));
                    dataJson.put("context", contextJson);
                    mPointTracker.track(EventName.REGISTER, dataJson);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike trackRegister, the upload gate is checked first, so with uploads off the account ID
     * is not updated or stored.
     */
    void trackLogin(String accountId) {
        if (!isUpload())
            return;
        this.mAccountId = CommonUtil.checkStringValue(accountId, mAccountId, "method trackLogin:param [accountId] is Null or empty!");
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG, "trackLogin Error: mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackLogin Error: Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingleTaskExeService.execute(new Runnable() {
            public void run() {
                try {
                    // Persists the account before building the event so readAccount reflects this
                    // login even if the send fails.
                    storeAccount(mContext);
                    JSONObject dataJson = getBaseJson(mAccountId, EventName.LOGIN);
                    JSONObject contextJson = getBaseContextData(dataJson.optLong("when"));
                    dataJson.put("context", contextJson);
                    mPointTracker.track(EventName.LOGIN, dataJson);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a session event from stored times; both "when" and the context timestamp are set to
     * startTime rather than the current clock. The account argument is stored as given, without
     * the "unknown" substitution other methods apply.
     */
    void trackSession(String accountId, long startTime, long endTime) {
        if (!isUpload())
            return;
        this.mAccountId = accountId;
        JSONObject dataJson;
        try {
            this.mSessionStartTime = startTime;
            dataJson = getBaseJson(accountId, EventName.SESSION);
            JSONObject contextJson = getBaseContextData(startTime);
            dataJson.put("when", startTime);
            contextJson.put("devicebrand", mDeviceInfo.getDeviceBrand());
            contextJson.put("deviceversion", mDeviceInfo.getDeviceModel());
            contextJson.put("start_time", startTime);
            contextJson.put("end_time", endTime);
            // Duration is formatted by CommonUtil from the start and end milliseconds, e.g. start
            // 1000 and end 61000 span 60000 ms.
            contextJson.put("duration", CommonUtil.getMillisSecondsString(startTime, endTime));
            dataJson.put("context", contextJson);

            mPointTracker.track(EventName.SESSION, dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * mAccountId is overwritten first, so an empty argument still resets it to "unknown" before
     * the method returns without sending.
     */
    void trackProfile(String accountId, final Map<String, Object> extra) {
        this.mAccountId = CommonUtil.checkStringValue(accountId, "unknown", "Set accountId is null!");
        if (TextUtils.isEmpty(accountId)) {
            return;
        }
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG, "trackProfile Error: mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackProfile Error: Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingleTaskExeService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    trackProfile(extra);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a profile event marked isProfile, so the name check and the type/value defaults are
     * skipped. A non-null caller map is used directly, so the three device_info keys are written
     * into the caller's map.
     */
    private void trackProfile(final Map<String, Object> map) {
        if (!isUpload())
            return;
        storeAccount(mContext);
        String deviceModel = android.os.Build.MODEL;
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceBrand = Build.BRAND;
        Map<String, Object> resultMap = null;
        if (map == null) {
            resultMap = new HashMap<String, Object>();
        } else {
            resultMap = map;
        }
        resultMap.put("device_info_device_brand", deviceBrand);
        resultMap.put("device_info_model", deviceModel);
        resultMap.put("device_info_device_manufacturer", deviceManufacturer);
        trackCustomEvent(EventName.PROFILE, null, null, resultMap, true, mAccountId);
    }

    /**
     * Called when the app comes to the foreground. On the first call after init it sends install
     * (once per install), startup, the previous stored session and possibly a profile. On later
     * calls a new session begins only if the app stayed paused at least SESSION_END_LIMIT; shorter
     * gaps are treated as the same session.
     */
    void trackSessionStart(final String parameter) {
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG, "trackSessionStart Error: mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackSessionStart Error: Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingleTaskExeService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isUpload()) {
                        CommonUtil.loge(ReYunConst.TAG, "trackSessionStart Error: isUpload false! Did you open switch?");
                        return;// 没打开是不可以获取
                    }
                    if (mIsfirst) {// 首次进入执行 install，startup，session_start
                        mIsfirst = false;
                        initFirstSend(parameter);
                    } else {
                        if (mSessionSwitch == ReYunSDK.EventSwitch.Off)
                            return;
                        long realTime = calculateRealTime();
                        long pauseTime = getStoredPauseTime();
                        // Example: a pause stored at 100000 and a resume at 100000 +
                        // SESSION_END_LIMIT reports the old session from the stored start to
                        // 100000, then both stored times become the resume time.
                        if (realTime - pauseTime >= ReYunConst.SESSION_END_LIMIT) {
                            // The policy fetch goes to the HTTP executor so the network request
                            // does not hold up the work thread.
                            getHttpHandler().execute(new Runnable() {
                                @Override
                                public void run() {
                                    fetchPolicyFromServer();
                                }
                            });
                            trackStartup(parameter);
                            trackSession(mAccountId, getStoredSessionStartTime(), pauseTime);
                            // Both stored times are reset to now only after the old session is
                            // sent, since trackSession reads them first.
                            storedSessionStartTime(realTime);
                            storedPauseTime(realTime);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Queues the time and policy fetches on the HTTP executor, then on this thread sends install
     * once, startup, the stored previous session, and the daily profile in that order.
     */
    private void initFirstSend(final String activityname) {
        getHttpHandler().execute(new Runnable() {
            @Override
            public void run() {
                fetchTimeFromServer();
                fetchPolicyFromServer();
            }
        });
        if (!alreadyInstalled(getContext())) {// 第一次进入则发送install
            trackInstall();
            setInstalled(getContext());
        }
        trackStartup(activityname);
        checkSessionTime();
        setAccountId();
    }

    /**
     * Records only the pause time; the session itself is reported by the next resume check or
     * first-launch check that reads it.
     */
    void trackSessionEnd(final String parameter) {
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG, "trackSessionEnd Error: mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackSessionEnd Error: Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingleTaskExeService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isUpload())
                        if (mSessionSwitch != ReYunSDK.EventSwitch.Off) {
                            long realTime = calculateRealTime();
                            storedPauseTime(realTime);
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On first launch after init: if a session start is stored from an earlier run, that session
     * is reported as ending at the stored pause time. With nothing stored (start 0), it only
     * starts timing a new session.
     */
    void checkSessionTime() {
        if (!isUpload())
            return;
        if (mSessionSwitch == ReYunSDK.EventSwitch.Off)
            return;
        long realTime = calculateRealTime();
        long pauseTime = getStoredPauseTime();
        // 第一次安装无本地存储
        if (getStoredSessionStartTime() != 0) {
            trackSession(mAccountId, getStoredSessionStartTime(), pauseTime);
            storedPauseTime(realTime);
            storedSessionStartTime(realTime);
        } else {
            storedSessionStartTime(realTime);
            storedPauseTime(realTime);
        }
    }

    /**
     * Public custom-event entry point: runs the throttled fetch check, then on the work thread
     * drops the event if uploads are off or its name is in the disabled list.
     */
    void trackCustomEvent(final String eventName, final String eventType, final String value, final Map<String, Object> extra) {
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG, "trackCustomEvent Error: mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackCustomEvent Error: Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingleTaskExeService.execute(new Runnable() {
            public void run() {
                try {
                    checkFetchPolicy();
                    if (isUpload()) {
                        if (!checkDisableEvent(eventName)) {
                            trackCustomEvent(eventName, eventType, value, extra, false, mAccountId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Variant with an explicit account that runs on the calling thread and skips the init, context
     * and fetch checks of the overload above.
     */
    void trackCustomEvent(final String eventName, final String eventType, final String value, final Map<String, Object> extra, String accountid) {
        if (isUpload()) {
            if (!checkDisableEvent(eventName)) {
                trackCustomEvent(eventName, eventType, value, extra, false, accountid);
            }
        }
    }

    /**
     * Returns true when the event name is in the disabled list; a null list disables nothing.
     */
    boolean checkDisableEvent(String eventName) {

        boolean result = false;
        if (mDisableEvents != null) {

            for (int i = 0; i < mDisableEvents.size(); i++) {
            }
            result |= mDisableEvents.contains(eventName);
        }
        return result;
    }

    /**
     * Builds and sends one event. Non-profile events must have a legal, non-reserved name and get
     * "type" defaulting to "count" and "value" to "0", both written into the extra map, which is
     * the caller's own map when one is given. Each map entry then goes into the context unless its
     * key or value is null, the key is illegal or reserved, or a string value contains an illegal
     * character.
     */
    private void trackCustomEvent(String jsonWhat, String eventType, String value, Map<String, Object> extra, boolean isProfile, String accountid) {
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackCustomEvent + [" + jsonWhat + "] + Error: Null context! Did you call the method 'init'?");
            return;
        }
        if (!isProfile && isIllegalEventName(jsonWhat)) {
            CommonUtil.loge(ReYunConst.TAG,
                    "Illegal event name [" + jsonWhat + "], please try another name!");
            return;
        }
        if (!isProfile) {
            eventType = CommonUtil.isNullOrEmpty(eventType) ? "count" : eventType;
            value = CommonUtil.isNullOrEmpty(value) ? "0" : value;
            extra = extra == null ? new HashMap<String, Object>() : extra;
            // Example: eventType null and value "" give extra entries type=count and value=0.
            extra.put("type", eventType);
            extra.put("value", value);
        }
        try {
            JSONObject dataJson = getBaseJson(accountid, jsonWhat);
            JSONObject contextJson = getBaseContextData(dataJson.optLong("when"));

            if (extra != null) {
                Set<String> keys = extra.keySet();
                Object obj = null;
                for (String key : keys) {
                    obj = extra.get(key);
                    if (key == null || obj == null) {
                        CommonUtil.loge(ReYunConst.TAG,
                                "trackCustomEvent + [" + jsonWhat + "] with null parameter:" + key + " " + obj);
                    } else {
                        if (isIllegalEventName(key)) {
                            CommonUtil.loge(ReYunConst.TAG,
                                    "Illegal event map key [" + key + "], please try another key!");
                            continue;
                        }

                        if (obj instanceof String && isIllegalCharInString(obj.toString())) {
                            CommonUtil.loge(ReYunConst.TAG,
                                    "Illegal event map value [" + obj + "], please try another value!");
                            continue;
                        }
                        // These keys are already set by getBaseContextData, so map entries with
                        // them are dropped to keep the base values.
                        if (!"imei".equals(key) && !"deviceid".equals(key) && !"sdkversion".equals(key)) {
                            contextJson.put(key, obj);
                        }
                    }
                }
            }

            dataJson.put("context", contextJson);
            mPointTracker.track(jsonWhat, dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true at the first illegal character found; with an empty character list it returns
     * false.
     */
    private boolean isIllegalCharInString(String input) {
        boolean result = false;
        for (char c : mIllegalChars) {
            result = (input.indexOf(c) != -1);
            if (result)
                break;
        }
        return result;
    }

    /**
     * Forwards to the tracker; safe to call before init because a null tracker is skipped.
     */
    void release() {
        if (mPointTracker != null) {
            mPointTracker.release();
        }
    }

    public String getChannelId() {
        return mChannelId;
    }

    public Context getContext() {

        return mContext;
    }

    public ExecutorService getWorkHandler() {
        return mSingleTaskExeService;
    }

    /**
     * Created lazily here as well as in init, so callers can queue network work even if init has
     * not run.
     */
    public ExecutorService getHttpHandler() {
        if (mHttpSingleTaskExeService == null)
            mHttpSingleTaskExeService = Executors.newSingleThreadExecutor();
        return mHttpSingleTaskExeService;
    }

    void setPostBatchInterval(int interval) {
        sPostBatchInterval = interval;
    }

    public int getPostBatchInterval() {
        return sPostBatchInterval;
    }

    void setPostBatchCount(int count) {
        sPostBatchCount = count;
    }

    public int getPostBatchCount() {
        return sPostBatchCount;
    }

    /**
     * True when the white-list switch bit is set, or when send-by-self is on, as hasSwitch treats
     * that bit specially.
     */
    public boolean isInWhiteList() {

        return hasSwitch(ReYunConst.Switch.WHITE_LIST);
    }

    boolean isSdkUpload() {

        return hasSwitch(ReYunConst.Switch.SDK_UPLOAD);
    }

    boolean isCcUpload() {

        return hasSwitch(ReYunConst.Switch.CC_UPLOAD);
    }

    void setUploadSwitch(boolean uploadSwitch) {
        this.mUploadSwitch = uploadSwitch;
    }

    boolean getUploadSwitch() {

        return mUploadSwitch;
    }

    void setPrivacy(boolean privacy) {
        this.mPrivacy = privacy;
    }

    boolean getPrivacy() {
        return mPrivacy;
    }

    /**
     * Both the privacy consent flag and the upload switch must be true; each defaults to true.
     */
    boolean isUpload() {
        return mPrivacy && mUploadSwitch;
    }

    void setDisableEvents(List<String> events) {
        this.mDisableEvents = events;
    }

    List<String> getDisableEvents() {
        return mDisableEvents;
    }

    /**
     * Returns the account, or the device ID when the account is null or "unknown", building the
     * device-info helper if needed.
     */
    String getAccountId() {
        if (mDeviceInfo == null) {
            mDeviceInfo = new BaseDeviceInfo();
        }
        return mAccountId == null || mAccountId.equals("unknown") ? mDeviceInfo.getDeviceID() : mAccountId;
    }

    /**
     * Sends a detailed device, zone and network profile at most once every 24 hours (86,400,000
     * ms), measured with the local clock against the stored profile time. The time is stored
     * before collection, so a failed collection still waits a day.
     */
    private void setAccountId() {
        long realTime = System.currentTimeMillis();
        if (realTime - readProfileTime(mContext) >= 24 * 60 * 60 * 1000) {
            storeSendProfileTime(mContext, realTime);
            Map<String, Object> resultMap = new HashMap<String, Object>();
            // Any exception stops collection and is swallowed, so the profile is sent with only
            // the entries added before the failure.
            try {
                resultMap.put("device_info_mac_address", AppUtil.getMacAddress(mContext));
                resultMap.put("device_info_imei", mDeviceInfo.getImei());
                resultMap.put("device_info_telephone", CommonUtil.getTelNo(mContext));
                resultMap.put("device_info_device_manutime", AppUtil.getDeviceManutime());
                resultMap.put("device_info_os", AppUtil.getOs());
                resultMap.put("device_info_os_version", AppUtil.getOsVersion());
                resultMap.put("zone_info_country", AppUtil.getCountry(mContext));
                resultMap.put("zone_info_time_zone", AppUtil.getTimeZone());
                resultMap.put("zone_info_ip", AppUtil.getIp(mContext));
                resultMap.put("zone_info_language", AppUtil.getLanguage());
                resultMap.put("net_info_access_type", AppUtil.getAccessType(mContext));
                resultMap.put("net_info_carrier", AppUtil.getCarrier(mContext));
                resultMap.put("net_info_access_subtype", AppUtil.getSubAccessType(mContext));
                resultMap.put("device_info_cpu", AppUtil.getCpu());
                resultMap.put("device_info_device_board", AppUtil.getDeviceBoard());
                int[] dp = AppUtil.getResolution(mContext);
                // The resolution array is read as width at index 0 and height at index 1.
                resultMap.put("device_info_screenwidth", dp[0]);
                resultMap.put("device_info_screenheight", dp[1]);
                resultMap.put("device_info_ui_version", AppUtil.getUiVersion());
                resultMap.put("device_info_rom_version", AppUtil.getRomVersion());
                resultMap.put("device_info_device_internal", AppUtil.getDeviceInternal());
            } catch (Exception e) {
            }
            trackProfile(resultMap);
        }
    }

    /**
     * Send through the system channel only when send-by-self is off, the channel flag set in init
     * is true, and the white-list switch is off.
     */
    boolean getIsSendByNubia() {

        return !sSendBySelf && mIsSendByNubia && !hasSwitch(ReYunConst.Switch.WHITE_LIST);
    }

    /**
     * Common envelope for every event; "who" falls back to the device ID for a null or "unknown"
     * account, and "when" comes from the server-anchored clock.
     */
    private JSONObject getBaseJson(String accountId, String jsonWhat) throws JSONException {
        JSONObject dataToJson = new JSONObject();
        dataToJson.put("appid", mAppId);
        dataToJson.put("appkey", mAppKey);
        dataToJson.put("who", accountId == null || accountId.equals("unknown") ? mDeviceInfo.getDeviceID() : accountId);
        dataToJson.put("what", jsonWhat);
        dataToJson.put("when", calculateRealTime());
        return dataToJson;
    }

    /**
     * Besides building the shared context, sets mIsVistor from the current account, and sends it
     * as the string "true" or "false".
     */
    private JSONObject getBaseContextData(long when) throws JSONException {
        JSONObject contextToJson = new JSONObject();
        contextToJson.put("deviceid", mDeviceInfo.getDeviceID());
        contextToJson.put("timestamp", when);
        mIsVistor = (mAccountId == null || mAccountId.equals("unknown")) ? true : false;
        contextToJson.put("isvistor", String.valueOf(mIsVistor));
        contextToJson.put("channelid", CommonUtil.isNullOrEmpty(mChannelId) ? "unknown" : mChannelId);
        contextToJson.put("version", mDeviceInfo.getVersionName());
        contextToJson.put("sdkversion", "");
        contextToJson.put("imei", mDeviceInfo.getImei());
        return contextToJson;
    }

    /**
     * Server time plus the elapsed time since the anchor. Example: mServerTime 1,000,000 with the
     * anchor taken at elapsed 5000; a later call at elapsed 8000 returns 1,003,000. Using
     * elapsedRealtime keeps the result from jumping when the device clock is changed.
     */
    long calculateRealTime() {
        if (mElapsedRealtime == -1) {
            mElapsedRealtime = SystemClock.elapsedRealtime();
        }

        return mServerTime + (SystemClock.elapsedRealtime() - mElapsedRealtime);
    }

    /**
     * Builds the form body sent to the server: caller entries first, then fixed entries that
     * overwrite any caller entry with the same key. The payload is gzipped when CommonUtil says it
     * is needed, and the checksum is added last so it covers every other parameter but not itself.
     */
    String makeParams(HashMap<String, String> map, String str) {

        NubiaAPIParams params = new NubiaAPIParams();
        if (map != null) {
            for (String key : map.keySet()) {
                params.AddParam(key, map.get(key));
            }
        }
        boolean isZip = CommonUtil.isNeedGzip(str);
        params.AddParam("app_id", mAppKey);
        if (str != null) {
            try {
                if (isZip) {
                    CommonUtil.logi(ReYunConst.TAG, "Data before zip: \n" + str);
                }
                // If compression or encoding throws, the "data" parameter is left out but the rest
                // of the body is still built.
                params.AddParam("data", isZip ? CommonUtil.compress(str) : str);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        params.AddParam("device_id", mDeviceInfo.getDeviceID());
        // The debug flag is added only when the debug policy bit is set, so it also changes the
        // checksum.
        if (hasPolicy(ReYunConst.Policy.IS_DEBUG)) {
            params.AddParam("is_debug", "1");
        }
        params.AddParam("is_gzip", isZip ? "1" : "0");
        params.AddParam("", CommonUtil.getRid());
        params.AddParam("up_time", String.valueOf(System.currentTimeMillis()));
        params.AddParam("version", "");
        params.AddParam("checksum", params.sortParamsAndSha1());
        return params.toString();
    }

    /**
     * Read once per first launch to decide whether install must be sent; setInstalled persists the
     * flag afterwards.
     */
    boolean alreadyInstalled(Context mContext) {
        final SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        return prefs.getBoolean("", false);
    }

    void setInstalled(Context mContext) {
        final SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("", true);
        editor.apply();
    }

    void storeAccount(Context mContext) {
        final SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("accountId", mAccountId);
        editor.apply();
    }

    /**
     * Returns the empty string when no account has been stored.
     */
    String readAccount(Context mContext) {
        final SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        return prefs.getString("accountId", "");
    }

    void storeSendProfileTime(Context mContext, long time) {
        final SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("profile_time", time);
        editor.apply();
    }

    long readProfileTime(Context mContext) {
        final SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        return prefs.getLong("profile_time", 0);
    }

    public boolean isDataEncrypt() {
        return false;
    }

    /**
     * Limit is inclusive: a length of 9999 passes, 10000 is out of range.
     */
    boolean isOutOfMaxCount(int length) {
        return length >= 10000;
    }

    int getRetryCountLimit() {
        return ReYunConst.RETRY_COUNT_LIMIT;
    }

    long getRryDelay() {
        return ReYunConst.RETRY_DELAY;
    }

    /**
     * Maps the fetch-time, fetch-policy and check-white event names to their own paths; every
     * other event name uses the data upload path. The result is the current domain followed by
     * that path.
     */
    String getUploadUrl(String eventName) {

        String url = mCurrentDomain;

        if (eventName.equals(EventName.FETCH_TIME)) {
            url += ReYunConst.NubiaAPI.FETCH_TIME;
        } else if (eventName.equals(EventName.FETCH_POLICY)) {
            url += ReYunConst.NubiaAPI.FETCH_POLICY;
        } else if (eventName.equals(EventName.CHECK_WHITE)) {
            url += ReYunConst.NubiaAPI.CHECK_WHITE;
        } else {
            url += ReYunConst.NubiaAPI.UPLOAD_DATA;
        }
        return url;
    }

    /**
     * Rejects null, names with an illegal character, and names equal to any EventName constant.
     * Interface fields are implicitly public static, so getFields returns them all and get(null)
     * reads their values.
     */
    private boolean isIllegalEventName(String eventName) {
        if (eventName == null) {
            return true;
        }
        if (isIllegalCharInString(eventName)) {
            return true;
        }
        Field[] fields = EventName.class.getFields();
        for (Field f : fields) {
            try {
                if (eventName.equals(f.get(null))) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Never throws: any failure while building or reading the device ID returns the empty string.
     */
    String getDeviceId() {
        String deviceId = "";
        try {
            if (mDeviceInfo == null) {
                mDeviceInfo = new BaseDeviceInfo();
            }
            deviceId = mDeviceInfo.getDeviceID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    int getRecordTrackCount() {
        SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        return prefs.getInt("", 0);
    }

    void setRecordTrackCount(int count) {
        SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("", count);
        editor.apply();
    }

    /**
     * Written by trackSession with each session's start time.
     */
    long mSessionStartTime;

    /**
     * Returns 0 when nothing is stored, which checkSessionTime reads as no earlier session.
     */
    long getStoredPauseTime() {
        SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        long val = prefs.getLong("", 0);
        return val;
    }

    void storedPauseTime(long realTime) {
        SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("", realTime);
        editor.apply();
    }

    long getStoredSessionStartTime() {
        SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        long val = prefs.getLong("", 0);
        return val;
    }

    /**
     * Tests whether the key exists at all, unlike the getter, which cannot tell a missing value
     * from a stored 0.
     */
    boolean isStoredSessionStartTime() {
        SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        return prefs.contains("");
    }

    void storedSessionStartTime(long realTime) {
        SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("", realTime);
        editor.apply();
    }

    /**
     * When nothing is stored, returns the current local time rather than 0.
     */
    long getStoredResumeTime() {
        SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        long val = prefs.getLong("", System.currentTimeMillis());
        return val;
    }

    void storedResumeTime(long realTime) {
        SharedPreferences prefs = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("", realTime);
        editor.apply();
    }

    /**
     * Sets bits without clearing others; call storePolicy to persist the change.
     */
    static void addPolicy(int policy) {
        sPolicy |= policy;
    }

    static void clearPolicy() {
        sPolicy = 0;
    }

    /**
     * True when any bit of the mask is set, e.g. with sPolicy 6, a mask of 4 is true and 1 is
     * false. With send-by-self on, the immediate-upload policy always reads as set.
     */
    public static boolean hasPolicy(int policy) {
        return (sSendBySelf && ReYunConst.Policy.UPLOAD_IMMEDIATELY == policy) || (sPolicy & policy) != 0 ? true : false;
    }

    static void addSwitch(int sw) {
        sSwitch |= sw;
    }

    /**
     * Same rule as hasPolicy but for switch bits, with the white-list switch forced on by
     * send-by-self.
     */
    static boolean hasSwitch(int sw) {
        return (sSendBySelf && ReYunConst.Switch.WHITE_LIST == sw) || (sSwitch & sw) != 0 ? true : false;
    }

    static void clearSwitch() {
        sSwitch = 0;
    }

    /**
     * Replaces all four static values from preferences; missing values give policy and switch 0,
     * batch count 10000 and the default interval.
     */
    public static void readPolicy(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
        sPolicy = prefs.getInt("", 0);
        sSwitch = prefs.getInt(ReYunConst.STR_SWITCH, 0);
        sPostBatchCount = prefs.getInt(ReYunConst.KEY_POLICY_COUNT, 10000);
        sPostBatchInterval = prefs.getInt(ReYunConst.KEY_POLICY_TIME, ReYunConst.DEFAULT_INTERVAL_SECONDS);
    }

    /**
     * Writes all four values in one editor, so a change to any one of them should be followed by
     * this call to survive a restart.
     */
    static void storePolicy(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("", sPolicy);
        editor.putInt(ReYunConst.STR_SWITCH, sSwitch);
        editor.putInt(ReYunConst.KEY_POLICY_COUNT, sPostBatchCount);
        editor.putInt(ReYunConst.KEY_POLICY_TIME, sPostBatchInterval);
        editor.apply();
    }

    int getExpiredTime() {
        return mExpiredTime;
    }

    void setExpiredTime(int mExpiredTime) {
        this.mExpiredTime = mExpiredTime;
    }

    String getAppKey() {
        return mAppKey;
    }

    void setElapsedRealtime(long mElapsedRealtime) {
        this.mElapsedRealtime = mElapsedRealtime;
    }

    public long getServerTime() {
        return mServerTime;
    }

    void setServerTime(long mServerTime) {
        this.mServerTime = mServerTime;
    }

    /**
     * Parameter set for makeParams: a HashMap, so a repeated key keeps its last value, and
     * toString emits pairs in hash order while the checksum uses sorted order.
     */
    public static class NubiaAPIParams {
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();

        public void AddParam(String key, String value) {
            this.map.put(key, value);
        }

        /**
         * Joins URL-encoded pairs as key=value with "&", dropping the trailing "&"; an empty map
         * gives an empty string.
         */
        @Override
        public String toString() {
            Set<String> set = this.map.keySet();
            StringBuilder url = new StringBuilder();
            for (String key : set) {
                try {
                    url.append(URLEncoder.encode(key, "UTF-8")).append("=")
                            .append(URLEncoder.encode(this.map.get(key), "UTF-8"))
                            .append("&");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (url.length() > 0) {
                url.deleteCharAt(url.length() - 1);
            }
            return url.toString();
        }

        /**
         * Sorts the keys and concatenates key=value with no separators before hashing, e.g. {b=2,
         * a=1} becomes "a=1b=2".
         */
        public String sortParamsAndSha1() {
            Set<String> set = map.keySet();
            String[] data = set.toArray(new String[set.size()]);
            Arrays.sort(data);
            StringBuilder sb = new StringBuilder();
            for (String key : data) {
                sb.append(key).append("=").append(this.map.get(key));
            }
            return CommonUtil.checkSum(sb.toString());
        }
    }

    /**
     * Reads the system setting through reflection on Settings.System.getInt; the method is static,
     * so the receiver passed to invoke is ignored. A stored 0 gives false; a missing setting or
     * any reflection failure leaves the default true.
     */
    boolean getNubiaUserExperiencePlan() {
        boolean userExperiencePlan = true;

        try {
            Class<?> clz = Class.forName("android.provider.Settings$System");
            Method md = clz.getDeclaredMethod("getInt", ContentResolver.class, String.class);

            int value = 0;
            value = (Integer) md.invoke(clz, mContext.getContentResolver(),
                    "user_experience_plan");
            userExperiencePlan = (value == 0 ? false : true);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return userExperiencePlan;
    }

    /**
     * Requests network-provider updates with a 60000 ms minimum interval and no minimum distance.
     * When the provider is disabled nothing is requested and the callback is never called; any
     * exception, such as a missing LocationManager, is printed and swallowed.
     */
    void getNLPLocation(Context context, LocationCallback callback, boolean isAnalyze) {

        try {
            mNetCallback = callback;
            mNetAnalyze = isAnalyze;
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0,
                        mNetLocationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    LocationListener mNetLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            mLocationManager.removeUpdates(mNetLocationListener);
            if (mNetCallback != null) {
                if (location == null) {
                    mNetCallback.locationResult(location, null);
                } else {
                    if (!mNetAnalyze) {
                        mNetCallback.locationResult(location, null);
                    } else {
                        // Reverse-geocodes to at most one address; an empty result or an
                        // IOException falls back to reporting the location with a null address.
                        try {
                            List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(),
                                    location.getLongitude(), 1);
                            if (addresses != null && addresses.size() > 0) {
                                mNetCallback.locationResult(location, addresses.get(0));
                                return;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mNetCallback.locationResult(location, null);
                    }
                }
            }
        }
    };

    /**
     * GPS counterpart of getNLPLocation, with the same interval, enabled-provider guard and
     * exception handling.
     */
    void getGpsLocation(Context context, LocationCallback callback, boolean isAnalyze) {
        try {
            mGpsCallback = callback;
            mGpsAnalyze = isAnalyze;
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0,
                        mGpsLocationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    LocationListener mGpsLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            mLocationManager.removeUpdates(mGpsLocationListener);
            if (mGpsCallback != null) {
                if (location == null) {
                    mGpsCallback.locationResult(location, null);
                } else {
                    if (!mGpsAnalyze) {
                        mGpsCallback.locationResult(location, null);
                    } else {
                        // Address lookup matches the network path: the first address if any,
                        // otherwise null after an empty result or IOException.
                        try {
                            List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(),
                                    location.getLongitude(), 1);
                            if (addresses != null && addresses.size() > 0) {
                                mGpsCallback.locationResult(location, addresses.get(0));
                                return;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mGpsCallback.locationResult(location, null);
                    }
                }
            }

        }
    };

    /**
     * Recreates the executor, tracker and device-info helper if missing, so track methods can run
     * after a partial init; it does not set the context, which callers check first.
     */
    private void checkInitNull() {
        if (mSingleTaskExeService == null)
            mSingleTaskExeService = Executors.newSingleThreadExecutor();
        if (mPointTracker == null)
            mPointTracker = PointTrackerFactory.getDefaultPointTracker(this);
        if (mDeviceInfo == null)
            mDeviceInfo = new BaseDeviceInfo();
    }

    /**
     * Static, so it changes how hasPolicy and hasSwitch answer for every caller, not just this
     * instance.
     */
    void setSendBySelf(boolean sendBySelf) {
        sSendBySelf = sendBySelf;
    }

    void setIsInternetApp(boolean isInternetApp) {
        this.mIsInternetApp = isInternetApp;
    }

    void setSdkIsEncrypt(boolean isEncrypt) {
        this.mIsEncrypt = isEncrypt;
    }

    boolean getSdkIsEncrypt() {
        return mIsEncrypt;
    }

    void setSdkIsUseNet(boolean isUseNet) {
        this.mIsUseNet = isUseNet;
    }

    boolean getSdkIsUseNet() {
        return mIsUseNet;
    }

    void setIsSystemUid(boolean isSystemUid) {
        this.mIsSystemUid = isSystemUid;
    }

    boolean getIsSystemUid() {
        return mIsSystemUid;
    }
}
