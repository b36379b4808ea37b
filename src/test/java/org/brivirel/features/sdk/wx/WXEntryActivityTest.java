/*
 * Tests that WXEntryActivity, started with an intent that carries a WeChat response, finishes
 * itself and passes the response to a local-broadcast receiver only when the receiver's command
 * type matches. A dynamic proxy acts as IWXAPI: it answers handleIntent by building a
 * SendAuth.Resp from the intent's extras and handing it to the given handler, and every other
 * method returns null.
 */
package org.brivirel.features.sdk.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** The engine's part: a receiver for sign-in responses. */
    static class AuthReceiver extends WXResponseReceiver<SendAuth.Resp> {
        final List<String> codes = new ArrayList<>();

        AuthReceiver() {
            // Passing COMMAND_SENDAUTH gives this receiver its command type, so responses sent
            // under another type, such as the pay one below, are not handled.
            super(ConstantsAPI.COMMAND_SENDAUTH);
        }

        @Override
        protected void handleResponse(SendAuth.Resp resp) {
            codes.add(resp.code);
        }
    }

    /** The engine's IWXAPI: reads the response out of the intent that WeChat sent. */
    private static IWXAPI api() {
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("handleIntent")) {
                        ((IWXAPIEventHandler) args[1]).onResp(new SendAuth.Resp(((Intent) args[0]).getExtras()));
                        return true;
                    }
                    return null;
                });
    }

    private static Intent fromWeChat(int commandType, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Writing _wxapi_command_type after toBundle makes the given type the one that ends up in
        // the intent, so a sign-in body can also be sent under the pay type.
        bundle.putInt("_wxapi_command_type", commandType);
        return new Intent().putExtras(bundle);
    }

    @Test
    public void responseIsForwardedToTheReceiverOfItsCommandTypeOnly() {
        Application app = RuntimeEnvironment.getApplication();
        AuthReceiver receiver = new AuthReceiver();
        receiver.setApi(api());
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(WXEntryActivity.RESP_ACTION));

        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(ConstantsAPI.COMMAND_SENDAUTH, "auth-code")).setup().get();
        assertTrue(activity.isFinishing());
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(ConstantsAPI.COMMAND_PAY_BY_WX, "pay")).setup();
        // Idling the main looper delivers the queued local broadcasts before the codes are
        // checked; without it the receiver might not have run yet.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // A single code, auth-code, shows that the pay-type response was dropped by the receiver's
        // type check while the sign-in response got through.
        assertEquals(1, receiver.codes.size());
        assertEquals("auth-code", receiver.codes.get(0));
    }
}
