/*
 * Wraps android.util.Log behind debug switches. The plain v, d, i, w and e methods log only when
 * AppConfig.isDebug() is true, and the Sdk-suffixed ones only when NubiaConfig.sIsDebugMode is
 * true; otherwise the message is dropped. Each level has a one-argument form tagged with this
 * class's name and a two-argument form that takes the caller's tag.
 */
package cn.dradaria.analytic.util;

import android.util.Log;

import cn.dradaria.analytic.sdk.NubiaConfig;

public class NeoLog {
	/**
	 * Evaluates to "NeoLog" and tags every one-argument method.
	 */
	private static final String TAG = NeoLog.class.getSimpleName();
	public static void v(String msg) {
		if (AppConfig.isDebug()) {
			Log.v(TAG, msg);
		}
	}

	public static void d(String msg) {
		if (AppConfig.isDebug()) {
			Log.d(TAG, msg);
		}
	}

	public static void i(String msg) {
		if (AppConfig.isDebug()) {
			Log.i(TAG, msg);
		}
	}

	public static void w(String msg) {
		if (AppConfig.isDebug()) {
			Log.w(TAG, msg);
		}
	}

	public static void e(String msg) {
		if (AppConfig.isDebug()) {
			Log.e(TAG, msg);
		}
	}

	/**
	 * The TAG parameter shadows the static field, so the caller's tag is used.
	 */
	public static void v(String TAG, String msg) {
		if (AppConfig.isDebug()) {
			Log.v(TAG, msg);
		}
	}

	public static void d(String TAG, String msg) {
		if (AppConfig.isDebug()) {
			Log.d(TAG, msg);
		}
	}

	public static void i(String TAG, String msg) {
		if (AppConfig.isDebug()) {
			Log.i(TAG, msg);
		}
	}

	public static void w(String TAG, String msg) {
		if (AppConfig.isDebug()) {
			Log.w(TAG, msg);
		}
	}

	public static void e(String TAG, String msg) {
		if (AppConfig.isDebug()) {
			Log.e(TAG, msg);
		}
	}

	/**
	 * Uses NubiaConfig.sIsDebugMode and does not consult AppConfig.isDebug().
	 */
	public static void vSdk(String msg) {
		if (NubiaConfig.sIsDebugMode) {
			Log.v(TAG, msg);
		}
	}

	public static void dSdk(String msg) {
		if (NubiaConfig.sIsDebugMode) {
			Log.d(TAG, msg);
		}
	}

	public static void iSdk(String msg) {
		if (NubiaConfig.sIsDebugMode) {
			Log.i(TAG, msg);
		}
	}

	public static void wSdk(String msg) {
		if (NubiaConfig.sIsDebugMode) {
			Log.w(TAG, msg);
		}
	}

	public static void eSdk(String msg) {
		if (NubiaConfig.sIsDebugMode) {
			Log.e(TAG, msg);
		}
	}

	public static void vSdk(String TAG, String msg) {
		if (NubiaConfig.sIsDebugMode) {
			Log.v(TAG, msg);
		}
	}

	public static void dSdk(String TAG, String msg) {
		if (NubiaConfig.sIsDebugMode) {
			Log.d(TAG, msg);
		}
	}

	public static void iSdk(String TAG, String msg) {
		if (NubiaConfig.sIsDebugMode) {
			Log.i(TAG, msg);
		}
	}

	public static void wSdk(String TAG, String msg) {
		if (NubiaConfig.sIsDebugMode) {
			Log.w(TAG, msg);
		}
	}

	public static void eSdk(String TAG, String msg) {
		if (NubiaConfig.sIsDebugMode) {
			Log.e(TAG, msg);
		}
	}
}
