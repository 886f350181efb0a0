/*
 * Checked failure of an HTTP request that carries an int error code alongside the message and
 * optional cause; toString shows both the code and the message.
 */
package com.ju.lib.datacommunication.network.http.core;

/**
 * Http请求失败，code为HiHttpClient.ERROR_*之一
 */
public class HttpException extends Exception {
    private final int mCode;

    public HttpException(int code, String message) {
        super(message);
        mCode = code;
    }

    public HttpException(int code, String message, Throwable cause) {
        super(message, cause);
        mCode = code;
    }

    /**
     * @return HiHttpClient.ERROR_UNKNOW, ERROR_IO, ERROR_PARSE or ERROR_SIGNATURE
     */
    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return "HttpException{code=" + mCode + ", message=" + getMessage() + "}";
    }
}
