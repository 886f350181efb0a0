/*
 * A single callback that takes a response of the listener's type T.
 */
package com.zalmevik.hitv.hicloud.net;

public interface ResponseListener<T> {

    void onResponse(T response);
}
