/*
 * Declares the layer that actually sends requests. It covers synchronous execution, asynchronous
 * execution with an ICallback, cancellation of one request or all of them, a snapshot of running
 * requests, and a hook that starts the configured dynamic address. Nested types supply what an
 * implementation is built from: a Dns resolver, a cancel handle, an exponential BackoffRetry
 * policy, and HttpStackConfig. HttpStackConfig is a settings object whose setters return the
 * config itself, so calls can be chained, and setCache keeps the directory and size consistent
 * with each other.
 */
package com.ju.lib.datacommunication.network.http.core;

import com.ju.lib.datacommunication.network.http.address.DynamicAddressUseCase;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * 真正执行Http请求的一层
 */
public interface HttpStack {

    /**
     * 同步执行请求
     *
     * @throws HttpException IO失败(ERROR_IO)、验签失败(ERROR_SIGNATURE)或其他错误
     */
    HiResponse execute(HiRequest request) throws HttpException;

    /**
     * 异步执行请求，结果回调callback
     */
    void enqueue(HiRequest request, ICallback callback);

    /**
     * Stops the given request if it is still running or queued; otherwise nothing happens.
     */
    void cancel(HiRequest request);

    /**
     * Cancels every request that is running or queued at the moment of the call.
     */
    void cancelAll();

    /**
     * @return a snapshot of the requests that are running or queued
     */
    List<HiRequest> getRunningRequests();

    /**
     * Starts the dynamic address of the config, if it has one.
     */
    void initDynamicAddress();

    /**
     * 域名解析
     */
    interface Dns {
        /**
         * Returns the addresses for hostname, or throws UnknownHostException when it cannot be
         * resolved.
         */
        List<InetAddress> lookup(String hostname) throws UnknownHostException;
    }

    /**
     * 可取消的请求
     */
    interface Cancelable {
        /**
         * Marks the handle as canceled and stops whatever it currently runs.
         */
        void cancel();

        boolean isCanceled();
    }

    /**
     * 失败重试：最多重试maxRetries次，第n次重试前等待 initialDelay * multiplier^(n-1) 毫秒
     */
    final class BackoffRetry {
        private final int mMaxRetries;
        private final long mInitialDelay;
        private final float mMultiplier;

        public BackoffRetry(int maxRetries, long initialDelay, float multiplier) {
            // Rejects negative counts or delays, and a multiplier below 1, which would make each
            // wait shorter than the one before.
            if (maxRetries < 0 || initialDelay < 0 || multiplier < 1f) {
                throw new IllegalArgumentException("maxRetries = " + maxRetries + ", initialDelay = "
                        + initialDelay + ", multiplier = " + multiplier);
            }
            mMaxRetries = maxRetries;
            mInitialDelay = initialDelay;
            mMultiplier = multiplier;
        }

        public int getMaxRetries() {
            return mMaxRetries;
        }

        /**
         * @param retry 1 for the first retry
         * @return milliseconds to wait before that retry
         */
        public long getDelay(int retry) {
            if (retry <= 0) {
                return 0;
            }
            // For example, with initialDelay 1000 and multiplier 1.5, retry 3 waits 1000 * 1.5^2 =
            // 2250 ms. The result is truncated to whole milliseconds.
            return (long) (mInitialDelay * Math.pow(mMultiplier, retry - 1));
        }
    }

    /**
     * HttpStack的配置
     */
    final class HttpStackConfig {
        /**
         * Connect timeout in milliseconds, 5000 unless set.
         */
        private long mConnectTimeOut = 5000;
        /**
         * Read timeout in milliseconds, 5000 unless set.
         */
        private long mReadTimeOut = 5000;
        private boolean mEnableLog = true;
        /**
         * Off by default. While this is false, no retries are made, whatever BackoffRetry or the
         * request asks for.
         */
        private boolean mEnableRetry = false;
        /**
         * Null means retries, when enabled, follow one another with no wait.
         */
        private BackoffRetry mBackoffRetry;
        private File mCacheDirectory;
        /**
         * 0 means no cache; setCache never stores a negative size.
         */
        private long mCacheSize;
        /**
         * Null leaves name resolution to the stack's default resolver.
         */
        private Dns mDns;
        private DynamicAddressUseCase mDynamicAddress;

        public long getConnectTimeOut() {
            return mConnectTimeOut;
        }

        public HttpStackConfig setConnectTimeOut(long connectTimeOut) {
            mConnectTimeOut = connectTimeOut;
            return this;
        }

        public long getReadTimeOut() {
            return mReadTimeOut;
        }

        public HttpStackConfig setReadTimeOut(long readTimeOut) {
            mReadTimeOut = readTimeOut;
            return this;
        }

        public boolean isEnableLog() {
            return mEnableLog;
        }

        public HttpStackConfig setEnableLog(boolean enableLog) {
            mEnableLog = enableLog;
            return this;
        }

        public boolean isEnableRetry() {
            return mEnableRetry;
        }

        public HttpStackConfig setEnableRetry(boolean enableRetry) {
            mEnableRetry = enableRetry;
            return this;
        }

        public BackoffRetry getBackoffRetry() {
            return mBackoffRetry;
        }

        public HttpStackConfig setBackoffRetry(BackoffRetry backoffRetry) {
            mBackoffRetry = backoffRetry;
            return this;
        }

        public File getCacheDirectory() {
            return mCacheDirectory;
        }

        public long getCacheSize() {
            return mCacheSize;
        }

        /**
         * @param directory cache folder, needed when cacheSize &gt; 0
         * @param cacheSize 0 or less turns the cache off
         */
        public HttpStackConfig setCache(File directory, long cacheSize) {
            // A positive size with no directory would leave the cache nowhere to write, so it is
            // refused.
            if (cacheSize > 0 && directory == null) {
                throw new IllegalArgumentException("Directory is null! ");
            }
            // A size of 0 or less clears both fields together, so a directory is never kept
            // without a cache size. For example, setCache(dir, -5) stores null and 0.
            mCacheDirectory = cacheSize > 0 ? directory : null;
            mCacheSize = cacheSize > 0 ? cacheSize : 0;
            return this;
        }

        public Dns getDns() {
            return mDns;
        }

        public HttpStackConfig setDns(Dns dns) {
            mDns = dns;
            return this;
        }

        public DynamicAddressUseCase getDynamicAddress() {
            return mDynamicAddress;
        }

        public HttpStackConfig setDynamicAddress(DynamicAddressUseCase dynamicAddress) {
            mDynamicAddress = dynamicAddress;
            return this;
        }
    }
}
