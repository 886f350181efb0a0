package com.ju.lib.datacommunication.network.http;

import android.text.TextUtils;

import com.ju.lib.datacommunication.network.http.core.HttpStack;
import com.ju.lib.datacommunication.network.http.utils.HttpLog;

import java.io.File;

/**
 * 配置Http接口，如超时、缓存大小，cache路径
 *
 */
public class HttpConfig {
    /**
     * Defaults below apply when no setter is called; both timeouts start at 5000, and a cache size
     * of 0 keeps caching off.
     */
    private static final String TAG = "HTTP.CONFIG";
    private long mReadTimeOut = 5000;
    private long mConnectTimeOut = 5000; // 5s
    private long mCacheSize = 0L;
    private boolean mHttpDnsFlag = false;
    private String mDeviceId = "";
    private File mCacheDirectory;
    private File mGslbCacheDirectory;
    private HttpStack.BackoffRetry mBackoffRetry;
    private boolean mEnableLog = true;

    private String mAppVersion = "";
    private File mDynamicAddressDirectory;

    /**
     * Construct HttpConfig instance
     */
    HttpConfig() {
    }

    /**
     * Construct HttpConfig instance
     */
    HttpConfig(HttpConfig httpConfig) {
        mReadTimeOut = httpConfig.mReadTimeOut;
        mConnectTimeOut = httpConfig.mConnectTimeOut;
        mCacheSize = httpConfig.mCacheSize;
        mCacheDirectory = httpConfig.mCacheDirectory;
        mHttpDnsFlag = httpConfig.mHttpDnsFlag;
        mDeviceId = httpConfig.mDeviceId;
        mGslbCacheDirectory = httpConfig.mGslbCacheDirectory;
        mBackoffRetry = httpConfig.mBackoffRetry;
        mEnableLog = httpConfig.mEnableLog;
        mAppVersion = httpConfig.mAppVersion;
        mDynamicAddressDirectory = httpConfig.mDynamicAddressDirectory;
    }

    /**
     * 返回httpClient是否开启日志，默认开启
     *
     * @return 日志是否打印
     */
    public boolean isEnableLog() {
        return mEnableLog;
    }

    /**
     * 设置是否开启日志
     *
     * @param enableLog 是否开启日志
     * @return http config
     */
    public HttpConfig setEnableLog(boolean enableLog) {
        mEnableLog = enableLog;
        return this;
    }

    /**
     * 返回读取超时时间
     *
     * @return read time out
     */
    public long getReadTimeOut() {
        return mReadTimeOut;
    }

    /**
     * 设置读取的超时时间
     *
     * @param readTimeOut timeout
     * @return http config
     */
    public HttpConfig setReadTimeOut(long readTimeOut) {
        mReadTimeOut = readTimeOut;
        return this;
    }

    /**
     * 返回缓存大小
     *
     * @return cache size
     */
    public long getCacheSize() {
        return mCacheSize;
    }

    /**
     * 返回缓存的文件路径
     *
     * @return cache directory
     */
    public File getCacheDirectory() {
        return mCacheDirectory;
    }

    /**
     * 设置缓存的路径和大小
     *
     * @param directory  缓存路径
     * @param cacheSize 缓存size，小于等于0表示关闭缓存
     * @return http config
     */
    public HttpConfig setCache(File directory, long cacheSize) {
        // A size of 0 or less turns caching off. The directory is then ignored and cleared, and no
        // check is made on it.
        if (cacheSize > 0) {
            if (directory == null) {
                throw new IllegalArgumentException("Directory is null! ");
            }
            if (directory.exists()) {
                if (directory.isDirectory() == false) {
                    throw new IllegalArgumentException("Directory is not a folder! ");
                }
            } else {
                // mkdirs also creates missing parent folders; it returns false when creation
                // fails.
                if (directory.mkdirs() == false) {
                    throw new IllegalArgumentException("Directory can not create! ");
                }
            }
            mCacheDirectory = directory;
        } else {
            mCacheDirectory = null;
        }
        // A size of 0 or less is stored as given; HttpManager only checks whether it is above 0.
        mCacheSize = cacheSize;
        return this;
    }

    /**
     * 返回连接超时时间
     *
     * @return connect time out
     */
    public long getConnectTimeOut() {
        return mConnectTimeOut;
    }

    /**
     * 设置连接超时时间
     *
     * @param connectTimeOut time out
     * @return Http Config
     */
    public HttpConfig setConnectTimeOut(long connectTimeOut) {
        mConnectTimeOut = connectTimeOut;
        return this;
    }

    /**
     * 返回是否开启HTTPDNS服务
     *
     * @return http dns flag
     */
    public boolean isHttpDnsFlag() {
        return mHttpDnsFlag;
    }

    /**
     * 返回device id
     *
     * @return device id
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * 返回DNS保存在本地的缓存文件路径
     *
     * @return Gslb DNS cache directory
     */
    public File getGslbCacheDirectory() {
        return mGslbCacheDirectory;
    }

    /**
     * 设置是否开启HTTPDNS服务, 这里如果设置为true, 需要传一个合法的deviceId，不能为null或者空
     *
     * <pre>
     * 1. httpdnsFlag为true时，deviceId不能为空;
     *
     * 2. gslbCacheDirectory为存储在本地的DNS缓存目录, 开启时如果不存在会尝试创建
     * </pre>
     *
     * @param httpdnsFlag        true表示启动
     * @param deviceId           每个设备固定且唯一的id
     * @param gslbCacheDirectory the cache directory of gslb dns
     * @return http config
     */
    public HttpConfig setHttpDns(boolean httpdnsFlag, String deviceId, File gslbCacheDirectory) {
        if (httpdnsFlag) {
            // Validated before any field is set, so a failed call changes nothing.
            if (TextUtils.isEmpty(deviceId)) {
                throw new IllegalArgumentException("Http dns need a real devicdId! ");
            }
            HttpLog.d(TAG, "deviceId = " + deviceId);
            mDeviceId = deviceId;
            if (gslbCacheDirectory != null) {
                // The result of mkdirs is ignored, so a folder that cannot be created does not
                // stop the call.
                gslbCacheDirectory.mkdirs();
            }
        } else {
            // Turning HTTPDNS off clears the id. The gslb directory below is still stored.
            mDeviceId = "";
        }
        mGslbCacheDirectory = gslbCacheDirectory;
        mHttpDnsFlag = httpdnsFlag;
        return this;
    }

    /**
     * No checks are made here. A null directory turns dynamic addressing off in HttpManager.setup.
     */
    public HttpConfig setDynamicAddress(String appVersion, File derctory) {
        mAppVersion = appVersion;
        mDynamicAddressDirectory = derctory;
        return this;
    }

    public File getmDynamicAddressDirectory() {
        return mDynamicAddressDirectory;
    }

    public String getmAppVersion() {
        return mAppVersion;
    }

    /**
     * set backoff retry
     *
     * @param backoffRetry the backoff retry setting
     * @return http config
     */
    public HttpConfig setBackoffRetry(HttpStack.BackoffRetry backoffRetry) {
        mBackoffRetry = backoffRetry;
        return this;
    }

    /**
     * 返回BackoffRetry
     *
     * @return backoff retry
     */
    public HttpStack.BackoffRetry getBackoffRetry() {
        return mBackoffRetry;
    }
}
