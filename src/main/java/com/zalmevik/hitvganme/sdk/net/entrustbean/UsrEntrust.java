package com.zalmevik.hitvganme.sdk.net.entrustbean;

/**
 * One entrust (automatic payment) of the user.
 */
public class UsrEntrust {

    private int status;
    private String outParentTradeNo;

    public int getStatus() {
        return status;
    }

    public String getOutParentTradeNo() {
        return outParentTradeNo;
    }
}
