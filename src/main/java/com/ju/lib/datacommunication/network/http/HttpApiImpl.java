/*
 * Hands out a fresh request builder on every call to get, postForm or postString, each tied to the
 * one HiHttpClient given at construction. Builders therefore never share parameters, headers or
 * url between requests, while every request they build runs on the same client, which
 * getHttpClient also exposes.
 */
package com.ju.lib.datacommunication.network.http;

import com.ju.lib.datacommunication.network.http.builder.GetBuilder;
import com.ju.lib.datacommunication.network.http.builder.PostFormBuilder;
import com.ju.lib.datacommunication.network.http.builder.PostStringBuilder;
import com.ju.lib.datacommunication.network.http.core.HiHttpClient;

/**
 * IHttpApi的实现，每个构造器都在同一个HiHttpClient上执行
 */
public class HttpApiImpl implements IHttpApi {
    private final HiHttpClient mClient;

    public HttpApiImpl(HiHttpClient client) {
        // Rejecting null here makes a bad setup fail at construction instead of at the first
        // builder, whose RequestBuilder constructor would reject it anyway.
        if (client == null) {
            throw new NullPointerException("HiHttpClient is null! ");
        }
        mClient = client;
    }

    @Override
    public GetBuilder get() {
        return new GetBuilder(mClient);
    }

    @Override
    public PostFormBuilder postForm() {
        return new PostFormBuilder(mClient);
    }

    @Override
    public PostStringBuilder postString() {
        return new PostStringBuilder(mClient);
    }

    @Override
    public HiHttpClient getHttpClient() {
        return mClient;
    }
}
