package cn.dradaria.neopush.receiver;

import android.content.Context;
import android.content.Intent;

import cn.dradaria.neopush.commons.Constant;

/**
 * Registered by NeoPushService for installed and replaced packages; like NetWorkStatusReceiver it
 * hands each to the listener it set, with "packinfo" = "package:<name>".
 */
public class PackageStatusReceiver extends NetWorkStatusReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before super so the listener sees it; getDataString gives "package:<name>".
        intent.putExtra(Constant.PACKINFO, intent.getDataString());
        super.onReceive(context, intent);
    }
}
