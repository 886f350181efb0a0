/*
 * Turns server reply strings into reply beans. The XML parsers walk start tags in order, create
 * the bean at the response element and attach an ErrorInfo when resultCode is non-zero, so
 * errorCode and errorDesc must follow it. Addresses pass through AddressCodec.decode before they
 * are stored. The JSON parsers return null on a JSON syntax error, but the XML parsers only print
 * a caught exception and return whatever was built up to that point.
 */
package com.zalmevik.hitv.hicloud.parser;

import com.zalmevik.hitv.hicloud.bean.account.ReplyInfo;
import com.zalmevik.hitv.hicloud.bean.basp.AdPicReplyInfo;
import com.zalmevik.hitv.hicloud.bean.basp.DomainListReplyInfo;
import com.zalmevik.hitv.hicloud.bean.basp.DomainReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import com.zalmevik.hitv.hicloud.util.AddressCodec;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The two domain parsers read XML. The other two parsers read JSON.
 */
public class ReplyParser {

    /**
     * Returns null for empty input, or when no response element appears.
     */
    public static DomainReplyInfo parseDomainReply(String xmlString) throws IOException {
        DomainReplyInfo replyInfo = null;
        if (SDKUtil.isEmpty(xmlString)) {
            replyInfo = null;
        } else {
            ErrorInfo error = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xmlString));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = xpp.getName();
                        if (tag.equalsIgnoreCase("response")) {
                            replyInfo = new DomainReplyInfo();
                        } else if (tag.equalsIgnoreCase("resultCode")) {
                            String value = xpp.nextText();
                            if (!SDKUtil.isEmpty(value)) {
                                // Integer.parseInt throws on a non-numeric code. The catch then
                                // ends parsing, and the partly filled reply is returned.
                                replyInfo.setReply(Integer.parseInt(value));
                            }
                            // This runs even when resultCode is empty, so the bean's existing
                            // reply value decides whether an ErrorInfo is attached.
                            if (replyInfo.getReply() != 0) {
                                error = new ErrorInfo();
                                replyInfo.setError(error);
                            }
                        } else if (tag.equalsIgnoreCase("errorCode")) {
                            // With no earlier non-zero resultCode, error is null here. The
                            // resulting exception stops parsing, and the fields read so far are
                            // kept.
                            error.setErrorCode(trimOrEmpty(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("errorDesc")) {
                            error.setErrorName(trimOrEmpty(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("domain")) {
                            String value = trimOrEmpty(xpp.nextText());
                            // Blank or whitespace-only domains are skipped and leave the domain
                            // unset.
                            if (value != null && !value.equals("")) {
                                replyInfo.setDomain(AddressCodec.decode(value));
                            }
                        }
                        break;
                    }
                    eventType = xpp.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return replyInfo;
    }

    /**
     * Builds a map from address type to a list of decoded addresses out of addressInfo groups. For
     * example, an addressInfo with addressType A and two address elements x and y yields {A:
     * [decode(x), decode(y)]}.
     */
    public static DomainListReplyInfo parseDomainListReply(String xmlString) throws IOException {
        DomainListReplyInfo replyInfo = null;
        if (SDKUtil.isEmpty(xmlString)) {
            replyInfo = null;
        } else {
            // addressType is never reset between groups, so an addressInfo without its own
            // addressType reuses the previous one, starting from the empty string.
            String addressType = "";
            ErrorInfo error = null;
            List<String> addressList = null;
            HashMap<String, List<String>> appServiceList = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xmlString));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = xpp.getName();
                        if (tag.equalsIgnoreCase("response")) {
                            replyInfo = new DomainListReplyInfo();
                        } else if (tag.equalsIgnoreCase("resultCode")) {
                            String value = xpp.nextText();
                            if (!SDKUtil.isEmpty(value)) {
                                replyInfo.setReply(Integer.parseInt(value));
                            }
                            if (replyInfo.getReply() != 0) {
                                error = new ErrorInfo();
                                replyInfo.setError(error);
                            }
                        } else if (tag.equalsIgnoreCase("errorCode")) {
                            error.setErrorCode(trimOrEmpty(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("errorDesc")) {
                            error.setErrorName(trimOrEmpty(xpp.nextText()));
                        } else if (tag.equalsIgnoreCase("appServiceList")) {
                            // Starting an appServiceList element drops any map collected from an
                            // earlier appServiceList element.
                            appServiceList = new HashMap<String, List<String>>();
                        } else if (tag.equalsIgnoreCase("addressType")) {
                            addressType = trimOrEmpty(xpp.nextText());
                        } else if (tag.equalsIgnoreCase("addressList")) {
                            // Each addressList element starts a fresh list and discards addresses
                            // that a closing addressInfo has not yet stored.
                            addressList = new ArrayList<String>();
                        } else if (tag.equalsIgnoreCase("address")) {
                            String value = trimOrEmpty(xpp.nextText());
                            if (value != null && !value.equals("")) {
                                // The list is created lazily when an address appears without an
                                // enclosing addressList element.
                                if (addressList == null) {
                                    addressList = new ArrayList<String>();
                                }
                                addressList.add(AddressCodec.decode(value));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endTag = xpp.getName();
                        // Closing addressInfo stores the list under the current type and then
                        // clears it. A repeated type replaces the earlier list, and a group with
                        // no addresses stores nothing.
                        if (endTag.equalsIgnoreCase("addressInfo")) {
                            if (addressList != null) {
                                if (appServiceList == null) {
                                    appServiceList = new HashMap<String, List<String>>();
                                }
                                appServiceList.put(addressType, addressList);
                                addressList = null;
                            }
                        } else if (endTag.equalsIgnoreCase("appServiceList")) {
                            if (appServiceList != null) {
                                // A domain map is kept even if no response element was seen,
                                // because the reply is created here.
                                if (replyInfo == null) {
                                    replyInfo = new DomainListReplyInfo();
                                }
                                replyInfo.setDomainMap(appServiceList);
                            }
                        }
                        break;
                    }
                    eventType = xpp.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return replyInfo;
    }

    /**
     * A JSON reply may be wrapped in a response object, which is unwrapped when present. Otherwise
     * fields are read from the top level.
     */
    public static AdPicReplyInfo parseAdPicReply(String jsonString) throws IOException {
        AdPicReplyInfo info = null;
        try {
            if (SDKUtil.isEmpty(jsonString)) {
                info = null;
            } else {
                info = new AdPicReplyInfo();
                JSONObject replyJson = new JSONObject(jsonString);
                if (replyJson.has("response")) {
                    replyJson = replyJson.optJSONObject("response");
                }
                // optInt yields 0 when resultCode is missing or not numeric.
                info.setReply(replyJson.optInt("resultCode"));
                // The picture URL and cache timestamp are read only when errorCode is empty.
                // Otherwise only the error fields are set, and reply is kept either way.
                if (SDKUtil.isEmpty(replyJson.optString("errorCode"))) {
                    info.setPictureUrl(replyJson.optString("pictureUrl"));
                    info.setCacheTimeStamp(replyJson.optLong("cacheTimeStamp"));
                } else {
                    ErrorInfo error = new ErrorInfo();
                    error.setErrorCode(replyJson.optString("errorCode"));
                    error.setErrorName(replyJson.optString("errorDesc"));
                    info.setError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed JSON string discards the partly built bean and returns null.
            info = null;
        }
        return info;
    }

    /**
     * Follows the same rules as parseAdPicReply, but reads fields only from the top level, with no
     * response unwrapping.
     */
    public static ReplyInfo parseReply(String jsonString) throws IOException {
        ReplyInfo info = null;
        try {
            if (SDKUtil.isEmpty(jsonString)) {
                info = null;
            } else {
                // reply is always set, and ErrorInfo is added only when errorCode is non-empty.
                info = new ReplyInfo();
                JSONObject replyJson = new JSONObject(jsonString);
                // A missing or non-numeric resultCode becomes 0.
                info.setReply(replyJson.optInt("resultCode"));
                if (!SDKUtil.isEmpty(replyJson.optString("errorCode"))) {
                    ErrorInfo error = new ErrorInfo();
                    error.setErrorCode(replyJson.optString("errorCode"));
                    error.setErrorName(replyJson.optString("errorDesc"));
                    info.setError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }

    /**
     * Turns null into "" and otherwise trims surrounding whitespace, so " a.b " becomes "a.b".
     */
    private static String trimOrEmpty(String input) {
        return input == null ? "" : input.trim();
    }

}
