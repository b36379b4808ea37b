// Stand-in for the quick-app engine's AliPay hook registry: keeps the registered dispatcher.
package org.brivirel;

import org.brivirel.hook.alipay.AliPayDispatcher;

public class a_2 {
    private static AliPayDispatcher sDispatcher;

    public static void a(AliPayDispatcher dispatcher) {
        sDispatcher = dispatcher;
    }
}
