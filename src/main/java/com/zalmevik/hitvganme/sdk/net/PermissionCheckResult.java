/*
 * Holds the result code, message and ErrorInfo of a pay permission check, each set by whoever
 * fills in the reply. Only the ErrorInfo can be read back, through getErrorInfo.
 */
package com.zalmevik.hitvganme.sdk.net;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

/**
 * The pay permission check's reply.
 */
public class PermissionCheckResult {

    private String resultCode;
    private String resultMsg;
    private ErrorInfo errorInfo;

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(ErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }
}
