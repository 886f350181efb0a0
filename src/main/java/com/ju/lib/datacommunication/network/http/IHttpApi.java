package com.ju.lib.datacommunication.network.http;

import com.ju.lib.datacommunication.network.http.builder.GetBuilder;
import com.ju.lib.datacommunication.network.http.builder.PostFormBuilder;
import com.ju.lib.datacommunication.network.http.builder.PostStringBuilder;
import com.ju.lib.datacommunication.network.http.core.HiHttpClient;

/**
 * Http接口，由{@link HttpManager#getHttpApi()}得到
 */
public interface IHttpApi {
    /**
     * @return a new GET request builder
     */
    GetBuilder get();

    /**
     * @return a new form POST request builder
     */
    PostFormBuilder postForm();

    /**
     * @return a new string POST request builder
     */
    PostStringBuilder postString();

    HiHttpClient getHttpClient();
}
