/*
 * Resolves host names for the stack through InetAddress.getAllByName and logs each result. A null
 * name is turned into UnknownHostException.
 */
package com.ju.lib.datacommunication.network.http.dns;

import com.ju.lib.datacommunication.network.http.core.HiHttpClient;
import com.ju.lib.datacommunication.network.http.core.HttpStack;
import com.ju.lib.datacommunication.network.http.utils.HttpLog;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

/**
 * HTTPDNS入口。没有HTTPDNS服务可用，解析交给系统DNS；client、缓存目录和deviceId留给HTTPDNS服务使用
 */
public class HttpDns implements HttpStack.Dns {
    private static final String TAG = HiHttpClient.HTTP_COMMON_TAG + "DNS";
    private final HiHttpClient mClient;
    private final File mCacheDirectory;
    private final String mDeviceId;

    public HttpDns(HiHttpClient client, File cacheDirectory, String deviceId) {
        mClient = client;
        mCacheDirectory = cacheDirectory;
        mDeviceId = deviceId;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // A null name is reported as UnknownHostException, the checked failure lookup declares, so
        // callers handle it like any other unresolved host.
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        // getAllByName throws UnknownHostException itself when the name does not resolve, and that
        // exception passes straight to the caller.
        List<InetAddress> result = Arrays.asList(InetAddress.getAllByName(hostname));
        HttpLog.d(TAG, "lookup ", hostname, " = ", result);
        return result;
    }
}
