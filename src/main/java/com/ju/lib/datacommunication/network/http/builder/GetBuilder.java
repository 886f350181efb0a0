/*
 * Builds GET requests whose query parameters are gathered in a map and passed with the url to
 * HiRequest.Builder when RequestBuilder.build calls prepare.
 */
package com.ju.lib.datacommunication.network.http.builder;

import com.ju.lib.datacommunication.network.http.core.HiHttpClient;
import com.ju.lib.datacommunication.network.http.core.HiRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GET请求，查询参数按加入顺序拼到url之后
 */
public class GetBuilder extends RequestBuilder<GetBuilder> {
    /**
     * Insertion order is kept for the query string. Putting a key that is already present replaces
     * its value but keeps its original place.
     */
    private final Map<String, String> mQueryParams = new LinkedHashMap<>();

    public GetBuilder(HiHttpClient client) {
        super(client);
    }

    public GetBuilder addQueryParams(Map<String, String> params) {
        if (params != null) {
            mQueryParams.putAll(params);
        }
        return this;
    }

    public GetBuilder addQueryParams(String key, String value) {
        mQueryParams.put(key, value);
        return this;
    }

    @Override
    protected void prepare(HiRequest.Builder builder) {
        // The url and the query map go in together, so the url must already be set; build checks
        // that before it calls prepare.
        builder.url(mUrl, mQueryParams).get();
    }
}
