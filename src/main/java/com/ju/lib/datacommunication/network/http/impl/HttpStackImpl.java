/*
 * Adapts HiRequest to OkHttp and back. Every request is first entered in mRunning with a Running
 * handle, which lets cancel and cancelAll reach it. Then run converts the request, applies any
 * dynamic address and host replacement, and tries one OkHttp call after another until one returns,
 * the retries run out, or the handle is canceled. toHiResponse buffers the reply and, when the
 * request carries an ISignature, replaces the body with the verified text. enqueue runs the same
 * path on a shared daemon thread pool and removes the request from mRunning before it calls the
 * callback.
 */
package com.ju.lib.datacommunication.network.http.impl;

import com.ju.lib.datacommunication.network.http.address.DynamicAddressUseCase;
import com.ju.lib.datacommunication.network.http.core.HiHttpClient;
import com.ju.lib.datacommunication.network.http.core.HiHttpHeaders;
import com.ju.lib.datacommunication.network.http.core.HiRequest;
import com.ju.lib.datacommunication.network.http.core.HiResponse;
import com.ju.lib.datacommunication.network.http.core.HttpException;
import com.ju.lib.datacommunication.network.http.core.HttpStack;
import com.ju.lib.datacommunication.network.http.core.ICallback;
import com.ju.lib.datacommunication.network.http.core.signature.ISignature;
import com.ju.lib.datacommunication.network.http.utils.HttpLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;

/**
 * HttpStack carried by OkHttp: timeouts, retry, cache and Dns come from the HttpStackConfig, the
 * reply is read whole and checked with the request's ISignature before it reaches the caller.
 */
