/*
 * Holds one account's sign-on as the account app reports it: token, login name, customer id and
 * subscriber id. The constructor sets all four, and nothing in the class changes them afterwards.
 */
package com.zalmevik.hitv.hicloud.bean.account;

/**
 * The account signed on at the account app.
 */
public class SignonInfo {

    private String token;
    private String loginName;
    private long customerId;
    private long subscriberId;

    public SignonInfo(String token, String loginName, long customerId, long subscriberId) {
        this.token = token;
        this.loginName = loginName;
        this.customerId = customerId;
        this.subscriberId = subscriberId;
    }

    public String getToken() {
        return token;
    }

    public String getLoginName() {
        return loginName;
    }

    public long getCustomerId() {
        return customerId;
    }

    public long getSubscriberId() {
        return subscriberId;
    }
}
