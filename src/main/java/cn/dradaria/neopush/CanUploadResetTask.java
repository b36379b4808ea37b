/*
 * When run, clears the can_upload preference flag through AppUtil.setCanUpload. owner holds the
 * PassthroughMessageTask that was passed in.
 */
package cn.dradaria.neopush;

import android.content.Context;

import cn.dradaria.neopush.commons.AppUtil;

/**
 * Ends the upload window a control message opened.
 */
class CanUploadResetTask implements Runnable {
    final PassthroughMessageTask owner;
    private final Context context;

    CanUploadResetTask(PassthroughMessageTask task, Context context) {
        owner = task;
        this.context = context;
    }

    @Override
    public void run() {
        AppUtil.setCanUpload(context, false);
    }
}
