package com.zalmevik.hitv.hicloud.net;

/**
 * A response whose body could not be parsed.
 */
public class ResponseParseError extends RequestError {
}
