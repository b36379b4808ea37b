// Stand-in for the quick-app engine's payment hook registry: keeps the registered hook.
package org.brivirel.e;

import org.brivirel.hook.alipay.AliPayDispatcher;

public class c {
    private static AliPayDispatcher sHook;

    public static void a(AliPayDispatcher hook) {
        sHook = hook;
    }
}
