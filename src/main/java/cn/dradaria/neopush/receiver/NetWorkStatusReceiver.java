package cn.dradaria.neopush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by NeoPushService for connectivity changes; hands each to the listener it set.
 */
public class NetWorkStatusReceiver extends BroadcastReceiver {

    public interface doReceveListener {
        void todoReceive(Intent intent);
    }

    private doReceveListener mListener;

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void registedoReceiveListener(doReceveListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts arriving before a listener is set are dropped.
        if (mListener != null) {
            mListener.todoReceive(intent);
        }
    }
}
