/*
 * Reads the JSON poll-policy reply into a PollPolicyReply. It copies resultCode from the response
 * object. If the code is not "0", it fills an ErrorInfo from errorCode and errordesc. If the code
 * is "0", it takes the polling delay, interval and maximum count, with defaults, plus
 * signatureServer. Empty input, a missing response object or malformed JSON give null.
 */
package com.zalmevik.hitvganme.sdk.net;

import android.text.TextUtils;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PollPolicyResultParser {
    
    public static PollPolicyReply parse(String strJson) {

        PollPolicyReply mPollPolicyReply = null;
        if (TextUtils.isEmpty(strJson)) {
            mPollPolicyReply = null;
        } else {
            JSONObject jsonobject;
            try {
                jsonobject = new JSONObject(strJson);
                if (jsonobject != null) {
                    // getJSONObject throws when response is absent, and the catch below turns that
                    // into a null return.
                    JSONObject jsonobjectResponse = jsonobject
                            .getJSONObject("response");
                    if (jsonobjectResponse != null) {
                        mPollPolicyReply = new PollPolicyReply();
                        mPollPolicyReply.setResultCode(jsonobjectResponse
                                .optString("resultCode"));

                        // Any code other than exactly "0", including a missing one that optString
                        // returns as "", is treated as an error. In that case the timing fields
                        // are left unset.
                        if (!"0".equals(mPollPolicyReply.getResultCode())) {
                            ErrorInfo ei = new ErrorInfo();
                            ei.setErrorCode(jsonobjectResponse
                                    .optString("errorCode"));
                            ei.setErrorName(jsonobjectResponse
                                    .optString("errordesc"));
                            mPollPolicyReply.setErrorInfo(ei);
                        } else {
                            // A missing or non-numeric field falls back to its default: delay 5,
                            // interval 3 and maxTimes 50.
                            mPollPolicyReply.setDelay(jsonobjectResponse
                                    .optInt("delay", 5));
                            mPollPolicyReply.setInterval(jsonobjectResponse
                                    .optInt("interval", 3));
                            mPollPolicyReply.setMaxTimes(jsonobjectResponse
                                    .optInt("maxTimes", 50));
                            // signatureServer comes from the top-level object rather than from
                            // response.
                            mPollPolicyReply.setSignatureServer(jsonobject
                                    .optString("signatureServer"));
                        }
                    }
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }

        return mPollPolicyReply;
    }

}
