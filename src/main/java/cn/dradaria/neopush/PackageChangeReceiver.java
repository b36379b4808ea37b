package cn.dradaria.neopush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.Constant;

/**
 * Tells the push service that a package was replaced ("packinfo" = "package:<name>"); the service
 * unregisters a replaced app that no longer carries the push SDK.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            Intent replaced = new Intent(Constant.PACKAGE_REPLACED);
            // Goes to the shared push app's service when it is installed, otherwise to this app's
            // own.
            replaced.setComponent(AppUtil.getPushServiceComponentName(context.getApplicationContext()));
            // getDataString gives the "package:<name>" form the service expects.
            replaced.putExtra(Constant.PACKINFO, intent.getDataString());
            context.startService(replaced);
        }
    }
}
