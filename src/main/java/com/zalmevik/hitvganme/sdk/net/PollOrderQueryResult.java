/*
 * Holds one order query reply: result code, ErrorInfo, order status and server signature, each set
 * field by field. The status and the result code stay Strings, so callers compare them with equals
 * and a literal such as "0", not with ==.
 */
package com.zalmevik.hitvganme.sdk.net;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

/**
 * An order query's reply: order status "0" paid, "1" not paid.
 */
public class PollOrderQueryResult {

    private String resultCode;
    private ErrorInfo errorInfo;
    private String orderStatus;
    private String signatureServer;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(ErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setSignatureServer(String signatureServer) {
        this.signatureServer = signatureServer;
    }
}