public class HttpStackImpl implements HttpStack {
    private static final String TAG = HiHttpClient.HTTP_COMMON_TAG + "STACK";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * A cached-style pool: no core threads, no upper limit, and idle threads removed after 60 s.
     * The SynchronousQueue hands each task straight to a free or new thread, so enqueued requests
     * never wait behind one another. Threads are daemons, so they do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
                Thread thread = new Thread(r, "HiHttp Dispatcher");
                thread.setDaemon(true);
                return thread;
            });

    private final HttpStackConfig mConfig;
    private final OkHttpClient mClient;
    /** Running and queued requests, in start order; guarded by itself. */
    private final Map<HiRequest, Running> mRunning = new LinkedHashMap<>();

    /**
     * @param config timeouts, retry, cache, Dns and dynamic address of this stack
     * @param base   null, or a stack whose connection pool and threads this one shares
     */
    public HttpStackImpl(HttpStackConfig config, HttpStackImpl base) {
        if (config == null) {
            throw new NullPointerException("HttpStackConfig is null! ");
        }
        mConfig = config;
        // Starting from base's builder shares its connection pool and dispatcher, while every
        // setting below is overwritten with this config's values.
        OkHttpClient.Builder builder = base == null ? new OkHttpClient.Builder() : base.mClient.newBuilder();
        builder.connectTimeout(config.getConnectTimeOut(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getReadTimeOut(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getReadTimeOut(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(config.isEnableRetry())
                .cache(config.getCacheSize() > 0 ? new Cache(config.getCacheDirectory(), config.getCacheSize()) : null);
        final HttpStack.Dns dns = config.getDns();
        if (dns != null) {
            // Adapts the library's Dns interface to OkHttp's, passing lookup results and
            // UnknownHostException through unchanged.
            builder.dns(new okhttp3.Dns() {
                @Override
                public List<InetAddress> lookup(String hostname) throws java.net.UnknownHostException {
                    return dns.lookup(hostname);
                }
            });
        } else {
            // Without a configured Dns, OkHttp's system resolver is used.
            builder.dns(okhttp3.Dns.SYSTEM);
        }
        mClient = builder.build();
    }

    public HttpStackConfig getConfig() {
        return mConfig;
    }

    @Override
    public HiResponse execute(HiRequest request) throws HttpException {
        // The request is registered before the call starts, so cancel can find it at any point.
        // The finally block removes it on success and on failure alike.
        Running running = register(request);
        try {
            return run(request, running);
        } finally {
            unregister(request);
        }
    }

    @Override
    public void enqueue(final HiRequest request, final ICallback callback) {
        // Registering on the caller's thread makes the request visible to cancel and
        // getRunningRequests before the pool thread even starts.
        final Running running = register(request);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HiResponse response;
                try {
                    // The qualified call is needed because the inner Runnable's own run method
                    // would otherwise shadow this one.
                    response = HttpStackImpl.this.run(request, running);
                } catch (HttpException e) {
                    // The request is removed before the callback runs, so getRunningRequests no
                    // longer lists it inside onFailure or onResponse.
                    unregister(request);
                    if (callback != null) {
                        callback.onFailure(request, e);
                    }
                    return;
                }
                unregister(request);
                if (callback != null) {
                    callback.onResponse(request, response);
                }
            }
        });
    }

    @Override
    public void cancel(HiRequest request) {
        Running running;
        // The lock covers only the lookup. The Running handle is canceled outside it, so the map
        // is never held while an OkHttp call is being stopped.
        synchronized (mRunning) {
            running = mRunning.get(request);
        }
        if (running != null) {
            running.cancel();
        }
    }

    @Override
    public void cancelAll() {
        List<Running> all;
        synchronized (mRunning) {
            // Copying under the lock and canceling afterwards means finishing requests can still
            // unregister while the loop runs.
            all = new ArrayList<>(mRunning.values());
        }
        for (Running running : all) {
            running.cancel();
        }
    }

    @Override
    public List<HiRequest> getRunningRequests() {
        synchronized (mRunning) {
            // A copy is returned, so callers can iterate it while requests keep starting and
            // finishing.
            return new ArrayList<>(mRunning.keySet());
        }
    }

    @Override
    public void initDynamicAddress() {
        DynamicAddressUseCase dynamicAddress = mConfig.getDynamicAddress();
        if (dynamicAddress != null) {
            dynamicAddress.start();
        }
    }

    private Running register(HiRequest request) {
        if (request == null) {
            throw new NullPointerException("HiRequest is null! ");
        }
        // Registering the same request again replaces its earlier handle, so cancel then reaches
        // only the newest run.
        Running running = new Running();
        synchronized (mRunning) {
            mRunning.put(request, running);
        }
        return running;
    }

    private void unregister(HiRequest request) {
        synchronized (mRunning) {
            mRunning.remove(request);
        }
    }

    /**
     * Tries the request up to retries + 1 times. Any HTTP status, including error codes, counts as
     * a response and ends the loop. Only an IOException leads to another attempt, and only while
     * the request has not been canceled.
     */
    private HiResponse run(HiRequest request, Running running) throws HttpException {
        Request okRequest = toOkRequest(request);
        BackoffRetry backoff = mConfig.getBackoffRetry();
        int retries = 0;
        if (mConfig.isEnableRetry()) {
            // The larger of the request's own retry count (negative taken as 0) and the backoff
            // maximum is used. For example, a request retry of 2 with a backoff maximum of 3 gives
            // 3 retries, 4 attempts in all. With retry disabled there is a single attempt.
            retries = Math.max(Math.max(request.getRetry(), 0), backoff == null ? 0 : backoff.getMaxRetries());
        }
        IOException last = null;
        for (int attempt = 0; attempt <= retries; attempt++) {
            if (attempt > 0) {
                // The first attempt starts at once. Retry n waits backoff.getDelay(n), so with a
                // 500 ms initial delay and a multiplier of 2, the waits are 500, 1000 and 2000 ms.
                sleep(backoff == null ? 0 : backoff.getDelay(attempt));
            }
            // Each attempt needs a new Call, because an OkHttp Call can be executed only once.
            Call call = mClient.newCall(okRequest);
            // start fails once the handle is canceled, which stops further attempts after cancel
            // has been called between two of them.
            if (!running.start(call)) {
                throw new HttpException(HiHttpClient.ERROR_IO, "Canceled");
            }
            long start = System.currentTimeMillis();
            log("--> ", okRequest.method(), " ", okRequest.url(), attempt > 0 ? " retry " + attempt : "");
            try {
                Response response = call.execute();
                try {
                    log("<-- ", response.code(), " ", okRequest.url(), " (",
                            System.currentTimeMillis() - start, "ms)");
                    // The body is read inside toHiResponse before the finally block closes the
                    // response. An IOException while reading is caught below and retried like a
                    // failed call. A signature HttpException passes straight out without a retry.
                    return toHiResponse(request, response);
                } finally {
                    response.close();
                }
            } catch (IOException e) {
                log("<-- failed ", okRequest.url(), ": ", e);
                // A canceled call ends in an IOException. Testing the flag turns it into a
                // "Canceled" failure instead of another retry.
                if (running.isCanceled()) {
                    throw new HttpException(HiHttpClient.ERROR_IO, "Canceled", e);
                }
                // Only the last failure is kept as the cause of the final exception.
                last = e;
            }
        }
        // Reached only after every attempt ended in an IOException.
        throw new HttpException(HiHttpClient.ERROR_IO, "Request failed: " + okRequest.url(), last);
    }

    private HiResponse toHiResponse(HiRequest request, Response response) throws IOException, HttpException {
        ResponseBody body = response.body();
        // The whole body is read into memory, so a reply without a body still yields an empty
        // array and a Body object.
        byte[] bytes = body == null ? new byte[0] : body.bytes();
        MediaType mediaType = body == null ? null : body.contentType();
        String contentType = mediaType == null ? null : mediaType.toString();
        ISignature signature = request.getSignature();
        if (signature != null) {
            // Uses the charset from the reply's content type, UTF-8 when none is named, and
            // re-encodes the verified text with the same charset below.
            Charset charset = mediaType == null ? UTF_8 : mediaType.charset(UTF_8);
            String verified;
            try {
                // Any exception from the verifier, checked or not, becomes an ERROR_SIGNATURE
                // HttpException.
                verified = signature.verifySigner(new String(bytes, charset));
            } catch (Exception e) {
                throw new HttpException(HiHttpClient.ERROR_SIGNATURE,
                        "Signature verify failed: " + request.getUrl(), e);
            }
            // A null result is treated as a failed verification instead of an empty body.
            if (verified == null) {
                throw new HttpException(HiHttpClient.ERROR_SIGNATURE,
                        "Signature verify failed: " + request.getUrl());
            }
            // The body now holds the data returned by verification in place of the raw reply,
            // while the content type stays as the server sent it.
            bytes = verified.getBytes(charset);
        }
        HiHttpHeaders.Builder headers = new HiHttpHeaders.Builder();
        // Every header is copied in order, so repeated names keep all their values.
        for (int i = 0; i < response.headers().size(); i++) {
            headers.add(response.headers().name(i), response.headers().value(i));
        }
        return new HiResponse(request, response.code(), response.message(), headers.build(),
                new HiResponse.Body(contentType, bytes));
    }

    private Request toOkRequest(HiRequest request) throws HttpException {
        // Parsing happens before anything else, so an unparsable url fails with ERROR_UNKNOW
        // before a call is made.
        HttpUrl url = HttpUrl.parse(request.getUrl());
        if (url == null) {
            throw new HttpException(HiHttpClient.ERROR_UNKNOW, "Bad url: " + request.getUrl());
        }
        try {
            Request.Builder builder = new Request.Builder();
            HiHttpHeaders headers = request.getHeaders();
            for (int i = 0; i < headers.size(); i++) {
                builder.addHeader(headers.name(i), headers.value(i));
            }
            // The dynamic address is applied before the host replacement, so ReplaceHost is
            // compared against the host the request will actually use.
            url = dynamicUrl(url);
            HiRequest.ReplaceHost replaceHost = request.getReplaceHost();
            if (replaceHost != null && replaceHost.host.equalsIgnoreCase(url.host())) {
                String host = url.port() == HttpUrl.defaultPort(url.scheme())
                        ? url.host() : url.host() + ":" + url.port();
                builder.header("Host", host);
                // Only the host changes to the given IP. The path, query and port stay the same,
                // and the header set above keeps the original name for the server.
                url = url.newBuilder().host(replaceHost.ip).build();
            }
            final HiRequest.Body body = request.getBody();
            RequestBody requestBody = null;
            if (body != null) {
                final String contentType = body.contentType();
                requestBody = new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        // A null or unparsable content type leaves OkHttp with no media type for
                        // the body.
                        return contentType == null ? null : MediaType.parse(contentType);
                    }

                    @Override
                    public long contentLength() throws IOException {
                        // Passed through as given, so the body object decides whether the length
                        // is known in advance.
                        return body.contentLength();
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        OutputStream out = sink.outputStream();
                        body.writeTo(out);
                        // Flushing pushes anything the body wrote into the stream through to the
                        // sink before OkHttp continues.
                        out.flush();
                    }
                };
            }
            // The method name is used as given, together with the body, which may be null.
            return builder.url(url).method(request.getMethod().name(), requestBody).build();
        } catch (RuntimeException e) {
            // Runtime failures while building, such as a bad header or a method that does not fit
            // its body, become an ERROR_UNKNOW HttpException.
            throw new HttpException(HiHttpClient.ERROR_UNKNOW, "Bad request: " + request.getUrl(), e);
        }
    }

    /**
     * The host the dynamic address gives for the url's host: "host", "host:port" or a whole
     * "scheme://host:port" address.
     */
    private HttpUrl dynamicUrl(HttpUrl url) {
        DynamicAddressUseCase dynamicAddress = mConfig.getDynamicAddress();
        if (dynamicAddress == null) {
            return url;
        }
        // A null, empty, or unchanged answer keeps the original url.
        String address = dynamicAddress.getRandomHost(url.host());
        if (address == null || address.isEmpty() || address.equalsIgnoreCase(url.host())) {
            return url;
        }
        HttpUrl.Builder builder = url.newBuilder();
        HttpUrl target = HttpUrl.parse(address.contains("://") ? address : url.scheme() + "://" + address);
        if (target == null) {
            HttpLog.w(TAG, "bad dynamic address ", address, " for ", url.host());
            return url;
        }
        builder.scheme(target.scheme()).host(target.host());
        // The port is copied only when the address names one. For "h2:8080", the last ':' (at 2)
        // comes after the last ']' (absent, -1), so the port becomes 8080. For "h2" or "[::1]",
        // the url keeps its own port.
        if (address.contains("://") || address.lastIndexOf(':') > address.lastIndexOf(']')) {
            builder.port(target.port());
        }
        return builder.build();
    }

    private void sleep(long millis) throws HttpException {
        if (millis <= 0) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets code further up still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new HttpException(HiHttpClient.ERROR_IO, "Interrupted", e);
        }
    }

    private void log(Object... msgs) {
        // Logging is on by default, per HttpStackConfig.
        if (mConfig.isEnableLog()) {
            HttpLog.d(TAG, msgs);
        }
    }

    /**
     * The call a request runs now; cancel stops it and every later retry.
     */
    private static final class Running implements Cancelable {
        /**
         * The call of the current attempt, replaced on each retry.
         */
        private Call mCall;
        private boolean mCanceled;

        /**
         * Checking the flag and storing the call under the same lock means a cancel either sees
         * this call or makes start return false. No call can slip through unnoticed.
         */
        synchronized boolean start(Call call) {
            if (mCanceled) {
                return false;
            }
            mCall = call;
            return true;
        }

        @Override
        public synchronized void cancel() {
            // The flag stays set, so every later start is refused.
            mCanceled = true;
            if (mCall != null) {
                mCall.cancel();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return mCanceled;
        }
    }
}
