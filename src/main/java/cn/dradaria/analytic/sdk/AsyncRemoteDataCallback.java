/*
 * Callback whose three methods do nothing, for callers that ignore remote results.
 */
package cn.dradaria.analytic.sdk;

import android.os.Bundle;

import cn.dradaria.analytic.interfaces.RemoteDataCallback;

public class AsyncRemoteDataCallback implements RemoteDataCallback {

	@Override
	public void onStart() {
	}

	@Override
	public void onSuccess(Bundle bundle) {
	}

	@Override
	public void onException(int error) {
	}
}
