/*
 * Builds POST requests whose body is one string, created from the content type and content when
 * RequestBuilder.build calls prepare.
 */
package com.ju.lib.datacommunication.network.http.builder;

import com.ju.lib.datacommunication.network.http.core.HiHttpClient;
import com.ju.lib.datacommunication.network.http.core.HiRequest;

/**
 * POST字符串请求，内容按contentType中的charset编码（未给出时为UTF-8）
 */
public class PostStringBuilder extends RequestBuilder<PostStringBuilder> {
    /**
     * Default content type, used when contentType is never called.
     */
    private String mContentType = "text/plain";
    private String mContent = "";

    public PostStringBuilder(HiHttpClient client) {
        super(client);
    }

    public PostStringBuilder contentType(String contentType) {
        mContentType = contentType;
        return this;
    }

    /**
     * @param content null sends an empty body
     */
    public PostStringBuilder content(String content) {
        // Null is replaced by "" so prepare never passes a null content to HiRequest.createBody.
        mContent = content == null ? "" : content;
        return this;
    }

    @Override
    protected void prepare(HiRequest.Builder builder) {
        builder.url(mUrl).post(HiRequest.createBody(mContentType, mContent));
    }
}
