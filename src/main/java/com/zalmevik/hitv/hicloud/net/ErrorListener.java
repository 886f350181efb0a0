/*
 * Gets a failed request's RequestError, called on BaseRequest's worker thread.
 */
package com.zalmevik.hitv.hicloud.net;

public interface ErrorListener {

    void onErrorResponse(RequestError error);
}
