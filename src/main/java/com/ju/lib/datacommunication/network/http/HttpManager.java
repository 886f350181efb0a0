/*
 * Keeps one process-wide HTTP API built from an HttpConfig, creating a default one lazily on the
 * first getHttpApi call. setupHttpApi copies the caller's config, stores the copy and rebuilds the
 * stack, while obtainHttpConfig hands out copies of that stored config so callers can edit one and
 * pass it back. setup turns a config into an HttpStackConfig, optionally adds an HTTP DNS resolver
 * running on its own short-timeout stack and a dynamic address source, then replaces HTTP_API.
 * Every call to setup runs under the class lock.
 */
package com.ju.lib.datacommunication.network.http;

import com.ju.lib.datacommunication.network.http.address.DynamicAddressImpl;
import com.ju.lib.datacommunication.network.http.address.DynamicAddressUseCase;
import com.ju.lib.datacommunication.network.http.core.HiHttpClient;
import com.ju.lib.datacommunication.network.http.core.HttpStack;
import com.ju.lib.datacommunication.network.http.dns.HttpDns;
import com.ju.lib.datacommunication.network.http.impl.HttpStackImpl;

public class HttpManager {
    private static final String TAG = "HTTP." + HttpManager.class.getSimpleName();
    /**
     * Volatile so the unlocked first check in getHttpApi sees an instance fully published by
     * another thread.
     */
    private static volatile IHttpApi HTTP_API;
    private static HttpConfig HTTP_CONFIG;
    private static HttpStack.Dns DNS;
    private static DynamicAddressUseCase mDynamicAddress = null;

    /**
     * 返回Http接口，如果没有调用{@link #setupHttpApi(HttpConfig)}，会返回默认设置的Http接口
     *
     * @return http api
     */
    public static final IHttpApi getHttpApi() {
        // Double-checked locking; this lazy default path does not store HTTP_CONFIG, so
        // obtainHttpConfig still returns a fresh default afterwards.
        if (HTTP_API == null) {
            synchronized (HttpManager.class) {
                if (HTTP_API == null) {
                    setup(new HttpConfig());
                } else {
                    return HTTP_API;
                }
            }
        }
        return HTTP_API;
    }

    /**
     * 获取一个HttpConfig，可以通过setupHttpApi来重新设置HttpApi
     * 可以自定义设定超时时间，缓存文件夹和大小
     *
     * @return Http Config
     */
    public static final HttpConfig obtainHttpConfig() {
        synchronized (HttpManager.class) {
            if (HTTP_CONFIG != null) {
                // A copy, so a caller's setter calls do not change the stored config until it goes
                // back through setupHttpApi.
                return new HttpConfig(HTTP_CONFIG);
            }
        }
        return new HttpConfig();
    }

    /**
     * 重新设置HttpApi
     *
     * @param config http config
     * @return http api
     */
    public static final IHttpApi setupHttpApi(HttpConfig config) {
        if (config == null) {
            throw new NullPointerException("HttpConfig is null! ");
        }
        synchronized (HttpManager.class) {
            HTTP_CONFIG = new HttpConfig(config);
            setup(HTTP_CONFIG);
            return HTTP_API;
        }
    }

    private static void setup(HttpConfig config) {
        HttpStack.HttpStackConfig httpStackConfig = new HttpStack.HttpStackConfig();
        httpStackConfig.setConnectTimeOut(config.getConnectTimeOut());
        httpStackConfig.setReadTimeOut(config.getReadTimeOut());
        httpStackConfig.setEnableLog(config.isEnableLog());
        // Retry is always on for the main stack, unlike the DNS stack.
        httpStackConfig.setEnableRetry(true);
        httpStackConfig.setBackoffRetry(config.getBackoffRetry());
        if (config.getCacheSize() > 0) {
            httpStackConfig.setCache(config.getCacheDirectory(), config.getCacheSize());
        }
        HttpStackImpl httpDnsStack = null;
        if (config.isHttpDnsFlag()) {
            if (HTTP_API == null) {
                httpDnsStack = createDnsStack(config, null);
            } else {
                // The cast requires the current client's stack to be an HttpStackImpl; it becomes
                // the base of the new DNS stack.
                HttpStackImpl originStack = (HttpStackImpl) HTTP_API.getHttpClient().getStack();
                httpDnsStack = createDnsStack(config, originStack);
            }
            // When the DNS flag is off this branch is skipped and DNS keeps any earlier resolver,
            // which getDns still returns.
            DNS = new HttpDns(new HiHttpClient(httpDnsStack), config.getGslbCacheDirectory(),
                    config.getDeviceId());
            httpStackConfig.setDns(DNS);
        }

        if(config.getmDynamicAddressDirectory() != null) {
            mDynamicAddress = DynamicAddressImpl.getInstance(config.getmDynamicAddressDirectory().getPath(),
                    config.getmAppVersion(), config.getDeviceId());
              httpStackConfig.setDynamicAddress(mDynamicAddress);
        }

        HttpStackImpl httpStack = new HttpStackImpl(httpStackConfig, httpDnsStack);
        HiHttpClient hiHttpClient = new HiHttpClient(httpStack);
        HTTP_API = new HttpApiImpl(hiHttpClient);
        // Runs only after HTTP_API is assigned.
        hiHttpClient.initDynamicAddress();
    }

    private static HttpStackImpl createDnsStack(HttpConfig config, HttpStackImpl baseStack) {
        HttpStack.HttpStackConfig dnsStackConfig = new HttpStack.HttpStackConfig();
        // 500 ms timeouts, with retry and logging off, make a slow lookup fail fast.
        long dnsTimeOut = 500;
        dnsStackConfig.setConnectTimeOut(dnsTimeOut);
        dnsStackConfig.setReadTimeOut(dnsTimeOut);
        dnsStackConfig.setEnableLog(false);
        dnsStackConfig.setEnableRetry(false);
        return new HttpStackImpl(dnsStackConfig, baseStack);
    }

    public static HttpStack.Dns getDns() {
        synchronized (HttpManager.class) {
            return DNS;
        }
    }
}
