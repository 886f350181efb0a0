/*
 * Holds a system precreate reply: pay info id, result code, trade status, QR code and ErrorInfo,
 * each set by whoever fills it in. Of these, only the QR code and the ErrorInfo can be read back
 * through getters, both as stored with no check or conversion.
 */
package com.zalmevik.hitvganme.sdk.net;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

/**
 * A system precreate's reply: the pay info id, trade status and QR code.
 */
public class PrecreateFromSystemResult {

    private String payInfoId;
    private String resultCode;
    private String tradeStatus;
    private String qrcode;
    private ErrorInfo errorInfo;

    public void setPayInfoId(String payInfoId) {
        this.payInfoId = payInfoId;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setTradeStatus(String tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(ErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }
}
