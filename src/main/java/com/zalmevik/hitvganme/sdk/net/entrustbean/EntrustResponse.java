package com.zalmevik.hitvganme.sdk.net.entrustbean;

/**
 * The entrust query's JSON reply, read by Gson.
 */
public class EntrustResponse {

    public UserEntrustsBean response;
}
