/*
 * Lets a thread block until an asynchronous request finishes. setRequest links the request, and
 * isCancelled reads that request's own cancel flag, so cancel and isCancelled report nothing until
 * it is called. The callbacks and doGet share result, error and done under the object's monitor,
 * and doGet rechecks that state after waking.
 */
package com.zalmevik.hitv.hicloud.net.request;

import android.os.Looper;

import com.zalmevik.hitv.hicloud.net.BaseRequest;
import com.zalmevik.hitv.hicloud.net.ErrorListener;
import com.zalmevik.hitv.hicloud.net.RequestError;
import com.zalmevik.hitv.hicloud.net.ResponseListener;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Serves as the request's success and error listener and as the Future that callers block on. get
 * waits until onResponse, onErrorResponse or cancel calls notifyAll.
 */
public class ResponseFuture<T> implements ErrorListener, ResponseListener<T>,
    Future<T> {

    public static <E> ResponseFuture<E> create() {
        return new ResponseFuture<E>();
    }

    private boolean done = false;
    private T result;
    private RequestError error;
    private BaseRequest<?> request;

    private ResponseFuture() {
    }

    public synchronized void setRequest(BaseRequest<?> request) {
        this.request = request;
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (request == null) {
            return false;
        }

        if (!isDone()) {
            request.cancelRequest();
            notifyAll();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // doGet(null) waits with no limit, so a TimeoutException is not expected here and is
        // rethrown as an AssertionError.
        try {
            return doGet(null);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
        TimeoutException {

        // The timeout is converted to milliseconds, so 2 SECONDS becomes 2000. A zero or negative
        // value skips waiting entirely.
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    private synchronized T doGet(Long timeoutMs) throws InterruptedException, ExecutionException,
        TimeoutException {

        // An error wins over a stored result, and both are checked before cancellation, so a
        // finished future keeps its outcome.
        if (error != null) {
            throw new ExecutionException(error);
        }

        if (done) {
            return result;
        }

        if (isCancelled()) {
            throw new CancellationException();
        }

        // Blocking on the Android main thread is refused with an ExecutionException instead of
        // waiting.
        Thread mainThread = Looper.getMainLooper().getThread();
        if (Thread.currentThread() == mainThread) {
            throw new ExecutionException(new RequestError("do network on mainThread"));
        }

        if (timeoutMs == null) {
            wait(0);
        } else if (timeoutMs > 0) {
            wait(timeoutMs);
        }

        // After waking, the checks run in the same order. A future that is still not done is
        // reported as a timeout, and this includes a zero or negative timeout that skipped the
        // wait.
        if (error != null) {
            throw new ExecutionException(error);
        } else if (isCancelled()) {
            throw new CancellationException();
        } else if (!done) {
            throw new TimeoutException();
        } else {
            return result;
        }
    }

    @Override
    public boolean isCancelled() {
        if (request == null) {
            return false;
        }

        return request.isCanceled();
    }

    @Override
    public synchronized boolean isDone() {
        return done || error != null || isCancelled();
    }

    @Override
    public synchronized void onResponse(T response) {
        done = true;
        this.result = response;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(RequestError error) {
        this.error = error;
        notifyAll();
    }

}
