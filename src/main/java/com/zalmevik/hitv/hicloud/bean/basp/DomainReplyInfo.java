/*
 * A reply that carries, besides the shared result code and error, one decoded domain string.
 */
package com.zalmevik.hitv.hicloud.bean.basp;

import com.zalmevik.hitv.hicloud.bean.account.ReplyInfo;

/**
 * One decoded service domain.
 */
public class DomainReplyInfo extends ReplyInfo {

    private String domain;

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
