/*
 * Static helpers working through the application context in Global.sdkApp: checking whether a
 * package is installed and its version, opening a store details page, resource lookup, loading a
 * bitmap from disk, and building request parameters. putCommonParamForH5 validates an order given
 * as JSON and merges it with ParamUtil's common parameters. getSignData, setSignData and
 * getSignParameters turn such maps into sorted "key=value&..." text and sign it, either with MD5
 * over the text plus a key or through HiCloudKey public-key encryption.
 */
package com.zalmevik.hitvgame.sdk.util;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ju.lib.datacommunication.network.http.core.signature.HiCloudKey;
import com.zalmevik.hitv.hicloud.util.SDKUtil;
import com.zalmevik.hitvgame.sdk.global.Global;
import com.zalmevik.hitvgame.sdk.service.PayLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Utils {
	private static final String TAG = "Utils";

	/**
	 * True unless PackageManager throws NameNotFoundException, so it reports whether the package
	 * is installed.
	 */
	public static boolean checkPkgExist(String packagename) {
		PackageManager localPackageManager = Global.sdkApp.getPackageManager();
		boolean result = true;
		try {
			localPackageManager.getPackageInfo(packagename,
					PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the installed versionCode, or 0 when the package is not installed.
	 */
	public static int getPkgVersion(String packageName) {
		PackageManager mPackageManager = Global.sdkApp.getPackageManager();
		int version = 0;
		try {
			PackageInfo info = mPackageManager.getPackageInfo(packageName,
					PackageManager.GET_CONFIGURATIONS);

			if (info != null) {
				version = info.versionCode;
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Opens the package's details page through a custom URI scheme; FLAG_ACTIVITY_NEW_TASK is
	 * required because startActivity is called on the application context, not on an Activity.
	 */
	public static void toDownload(String packagename) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData(Uri.parse("himarket://details?id=" + packagename));
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Global.sdkApp.startActivity(it);

	}

	/**
	 * Resolves a resource id by name and type, such as "drawable", in this app's package;
	 * Resources.getIdentifier returns 0 when nothing matches.
	 */
	public static int getResourceId(String name, String type) {
		String packageName = Global.sdkApp.getPackageName();
		if (SDKUtil.isEmpty(packageName)) {
			packageName = Global.sdkApp.getPackageName();
		}
		return Global.sdkApp.getResources().getIdentifier(name, type,
				packageName);
	}

	/**
	 * Reads the whole file into memory before decoding. It returns null when the file does not
	 * exist or BitmapFactory cannot decode the bytes. The stream is closed in finally even if a
	 * read throws, and the IOException reaches the caller.
	 */
	public static Bitmap getImage(String imgPath) throws IOException {
		File picFile = new File(imgPath);
		Bitmap image = null;
		if (picFile.exists()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			InputStream is = new FileInputStream(picFile);
			try {
				while ((len = is.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
			} finally {
				is.close();
			}

			byte[] data = baos.toByteArray();
			image = BitmapFactory.decodeByteArray(data, 0, data.length);
		}

		return image;
	}

	/**
	 * Same composition as ParamUtil.getOperationDetail, but returns "" instead of "-1" when
	 * Global.mSystemManager is null or any step throws.
	 */
	public static String getOperationDetail() {
		String operationDetail = "";
		if (Global.mSystemManager != null) {
			try {
				String productName = Global.mSystemManager.getProductName();
				String plmNumber = Global.mSystemManager.getPLMNumber();
				String swVersion = Global.mSystemManager
						.getSoftwareVersion();
				Log.d("CEXX", "CEXX-getOperationDetail-productName : "
						+ productName);
				Log.d("CEXX", "CEXX-getOperationDetail-plmNumber : "
						+ plmNumber);
				Log.d("CEXX", "CEXX-getOperationDetail-swVersion : "
						+ swVersion);

				operationDetail = productName
						+ swVersion.substring(1, swVersion.indexOf("."))
						+ plmNumber.substring(plmNumber.length() - 3);
				Log.d("CEXX", "CEXX-getOperationDetail-operationDetail : "
						+ operationDetail);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (NoClassDefFoundError ex) {
				Log.e("CEXX", "NoClassDefFoundError", ex);
			} catch (Throwable th) {
				Log.e("CEXX", "CEXX Throw", th);
			}
		}

		return operationDetail;
	}

	/**
	 * Validates an order passed as JSON and returns the request map, or null when a check fails.
	 * The checks run in this order: token present, else a toast is shown; for flowType 3, the four
	 * subscription fields; then the six order fields; tradeNum at most 32 characters; goodsPrice
	 * matching the price pattern. The result starts from ParamUtil.getCommonParams and adds the
	 * order fields. Absent optional fields become "" or the default passed to optString or optInt.
	 */
	public static HashMap<String, String> putCommonParamForH5(JSONObject paramJson) {
		HashMap<String, String> hashMap = null;
		String token = paramJson.optString("token");
		if(TextUtils.isEmpty(token)){
			Toast.makeText(Global.sdkApp, "token is null!!", Toast.LENGTH_LONG).show();
			return null;
		}

		String packageName = paramJson.optString("packageName");
		String appName = paramJson.optString("appName");
		String paymentMD5Key = paramJson.optString("paymentMD5Key");
		String tradeNum = paramJson.optString("tradeNum");
		String goodsName = paramJson.optString("goodsName");
		String goodsPrice = paramJson.optString("goodsPrice");
		String notifyUrl = paramJson.optString("notifyUrl");
		int flowType = paramJson.optInt("flowType");
		String productNo = paramJson.optString("productNo");
		String productAvailDays = paramJson.optString("productAvailDays");
		String planId = paramJson.optString("planId");
		paramJson.optString("scene");
		String body = paramJson.optString("body");
		String relationFlag = paramJson.optString("relationFlag", "0");
		int status = paramJson.optInt("status", 1);
		PayLog.i("PAY_SDK", "status is " + status);
		String subTradeNo = paramJson.optString("subTradeNo");
		String productCode = paramJson.optString("productCode", "HIEDU");
		String productId = paramJson.optString("productId");
		String sourcetype = paramJson.optString("sourcetype","-1");
		String sourceid = paramJson.optString("sourceid","-1");
		String buyContent = paramJson.optString("buyContent","-1");
		// flowType 3 is also the case that sets isAutoPay to "1" below.
		if (flowType == 3) {
			if (TextUtils.isEmpty(productNo) || TextUtils.isEmpty(productAvailDays) || TextUtils.isEmpty(planId)
					|| TextUtils.isEmpty(body)) {
				PayLog.i("PAY_SDK", "productNo=" + productNo);
				PayLog.i("PAY_SDK", "productAvailDays=" + productAvailDays);
				PayLog.i("PAY_SDK", "planId=" + planId);
				PayLog.i("PAY_SDK", "body=" + body);
				return null;
			}
		}
		if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(appName)
				|| TextUtils.isEmpty(paymentMD5Key) || TextUtils.isEmpty(tradeNum)
				|| TextUtils.isEmpty(goodsName) || TextUtils.isEmpty(goodsPrice)) {
			PayLog.i("PAY_SDK", "packageName=" + packageName);
			PayLog.i("PAY_SDK", "appName=" + appName);
			PayLog.i("PAY_SDK", "paymentMD5Key empty=" + TextUtils.isEmpty(paymentMD5Key));
			PayLog.i("PAY_SDK", "tradeNum=" + tradeNum);
			PayLog.i("PAY_SDK", "goodsName=" + goodsName);
			PayLog.i("PAY_SDK", "goodsPrice=" + goodsPrice);
			return null;
		}

		if (tradeNum.length() > 32) {
			return null;
		}
		// matches tests the whole string: one to ten digits, optionally followed by one more
		// character and one or two digits. So "12.50" passes, while "12.505" and "" fail.
		if (!goodsPrice.matches("[0-9]{1,10}(.[0-9]{1,2})?$")) {
			return null;
		}
		hashMap = new HashMap<String, String>();
		Map<String, String> deviceParams = ParamUtil.getCommonParams(Global.sdkApp);
		hashMap.putAll(deviceParams);

		hashMap.put("totalFee", goodsPrice);
		hashMap.put("orderId", tradeNum);
		hashMap.put("packageName", packageName);
		hashMap.put("thirdAppName", appName);
		hashMap.put("thirdAppCallBack", notifyUrl);
		hashMap.put("productName", goodsName);
		// deviceMsg repeats the deviceExt value from the common parameters.
		hashMap.put("deviceMsg", deviceParams.get(ParamUtil.DEVICEEXT));
		hashMap.put("productCode", productCode);
		hashMap.put("apiVersion", "");
		hashMap.put("sourceType", sourcetype);
		hashMap.put("sourceId", sourceid);
		hashMap.put("srcPackageName", packageName);
		hashMap.put("productType", productCode);

		hashMap.put("productNo", productNo);
		hashMap.put("productAvailDays", productAvailDays);
		hashMap.put("planId", planId);
		hashMap.put("relationFlag", relationFlag);
		hashMap.put("productId", productId);
		if (!TextUtils.isEmpty(subTradeNo)) {
			hashMap.put("subTradeNo", subTradeNo);
		}
		hashMap.put("status", status+"");
		hashMap.put("isAutoPay", flowType == 3 ? "1" : "0");
		hashMap.put("buyContent", buyContent);
		// sid is a fresh random UUID on every call, so two maps built from the same JSON differ.
		hashMap.put("sid", UUID.randomUUID().toString());


		hashMap.put("type", "3");
		return hashMap;

	}

	/**
	 * Returns baseurl + url, or null when url is null.
	 */
	public static String showQr(String baseurl, String url) {
		if (url != null) {
			return baseurl + url;
		}
		return null;
	}

	/**
	 * Joins the non-empty entries as key=value with '&' in HashMap iteration order, without URL
	 * encoding.
	 */
	public static String getParamContent(HashMap<String, String> params) {

		StringBuffer content = new StringBuffer();

		List<String> keys = new ArrayList<String>(params.keySet());
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = params.get(key);
			if (!TextUtils.isEmpty(value)) {
				content.append((i == 0 ? "" : "&") + key + "=" + value);
			}

		}

		PayLog.i("PAY_SDK", "url is " + content.toString());

		return content.toString();
	}

	/**
	 * Builds the text that gets signed: keys sorted in String order, with empty or null values
	 * skipped and no URL encoding. Example: {b="2", a="1", c=""} gives "a=1&b=2". The separator is
	 * added only after something has been written, so a skipped first key leaves no leading '&'.
	 */
	public static String getSignData(Map<String, String> params) {

		StringBuffer content = new StringBuffer();

		List<String> keys = new ArrayList<String>(params.keySet());
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = params.get(key);
			if (!TextUtils.isEmpty(value)) {
				content.append((content.length() == 0 ? "" : "&") + key + "=" + value);
			}
		}
		Log.d("TEST", "before sign is " + content.toString());

		return content.toString();
	}


	/**
	 * Signs the map in place and returns the same object. If an "md5key" entry is present, it is
	 * removed first so it is not part of the signed text, and sign is the MD5 of the sorted text
	 * with the key appended. Otherwise the text is encrypted with HiCloudKey's public key, and if
	 * that throws, "sign" is stored as null.
	 */
	public static HashMap<String, String> setSignData(HashMap<String, String> hashmap) {
		String md5Key = hashmap.get("md5key");
		if (!TextUtils.isEmpty(md5Key)) {
			hashmap.remove("md5key");
			String sign = MD5Signature.md5(getSignData(hashmap) + md5Key);
			hashmap.put("sign", sign);
		} else {
			String sign = null;
			try {
				sign = HiCloudKey.encypt(getSignData(hashmap), HiCloudKey.getPublicKey());
			} catch (Exception e) {
				e.printStackTrace();
			}
			hashmap.put("sign", sign);
		}

		return hashmap;
	}


	/**
	 * Produces a URL query string and a JSON string for the same parameters, in sorted key order.
	 * Empty values become "1" before use. The signed text uses raw values, while the URL uses
	 * UTF-8 URL-encoded ones. The encrypted sign goes raw into the JSON and encoded into the URL.
	 * Example: {b="x y", a=""} signs "a=1&b=x y" and yields URL "a=1&b=x+y&sign=...". With null
	 * input, the results are "" and "{}".
	 */
	public static Map<String, String> getSignParameters(Map<String, String> cmdParams) {
		Map<String, String> result = new HashMap<String, String>();
		StringBuilder url = new StringBuilder();
		JSONObject paramsJSON = new JSONObject();

		if (cmdParams != null) {
			List<String> keys = new ArrayList<String>(cmdParams.keySet());
			Collections.sort(keys);

			StringBuilder plainKeySignBuilder = new StringBuilder();

			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				String value = cmdParams.get(key);
				if (TextUtils.isEmpty(value)) {
					value = "1";
				}
				if (!TextUtils.isEmpty(value)) {
					String encodeValue = value;
					try {
						encodeValue = URLEncoder.encode(value, "UTF-8");
						paramsJSON.put(key, value);
					} catch (Exception e) {
						e.printStackTrace();
					}

					plainKeySignBuilder.append(plainKeySignBuilder.length() > 0 ? "&" : "").append(key).append("=")
							.append(value);
					url.append(url.length() > 0 ? "&" : "").append(key).append("=").append(encodeValue);
				}
				PayLog.i("PAY_SDK", "key=" + key + "--" + "value=" + value);
			}

			String sign = null;
			try {
				sign = HiCloudKey.encypt(plainKeySignBuilder.toString(), HiCloudKey.getPublicKey());
				paramsJSON.put("sign", sign);
				// If encryption or encoding throws, no sign is appended to the URL.
				sign = URLEncoder.encode(sign, "UTF-8");
				if (sign != null) {
					url.append("&").append("sign").append("=").append(sign);
				}
			} catch (UnsupportedEncodingException e) {

				PayLog.i("PAY_SDK", "UnsupportedEncodingException=" + e);
			} catch (Exception e) {
				e.printStackTrace();
			}
			PayLog.i("PAY_SDK", "post sign=" + sign);

		}

		result.put("URL", url.toString());
		result.put("Json", paramsJSON.toString());

		return result;
	}
}
