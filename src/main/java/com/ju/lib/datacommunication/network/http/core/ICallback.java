/*
 * Receives the outcome of an asynchronous request: either its reply or its HttpException.
 */
package com.ju.lib.datacommunication.network.http.core;

/**
 * 异步请求的回调，在请求线程中调用
 */
public interface ICallback {
    void onResponse(HiRequest request, HiResponse response);

    void onFailure(HiRequest request, HttpException e);
}
