/*
 * Stores tracked events in a local database and uploads them in batches according to a policy
 * fetched from the server, or passes them straight to an external analytics channel when the
 * manager's send-by-channel flag is set. track() is the single entry point: reserved event names
 * start a policy fetch, a time fetch or a batch post, and any other name is recorded by trackRun
 * or forwarded by trackAuditData. The policy response rewrites the manager's static switch and
 * policy sets, which later decide when trackRun calls back into track to post and whether a
 * repeating timer runs. Posting happens on the manager's HTTP executor, and rows in flight are
 * marked SENDING in a preferences file so overlapping tasks skip them; marks are removed on
 * success, reset to NORMAL on failure and wiped at construction. Audit rows are counted per event
 * and replayed as "audit" events no more than once per AUDIT_MIN_INTERVAL.
 */
package com.dradaria.reyun.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.dradaria.analytic.sdk.NubiaAnalytic;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.dradaria.reyun.utils.CommonUtil;
import com.dradaria.reyun.utils.ReYunConst;
import com.dradaria.reyun.utils.ReYunDatabaseUtil;
import com.dradaria.reyun.utils.rsa.AES;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@Instrumented
public class ReYunPointTracker implements IPointTracker {
	/**
	 * Log tag is the SDK class's simple name rather than this class's, so this tracker logs under
	 * that name.
	 */
	private static final String TAG = ReYunSDK.class.getSimpleName();
    private ReYunSDKManager mSdk;
    /**
     * Count of recorded (non-reserved) events, loaded from the manager on the work executor and
     * written back after each trackRun.
     */
    private AtomicInteger mTrackCounter;
    private boolean mIsSendingSplitData;
    private Timer mUploadTimer;
    /**
     * Cached results of the CommonUtil capability checks used by canAes(); -1 means not checked
     * yet, and only 1 counts as yes.
     */
    private int mCanAesToTraffic = -1;
    private int mCanAesToPush = -1;
    /**
     * Shared task run by every interval timer tick. It goes through track("batch") so the
     * send-by-channel check still applies, and it catches everything because an exception escaping
     * a TimerTask cancels its Timer.
     */
    TimerTask mPostBatchTask = new TimerTask() {
        @Override
        public void run() {
        	try {
        		track("batch", null);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    };

    /**
     * The counter starts at zero and is replaced on the work executor with the persisted count.
     * The data-status preferences are cleared in the same runnable, so SENDING marks left by an
     * earlier process no longer hold rows back.
     */
    ReYunPointTracker(ReYunSDKManager sdk) {
    	mSdk = sdk;
    	mTrackCounter = new AtomicInteger(0);
		mSdk.getWorkHandler().execute(new Runnable() {
		@Override
		public void run() {
				mTrackCounter.set(mSdk.getRecordTrackCount());
				clearDataStatus();
			}
		});		
	}

    /**
     * Any running timer is cancelled first, and a new Timer and task are built because a cancelled
     * Timer or a once-scheduled task cannot schedule again. Only the interval policy gets a
     * timer: the first post comes after 5 s, then repeats every getPostBatchInterval() seconds
     * (for example, 90 becomes a 90000 ms period).
     */
    private void scheduleTaskByPolicy() {
        if (mUploadTimer != null) {
            mUploadTimer.cancel();
        }
        // interval policy
        if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.UPLOAD_INTERVAL) == true) {
            mUploadTimer = new Timer();
            try {
                mUploadTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mPostBatchTask.run();
                    }
                }, 5000,
                	mSdk.getPostBatchInterval() * 1000);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

    // handler for fetching time response
    private ReYunHttp.IReYunHttpListener mTimeResponseHandler = new ReYunHttp.IReYunHttpListener() {

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            CommonUtil.logi(TAG, "@[^_^]@ mTimeResponseHandler.onSuccess\n" +
                            "responseBody=[" + response + "]");
            // sysTime is in seconds; a non-zero value becomes milliseconds (1000 becomes 1000000),
            // while a missing "data" object or a sysTime of 0 falls back to the device clock.
            JSONObject data = response.optJSONObject("data");
            Long sysTime = null;
            Long serverTime = System.currentTimeMillis();
            if (null != data) {
                sysTime = data.optLong("sysTime");
                serverTime =
                    (sysTime != 0) ? sysTime * 1000L : System.currentTimeMillis();
            } else {
                serverTime = System.currentTimeMillis();
            }

            // Server time and elapsedRealtime are captured at the same moment, giving the manager
            // a matching pair of wall time and monotonic time.
            mSdk.setServerTime(serverTime);
            mSdk.setElapsedRealtime(SystemClock.elapsedRealtime());
        }

