/*
 * Turns the XML reply of a pre-create order call into a PrecreateFromSystemResult with Android's
 * pull parser. Error tags are gathered into one ErrorInfo wherever they occur, and payInfoId,
 * resultCode, tradeStatus and qr_code are read only inside the response element. The result is
 * created lazily on the first non-empty field, and pending error info is attached when the
 * response element closes. Empty input, a reply without these fields, or an early failure give
 * null.
 */
package com.zalmevik.hitvganme.sdk.net;

import android.text.TextUtils;
import android.util.Xml;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;

public class PrecreateFromSystemResultParser {

    /**
     * Returns null for null or empty input; otherwise returns whatever the walk below has built,
     * which may be partial if parsing fails midway.
     */
    public static PrecreateFromSystemResult parse(String strXml) {
        PrecreateFromSystemResult mPrecreateFromSystemResult = null;
        if (TextUtils.isEmpty(strXml)) {
            mPrecreateFromSystemResult = null;
        } else {
            InputStream inStream = null;
            try {
                // The bytes are encoded as UTF-8 to match the encoding given to setInput.
                inStream = new ByteArrayInputStream(strXml.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                ErrorInfo ei = null;
                boolean startElementFlag = false;
                boolean endTag = false;
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inStream, "UTF-8");
                int eventType = parser.getEventType();

                // The loop also ends at the closing response tag and ignores anything after it.
                while (eventType != XmlPullParser.END_DOCUMENT && !endTag) {
                    String name;
                    switch (eventType) {
                    case XmlPullParser.END_DOCUMENT:
                    default:
                        break;
                    // Tag names are compared ignoring case, so "QR_CODE" matches "qr_code" too.
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("response")) {
                            startElementFlag = true;
                        } else {
                            String value;
                            // errorCode and errordesc are accepted even before the response tag is
                            // seen. Missing text is stored as an empty string rather than skipped.
                            if (name.equalsIgnoreCase("errorCode")) {
                                value = parser.nextText();
                                if (value != null) {
                                    value = value.trim();
                                } else {
                                    value = "";
                                }

                                if (ei == null) {
                                    ei = new ErrorInfo();
                                }

                                ei.setErrorCode(value);
                            } else if (name.equalsIgnoreCase("errordesc")) {
                                value = parser.nextText();
                                if (value != null) {
                                    value = value.trim();
                                } else {
                                    value = "";
                                }

                                if (ei == null) {
                                    ei = new ErrorInfo();
                                }

                                ei.setErrorName(value);
                            } else if (startElementFlag) {
                                if (name.equalsIgnoreCase("payInfoId")) {
                                    value = parser.nextText().trim();
                                    // Values that are blank after trimming are skipped and never
                                    // create the result object. For example, a reply whose only
                                    // field is an empty qr_code still gives null.
                                    if (value != null && !value.equals("")) {
                                        if (mPrecreateFromSystemResult == null) {
                                            mPrecreateFromSystemResult = new PrecreateFromSystemResult();
                                        }

                                        mPrecreateFromSystemResult.setPayInfoId(value);
                                    }
                                } else if (name.equalsIgnoreCase("resultCode")) {
                                    value = parser.nextText().trim();
                                    if (value != null && !value.equals("")) {
                                        if (mPrecreateFromSystemResult == null) {
                                            mPrecreateFromSystemResult = new PrecreateFromSystemResult();
                                        }

                                        mPrecreateFromSystemResult.setResultCode(value);
                                    }
                                } else if (name.equalsIgnoreCase("tradeStatus")) {
                                    value = parser.nextText().trim();
                                    if (value != null && !value.equals("")) {
                                        if (mPrecreateFromSystemResult == null) {
                                            mPrecreateFromSystemResult = new PrecreateFromSystemResult();
                                        }

                                        mPrecreateFromSystemResult.setTradeStatus(value);
                                    }
                                } else if (name.equalsIgnoreCase("qr_code")) {
                                    value = parser.nextText().trim();
                                    if (value != null && !value.equals("")) {
                                        if (mPrecreateFromSystemResult == null) {
                                            mPrecreateFromSystemResult = new PrecreateFromSystemResult();
                                        }

                                        mPrecreateFromSystemResult.setQrcode(value);
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        // Error info is attached only at the closing response tag. Errors read
                        // from a document that ends without this tag are not returned.
                        if (name.equalsIgnoreCase("response")) {
                            if (ei != null) {
                                if (mPrecreateFromSystemResult == null) {
                                    mPrecreateFromSystemResult = new PrecreateFromSystemResult();
                                }

                                mPrecreateFromSystemResult.setErrorInfo(ei);
                            }
                            // Setting endTag ends the loop after this event without calling next
                            // again.
                            endTag = true;
                        }
                    }

                    eventType = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The input stream is closed in finally, so it is released whether parsing
                // succeeds or fails.
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return mPrecreateFromSystemResult;
    }
}
