// Stand-in for the WeChat pay order server (billing), which is not part of this project: it makes
// the order WeChat pay needs. Billing answers unpaid, so no order is made.
package com.rennovex.math.manager;

import com.tencent.mm.opensdk.modelpay.PayReq;

public class WxPayOrderServer {

    /**
     * The prepay order for productId under appId, or null when the server makes none (unpaid).
     */
    public static PayReq getPayOrder(String appId, String productId) {
        System.out.println("WeChat pay order server: no order for " + productId + " (unpaid)");
        return null;
    }
}