        @Override
        public void onFailure(Throwable e, String responseBody) {
            CommonUtil.loge(TAG, "mTimeResponseHandler.onFailure\n" +
                            "exception=[" + e.getMessage() + "]\n" +
                            "responseBody=" + responseBody);
            // On failure the device clock stands in for server time, so the pair is set whether or
            // not the fetch succeeds.
            mSdk.setElapsedRealtime(SystemClock.elapsedRealtime());
            mSdk.setServerTime(System.currentTimeMillis());
        }
    };

    // handler for fetching policy response
    private ReYunHttp.IReYunHttpListener mPolicyResponseHandler =
        new ReYunHttp.IReYunHttpListener() {

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            CommonUtil.logi(TAG, "@[^_^]@ mPolicyResponseHandler.onSuccess\n" +
                            "[" + response + "]");

            // If "data" is absent, appInfoArray is null and length() throws NullPointerException;
            // the generic catch below handles it and timer scheduling still runs.
            JSONArray appInfoArray = response.optJSONArray("data");

            try {
                int len = appInfoArray.length();
                for (int i = 0; i < len; ++i) {
                    JSONObject jobj = appInfoArray.getJSONObject(i);
                    // Only the entry whose app_key matches this SDK's key is applied, and the loop
                    // breaks after the first match.
                    if (jobj.optString("app_key").equals(mSdk.getAppKey()) == true) {
                        // cache in seconds
                        int cacheday = jobj.optInt("cache", 3);
                        // "cache" is in days with a default of 3, so the expiry becomes 3 * 24 *
                        // 3600 = 259200 seconds.
                        mSdk.setExpiredTime(cacheday * 24 * 3600);

                        // pushing policy
                        ReYunSDKManager.clearPolicy();

                        // mode switch
                        ReYunSDKManager.clearSwitch();
                        // Switches are rebuilt from scratch: "whitelist" is off when the key is
                        // absent, while sdk_upload, cc_upload and audit are on when absent.
                        if (jobj.optBoolean("whitelist", false) == true) {
                            ReYunSDKManager.addSwitch(ReYunConst.Switch.WHITE_LIST);
                        }
                        if (jobj.optBoolean("sdk_upload", true) == true) {
                            ReYunSDKManager.addSwitch(ReYunConst.Switch.SDK_UPLOAD);
                        }
                        if (jobj.optBoolean("cc_upload", true) == true) {
                            ReYunSDKManager.addSwitch(ReYunConst.Switch.CC_UPLOAD);
                        }
                        if (jobj.optBoolean("audit", true) == true) {
                        	ReYunSDKManager.addSwitch(ReYunConst.Switch.AUDIT);
                        }
                        // updateSwitch reads the switches just added, so it has to run after all
                        // the addSwitch calls above.
                        updateSwitch();

                        // disable event list
                        JSONArray jaryEvents = jobj.optJSONArray("disable_events");
                        // The disable list is replaced only when the key is present; otherwise the
                        // previous list stays. Entries with an empty name are skipped.
                        if (null != jaryEvents) {
                            List<String> disableEvents = new ArrayList<String>();
                            for (int j = 0; j < jaryEvents.length(); ++j) {
                                JSONObject evt = jaryEvents.getJSONObject(j);
                                String eventName = evt.optString("name");
                                if (!TextUtils.isEmpty(eventName)) {
                                    disableEvents.add(eventName);
                                }
                            }
                            mSdk.setDisableEvents(disableEvents);
                        }

                        // pushing policy
                        JSONArray jaryPolicys = jobj.optJSONArray("policys");
                        // Each known key adds one policy and unknown keys are ignored. "batch"
                        // also sets the batch count (default 50), and "interval" sets the period
                        // in seconds (default 90).
                        if (null != jaryPolicys) {
                            int policyCount = jaryPolicys.length();
                            for (int k = 0; k < policyCount; ++k) {
                                JSONObject policy = jaryPolicys.getJSONObject(k);
                                String strPolicy = policy.optString("key");
                                if (strPolicy.equals("wifi") == true) {
                                    ReYunSDKManager.addPolicy(ReYunConst.Policy.ONLY_WIFI);
                                } else if (strPolicy.equals("realtime") == true) {
                                    ReYunSDKManager.addPolicy(ReYunConst.Policy.UPLOAD_IMMEDIATELY);
                                } else if (strPolicy.equals("batch") == true) {
                                    ReYunSDKManager.addPolicy(ReYunConst.Policy.UPLOAD_BATCH);
                                    mSdk.setPostBatchCount(policy.optInt("count", 50));
                                } else if (strPolicy.equals("startup") == true) {
                                    ReYunSDKManager.addPolicy(ReYunConst.Policy.UPLOAD_WHEN_STARTUP);
                                } else if (strPolicy.equals("develop") == true) {
                                    ReYunSDKManager.addPolicy(ReYunConst.Policy.IS_DEBUG);
                                } else if (strPolicy.equals("interval") == true) {
                                    ReYunSDKManager.addPolicy(ReYunConst.Policy.UPLOAD_INTERVAL);
                                    mSdk.setPostBatchInterval(policy.optInt("time", 90));
                                } else if (strPolicy.equals("quit") == true) {
                                    ReYunSDKManager.addPolicy(ReYunConst.Policy.UPLOAD_WHEN_QUIT);
                                }
                            }
                        }

                        // realtime must be supported when realtime, startup, batch, interval and quit are all off
                        if (false == ReYunSDKManager.hasPolicy(62)) {
                            ReYunSDKManager.addPolicy(ReYunConst.Policy.UPLOAD_IMMEDIATELY);
                        }

                        // save policys to preferences
                        ReYunSDKManager.storePolicy(mSdk.getContext());
                        // The version and public key are stored only when the version is non-zero
                        // and the first byte returned by AES.intToBytes is zero; both are set
                        // together.
                        int ver = jobj.optInt("version");
                        if (ver != 0) {
                            byte[]vb = AES.intToBytes(ver);
                            if (vb != null && vb.length > 0 && vb[0] == 0) {
                                AES.setSPVer(ver);
                                AES.setSPPubkey(jobj.optString("pub_key"));
                            }
                        }
                        break;
                    }
                }
            } catch (JSONException e) {
            	e.printStackTrace();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            
            // The interval timer is rebuilt from the policy set just stored, unless events go
            // through the external channel, which sends immediately instead.
            if (!mSdk.getIsSendByNubia()) {
            	scheduleTaskByPolicy();
            }
        }

        @Override
        public void onFailure(Throwable e, String responseBody) {
            CommonUtil.loge(TAG, "mPolicyResponseHandler.onFailure\n" +
                            "exception=[" + e.getMessage() + "]\n" +
                            "responseBody=" + responseBody);
            // On failure the timer is rebuilt from whatever policy set is currently held.
            scheduleTaskByPolicy();
        }
    };

    @Override
    public void track(String event, JSONObject properties) {
    	// Reserved names are matched by reference (==). String literals are interned, so literal
    	// arguments such as the calls inside this class match, while an equal string built at
    	// runtime goes to the record branch.
    	if (event == "fetchpolicy") {
    		fetchPolicy();
    	} else if(event == "fetchtime") {    			
			fetchTime();
    	} else if(event == "batch") {
    		// Batch posts are skipped when sending through the external channel, because
    		// trackAuditData already sends each event at once.
    		if (!mSdk.getIsSendByNubia())
    			postBatch(false, false);
    	} else if (event == "batchwithlimit") {
    		if (!mSdk.getIsSendByNubia())
    			postBatch(false, true);
    	} else if (event == "batchwhenquit") {
    		// needRelease = true makes the post release the manager afterwards, for uploads on
    		// quit.
    		if (!mSdk.getIsSendByNubia())
    			postBatch(true, false);
    	} else {
    		if (mSdk.getIsSendByNubia()) {
    			trackAuditData(event, properties);
    		} else {
		        trackRun(event, properties);
		        // The incremented count is persisted after every recorded event so it survives
		        // restarts.
		        mSdk.setRecordTrackCount(mTrackCounter.incrementAndGet());
    		}
    	}
    }

    @Override
    public void release() {
        // Only the timer is stopped; tasks already queued on the executors still run.
        if (mUploadTimer != null) {
            mUploadTimer.cancel();
            mUploadTimer = null;
        }
    }

    /**
     * Audit rows are only kept while the audit switch is on. "audit" events are skipped because
     * they are produced from those rows.
     */
    private void addAuditRecord(String event) {
        // Audit rows are kept only while the AUDIT switch from the policy response is on.
        if (!ReYunSDKManager.hasSwitch(ReYunConst.Switch.AUDIT)) {
            return;
        }
        
    	if ("audit".equals(event)) {
    		return;
    	}

        ReYunDatabaseUtil dtU = ReYunDatabaseUtil.getInstance(mSdk.getContext());
        dtU.open();
        // Session rows are stamped with the session start time, and all other events with the
        // manager's current real time.
        if ("session".equals(event)) {
        	dtU.insertOrUpdateAudit(event, mSdk.getAccountId(), mSdk.mSessionStartTime);
        } else {
        	dtU.insertOrUpdateAudit(event, mSdk.getAccountId(), mSdk.calculateRealTime());
        }
        dtU.close();
    }
    
    /**
     * Sends the new event plus up to 1000 queued database rows, each in its own single-item list.
     * properties must be non-null; a null makes toString() throw, the outer catch swallows it, and
     * the event is lost.
     */
    private void trackAuditData(String event, JSONObject properties) {
    	try {
	    	boolean canaes = canAes();
	    	boolean sdkAes = mSdk.getSdkIsEncrypt();
	    	
	    	boolean secretAes = false;
	    	// Payloads are transformed with the shared key only when the SDK is set to encrypt and
	    	// canAes() reports support.
	    	if (sdkAes) {
	    		secretAes = canaes;
	    	}
	    	
	    	List<String> dataList = new ArrayList<String>();
	    	if (secretAes) {
	    		String key = getAesKey();
	    		byte[] secretContent = AES.getSendData(properties.toString(), key);
	    		// ISO-8859-1 maps each byte to one char from 0 to 255, so the byte array survives
	    		// as a String without loss.
	    		String data = new String(secretContent, "iso-8859-1");
	    		dataList.add(data);
	    	} else {
	    		dataList.add(properties.toString());
	    	}
	
	    	QueryData qdata = null;
	    	try {
	            ReYunDatabaseUtil dtU = ReYunDatabaseUtil.getInstance(mSdk.getContext());
	            dtU.open();
	            // Queued rows are read and deleted from the database before any of them is sent.
	            qdata = dtU.queryDataFromGameWithLimit(1000, true);
	            if (qdata != null && qdata.idList != null && qdata.idList.size() > 0)  {
	            	int len = qdata.idList.size();
	            	for (int i = 0; i < len; ++i) {
	            		dtU.deleteFromGameById(qdata.idList.get(i));
	            	}
	            }
	            dtU.close();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	if (qdata != null && qdata.dataList != null && qdata.dataList.size() > 0) {
	    		dataList.addAll(qdata.dataList);
	    	}
	    	
	    	int len = dataList.size();
			for (int i = 0; i < len; ++i){
				List<String> contents = new ArrayList<String>();
				contents.add(dataList.get(i));
				NubiaAnalytic.sendData(mSdk.getContext(), contents);
				// A 2 ms pause is inserted between sends after the first item.
				if ( i > 0) {
					try{
						Thread.sleep(2);
					} catch ( Exception e) {
						//no-op
					}
				}
			}
	    	
	    	// checkAuditSend produces "audit" events through mSdk.trackCustomEvent, so skipping
	    	// them here keeps those events from adding audit rows or starting another audit pass.
	    	if (!"audit".equals(event)) {
	    		addAuditRecord(event);
	    		checkAuditSend();
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Returns true when either capability check returned 1. Each result is computed once and
	 * cached for the life of the tracker, unless a check itself returns -1.
	 */
	private boolean canAes() {
        if (-1 == mCanAesToPush) {
            mCanAesToPush = CommonUtil.canAesToPush(mSdk.getContext());
        }
        if (-1 == mCanAesToTraffic) {
            mCanAesToTraffic= CommonUtil.canAesToTrafficControl(mSdk.getContext());
        }
        return (1 == mCanAesToPush) || (1 == mCanAesToTraffic);
	}

    /**
     * The key is held on the manager singleton and generated with AES.getAesKey only when empty,
     * so every caller uses the same key.
     */
    private String getAesKey() {
        String aesKey = ReYunSDKManager.getInstance().mAesKey;
        if (TextUtils.isEmpty(aesKey)) {
            aesKey = AES.getAesKey();
            ReYunSDKManager.getInstance().mAesKey = aesKey;
        }

        return aesKey;        	
    }
    
    /**
     * Stores the event first and only then decides whether to post. With ONLY_WIFI off Wi-Fi, the
     * row waits in the database for a later trigger.
     */
    private void trackRun(String event, JSONObject properties) {
        if (!mSdk.getSdkIsEncrypt()) {
            try {
	            CommonUtil.addRecordToDbase(mSdk.getContext(), event,
	                properties.toString().getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            }
        } else {
            String aesKey = getAesKey();

            byte[] secretContent =
                AES.getSendData(properties.toString(), aesKey);
            CommonUtil.addRecordToDbase(mSdk.getContext(),
                    event, secretContent);
        }
        addAuditRecord(event);
        if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.ONLY_WIFI)) {
            boolean onWifi = CommonUtil.isNetworkTypeWifi(mSdk.getContext());
            if (onWifi == false) return; // wait until device turns to wifi
        }
        // Precedence is realtime, then batch, then startup. Startup only applies when neither quit
        // nor interval is set, because those upload on their own triggers.
        if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.UPLOAD_IMMEDIATELY)) {
            // install data is not posted right away
            if (event != "install") {
                track("batch", null);
            }
        } else if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.UPLOAD_BATCH)) {
            // Under the batch policy the post is limited, so it happens only once enough rows have
            // built up.
            track("batchwithlimit", null);
        } else if (!ReYunSDKManager.hasPolicy(ReYunConst.Policy.UPLOAD_WHEN_QUIT) && !ReYunSDKManager.hasPolicy(ReYunConst.Policy.UPLOAD_INTERVAL)) {
            if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.UPLOAD_WHEN_STARTUP)) {
                 // Under the startup policy only the "startup" event triggers a post.
                 if (event == "startup") {
                    track("batch", null);
                 }
            }
        }
    }

    /**
     * Skipped when network use is off. The request carries a one-element app_info array holding
     * this SDK's app key.
     */
    private void fetchPolicy() {
        if (ReYunSDKManager.getInstance().getSdkIsUseNet() != true) {
            return;
        }
        
        HashMap<String, String> messageData =
            new HashMap<String, String>();
        try {
            JSONArray appInfoArray = new JSONArray();

            JSONObject appInfo = new JSONObject();
            appInfo.put("app_key", mSdk.getAppKey());
    		CommonUtil.loge(TAG, "fetch policy app_key=" + appInfo.optString("app_key"));
            appInfoArray.put(appInfo);
            messageData.put("app_info", appInfoArray.toString());
        } catch (JSONException e) {
        	e.printStackTrace();
        }

        ReYunHttp.postJson(mSdk.getContext(),
            mSdk.getUploadUrl("fetchpolicy"),
            mSdk.makeParams(messageData, null),
            mPolicyResponseHandler,
            0);
        // Expired rows are cleared using the expiry currently held, which the policy handler may
        // change later.
        CommonUtil.clearExpiredRecordFromDbase(mSdk.getContext(), mSdk.getExpiredTime());
    }

    private void fetchTime() {
        if (ReYunSDKManager.getInstance().getSdkIsUseNet() != true) {
            return;
        }

        ReYunHttp.postJson(mSdk.getContext(),
            mSdk.getUploadUrl("fetchtime"),
            mSdk.makeParams(null, null),
            mTimeResponseHandler,
            0);
    }

    /**
     * Runs on the HTTP executor. It checks the manager's upload switch, reads queued rows (no more
     * than postBatchCount when countLimit is set), and then either posts them to the server or
     * hands them to the external channel.
     */
    private void sendReyundata(final boolean needRelease, final boolean countLimit) {
        mSdk.getHttpHandler().execute(new Runnable() {
            public void run() {
                try {
                    QueryData queryDataSend;
                    if (mSdk.isUpload() != true) {
                        return;
                    }
                    ReYunDatabaseUtil dtU = ReYunDatabaseUtil.getInstance(mSdk.getContext());
                    dtU.open();
                    int postBatchCount = mSdk.getPostBatchCount();
                    // -1 asks the query for every row, which is used for unlimited batch posts.
                    int limitCount = countLimit ? postBatchCount : -1;
                    queryDataSend = dtU.queryDataFromGameWithLimit(
                    		limitCount, false);
                    dtU.close();
                    
                    if ( ( queryDataSend == null ) || (queryDataSend.idList == null) || (queryDataSend.idList.size() == 0) ) {
                        CommonUtil.logi(TAG, "there is no more data need to send in batch runnable");
                        // The flag is cleared when a query finds nothing left to send.
                        mIsSendingSplitData = false;                    	
                    }
                    else if (!(countLimit && (queryDataSend.idList.size() < mSdk.getPostBatchCount())  || 
                    	(countLimit && ((queryDataSend.idList.size() >= mSdk.getPostBatchCount()) && 
                            ((System.currentTimeMillis() - getPostBatchTime(mSdk.getContext())) < ReYunConst.POST_BATCH_MIN_INTERVAL)))))  {
                        // Reached when countLimit is off and rows exist, or when it is on, at
                        // least postBatchCount rows came back and POST_BATCH_MIN_INTERVAL has
                        // passed. For example, with a count of 50, 30 queued rows are held back,
                        // while 50 rows after the interval are sent.
                        if (!mSdk.getIsSendByNubia()) {
	                        // Sending needs an available network and, when ONLY_WIFI is set, a
	                        // Wi-Fi connection.
	                        boolean realSend = !ReYunSDKManager.hasPolicy(ReYunConst.Policy.ONLY_WIFI) || CommonUtil.isNetworkTypeWifi(mSdk.getContext());
	                        realSend = realSend && CommonUtil.isNetworkAvailable(mSdk.getContext());
	                        if (realSend) {
	                            boolean split = false;
	                            // An unlimited post with a batch count above 500 is split: after
	                            // success the listener calls postBatch again to send the rest.
	                            if (!countLimit && postBatchCount > 500) {
	                                split = true;
	                            }
	                            // Under the batch policy the limited selection is replaced by
	                            // every row, and the post time is saved so the minimum interval
	                            // counts from this post.
	                            if (ReYunSDKManager.hasPolicy(ReYunConst.Policy.UPLOAD_BATCH)) {
	                                dtU.open();
	                                queryDataSend = dtU.queryDataFromGameWithLimit(-1, false);
	                                dtU.close();
	                                savePostBatchTime(mSdk.getContext());
	                            }
	
	                            postBatchToReYun(queryDataSend, needRelease, split);
	                        }
                        } else {
                            // The channel path sends, deletes the rows and checks audit right
                            // away; no SENDING marks are used here.
                            sendBatchToNubia(queryDataSend);
                            deleteRecordsByIds(queryDataSend);
                            checkAuditSend();
                            if (needRelease) {
                            	mSdk.release();
                            }
                        }
                    } else {
                        CommonUtil.logi(TAG,
                            "data.idList.size()=" + queryDataSend.idList.size()
                            + "   mSdk.getPostBatchCount()=" + mSdk.getPostBatchCount());
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        });
    }

	/**
	 * Queues one send task per 500 rows, rounding up: 1201 rows give 2 full blocks plus a
	 * remainder of 201, so 3 tasks. Each task runs its own query, and SENDING marks stop a later
	 * task from posting rows an earlier one already marked.
	 */
	private void postBatch(boolean needRelease, boolean countLimit) {
		ReYunDatabaseUtil dtU = ReYunDatabaseUtil.getInstance(mSdk.getContext());
		dtU.open();
		int dbSize = dtU.queryDbCount();
		dtU.close();
		int times = dbSize / 500;
		if (dbSize % 500 > 0) {
			++times;
		}
		
		for (int i = 0; i < times; ++i) {
			sendReyundata(needRelease, countLimit);
		}
	}

    /**
     * The upload switch is off when sdk_upload is off; when sending through the channel without
     * whitelist or cc_upload; or when the user is neither in the experience plan nor whitelisted.
     * Otherwise it is on. For example, sdk_upload on, whitelisted and sending directly gives on.
     */
    private void updateSwitch() {
        boolean sdkUpload = mSdk.isSdkUpload();
        boolean ccUpload = mSdk.isCcUpload();
        boolean inWhiteList = mSdk.isInWhiteList();
        boolean nubiaUserExperiencePlan = mSdk.getNubiaUserExperiencePlan();
        boolean sendNubia = mSdk.getIsSendByNubia();

        if (!sdkUpload) {
            mSdk.setUploadSwitch(false);
        } else if (!inWhiteList && !ccUpload && sendNubia){
            mSdk.setUploadSwitch(false);
        } else if (!nubiaUserExperiencePlan && !inWhiteList) {
            mSdk.setUploadSwitch(false);
        } else {
            mSdk.setUploadSwitch(true);
        }

    }

    private void postBatchToReYun(QueryData data, final boolean needRelease, boolean needSplitData) throws JSONException {
        // Rows another queued task is already sending are left to that task.
        removeDataOfStatusSending(data);
        if (data.idList.size() == 0) {
            CommonUtil.logd(TAG, "data size equals zero, so stop post");
            return;
        }
        // With the screen off nothing is posted and the rows stay unmarked for a later attempt.
        if (!CommonUtil.isScreenOn(mSdk.getContext())) return;

        if (!ReYunSDKManager.getInstance().getSdkIsUseNet()) {
            return;
        }
        CommonUtil.logd(TAG, "postBatchToReYun, count = " + data.idList.size());
        CommonUtil.logd(TAG, "postBatchToReYun, count = " + data.jsonStr);

        ReYunPostBatchListener l = new ReYunPostBatchListener(data, needRelease, mSdk.getRetryCountLimit(), needSplitData);
        // Rows are marked SENDING before the request so tasks running at the same time remove them
        // in removeDataOfStatusSending.
        setDataStatusToSending(data);

        HashMap<String, String> messageData =
            new HashMap<String, String>();
        // The request carries src=sdk plus the rows' JSON as the body passed to makeParams.
        messageData.put("src", "sdk");

	    ReYunHttp.postJson(mSdk.getContext(),
                   mSdk.getUploadUrl("batch"),
                   mSdk.makeParams(messageData, data.jsonStr.toString()),
                   l,
                   2);
        // Every server post also gives the audit replay a chance to run.
        checkAuditSend();
    }
    
    private void checkAuditSend() {
    	try {
	        if (!ReYunSDKManager.hasSwitch(ReYunConst.Switch.AUDIT)) {
	    		return;
	    	}
	    	
	        // The time is saved before the work, so a failure further on still waits a full
	        // interval before the next try.
	        long nowTime = System.currentTimeMillis();
	        // Audit rows are sent at most once per 3 hours.
	        if ((nowTime - getAuditTime(mSdk.getContext())) < ReYunConst.AUDIT_MIN_INTERVAL) {
	            return;
	        }
	        
	        saveAuditTime(mSdk.getContext());
	        
	        ReYunDatabaseUtil dtU = ReYunDatabaseUtil.getInstance(mSdk.getContext());
	        dtU.open();
	        
	        long nowRealTime = mSdk.calculateRealTime();
	        
	        // Each audit record is replayed as an "audit" custom event with its map and account
	        // id, and washOldData then prunes the table against the same real time.
	        List<AuditData> records = dtU.queryAuditAll( nowRealTime);
	        int len = records.size();
	        for (int i = 0; i < len; ++i) {
	        	AuditData ad = records.get(i);
	        		mSdk.trackCustomEvent(
	        		"audit",
	        		"audit",
	        		"1",
	        		ad.map, 
	        		ad.mAccountId); 
	        }
	        
	        dtU.washOldData(nowRealTime);
	        dtU.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Holds the rows of one server post so the result can delete them or put them back in the
     * queue.
     */
    @Instrumented
    private class ReYunPostBatchListener implements ReYunHttp.IReYunHttpListener {
        boolean mNeedReleaseSDK;
        QueryData mData;
        private boolean mNeedSplitData;

        public ReYunPostBatchListener(QueryData data, final boolean needRelease, int maxcount, boolean split) {
            mData = data;
            mNeedReleaseSDK = needRelease;
            mNeedSplitData = split;
        }

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            try {
            CommonUtil.logi(TAG, "@[^_^]@ BatchJsonHttpResponseHandler.onSuccess\n" +
                            "responseBody=" + response);
                // On success the posted rows are deleted from the database.
                deleteRecordsByIds(mData);
            } catch (Exception e) {
            	e.printStackTrace();
            }
            // A split post continues with the next chunk, passing needRelease on to it instead of
            // releasing here.
            if (mNeedSplitData) {
                mIsSendingSplitData = true;
                postBatch(mNeedReleaseSDK, false);
            }
            else if(mNeedReleaseSDK) {
                mSdk.release();
            }
            // Marks are removed once the rows are gone, so the status file does not keep ids that
            // no longer exist.
            removeDataStatus(mData);
        }

        @Override
        public void onFailure(Throwable e, String responseBody) {
            CommonUtil.loge(TAG, "BatchJsonHttpResponseHandler.onFailure\n" +
                "exception=[" + e.getMessage() + "]\n responseBody=" + responseBody);
            // On failure the rows are marked NORMAL again, so a later post picks them up.
            setDataStatusToNormal(mData);
        }
    }
    /**
     * Empties the whole data-status file; called at construction so no SENDING marks carry over.
     */
    void clearDataStatus() {
        try {
	        SharedPreferences sPref =
        		mSdk.getContext().getSharedPreferences(ReYunConst.REYUN_STORE_DS_PREFERENCE, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = sPref.edit();
	        editor.clear();
	        editor.apply();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    public void setDataStatusToNormal(QueryData data) {
        SharedPreferences sPref =
            mSdk.getContext().getSharedPreferences(ReYunConst.REYUN_STORE_DS_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        for (String id: data.idList) {
            // A normal id can be sent again.
            editor.putInt(id, ReYunConst.DataStatus.NORMAL);
        }
        editor.apply();
    }
    private void setDataStatusToSending(QueryData data) {
        SharedPreferences sPref =
            mSdk.getContext().getSharedPreferences(ReYunConst.REYUN_STORE_DS_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        for (String id: data.idList) {
            CommonUtil.logi(ReYunConst.TAG, "set data of id ["+id+"] status to SENDING");
            editor.putInt(id, ReYunConst.DataStatus.SENDING);
        }
        editor.apply();
    }
    private void removeDataStatus(QueryData data) {
        SharedPreferences sPref =
            mSdk.getContext().getSharedPreferences(ReYunConst.REYUN_STORE_DS_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        for (String id: data.idList) {
             editor.remove(id);
        }
        editor.apply();
    }
    /**
     * Ids marked sending are dropped from the QueryData. The loop walks a copy because
     * RemoveData changes idList.
     */
    private void removeDataOfStatusSending(QueryData data) {
        SharedPreferences sPref =
            mSdk.getContext().getSharedPreferences(ReYunConst.REYUN_STORE_DS_PREFERENCE, Context.MODE_PRIVATE);
        ArrayList<String> removeList = new ArrayList<String>();
        removeList.addAll(data.idList);
        for (String id: removeList) {
            // Ids with no mark or a NORMAL mark stay in the batch.
            if (sPref.contains(id)) {
                int status = sPref.getInt(id, ReYunConst.DataStatus.NONE);
                if (status == ReYunConst.DataStatus.SENDING) {
                    CommonUtil.logi(ReYunConst.TAG, "remove data of id ["+id+"] from QueryData");
                    data.RemoveData(id);
                }
            }
        }
    }
    /**
     * Deletes each id in the batch; errors are caught so the caller's later steps still run.
     */
    private void deleteRecordsByIds(QueryData data) {
    	try {
	        ReYunDatabaseUtil dbUtil = ReYunDatabaseUtil.getInstance(mSdk.getContext());
	        dbUtil.open();
	        int len = data.idList.size();
	        for (int i = 0; i < len; ++i) {
	            dbUtil.deleteFromGameById(data.idList.get(i));
	        }
	        dbUtil.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * jsonStr must hold a JSON array. Each element is sent as its own string, but all of them go
     * in a single call.
     */
    private void sendBatchToNubia(QueryData qd) throws JSONException {
    	List<String> contents = new ArrayList<String>();
    	JSONArray ja = new JSONArray(qd.jsonStr.toString());
    	for (int i = 0; i < ja.length(); ++i) {
    		JSONObject jobj = ja.getJSONObject(i);
    		contents.add(jobj.toString());
    	}
    	NubiaAnalytic.sendData(mSdk.getContext(), contents);
    }
    
    /**
     * Stamps the last batch post time in the general preferences file; getPostBatchTime reads the
     * same key.
     */
    private void savePostBatchTime(final Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(ReYunConst.REYUN_STORE_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(ReYunConst.STR_POST_BATCH_TIME, System.currentTimeMillis());
        editor.apply();
    }
    
    /**
     * Returns 0 when the context is null or no time is stored, so "now minus last time" is large
     * and the minimum interval counts as passed.
     */
    private long getPostBatchTime(final Context context) {
        if (context == null) {
            return 0;
        }
        SharedPreferences sp = context.getSharedPreferences(ReYunConst.REYUN_STORE_PREFERENCE, Context.MODE_PRIVATE);
        return sp.getLong(ReYunConst.STR_POST_BATCH_TIME, 0);
    }
    /**
     * Stamps the last audit replay time, checked by checkAuditSend against AUDIT_MIN_INTERVAL.
     */
    private void saveAuditTime(final Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(ReYunConst.REYUN_STORE_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(ReYunConst.STR_AUDIT_TIME, System.currentTimeMillis());
        editor.apply();
    }
    
    /**
     * Returns 0 when the context is null or nothing is stored, so the first audit check always
     * proceeds.
     */
    private long getAuditTime(final Context context) {
        if (context == null) {
            return 0;
        }
        SharedPreferences sp = context.getSharedPreferences(ReYunConst.REYUN_STORE_PREFERENCE, Context.MODE_PRIVATE);
        return sp.getLong(ReYunConst.STR_AUDIT_TIME, 0);
    }
}
