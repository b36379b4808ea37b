// Stand-in for the quick-app engine's AliPay hook; AliPay itself is not part of this app.
package org.brivirel.hook.alipay;

public class AliPayDispatcher {
    private static final AliPayDispatcher DEFAULT = new AliPayDispatcher();

    public static AliPayDispatcher a() {
        return DEFAULT;
    }
}
