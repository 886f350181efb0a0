/*
 * Holds a poll policy reply: result code, ErrorInfo, first delay, interval, maximum tries and
 * server signature. Global keeps a fetched policy in its matching fields mSDelay, mSInterval and
 * mSMaxTimes. The ints default to 0, so a reply that never sets them reads as no delay, no
 * interval and zero tries.
 */
package com.zalmevik.hitvganme.sdk.net;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

/**
 * How the pay result is polled: first delay and interval in seconds, and the most tries.
 */
public class PollPolicyReply {

    private String resultCode;
    private ErrorInfo errorInfo;
    private int delay;
    private int interval;
    private int maxTimes;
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

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getMaxTimes() {
        return maxTimes;
    }

    public void setMaxTimes(int maxTimes) {
        this.maxTimes = maxTimes;
    }

    public void setSignatureServer(String signatureServer) {
        this.signatureServer = signatureServer;
    }
}
