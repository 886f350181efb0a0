package com.zalmevik.hitv.hicloud.service;

import java.util.HashMap;

/**
 * The service that takes the SDK's usage reports.
 */
public interface BaspService {

    void getCommonInfo(HashMap<String, String> params);
}
