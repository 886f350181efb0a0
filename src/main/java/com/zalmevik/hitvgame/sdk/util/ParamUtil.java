/*
 * Builds the map of account, device and app parameters shared by requests, and caches the device-
 * and app-derived values in static fields after the first non-empty lookup. Account fields come
 * from Global.signonInfo, with fixed fallback values when it is absent. MAC, device ID, version
 * code, version name and the device-extension string come from DeviceConfig, PackageManager and
 * Global.mSystemManager once and are reused on later calls. The remaining entries are constants.
 */
package com.zalmevik.hitvgame.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalmevik.hitv.hicloud.util.DeviceConfig;
import com.zalmevik.hitvgame.sdk.global.Global;
import com.zalmevik.hitvgame.sdk.service.PayLog;

import java.util.HashMap;
import java.util.Map;

public class ParamUtil {
	private static final String TAG = "ParamUtil";
	
	private static final String SUBSCRIBERID = "subscriberId";
	private static final String CUSTOMERID = "customerId";
	private static final String ACCESSTOKEN = "accessToken";
	private static final String MAC = "mac";
	private static final String DEVICEID = "deviceId";
	private static final String LANGUAGEID = "languageId";
	private static final String APPPACKAGENAME = "appPackageName";
	private static final String APPVERSIONCODE = "appVersionCode";
	private static final String APPVERSIONNAME = "appVersionName";
	private static final String LICENSE = "license";
	public static final String DEVICEEXT = "deviceExt";
	private static final String APPVERSION = "appVersion";
	
	/**
	 * Lazy caches filled by getCommonParams; an empty string means not yet fetched, so a lookup
	 * that returned empty is repeated on the next call.
	 */
	private static String mDeviceId = "";
	private static String mMac = "";
	private static String mAppVersionCode = "";
	private static String mAppVersionName= "";
	private static String mDeviceExt = "";
	
	public static Map<String, String> getCommonParams(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		// A null context yields an empty map rather than the defaults below.
		if (context == null) {
			PayLog.d(TAG, "context is null");
			return params;
		}
		String subscriberId = "";
		String 	customerId = "";
		if (Global.signonInfo != null) {
			// The id is turned into text before the check, so the "0" fallback applies only when
			// that text is empty; a null id becomes "null" and is kept.
			if(TextUtils.isEmpty(""+Global.signonInfo.getSubscriberId())){
				subscriberId = "0";
			}else{
				subscriberId = ""+Global.signonInfo.getSubscriberId(); 
			}
			if(TextUtils.isEmpty(""+Global.signonInfo.getCustomerId())){
				customerId = "5989126";
			}else{
				customerId =  ""+Global.signonInfo.getCustomerId(); 
			} 
			params.put(SUBSCRIBERID, subscriberId);
			params.put(CUSTOMERID, customerId);
			params.put(ACCESSTOKEN, Global.signonInfo.getToken());
		} else {
			Log.d(TAG, "customerInfo is null");

			params.put(SUBSCRIBERID, "0");
			params.put(CUSTOMERID, "5989126");
			params.put(ACCESSTOKEN, "");
		}

		if(TextUtils.isEmpty(mMac)){
			mMac = DeviceConfig.getMacAddress(context);
		}
		params.put(MAC, mMac);
		if(TextUtils.isEmpty(mDeviceId)){
			mDeviceId = DeviceConfig.getDeviceId(context);
		}
		params.put(DEVICEID, mDeviceId);
		params.put(LANGUAGEID, "0");
		params.put(APPPACKAGENAME, "com.jamdeo.tv.vod");
		// The int version code is cached as text; when the package lookup fails this holds
		// "100000000", getAppVersionCode's default.
		if(TextUtils.isEmpty(mAppVersionCode)){
			mAppVersionCode = String.valueOf(getAppVersionCode(context));
		}
		params.put(APPVERSIONCODE, mAppVersionCode);
		if(TextUtils.isEmpty(mAppVersionName)){
			mAppVersionName = String.valueOf(getAppVersionName(context));
		}
		params.put(APPVERSIONNAME, mAppVersionName);
		params.put(LICENSE, "1015");
		if(TextUtils.isEmpty(mDeviceExt)){
			mDeviceExt = getOperationDetail();
		}
		params.put(DEVICEEXT, mDeviceExt);
		params.put(APPVERSION, "01.102.040");
		Log.d(TAG, "mac:"+mMac+",deviceId:"+mDeviceId+",deviceExt:"+mDeviceExt);
		return params;
	}

	/**
	 * Returns this app's versionCode, or 100000000 when the context is null or its own package is
	 * not found.
	 */
	static int getAppVersionCode(Context c) {
		int versionCode = 100000000;
		try {
			if (c != null) {
				PackageManager mPackageManager = c.getPackageManager();
				PackageInfo mPackageInfo = mPackageManager.getPackageInfo(c.getPackageName(), 0);
				versionCode = mPackageInfo.versionCode;
			}
			Log.i(TAG, "getAppVersionCode(), versionCode = " + versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	public static String getAppVersionName(Context c) {
		String versionName = "1.00.00.001";
		try {
			if (c != null) {
				PackageManager mPackageManager = c.getPackageManager();
				PackageInfo mPackageInfo = mPackageManager.getPackageInfo(c.getPackageName(), 0);
				versionName = mPackageInfo.versionName;
			}
			Log.i(TAG, "getAppVersionName(), versionName = " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

    /**
     * Joins the product name, the software version from its second character up to its first '.',
     * and the last three characters of the PLM number. Example: product "P", version "V12.3" and
     * PLM "AB0456" give "P" + "12" + "456" = "P12456". Any failure leaves "-1", such as a version
     * with no '.' making substring throw. An empty result is also replaced by "-1", unlike
     * Utils.getOperationDetail, which returns "".
     */
    private static String getOperationDetail() {
    	String operationDetail = "-1";
		if(Global.mSystemManager != null){
			try{
				String productName = Global.mSystemManager.getProductName();
				String plmNumber = Global.mSystemManager.getPLMNumber();
				String swVersion = Global.mSystemManager.getSoftwareVersion();
				operationDetail = productName+swVersion.substring(1,swVersion.indexOf("."))+plmNumber.substring(plmNumber.length()-3);
				Log.d("CEXX", "CEXX-getOperationDetail-operationDetail : " + operationDetail);
			} catch (Exception e) {
			    Log.e("CEXX", "CEXX Throw",e);
				e.printStackTrace();
			} catch(NoClassDefFoundError ex) {
			    Log.e("CEXX", "NoClassDefFoundError",ex);
			} catch (Throwable  th){
			    Log.e("CEXX", "CEXX Throw",th);
			}
		}
		if(TextUtils.isEmpty(operationDetail)){
			operationDetail = "-1";
		}
        return operationDetail;
    }
}
