package com.ju.lib.datacommunication.network.http.builder;

import com.ju.lib.datacommunication.network.http.core.HiHttpClient;
import com.ju.lib.datacommunication.network.http.core.HiRequest;
import com.ju.lib.datacommunication.network.http.core.HiResponse;
import com.ju.lib.datacommunication.network.http.core.HttpException;
import com.ju.lib.datacommunication.network.http.core.ICallback;
import com.ju.lib.datacommunication.network.http.core.signature.ISignature;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求构造器的公共部分，T为具体构造器类型；build生成HiRequest，execute/enqueue交给HiHttpClient执行
 */
@SuppressWarnings("unchecked")
public abstract class RequestBuilder<T extends RequestBuilder<T>> {
    private final HiHttpClient mClient;
    protected String mUrl;
    private final List<String[]> mHeaders = new ArrayList<>();
    private ISignature mSignature;
    private Object mTag;
    private int mTagCode;
    private int mRetry;

    protected RequestBuilder(HiHttpClient client) {
        if (client == null) {
            throw new NullPointerException("HiHttpClient is null! ");
        }
        mClient = client;
    }

    public T url(String url) {
        mUrl = url;
        return (T) this;
    }

    /**
     * Sets the header, replacing the values already under key.
     */
    public T header(String key, String value) {
        mHeaders.add(new String[]{key, value, "set"});
        return (T) this;
    }

    /**
     * Adds the header, keeping the values already under key.
     */
    public T addHeader(String key, String value) {
        mHeaders.add(new String[]{key, value, "add"});
        return (T) this;
    }

    /**
     * The reply is checked with signature; a failed check ends the request with an HttpException.
     */
    public T signature(ISignature signature) {
        mSignature = signature;
        return (T) this;
    }

    public T tag(Object tag) {
        mTag = tag;
        return (T) this;
    }

    public T tagCode(int tagCode) {
        mTagCode = tagCode;
        return (T) this;
    }

    public T retry(int retry) {
        mRetry = retry;
        return (T) this;
    }

    /**
     * @throws IllegalStateException when no url is set
     */
    public HiRequest build() {
        if (mUrl == null) {
            throw new IllegalStateException("url == null");
        }
        HiRequest.Builder builder = new HiRequest.Builder();
        prepare(builder);
        for (String[] header : mHeaders) {
            if ("set".equals(header[2])) {
                builder.header(header[0], header[1]);
            } else {
                builder.addHeader(header[0], header[1]);
            }
        }
        return builder.signature(mSignature).tag(mTag).tagCode(mTagCode).retry(mRetry).build();
    }

    /**
     * Sets the url and the method (with its body) of the request.
     */
    protected abstract void prepare(HiRequest.Builder builder);

    public HiResponse execute() throws HttpException {
        return mClient.execute(build());
    }

    /**
     * @return the request that runs, to cancel it with HiHttpClient.cancel
     */
    public HiRequest enqueue(ICallback callback) {
        HiRequest request = build();
        mClient.enqueue(request, callback);
        return request;
    }
}
