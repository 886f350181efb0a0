package com.zalmevik.hitv.hicloud.net;

/**
 * A request that brought no usable response.
 */
public class RequestError extends Exception {

    public RequestError() {
        super();
    }

    public RequestError(String message) {
        super(message);
    }

    public RequestError(Throwable cause) {
        super(cause);
    }
}
