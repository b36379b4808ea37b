/*
 * Base receiver for WXEntryActivity's local broadcasts. It takes the forwarded intent out of
 * RESP_INTENT_KEY and ignores it unless its command-type extra equals the type given to the
 * constructor. It then passes the intent to the API, which hands the parsed response to the
 * subclass's handleResponse. setApi must be called before broadcasts arrive, or each one is logged
 * and dropped.
 */
package org.brivirel.features.sdk.wx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public abstract class WXResponseReceiver<T extends BaseResp> extends BroadcastReceiver {

    private static final String TAG = "WXResponseReceiver";
    private String mCommandTypeKey = "_wxapi_command_type";
    protected IWXAPI mWXApi;

    protected int mCommandType;

    public WXResponseReceiver(int commandType) {
        mCommandType = commandType;
    }

    public void setApi(IWXAPI api) {
        mWXApi = api;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mWXApi == null) {
            Log.e(TAG, "Fail to parse intent from wChart, mWXApi is null.");
            return;
        }

        Intent respIntent = intent.getParcelableExtra(WXEntryActivity.RESP_INTENT_KEY);
        if (respIntent == null) {
            Log.e(TAG, "RespIntent not found in " + intent.toUri(0));
            return;
        }
        // A missing extra reads as 0, so it matches only a receiver built with command type 0.
        int commandType = respIntent.getIntExtra(mCommandTypeKey, 0);
        if (commandType != mCommandType) {
            Log.v(TAG, "Unmatch command type: " + commandType +
                    " with " + mCommandType + ", for intent " + respIntent.toUri(0));
            return;
        }

        mWXApi.handleIntent(respIntent, new IWXAPIEventHandler() {
            // Requests are ignored; only responses reach the subclass.
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp resp) {
                // The cast is unchecked, so T must be the response class the SDK produces for
                // mCommandType.
                handleResponse((T) resp);
            }
        });
    }

    protected abstract void handleResponse(T resp);

}
