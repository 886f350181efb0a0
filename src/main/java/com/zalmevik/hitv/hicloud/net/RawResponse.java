package com.zalmevik.hitv.hicloud.net;

import java.util.Map;

/**
 * A response as it came from the network: its headers, looked up ignoring case, and its body.
 */
public class RawResponse {

    public final Map<String, String> headers;
    public final byte[] data;

    public RawResponse(Map<String, String> headers, byte[] data) {
        this.headers = headers;
        this.data = data;
    }
}
