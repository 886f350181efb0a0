/*
 * Sends the payment gateway's HTTP calls (permission check, entrust query, status set and query,
 * poll policy, short-link generation) and turns each reply into a result object. Most calls build
 * their endpoint with assembleUrl and pass the caller's map through setSystemParameters. That
 * method merges the common, version, timestamp and sourceType fields and then signs the sorted
 * key=value string. The reply body is handed to a parser class or to Gson. HTTP failures are
 * logged and end as a null or empty result instead of being thrown. The single instance holds no
 * state between calls.
 */
package com.zalmevik.hitvganme.sdk.net;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zalmevik.hitvgame.sdk.global.Global;
import com.zalmevik.hitvgame.sdk.service.PayLog;
import com.zalmevik.hitvgame.sdk.service.PayStatusBean;
import com.zalmevik.hitvgame.sdk.service.PayStatusResponse;
import com.zalmevik.hitvgame.sdk.util.MD5Signature;
import com.zalmevik.hitvgame.sdk.util.ParamUtil;
import com.zalmevik.hitvganme.sdk.net.entrustbean.EntrustResponse;
import com.ju.lib.datacommunication.network.http.HttpManager;
import com.ju.lib.datacommunication.network.http.builder.GetBuilder;
import com.ju.lib.datacommunication.network.http.core.HiResponse;
import com.ju.lib.datacommunication.network.http.core.HttpException;
import com.ju.lib.datacommunication.network.http.core.signature.HiCloudKey;
import com.ju.lib.datacommunication.network.http.core.signature.JsonSignature;
import com.ju.lib.datacommunication.network.http.core.signature.XmlSignature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDao {
    /**
     * Lazily created shared instance, set only inside getInstance.
     */
    private static PaymentDao instance;

    private PaymentDao() {
    }

    /**
     * Returns the shared instance and creates it on the first call. The second null check inside
     * the class lock stops a thread that waited on the lock from building another instance.
     */
    public static PaymentDao getInstance() {
        if (instance == null) {
            synchronized (PaymentDao.class) {
                if (instance == null) {
                    instance = new PaymentDao();
                }
            }
        }
        return instance;
    }

    /**
     * 支付权限校验
     */
    public PermissionCheckResult checkPayPermission(
            HashMap<String, String> inParams) {

        // A null map is swapped for an empty one because setSystemParameters adds to the map it is
        // given.
        if (inParams == null) {
            inParams = new HashMap<String, String>();
        }

        // 拼接url
        String url = assembleUrl("pay/pay_permission_check");

        // 调用底层http方法
        String strXml = "";
        try {
            // The XML signature option matches the XML body that this endpoint returns and
            // PayPermissionCheckParser reads.
            GetBuilder builder = ((GetBuilder) HttpManager.getHttpApi().get().url(url))
                    .addQueryParams(setSystemParameters(inParams))
                    .signature(new XmlSignature());
            HiResponse response = builder.execute();
            PayLog.i("PAY_SDK", "checkPayPermission: GetBuilder execute");
            // A non-success status or an HttpException leaves strXml empty, and the parser then
            // returns null for it.
            if (response.isSuccessful()) {
                PayLog.i("PAY_SDK", "checkPayPermission: response Successful");
                strXml = response.getBody().string();
                PayLog.i("PAY_SDK", "checkPayPermission: response String=:"
                        + strXml);
            }

        } catch (HttpException e) {
            e.printStackTrace();
        }

        PayLog.i("PAY_SDK", "checkPayPermission xml===" + strXml);
        PermissionCheckResult permissionCheckResult = PayPermissionCheckParser
                .parse(strXml);
        return permissionCheckResult;
    }

    /**
     * 查询关联支付信息
     */
    public EntrustResponse queryEntrustPay(HashMap<String, String> inParams) {
        // The caller's map is copied so the added fields do not change it. This call sets its own
        // sourceType, format, version and seconds timestamp instead of using setSystemParameters,
        // and it signs the map with encyptMapMD5 into the X-Sign-For header.
        HashMap<String, String> in = new HashMap<String, String>();
        in.putAll(inParams);
        in.put("sourceType", "1");
        in.put("format", "1");
        in.put("version", "SmartTV4.0: 1.0");
        in.put("timeStamp", (System.currentTimeMillis() / 1000) + "");

        try {
            String url = "https://payment-gateway.example/entrustpay/query_entrustpay_info";
            String signValue = HiCloudKey.encyptMapMD5(in);

            GetBuilder builder = HttpManager.getHttpApi().get().url(url);
            builder.addQueryParams(in).header("X-Sign-For", signValue);
            // The accessToken entry is sent as the H-T header as well as a query parameter.
            builder.header("H-T", in.get("accessToken"));
            HiResponse response = builder.execute();
            // The body is read and logged before the status check, but only a successful reply is
            // mapped by Gson. Any other status gives null.
            String content = response.getBody().string();
            PayLog.i("PAY_SDK", "queryEntrustPay: " + content);
            if (response.isSuccessful()) {
                return new Gson().fromJson(content, EntrustResponse.class);
            }
        } catch (HttpException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 设置支付结果
     */
    public PayStatusBean restPayStatus(HashMap<String, String> inParams) {
        // 拼接url
        String url = assembleUrl("payorder/query/setPayStatus");
        PayStatusBean outParams = null;
        try {
            // The X-Sign-For value is computed from the caller's fields before setSystemParameters
            // adds the common fields and the sign entry.
            String signValue = HiCloudKey.encyptMapMD5(inParams);
            HiResponse response = HttpManager.getHttpApi().postForm()
                    .contentType("application/x-www-form-urlencoded")
                    .params(setSystemParameters(inParams))
                    .header("X-Sign-For", signValue).url(url)
                    .signature(JsonSignature.createJsonSignature())
                    .execute();

            if (response.isSuccessful()) {
                PayLog.i("PAY_SDK", "restPayStatus: response Successful");
                String strJson = response.getBody().string();
                PayLog.i("PAY_SDK", "restPayStatus: response String=:" + strJson);
                PayStatusResponse payResponse = new Gson().fromJson(strJson,
                        PayStatusResponse.class);
                // Only the inner response object of the JSON reply is returned. The broad catch
                // turns any failure, including bad JSON, into null.
                if (payResponse != null) {
                    outParams = payResponse.response;
                    PayLog.i("PAY_SDK",
                            "restPayStatus xml == " + outParams.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outParams;
    }

    /**
     * Differs from tradeStatusQuery only in the endpoint path. Both share doTradeStatusQuery.
     */
    public PayStatusBean autoTradeStatusQuery(HashMap<String, String> inParams) {
        // 拼接url
        String url = assembleUrl("payorder/query/queryEntrustPaid");
        return doTradeStatusQuery(inParams, url);
    }

    /**
     * 查询支付结果
     */
    public PayStatusBean tradeStatusQuery(HashMap<String, String> inParams) {
        // 拼接url
        String url = assembleUrl("payorder/query/queryPayStatus");
        return doTradeStatusQuery(inParams, url);

    }

    /**
     * Sends a signed GET and maps a successful body to PayStatusResponse with Gson, returning its
     * response field. The result is null on a non-success status, on an HttpException, or when
     * Gson yields null, as it does for an empty body. Only HttpException is caught here, so a JSON
     * syntax error reaches the caller.
     */
    private PayStatusBean doTradeStatusQuery(HashMap<String, String> inParams,
            String url) {

        PayStatusBean outParams = null;
        try {
            GetBuilder builder = ((GetBuilder) HttpManager.getHttpApi().get().url(url))
                    .addQueryParams(setSystemParameters(inParams))
                    .signature(JsonSignature.createJsonSignature());
            HiResponse response = builder.execute();
            if (response.isSuccessful()) {
                PayLog.i("PAY_SDK", "tradeStatusQuery: response Successful");
                String strJson = response.getBody().string();
                PayLog.i("PAY_SDK", "tradeStatusQuery: response String=:"
                        + strJson);
                PayStatusResponse payResponse = new Gson().fromJson(strJson,
                        PayStatusResponse.class);
                if (payResponse != null) {
                    outParams = payResponse.response;
                    PayLog.i("PAY_SDK",
                            "tradeStatusQuery xml == " + outParams);
                }
            }
        } catch (HttpException e) {
            PayLog.i("PAY_SDK", "tradeStatusQuery: response Exception :"+e.toString());
            e.printStackTrace();
        }
        return outParams;
    }

    /**
     * 轮询信息
     */
    public PollPolicyReply pollPolicyQuery(HashMap<String, String> inParams) {

        // 拼接url
        String url = assembleUrl("payorder/query/getPollPolicy");

        // 调用底层http方法
        String strJson = "";
        try {
            GetBuilder builder = HttpManager.getHttpApi().get().url(url)
                    .addQueryParams(setSystemParameters(inParams))
                    .signature(JsonSignature.createJsonSignature());

            HiResponse response = builder.execute();
            PayLog.i("PAY_SDK", "httpGetStringFromNewOkHttp: GetBuilder execute");
            if (response.isSuccessful()) {
                PayLog.i("PAY_SDK",
                        "httpGetStringFromNewOkHttp: response Successful");
                strJson = response.getBody().string();
                PayLog.i("PAY_SDK",
                        "httpGetStringFromNewOkHttp: response String=:"
                                + strJson);
            }

        } catch (HttpException e) {
            e.printStackTrace();
        }

        PayLog.i("PAY_SDK", "xml == " + strJson);
        // On failure strJson stays empty, and PollPolicyResultParser returns null for it.
        return PollPolicyResultParser.parse(strJson);
    }

    /**
     * 获取短链接
     */
    public String getShortUrl(String str) {
        // 拼接url
        String PORTAL_QRCONVERT_URL = "https://qrcode-service.example";
        String QR_CODE_URL = "/qrConvert/genShortUrl";
        String url = PORTAL_QRCONVERT_URL + QR_CODE_URL;

        // The result is the data field of the JSON reply. It stays null when the body is missing,
        // the status is not successful, the body is not JSON, or an HttpException occurs.
        // optString gives an empty string when data is absent.
        String shortUrl = null;
        try {
            // 调用底层http方法
            HiResponse response = HttpManager.getHttpApi().postString()
                    .contentType("application/json").content(str).url(url)
                    .signature(JsonSignature.createJsonSignature()).execute();

            if (response != null && response.getBody() != null) {
                String content = response.getBody().string();
                PayLog.d("PAY_SDK", "getShortUrl :" + content);
                if (response.isSuccessful()) {
                    JSONObject jsonob = null;
                    try {
                        jsonob = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonob != null) {
                        shortUrl = jsonob.optString("data");

                    }

                }

            }
        } catch (HttpException e) {
            PayLog.i("PAY_SDK", e.toString());
            e.printStackTrace();
        }
        return shortUrl;
    }

    /**
     * Builds https, the gateway host, a slash, the function path and a trailing question mark; for
     * example "pay/pay_permission_check" ends in "/pay/pay_permission_check?". Query parameters
     * are added later by the request builder. A null or empty function gives an empty string.
     */
    public String assembleUrl(String function) {
        String url = "";

        if (TextUtils.isEmpty(function)) {
            // 非法的请求功能
            return url;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("https://").append("payment-gateway.example");
        sb.append("/").append(function).append("?");
        url = sb.toString();
        return url;
    }

    // 按键排序拼接待签名字符串
    public static String getSignData(Map<String, String> map) {
        StringBuffer sb = new StringBuffer();
        ArrayList<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys);// 需要按一定顺序排序
        String value = "";
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            value = map.get(key);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            sb.append((sb.length() == 0 ? "" : "&") + key + "=" + value);
        }
        // Logs the unsigned string under the TEST tag.
        Log.d("TEST", "before sign is " + sb.toString());
        return sb.toString();
    }

    /**
     * Changes the given map in place and returns that same map. Common parameters overwrite caller
     * keys of the same name, and version, timeStamp and sourceType are then set on top, so the
     * caller cannot choose them.
     */
    protected HashMap<String, String> setSystemParameters(HashMap<String, String> params) {

        Map<String, String> commParams = ParamUtil.getCommonParams(Global.sdkApp);
        params.putAll(commParams);
        params.put("version", "7.3");
        params.put("timeStamp",
                String.valueOf(System.currentTimeMillis() / 1000L));
        params.put("sourceType", "1");

        // When md5key is present, it is removed before signing so it is neither part of the signed
        // string nor sent. The sign is then md5 of the signed string with the key appended.
        // Without md5key, the sign is the RSA encryption of the signed string with the public key.
        // Either way, sign is added after getSignData runs, so it is not part of what is signed.
        String MD5 = params.get("md5key");
        if (!TextUtils.isEmpty(MD5)) {
            params.remove("md5key");
            String sign = MD5Signature.md5(getSignData(params) + MD5);
            params.put("sign", sign);
        } else {
            String sign = HiCloudKey.encyptRSA(getSignData(params),
                    HiCloudKey.getPublicKey());
            params.put("sign", sign);
        }
        return params;
    }
}
