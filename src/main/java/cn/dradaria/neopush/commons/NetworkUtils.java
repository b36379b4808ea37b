/*
 * Reads the device's connectivity for the push code: whether a network is connected, which of the
 * four type codes it falls in, and whether the Wi-Fi radio or mobile data is switched on.
 * Connection state and type both come from the active network found by the private lookup, so a
 * missing ConnectivityManager reads as no network.
 */
package cn.dradaria.neopush.commons;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Network state for the push connection. Network types: 0 none, 1 Wi-Fi, 2 2G mobile (too slow to
 * keep a connection, so nothing connects or pings on it), 3 other mobile.
 */
public class NetworkUtils {

    public static boolean isNetworkAvaiable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // No active network, or one not yet connected, is type 0 before any type check.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // Any non-Wi-Fi network is classed by its subtype: the five listed 2G subtypes give 2, and
        // every other subtype, unknown included, gives 3.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            default:
                return 3;
        }
    }

    public static boolean isWifiOpen(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public static boolean getMobileDataIsOpen(Context context) {
        // Any throwable, such as a missing permission or a platform without isDataEnabled, reads
        // as data off.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.isDataEnabled();
        } catch (Throwable e) {
            return false;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
