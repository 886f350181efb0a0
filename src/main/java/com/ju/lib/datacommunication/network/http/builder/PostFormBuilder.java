/*
 * Builds form POST requests: parameters are gathered in order and, when RequestBuilder.build calls
 * prepare, encoded into a HiFormBody that carries an optional content type.
 */
package com.ju.lib.datacommunication.network.http.builder;

import com.ju.lib.datacommunication.network.http.core.HiHttpClient;
import com.ju.lib.datacommunication.network.http.core.HiRequest;
import com.ju.lib.datacommunication.network.http.core.request.HiFormBody;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST表单请求，参数以HiFormBody编码
 */
public class PostFormBuilder extends RequestBuilder<PostFormBuilder> {
    /**
     * Keeps insertion order, so the form fields go out in the order they were added; a repeated
     * key replaces its earlier value.
     */
    private final Map<String, String> mParams = new LinkedHashMap<>();
    private String mContentType;

    public PostFormBuilder(HiHttpClient client) {
        super(client);
    }

    public PostFormBuilder params(Map<String, String> params) {
        if (params != null) {
            mParams.putAll(params);
        }
        return this;
    }

    /**
     * @param contentType null keeps application/x-www-form-urlencoded
     */
    public PostFormBuilder contentType(String contentType) {
        // The value is stored as given and only used in prepare, so the last call before build
        // wins.
        mContentType = contentType;
        return this;
    }

    @Override
    protected void prepare(HiRequest.Builder builder) {
        // The body is rebuilt from the current map on every build, so one builder can make several
        // requests, each reflecting the parameters at that moment.
        HiFormBody body = new HiFormBody.Builder().add(mParams).contentType(mContentType).build();
        builder.url(mUrl).post(body);
    }
}
