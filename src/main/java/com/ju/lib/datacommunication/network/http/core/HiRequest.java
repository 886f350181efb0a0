/*
 * Holds an HTTP request that a nested Builder configures and that cannot be changed once built,
 * plus factories for request bodies. Builder checks that the method and body agree and that a url
 * is set. The factories produce Body objects from a string, a byte range or a file; each reports
 * its type and length and streams its bytes to an OutputStream. The only field that changes after
 * construction is the Cancelable, which package-private methods set and read.
 */
package com.ju.lib.datacommunication.network.http.core;

import android.net.Uri;
import android.text.TextUtils;

import com.ju.lib.datacommunication.network.http.core.signature.ISignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("unused")
public class HiRequest {

    /**
     * Shared by all requests. Each new HiRequest takes the next value, so ids are distinct until
     * the int range wraps.
     */
    private static final AtomicInteger ID = new AtomicInteger(0);

    public enum Method {GET, HEAD, PUT, DELETE, POST, PATCH}

    private final Method mMethod;
    private final String mUrl;
    private final HiHttpHeaders mHeaders;

    private final Body mBody;

    private final int mId = ID.getAndIncrement();

    private final int mRetry;

    private final ISignature mSignature;

    private final int mTagCode;

    private final Object mTag;

    /**
     * The only non-final field. Its package-private accessors keep it out of reach of callers
     * outside this package.
     */
    private HttpStack.Cancelable mCancelable;


    private final ReplaceHost replaceHost;


    private HiRequest(Builder builder) {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        mHeaders = builder.mHeaders.build();
        mBody = builder.mBody;
        mTagCode = builder.mTagCode;
        mTag = builder.mTag;
        mRetry = builder.mRetry;
        replaceHost = builder.replaceHost;
        mSignature = builder.mSignature;
    }

    /**
     * replace host with ip when sending the request
     */
    public static class ReplaceHost {
        public final String host;

        public final String ip;

