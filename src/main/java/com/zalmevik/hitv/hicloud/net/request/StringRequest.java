/*
 * Fetches a URL and turns the raw response body into a String, decompressing it first when the
 * Content-Encoding header mentions gzip. Parsing produces a ParsedResponse that carries the text
 * and the cache headers, which reach deliverResponse. Cancelling drops the listener, so a result
 * that arrives late is discarded.
 */
package com.zalmevik.hitv.hicloud.net.request;

import com.zalmevik.hitv.hicloud.net.BaseRequest;
import com.zalmevik.hitv.hicloud.net.ErrorListener;
import com.zalmevik.hitv.hicloud.net.ParsedResponse;
import com.zalmevik.hitv.hicloud.net.RawResponse;
import com.zalmevik.hitv.hicloud.net.ResponseListener;
import com.zalmevik.hitv.hicloud.net.ResponseParseError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

public class StringRequest extends BaseRequest<String> {

    private ResponseListener<String> listener;

    public StringRequest(String url, ResponseListener<String> listener, ErrorListener errorListener) {
        this(0, url, listener, errorListener);
    }

    public StringRequest(int method, String url, ResponseListener<String> listener, ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected void cancel() {
        super.cancel();
        listener = null;
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected ParsedResponse<String> parseNetworkResponse(RawResponse response) {
        String parsed;
        String contentEncoding = response.headers.get("Content-Encoding");
        boolean gzip = false;
        if (contentEncoding != null) {
            // Matching is case-insensitive and by substring, so "GZIP" and "gzip, deflate" both
            // select decompression.
            contentEncoding = contentEncoding.trim().toLowerCase();
            if (contentEncoding.contains("gzip")) {
                gzip = true;
            }
        }
        if (gzip) {
            GZIPInputStream gzipInputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(response.data));
                byteArrayOutputStream = new ByteArrayOutputStream();
                // Decompressed bytes are copied through a 4096-byte buffer until read returns -1.
                byte[] buff = new byte[0x1000];
                int len = -1;
                while ((len = gzipInputStream.read(buff, 0, buff.length)) != -1) {
                    byteArrayOutputStream.write(buff, 0, len);
                }
                byte[] decodeByte = byteArrayOutputStream.toByteArray();
                parsed = new String(decodeByte, HeaderParser.parseCharset(response.headers));
            } catch (IOException e) {
                // Corrupt gzip data lands here, and so does an unknown charset, because
                // UnsupportedEncodingException is an IOException. The null is turned into a
                // ResponseParseError below.
                parsed = null;
            } finally {
                // Close failures are only printed, so they never change the parsed result.
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (gzipInputStream != null) {
                    try {
                        gzipInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (parsed == null) {
                return ParsedResponse.error(new ResponseParseError());
            }
        } else {
            try {
                parsed = new String(response.data, HeaderParser.parseCharset(response.headers));
            } catch (UnsupportedEncodingException e) {
                // Without gzip, an unsupported charset falls back to the platform default charset
                // instead of failing.
                parsed = new String(response.data);
            }
        }
        return ParsedResponse.success(parsed, HeaderParser.parseCacheHeaders(response));
    }

}
