/*
 * Reads a JSON order-poll reply into PollOrderQueryResult. The parser takes the response object
 * and copies its resultCode. If the code is not "0", it fills an ErrorInfo from errorCode and
 * errordesc. If the code is "0", it sets the order status from payStatus and copies
 * signatureServer. Empty input, a missing response object or malformed JSON give null.
 */
package com.zalmevik.hitvganme.sdk.net;

import android.text.TextUtils;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PollOrderQueryResultParser {
    
    public static PollOrderQueryResult parse(String strJson) {

        PollOrderQueryResult mPollOrderQueryResult = null;
        if (TextUtils.isEmpty(strJson)) {
            mPollOrderQueryResult = null;
        } else {
            JSONObject jsonobject;
            try {
                jsonobject = new JSONObject(strJson);
                if (jsonobject != null) {
                    // getJSONObject throws when response is missing or not an object. The catch
                    // below then returns null, so the null check after it never takes the false
                    // branch.
                    JSONObject jsonobjectResponse = jsonobject
                            .getJSONObject("response");
                    if (jsonobjectResponse != null) {
                        mPollOrderQueryResult = new PollOrderQueryResult();
                        mPollOrderQueryResult.setResultCode(jsonobjectResponse
                                .optString("resultCode"));

                        // Only the exact string "0" counts as success. A missing resultCode comes
                        // back from optString as "", which takes the error branch.
                        if (!"0".equals(mPollOrderQueryResult.getResultCode())) {
                            ErrorInfo ei = new ErrorInfo();
                            ei.setErrorCode(jsonobjectResponse
                                    .optString("errorCode"));
                            ei.setErrorName(jsonobjectResponse
                                    .optString("errordesc"));
                            mPollOrderQueryResult.setErrorInfo(ei);
                        } else {
                            // A payStatus of true maps to order status "0"; false, missing or
                            // non-boolean maps to "1". signatureServer is read from the top-level
                            // object, not from response.
                            boolean isPay = jsonobjectResponse.optBoolean("payStatus");
                            if (isPay) {
                                mPollOrderQueryResult.setOrderStatus("0");
                            } else {
                                mPollOrderQueryResult.setOrderStatus("1");
                            }
                            mPollOrderQueryResult.setSignatureServer(jsonobject.optString("signatureServer"));
                        }
                    }
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }

        return mPollOrderQueryResult;
    }

}
