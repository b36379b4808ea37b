/*
 * Sends analytics batches, white-sheet requests and server-time requests to a remote service
 * through the ClientSdk singleton. sendtoTraffic and sendWhiteToTraffic lazily create one
 * BinderDataBusiness, hand it the current executor and this handler, then delegate. insert and the
 * two fetch methods build request Bundles with BundleFactory and send them directly. The executor
 * field is read at each delegating call, so it is null there unless setExecutorService ran
 * earlier.
 */
package cn.dradaria.analytic.sdk;

import android.content.Context;
import android.os.Bundle;

import cn.dradaria.analytic.interfaces.RemoteDataCallback;
import cn.dradaria.analytic.util.AppUtil;
import cn.dradaria.analytic.util.BundleFactory;
import cn.dradaria.analytic.util.CommonInfoFactory;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.analytic.util.SharedPreferEditor;
import cn.dradaria.trafficcontrol.bean.ReportInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class BinderDataHandler extends BaseDataHandler {

    private static final String TAG = "BinderDataHandler";
    private ExecutorService mBinderExecutors = null;
    private BinderDataBusiness mBinderDataBusiness = null;
    /**
     * Launch time from the last sendtoTraffic call, after AppUtil.timeAlignment; the insert
     * callback only logs it.
     */
    protected long mAppLaunchTime = 0l;

    public void setExecutorService(ExecutorService remoteExecutors) {
        mBinderExecutors = remoteExecutors;
    }

    @Override
    public void sendWhiteToTraffic(Context context, RemoteDataCallback remoteDataCallback) {
        if (mBinderDataBusiness == null) {
            mBinderDataBusiness = new BinderDataBusiness();
        }
        // setParams runs on every call even though the business object is reused, so a later
        // setExecutorService takes effect on the next send.
        mBinderDataBusiness.setParams(mBinderExecutors, this);
        mBinderDataBusiness.fetchWhiteSheet(context, remoteDataCallback);
    }

    @Override
    public void sendtoTraffic(Context context, List<String> data) {
        // start is taken before any work so that the log below reports how long the whole hand-off
        // took.
        long start = System.currentTimeMillis();
        mAppLaunchTime = AppUtil.timeAlignment(start);
        if(mBinderDataBusiness == null){
            mBinderDataBusiness = new BinderDataBusiness();
        }
        mBinderDataBusiness.setParams(mBinderExecutors, this);
        mBinderDataBusiness.sendToTrafficControl(context, mAppLaunchTime, data);
        NeoLog.i(TAG,"BinderDataHandler onAppLaunch COST time:"+(System.currentTimeMillis() - start));
    }

    @Override
    public synchronized long insert(final Context context, List<String> data) {
        // splitContexts groups the strings into batches of ReportInfoBean; each batch becomes its
        // own Bundle and its own send call, so three batches mean three sends.
        ArrayList<ArrayList<ReportInfoBean>> listList = CommonInfoFactory.splitContexts(context, data);

        for (int i = 0; i < listList.size(); i++) {
            ArrayList<ReportInfoBean> reportInfos = listList.get(i);
            Bundle bundle = BundleFactory.createBundle(context, reportInfos);
            ClientSdk.getInstance(context).send(bundle, new RemoteDataCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(Bundle bundle) {
                    NeoLog.e(TAG, "send AppInfoBean to trafficcontrol success, sServerTimeOffset:" + NubiaConfig.sServerTimeOffset);
                    if (mBinderDataBusiness != null) {
                        NeoLog.i(TAG, "now I will deal session event crash,this is the first time to send session,event,crash to trafficcontrol:" + mAppLaunchTime);
                    }
                }

                @Override
                public void onException(int error) {
                }
            });
        }
        // Returns 0 once every batch has been handed to send, without waiting for any callback.
        return 0;
    }

    public synchronized void fetchServerTime(Context context) {
        Bundle requestBundle = BundleFactory.decodeServerTime();
        ClientSdk.getInstance(context).send(requestBundle, new RemoteDataCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Bundle bundle) {
                // Bundle.getLong returns 0 when the key is missing, so such a response still
                // passes the -1 check in handleTime and 0 is stored.
                long serverTime = bundle.getLong("responseFetchSystemTime");
                NeoLog.i(TAG, "fetchServerTime success with serverTime" + serverTime +
                        ",timeZone:" + (bundle.getString("responseFetchTimeZone")));
                handleTime(context, serverTime);
            }

            @Override
            public void onException(int error) {
            }
        });
    }

    /**
     * Only builds and sends the request; all result handling is left to the caller's callback.
     */
    public synchronized void fetchWhiteSheet(Context context, RemoteDataCallback remoteDataCallback) {
        Bundle requestBundle = BundleFactory.decodeWhiteSheet();
        ClientSdk.getInstance(context).send(requestBundle, remoteDataCallback);
    }

    private void handleTime(Context context, long serverTime) {
        // -1 marks a failed server time fetch
        if (-1L != serverTime) {
            // The raw server time is passed on, and SharedPreferEditor decides how it is kept as
            // an offset.
            SharedPreferEditor.setServerTimeOffset(context, serverTime);
        }
    }
}
