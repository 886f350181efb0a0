/*
 * A plain data holder: each setter stores its value as given, with no check or conversion. Only
 * mobilePhone can be read back, through its getter. The class extends ReplyInfo, so an instance
 * also carries whatever that type holds.
 */
package com.zalmevik.hitv.hicloud.bean.account;

/**
 * The customer record of the signed-on account.
 */
public class CustomerInfo extends ReplyInfo {

    private String loginName;
    private String deviceName;
    private String name;
    /**
     * Kept as an int code, and this class gives no meaning to its values. The same holds for
     * idType and registerType.
     */
    private int gender;
    private String email;
    private String address;
    private String zipCode;
    private int idType;
    private String idNumber;
    private String phoneNumber;
    private String mobilePhone;
    /**
     * Held as a long, and nothing here converts it to a date.
     */
    private long birth;
    private String picUrl;
    private String picId;
    private String nickName;
    /**
     * Booleans start false and ints start 0 until set, so an unset flag reads the same as a false
     * one.
     */
    private boolean needOrderPassword;
    private boolean emailVerified;
    private boolean mobileVerified;
    private int registerType;
    /**
     * Text, unlike the boolean emailVerified and mobileVerified, and it is stored without parsing.
     */
    private String signatureVerified;

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setIdType(int idType) {
        this.idType = idType;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The only getter. It returns null until setMobilePhone is called.
     */
    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setBirth(long birth) {
        this.birth = birth;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setPicId(String picId) {
        this.picId = picId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setNeedOrderPassword(boolean needOrderPassword) {
        this.needOrderPassword = needOrderPassword;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public void setMobileVerified(boolean mobileVerified) {
        this.mobileVerified = mobileVerified;
    }

    public void setRegisterType(int registerType) {
        this.registerType = registerType;
    }

    public void setSignatureVerified(String signatureVerified) {
        this.signatureVerified = signatureVerified;
    }
}
