/*
 * Reads a customer profile from an XML reply with a pull parser, walking start tags in document
 * order and copying the text of each recognised element into a CustomerInfo. Tag names match
 * case-insensitively. The response element creates the result object, and a non-zero resultcode
 * attaches an ErrorInfo that later errorcode and errordesc elements fill, so the elements have to
 * appear in that order. Any exception during parsing discards everything and yields null, and
 * empty input also yields null.
 */
package com.zalmevik.hitv.hicloud.parser;

import android.text.TextUtils;

import com.zalmevik.hitv.hicloud.bean.account.CustomerInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CustomerInfoParser extends ParseUtil {

    /**
     * Returns null for null or empty input without touching the parser.
     */
    public static CustomerInfo parseCustomerInfo(String input) throws IOException {
        CustomerInfo customerInfo = null;
        if (!TextUtils.isEmpty(input)) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(input));
                int eventType = xpp.getEventType();
                ErrorInfo error = null;
                String value;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Only START_TAG events are handled. Text, end tags and other events just
                    // advance the parser.
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = xpp.getName();
                        if (tag.equalsIgnoreCase("response")) {
                            // A second response element would replace the object built so far.
                            customerInfo = new CustomerInfo();
                        } else if (tag.equalsIgnoreCase("resultcode")) {
                            // nextText reads the element's text and moves to its end tag, so the
                            // following next() continues after it.
                            value = xpp.nextText();
                            if (!SDKUtil.isEmpty(value)) {
                                // A non-numeric code becomes Integer.MIN_VALUE through parseInt,
                                // which is non-zero and so still produces an ErrorInfo. An empty
                                // code leaves reply unset and adds no ErrorInfo.
                                customerInfo.setReply(parseInt(value));
                                if (customerInfo.getReply() != 0) {
                                    error = new ErrorInfo();
                                    customerInfo.setError(error);
                                }
                            }
                        } else if (tag.equalsIgnoreCase("errorcode")) {
                            // error is only set by an earlier non-zero resultcode. Without one,
                            // this throws a NullPointerException, and the catch turns it into a
                            // null result.
                            error.setErrorCode(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("errordesc")) {
                            error.setErrorName(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("loginname")) {
                            // Field tags that come before the response element hit a null
                            // customerInfo and likewise end in a null result.
                            customerInfo.setLoginName(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("devicename")) {
                            customerInfo.setDeviceName(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("name")) {
                            customerInfo.setName(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("sex")) {
                            value = xpp.nextText();
                            if (!SDKUtil.isEmpty(value)) {
                                // An empty sex value is skipped, but a non-numeric one is stored
                                // as Integer.MIN_VALUE.
                                customerInfo.setGender(parseInt(value));
                            }
                        } else if (tag.equalsIgnoreCase("email")) {
                            customerInfo.setEmail(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("address")) {
                            customerInfo.setAddress(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("zipcode")) {
                            customerInfo.setZipCode(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("idtype")) {
                            value = xpp.nextText();
                            if (!SDKUtil.isEmpty(value)) {
                                customerInfo.setIdType(parseInt(value));
                            }
                        } else if (tag.equalsIgnoreCase("idnumber")) {
                            customerInfo.setIdNumber(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("phone")) {
                            customerInfo.setPhoneNumber(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("mobilephone")) {
                            customerInfo.setMobilePhone(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("birthday")) {
                            value = xpp.nextText();
                            if (!SDKUtil.isEmpty(value)) {
                                // Birthday goes through parseLong, so a non-numeric value is
                                // stored as Long.MIN_VALUE.
                                customerInfo.setBirth(parseLong(value));
                            }
                        } else if (tag.equalsIgnoreCase("customerpicurl")) {
                            customerInfo.setPicUrl(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("customerpicid")) {
                            customerInfo.setPicId(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("nickname")) {
                            customerInfo.setNickName(trim(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("isusesubpin")) {
                            // An order password is needed only when the text parses to exactly 0.
                            // "1", or non-numeric text that becomes MIN_VALUE, gives false.
                            customerInfo.setNeedOrderPassword(parseInt(xpp.nextText()) == 0);
                        } else if (tag.equalsIgnoreCase("emailChecked")) {
                            // Both verification flags are true only for the text "1", and any
                            // other value, including empty, gives false.
                            customerInfo.setEmailVerified("1".equalsIgnoreCase(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("mobilePhoneChecked")) {
                            customerInfo.setMobileVerified("1".equals(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("registType")) {
                            // There is no empty check here, so empty or non-numeric text stores
                            // Integer.MIN_VALUE.
                            customerInfo.setRegisterType(parseInt(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("signatureServer")) {
                            customerInfo.setSignatureVerified(trim(xpp.nextText()));
                        }
                        break;
                    }
                    eventType = xpp.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // a partially parsed result is discarded
                customerInfo = null;
            }
        }
        return customerInfo;
    }
}
