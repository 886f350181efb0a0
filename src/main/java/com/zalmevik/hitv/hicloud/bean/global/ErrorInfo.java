package com.zalmevik.hitv.hicloud.bean.global;

/**
 * An error code and its description as a server reply gives them.
 */
public class ErrorInfo {

    private String errorCode;
    private String errorName;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorName() {
        return errorName;
    }

    public void setErrorName(String errorName) {
        this.errorName = errorName;
    }
}
