/*
 * Default IDataHandler that only stores the handler and the cache Handler given to
 * setRequestParams. insert reports -1, and both send methods return without acting, so subclasses
 * override the calls they support.
 */
package cn.dradaria.analytic.sdk;

import android.content.Context;
import android.os.Handler;

import cn.dradaria.analytic.interfaces.IDataHandler;
import cn.dradaria.analytic.interfaces.RemoteDataCallback;

import java.util.List;

public class BaseDataHandler implements IDataHandler {
    protected IDataHandler mDataHandler = null;
    protected Handler mRequestCacheHandler = null;

    @Override
    public void setRequestParams(IDataHandler dataHandler,Handler cacheHandler){
        mDataHandler = dataHandler;
        mRequestCacheHandler = cacheHandler;
    }

    @Override
    public synchronized long insert(Context context, List<String> data) {
        // -1 is what callers get from any handler that does not override insert.
        return -1;
    }

    @Override
    public void sendtoTraffic(Context context, List<String> data){

    }

    @Override
    public void sendWhiteToTraffic(Context context, RemoteDataCallback remoteDataCallback) {

    }
}
