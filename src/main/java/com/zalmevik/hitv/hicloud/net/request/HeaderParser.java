package com.zalmevik.hitv.hicloud.net.request;

import com.zalmevik.hitv.hicloud.net.RawResponse;

import java.util.Map;

/**
 * Reads the charset and the cache rules from response headers.
 */
public class HeaderParser {

    /**
     * How long a response may be reused, from its Cache-Control and ETag headers.
     */
    public static class CacheEntry {
        public String etag;
        /** Time in ms until which the response is fresh; 0 when it must not be reused. */
        public long ttl;
    }

    /**
     * The charset parameter of Content-Type, UTF-8 when it names none.
     */
    public static String parseCharset(Map<String, String> headers) {
        String contentType = headers.get("Content-Type");
        if (contentType != null) {
            String[] params = contentType.split(";");
            for (int i = 1; i < params.length; i++) {
                String[] pair = params[i].trim().split("=");
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }

    public static CacheEntry parseCacheHeaders(RawResponse response) {
        CacheEntry entry = new CacheEntry();
        entry.etag = response.headers.get("ETag");
        String cacheControl = response.headers.get("Cache-Control");
        if (cacheControl != null) {
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    entry.ttl = 0;
                    return entry;
                } else if (token.startsWith("max-age=")) {
                    try {
                        entry.ttl = System.currentTimeMillis() + Long.parseLong(token.substring(8)) * 1000;
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        return entry;
    }
}
