/*
 * Immutable holder of a finished HTTP reply: the request it answers, status code and message,
 * headers, and a fully buffered Body. A null header set becomes an empty one, and a null body byte
 * array becomes an empty array. Body.string decodes the bytes with the charset named in the
 * content type, falling back to UTF-8.
 */
package com.ju.lib.datacommunication.network.http.core;

import java.nio.charset.Charset;

/**
 * Http应答，body已全部读入内存（若请求带验签，body为验签通过后的数据）
 */
public final class HiResponse {
    private final HiRequest mRequest;
    private final int mCode;
    private final String mMessage;
    private final HiHttpHeaders mHeaders;
    private final Body mBody;

    public HiResponse(HiRequest request, int code, String message, HiHttpHeaders headers, Body body) {
        mRequest = request;
        mCode = code;
        mMessage = message;
        // Substituting empty headers lets callers use getHeaders().get(...) without a null check.
        mHeaders = headers == null ? new HiHttpHeaders.Builder().build() : headers;
        mBody = body;
    }

    public HiRequest getRequest() {
        return mRequest;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public HiHttpHeaders getHeaders() {
        return mHeaders;
    }

    public Body getBody() {
        return mBody;
    }

    /**
     * @return true when the code is in [200..300)
     */
    public boolean isSuccessful() {
        return mCode >= 200 && mCode < 300;
    }

    @Override
    public String toString() {
        return "HiResponse{code=" + mCode + ", message=" + mMessage + ", url="
                + (mRequest == null ? null : mRequest.getUrl()) + "}";
    }

    public static final class Body {
        private final String mContentType;
        private final byte[] mBytes;

        public Body(String contentType, byte[] bytes) {
            mContentType = contentType;
            // An empty array stands in for null, so bytes() and string() always have something to
            // work on.
            mBytes = bytes == null ? new byte[0] : bytes;
        }

        public String contentType() {
            return mContentType;
        }

        public byte[] bytes() {
            // Returns a copy each time, so a caller changing the array cannot alter the stored
            // reply.
            return mBytes.clone();
        }

        /**
         * Decodes with the charset of the content type, UTF-8 when it names none.
         */
        public String string() {
            return new String(mBytes, charset(mContentType));
        }

        static Charset charset(String contentType) {
            if (contentType != null) {
                // Parameters are split on ';' and matched case-insensitively. For example,
                // "text/html; Charset=\"GBK\"" yields the part Charset="GBK", and removing the
                // quotes leaves GBK.
                for (String part : contentType.split(";")) {
                    String p = part.trim();
                    if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                        try {
                            // Charset.forName throws unchecked exceptions for illegal or
                            // unsupported names, including an empty name after the quotes are
                            // stripped. Those cases are caught here and fall through to UTF-8.
                            return Charset.forName(p.substring(8).replace("\"", "").trim());
                        } catch (RuntimeException ignored) {
                            // unknown charset: fall back to UTF-8
                        }
                    }
                }
            }
            return Charset.forName("UTF-8");
        }
    }
}
