/*
 * Runs one HTTP call per request on a thread of its own and turns the reply into a typed result.
 * start() builds the library request, and cancelRequest() can stop the transfer only after that,
 * because it cancels nothing while hiRequest is null. perform() turns a non-success status or an
 * HttpException into a RequestError. Otherwise it copies the headers into a case-insensitive map
 * and passes them, with the body, to the subclass parser. The volatile canceled flag is the state
 * shared between the caller's thread and the worker.
 */
package com.zalmevik.hitv.hicloud.net;

import com.ju.lib.datacommunication.network.http.HttpManager;
import com.ju.lib.datacommunication.network.http.core.HiHttpHeaders;
import com.ju.lib.datacommunication.network.http.core.HiRequest;
import com.ju.lib.datacommunication.network.http.core.HiResponse;
import com.ju.lib.datacommunication.network.http.core.HttpException;

import java.util.Map;
import java.util.TreeMap;

/**
 * A request that start() sends through the HTTP library on a worker thread. The reply is parsed
 * with parseNetworkResponse and handed, on that same thread, to deliverResponse or to the error
 * listener. A cancelled request delivers nothing.
 */
public abstract class BaseRequest<T> {

    /**
     * method indexes HiRequest.Method, so 0 is GET.
     */
    private final int method;
    private final String url;
    private ErrorListener errorListener;
    private volatile boolean canceled = false;
    private HiRequest hiRequest;

    public BaseRequest(int method, String url, ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    public void start() {
        // HiRequest.Method.values()[method] throws ArrayIndexOutOfBoundsException on the caller's
        // thread when method is outside the enum's range.
        hiRequest = new HiRequest.Builder().url(url)
                .method(HiRequest.Method.values()[method], null).build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        }).start();
    }

    private void perform() {
        ParsedResponse<T> parsed;
        try {
            HiResponse response = HttpManager.getHttpApi().getHttpClient().execute(hiRequest);
            if (!response.isSuccessful()) {
                parsed = ParsedResponse.error(new RequestError("http code " + response.getCode()));
            } else {
                // CASE_INSENSITIVE_ORDER lets HeaderParser find Content-Type however the server
                // cased it. A repeated header name keeps only its last value.
                Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                HiHttpHeaders hiHeaders = response.getHeaders();
                for (int i = 0; i < hiHeaders.size(); i++) {
                    headers.put(hiHeaders.name(i), hiHeaders.value(i));
                }
                // A missing body becomes an empty array, so parsers never get null data.
                byte[] data = response.getBody() == null ? new byte[0] : response.getBody().bytes();
                parsed = parseNetworkResponse(new RawResponse(headers, data));
            }
        } catch (HttpException e) {
            parsed = ParsedResponse.error(new RequestError(e));
        }
        // The check comes after the network call, so a cancel made while the call runs still stops
        // both delivery paths.
        if (canceled) {
            return;
        }
        if (parsed.error == null) {
            deliverResponse(parsed.result);
        } else if (errorListener != null) {
            errorListener.onErrorResponse(parsed.error);
        }
    }

    protected abstract ParsedResponse<T> parseNetworkResponse(RawResponse response);

    protected abstract void deliverResponse(T response);

    protected void cancel() {
        canceled = true;
        errorListener = null;
    }

    public void cancelRequest() {
        cancel();
        if (hiRequest != null) {
            HttpManager.getHttpApi().getHttpClient().cancel(hiRequest);
        }
    }

    public boolean isCanceled() {
        return canceled;
    }
}
