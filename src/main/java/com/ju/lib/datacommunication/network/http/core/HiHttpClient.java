/*
 * A thin client that passes every execute, enqueue and cancel call to the HttpStack it is given at
 * construction. The selective cancel methods take a snapshot from getRunningRequests, match each
 * request on one field and cancel the matches through the same stack. Only requests the stack
 * reports as running can be cancelled this way.
 */
package com.ju.lib.datacommunication.network.http.core;

import android.text.TextUtils;

import java.util.List;

public class HiHttpClient {

    public final static String HTTP_COMMON_TAG = "HTTP.";
    /**
     * Unknown exception
     */
    public final static int ERROR_UNKNOW = -1;

    /**
     * IO exception
     */
    public final static int ERROR_IO = 1001;

    /**
     * Parse exception
     */
    public final static int ERROR_PARSE = 1002;

    /**
     * Signature exception
     */
    public final static int ERROR_SIGNATURE = 1003;


    /**
     * The constructor does not check this value. Only initDynamicAddress guards against null;
     * every other method dereferences it directly.
     */
    private final HttpStack mStack;



    public HiHttpClient(HttpStack stack) {
        mStack = stack;
    }


    public HttpStack getStack() {
        return mStack;
    }

    public HiResponse execute(HiRequest request) throws HttpException {
        return mStack.execute(request);
    }

    public void enqueue(HiRequest request, ICallback callback) {
        mStack.enqueue(request, callback);
    }


    public void cancel(HiRequest request) {
        mStack.cancel(request);
    }

    public void cancelAll() {
        mStack.cancelAll();
    }

    /**
     * Stops at the first request whose id matches, because ids come from a per-request counter.
     */
    public void cancelById(int id) {
        List<HiRequest> running = mStack.getRunningRequests();
        for (HiRequest request : running) {
            if (request.getId() == id) {
                mStack.cancel(request);
                break;
            }
        }
    }

    /**
     * Unlike cancelById, this cancels every running request with the given tag code, since many
     * requests can share one code.
     */
    public void cancel(int tagCode) {
        List<HiRequest> running = mStack.getRunningRequests();
        for (HiRequest request : running) {
            if (request.getTagCode() == tagCode) {
                mStack.cancel(request);
            }
        }
    }

    /**
     * An empty or null url cancels nothing. Otherwise the url must match the request's stored url
     * string exactly.
     */
    public void cancel(String url) {
        if (!TextUtils.isEmpty(url)) {
            List<HiRequest> running = mStack.getRunningRequests();
            for (HiRequest request : running) {
                if (url.equals(request.getUrl())) {
                    mStack.cancel(request);
                }
            }
        }
    }


    /**
     * Tags are compared by reference (==), not equals, so an equal but distinct object cancels
     * nothing.
     */
    public void cancelByTag(Object tag) {
        if (tag == null) {
            throw new NullPointerException("Tag is null! ");
        }
        List<HiRequest> running = mStack.getRunningRequests();
        for (HiRequest request : running) {
            if (tag == request.getTag()) {
                mStack.cancel(request);
            }
        }
    }

    public void initDynamicAddress() {
        if (mStack != null) {
           mStack.initDynamicAddress();
        }
    }

}
