/*
 * Turns an XML permission-check reply into a PermissionCheckResult with Android's pull parser. The
 * parser walks events until the closing response tag. It collects errorCode and errordesc into one
 * ErrorInfo, and it reads resultMsg and resultCode only after the opening response tag. The result
 * object is created only when a non-empty field or error info turns up. As a result, an empty
 * string, a reply with none of these fields, or an early parse failure all give null.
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

public class PayPermissionCheckParser {

    /**
     * Returns null for null or empty input; otherwise builds the result field by field as tags
     * arrive and returns whatever was built, even when parsing stops part way.
     */
    public static PermissionCheckResult parse(String strXml) {
        PermissionCheckResult mPermissionCheckResult = null;
        if (TextUtils.isEmpty(strXml)) {
            mPermissionCheckResult = null;
        } else {
            InputStream inStream = null;
            try {
                // The bytes are encoded as UTF-8 to match the encoding passed to setInput below.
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

                // The numeric event codes are the XmlPullParser constants: 1 is END_DOCUMENT, 2 is
                // START_TAG and 3 is END_TAG. The endTag flag also stops the loop right after the
                // closing response tag, so any content after it is never read.
                while (eventType != 1 && !endTag) {
                    String name;
                    switch (eventType) {
                    case 1:
                    default:
                        break;
                    case 2:
                        name = parser.getName();
                        // Tag names are compared ignoring case, so "Response" and "RESPONSE" also
                        // open the block.
                        if (name.equalsIgnoreCase("response")) {
                            startElementFlag = true;
                        } else {
                            String value;
                            // Error tags are read wherever they appear, even before the response
                            // tag. Missing text becomes an empty string, which is still stored,
                            // unlike the result fields below.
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
                                if (name.equalsIgnoreCase("resultMsg")) {
                                    value = parser.nextText().trim();
                                    if (value != null && !value.equals("")) {
                                        if (mPermissionCheckResult == null) {
                                            mPermissionCheckResult = new PermissionCheckResult();
                                        }

                                        mPermissionCheckResult.setResultMsg(value);
                                    }
                                } else if (name.equalsIgnoreCase("resultCode")) {
                                    value = parser.nextText().trim();
                                    if (value != null && !value.equals("")) {
                                        if (mPermissionCheckResult == null) {
                                            mPermissionCheckResult = new PermissionCheckResult();
                                        }

                                        mPermissionCheckResult.setResultCode(value);
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("response")) {
                            // The collected ErrorInfo is attached only here. If the document ends
                            // without a closing response tag, any error codes read earlier are
                            // dropped.
                            if (ei != null) {
                                if (mPermissionCheckResult == null) {
                                    mPermissionCheckResult = new PermissionCheckResult();
                                }

                                mPermissionCheckResult.setErrorInfo(ei);
                            }
                            endTag = true;
                        }
                    }

                    eventType = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in finally, so it is released on both the normal path and
                // the failure path.
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return mPermissionCheckResult;
    }
}