        /**
         * Both values are required, and a null or empty one fails right away. Builder.replaceHost
         * therefore throws at configuration time, not at build().
         */
        public ReplaceHost(String host, String ip) {
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(ip)) {
                throw new IllegalArgumentException(
                        "host = " + host + ", ip = " + ip);
            }
            this.host = host;
            this.ip = ip;
        }
    }

    public ReplaceHost getReplaceHost() {
        return replaceHost;
    }

    public String getUrl() {
        return mUrl;
    }

    public Method getMethod() {
        return mMethod;
    }

    public HiHttpHeaders getHeaders() {
        return mHeaders;
    }

    public String getHeader(String name) {
        return mHeaders.get(name);
    }

    public Body getBody() {
        return mBody;
    }

    public int getId() {
        return mId;
    }

    public int getRetry() {
        return mRetry;
    }

    public ISignature getSignature() {
        return mSignature;
    }

    public int getTagCode() {
        return mTagCode;
    }

    public Object getTag() {
        return mTag;
    }

    void setCancelable(HttpStack.Cancelable cancelable) {
        this.mCancelable = cancelable;
    }


    HttpStack.Cancelable getCancelable() {
        return mCancelable;
    }


    public static class Builder {
        private String mUrl;
        /**
         * A builder with no method call produces a GET without a body.
         */
        private Method mMethod = Method.GET;
        private HiHttpHeaders.Builder mHeaders = new HiHttpHeaders.Builder();

        private Body mBody;

        private int mRetry;

        private int mTagCode;

        private Object mTag;

        private ISignature mSignature;

        private ReplaceHost replaceHost;

        /**
         * A null url is ignored and keeps any earlier value, so build() still throws if no url was
         * ever set.
         */
        public Builder url(String url) {
            if (url != null) {
                return url(Uri.parse(url));
            }
            return this;
        }

        public Builder url(String url, Map<String, String> params) {
            if (url != null) {
                Uri.Builder builder = Uri.parse(url).buildUpon();
                if (params == null) {
                    return url(builder.build());
                } else {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        builder.appendQueryParameter(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                    }
                    return url(builder.build());
                }
            }

            return this;
        }

        public Builder url(Uri url) {
            if (url != null) {
                mUrl = url.toString();
            }
            return this;
        }

        /**
         * Replaces existing values for the key, while addHeader appends another value. Both store
         * a null value as "".
         */
        public Builder header(String key, String value) {
            mHeaders.set(key, value == null ? "" : value);
            return this;
        }

        public Builder addHeader(String key, String value) {
            mHeaders.add(key, value == null ? "" : value);
            return this;
        }

        public Builder removeHeader(String key) {
            mHeaders.removeAll(key);
            return this;
        }

        public Builder get() {
            return method(Method.GET, null);
        }

        public Builder head() {
            return method(Method.HEAD, null);
        }

        public Builder post(Body body) {
            return method(Method.POST, body);
        }

        public Builder delete(Body body) {
            return method(Method.DELETE, body);
        }

        /**
         * Produces a DELETE with a zero-length body and a null content type.
         */
        public Builder delete() {
            //Send an empty body.
            return delete(HiRequest.createBody(null, new byte[0]));
        }

        public Builder put(Body body) {
            return method(Method.PUT, body);
        }

        public Builder patch(Body body) {
            return method(Method.PATCH, body);
        }

        /**
         * POST, PUT and PATCH must have a body, DELETE may have one, and GET and HEAD must not.
         * For example, method(GET, body) and method(POST, null) both throw
         * IllegalArgumentException.
         */
        public Builder method(Method method, Body body) {
            if (method == null) {
                throw new NullPointerException("method == null");
            }
            if (body != null && !permitsRequestBody(method)) {
                throw new IllegalArgumentException("method " + method + " must not have a request body.");
            }
            if (body == null && requiresRequestBody(method)) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }
            this.mMethod = method;
            this.mBody = body;
            return this;
        }


        private boolean requiresRequestBody(Method method) {
            return method.equals(Method.POST) || method.equals(Method.PUT) || method.equals(Method.PATCH);
        }

        private boolean permitsRequestBody(Method method) {
            return requiresRequestBody(method) || method.equals(Method.DELETE);
        }

        /**
         * No range check is applied, and the value is 0 unless set.
         */
        public Builder retry(int retry) {
            this.mRetry = retry;
            return this;
        }

        public Builder signature(ISignature signature) {
            mSignature = signature;
            return this;
        }

        public Builder tagCode(int tagCode) {
            this.mTagCode = tagCode;
            return this;
        }

        public Builder tag(Object tag) {
            mTag = tag;
            return this;
        }

        public Builder replaceHost(String host, String ip) {
            replaceHost = new ReplaceHost(host, ip);
            return this;
        }

        /**
         * The url is the only required setting. Method defaults to GET and every other field may
         * stay null or 0.
         */
        public HiRequest build() {
            if (mUrl == null) {
                throw new IllegalStateException("url == null");
            }
            return new HiRequest(this);
        }

    }

    /**
     * Encodes content with the charset named in contentType. For example, "text/plain;
     * charset=UTF-16" is used as given. With no usable charset, UTF-8 is used and ";
     * charset=utf-8" is appended, so "application/json" becomes "application/json; charset=utf-8".
     * A null or empty contentType gets UTF-8 and stays unchanged. A null content throws at
     * getBytes.
     */
    public static Body createBody(String contentType, String content) {
        Charset charset = null;
        if (!TextUtils.isEmpty(contentType)) {
            String strCharset = getCharset(contentType);
            if (!TextUtils.isEmpty(strCharset)) {
                try {
                    charset = Charset.forName(strCharset);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        if (charset == null) {
            charset = Charset.forName("UTF-8");
            if (!TextUtils.isEmpty(contentType)) {
                contentType += "; charset=utf-8";
            }
        }
        return createBody(contentType, content.getBytes(charset));
    }

    /**
     * Finds "charset" regardless of case, then takes the text after the next "=" up to a ";" or
     * the end, trimmed. For example, "text/html; charset = UTF-16 ; q=1" yields "UTF-16". It
     * returns null if there is no "charset" key or no "=" after it.
     */
    private static String getCharset(String contentType) {
        String charset = null;
        String charsetKey = "charset";
        int idx = contentType.toLowerCase().indexOf(charsetKey);
        if (idx >= 0) {
            int cIndex = contentType.indexOf("=", idx + charsetKey.length());
            if (cIndex >= 0) {
                int index = contentType.indexOf(";", cIndex);
                if (index < 0) {
                    index = contentType.length();
                }
                charset = contentType.substring(cIndex + 1, index).trim();
            }
        }
        return charset;
    }

    /**
     * A null array throws a NullPointerException here, when content.length is read, before the
     * explicit check below.
     */
    public static Body createBody(final String contentType, final byte[] content) {
        return createBody(contentType, content, 0, content.length);
    }

    /**
     * The returned body keeps a reference to the array, so changes made to it later show up in
     * every writeTo call. writeTo can be called more than once.
     */
    public static Body createBody(final String contentType, final byte[] content, int offset, final int byteCount) {
        if (content == null) throw new NullPointerException("content == null");
        checkOffsetAndCount(content.length, offset, byteCount);
        return new Body() {
            @Override
            public long contentLength() {
                return byteCount;
            }

            @Override
            public String contentType() {
                return contentType;
            }

            @Override
            public void writeTo(final OutputStream out) throws IOException {
                out.write(content, offset, byteCount);
            }
        };
    }

    private static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        // OR-ing the two values is negative if either one is, so one test catches both. Comparing
        // arrayLength - offset with count avoids overflow in offset + count. Length 10, offset 8
        // and count 3 throw because 2 < 3.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * The length is read from the file on each call and is 0 if the file is missing. No check
     * happens at creation, so a missing file fails only when writeTo opens it.
     */
    public static Body createBody(final String contentType, final File file) {
        return new Body() {
            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public String contentType() {
                return contentType;
            }

            @Override
            public void writeTo(OutputStream out) throws IOException {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    // Copies in 4096-byte chunks, always closes the input stream, and never closes
                    // out, which stays with the caller.
                    byte[] buf = new byte[4096];
                    int b;
                    while ((b = fis.read(buf)) != -1) {
                        out.write(buf, 0, b);
                    }
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        };
    }

    /**
     * contentLength returns -1 unless a subclass overrides it, which every factory here does.
     */
    public static abstract class Body {
        public abstract String contentType();

        public long contentLength() throws IOException {
            return -1;
        }

        public abstract void writeTo(OutputStream out) throws IOException;
    }

}
