/*
 * Carries either a parsed result with its cache entry or a RequestError. The success factory
 * leaves error null, and the error factory leaves result and cacheEntry null. BaseRequest checks
 * error against null to choose between deliverResponse and the error listener. The private
 * constructor leaves the two factories as the only way to build one.
 */
package com.zalmevik.hitv.hicloud.net;

import com.zalmevik.hitv.hicloud.net.request.HeaderParser;

/**
 * The parsed result with its cache entry, or the error that stopped parsing.
 */
public class ParsedResponse<T> {

    public final T result;
    public final HeaderParser.CacheEntry cacheEntry;
    public final RequestError error;

    private ParsedResponse(T result, HeaderParser.CacheEntry cacheEntry, RequestError error) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = error;
    }

    public static <T> ParsedResponse<T> success(T result, HeaderParser.CacheEntry cacheEntry) {
        return new ParsedResponse<T>(result, cacheEntry, null);
    }

    public static <T> ParsedResponse<T> error(RequestError error) {
        return new ParsedResponse<T>(null, null, error);
    }
}
