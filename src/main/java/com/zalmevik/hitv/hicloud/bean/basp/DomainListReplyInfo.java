/*
 * A reply that carries, besides the shared result code and error, a map from each address type to
 * its list of decoded addresses.
 */
package com.zalmevik.hitv.hicloud.bean.basp;

import com.zalmevik.hitv.hicloud.bean.account.ReplyInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Decoded service addresses by address type.
 */
public class DomainListReplyInfo extends ReplyInfo {

    private HashMap<String, List<String>> domainMap;

    public void setDomainMap(HashMap<String, List<String>> domainMap) {
        this.domainMap = domainMap;
    }
}
