/*
 * Fetches the signed domain list from the server and keeps it in a JSON cache file.
 * getAddressFromRemote builds query parameters, adds a signature computed over them, runs a GET,
 * and parses the XML reply. When resultCode is 0, it writes the result as JSON to ADDRESS.json
 * under the given directory. getAddressLocal reads that file back with parseJsonToObject. Save
 * errors are only logged, so a fetched result is still returned.
 */
package com.ju.lib.datacommunication.network.http.address;

import com.ju.lib.datacommunication.network.http.HttpManager;
import com.ju.lib.datacommunication.network.http.core.HiResponse;
import com.ju.lib.datacommunication.network.http.core.signature.HiCloudKey;
import com.ju.lib.datacommunication.network.http.core.signature.XmlSignature;
import com.ju.lib.datacommunication.network.http.utils.HttpLog;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Title: DynamicAddressManager
 */
public class DynamicAddressManager {

	public static final String DYNAMICHOST = "http://dynhost.example";
	//file
	private static final String FILE_NAME = "ADDRESS.json";
	private static final String TAG = "DynamicAddressManager";
	
	private String mFilePath;
	private String mAppVersion;
	private String mDeviceId;
	
	public DynamicAddressManager(String filePath,String mAppVersion,String deviceId) {
		this.mFilePath = filePath + "/" + FILE_NAME;
		this.mAppVersion = mAppVersion;
		this.mDeviceId = deviceId;
	}
	
	public AddressResponse getAddressFromRemote(String domainVersion) throws Exception{
		AddressResponse mResult = null;
		Map<String, String> params = new HashMap<>();
		params.put("domainVersion", domainVersion);
		// The common parameters go in before signing, so the signature covers them; "sign" is
		// added as its own parameter afterwards and is not part of its own input.
		setCommonParam(params);
		HiResponse hiResponse = HttpManager.getHttpApi().get().url(DYNAMICHOST + "/pds/getAppPlatformDomainList").
				addQueryParams(params).addQueryParams("sign", HiCloudKey.encyptMapRSA(params, HiCloudKey.getPublicKey())).
				signature(new XmlSignature()).execute();
		// An unsuccessful reply or empty body leaves the result null, which the caller treats as a
		// failure and retries.
		if(hiResponse != null && hiResponse.isSuccessful() && hiResponse.getBody() != null){
			String result = hiResponse.getBody().string();
			HttpLog.i(TAG, "filepath:" + result);
    		//xml解析
    		mResult = AddressResponse.parseXmlToObject(result);
    		//保存文件
    		try {
    			// Only successful replies are cached, so a failed reply never overwrites a good
    			// cache file.
    			if(mResult != null && mResult.resultCode == 0){
    				HttpLog.i(TAG, "filepath:" + mFilePath);
    				saveAddressList(mResult);
    			}
			} catch (Exception e) {
				HttpLog.i(TAG, "save file fail:" + e.toString());
			}
		}
		return mResult;
	}
	
	private void saveAddressList(AddressResponse addressResponse) throws Exception{
		String result = AddressResponse.parseToString(addressResponse);
		HttpLog.i(TAG, "save file content:" + result);
		DynamicAddressTools.saveFile(result, mFilePath);
		HttpLog.i(TAG, "save file success");
	}
	
	public AddressResponse getAddressLocal() throws Exception{
		AddressResponse mResult = null;
    	if(!DynamicAddressTools.isExists(mFilePath)){
    		// A missing file throws, which makes the local loader fall back to an immediate remote
    		// fetch.
    		throw new FileNotFoundException("file not found");
    	}
    	String result = DynamicAddressTools.readFile(mFilePath);
    	HttpLog.i(TAG, "read from file success:" + result);
    	if(result != null && !"".equals(result)){
    		mResult = AddressResponse.parseJsonToObject(result);
    	}
    	HttpLog.i(TAG, "read from file success");
    	return mResult;
	}
	
	private void setCommonParam(Map<String,String> mParams){
		mParams.put("appVersion", "" + mAppVersion);
		mParams.put("refAppKey", "YOUR_REF_APP_KEY");
		mParams.put("version", "7.4");
		// Seconds since the epoch, matching the server's seconds-based timeStampRet.
		mParams.put("timeStamp", (System.currentTimeMillis() / 1000) + "");
		mParams.put("format", "0");
		mParams.put("languageId", "0");
		mParams.put("sourceType", "1");
		mParams.put("deviceId", mDeviceId);
	}
}
