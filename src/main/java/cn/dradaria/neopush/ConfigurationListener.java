/*
 * Receives the result of the configuration HTTP request started by
 * PushApplication.getNewConfiguration. A non-empty body is passed to ControllerMessageHandler for
 * parsing. The fetch time is then stored in the shared preferences it was given, and that stored
 * time is what gates the next request.
 */
package cn.dradaria.neopush;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.protocol.http.HttpRequestListener;

class ConfigurationListener implements HttpRequestListener {
	private final SharedPreferences sp;

	ConfigurationListener(SharedPreferences sp) {
		this.sp = sp;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onComplete(final String data) {
		// The time is stored after any completed request, even one with an empty body, so an empty
		// reply still pushes the next fetch back.
		NeoLog.i("jdoejdoe", "getNewConfiguration=" + data);
		if (!TextUtils.isEmpty(data)) {
			ControllerMessageHandler.handleGetNewConfiguration(data, PushApplication.mContext);
		}
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				// The write runs on its own thread so that the blocking commit stays off the
				// caller's thread. The time is only saved here, so after onError the next call
				// retries at once.
				sp.edit().putLong("last_configuration_get_time", System.currentTimeMillis()).commit();
			}
		};
		thread.start();
	}

	@Override
	public void onError(int reason) {
		NeoLog.i("jdoejdoe", "onError=" + reason);
	}
}
