/*
 * Models the server's domain-list reply and converts it between three forms: the XML the server
 * returns, a JSON text kept as a local cache, and this object. parseXmlToObject reads the server
 * XML with a pull parser. parseToString writes the object as JSON, and parseJsonToObject reads
 * that JSON back using the same key names, with each address wrapped in an object under "address".
 * The XML reader turns timeStampRet from seconds into milliseconds, while the JSON pair copies the
 * value unchanged, so a cache round trip keeps milliseconds.
 */
package com.ju.lib.datacommunication.network.http.address;

import android.text.TextUtils;
import android.util.Xml;

import com.ju.lib.datacommunication.network.http.utils.HttpLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * @Title: AddressResponse
 * 通过网络获取获取域名数据
 * &lt;?xml version="1.0" encoding="UTF-8" standalone="yes"?&gt;
 *&lt;response&gt;
 *	&lt;resultCode&gt;&lt;/resultCode&gt;
 *	&lt;timeStampRet&gt;&lt;/timeStampRet&gt;
 *	&lt;appServiceList&gt;
 *		&lt;addressInfo&gt;
 *			&lt;addressType&gt;&lt;/addressType&gt;
 *			&lt;addressList&gt;
 *				&lt;address&gt;&lt;/address&gt;
 *			&lt;/addressList&gt;
 *		&lt;/addressInfo&gt;
 *	&lt;/appServiceList&gt;
 *&lt;/response&gt;
 */
public class AddressResponse {

	private final static String TAG = "AddressResponse";
	
	/**
	 * Zero means success; parseJsonToObject rejects any other value, and the remote fetch only
	 * caches and publishes zero results.
	 */
	public int resultCode;
	/**
	 * Milliseconds once parsed from XML, since the parser multiplies the server's seconds by 1000.
	 */
	public long timeStampRet;
	/**
	 * Starts as an empty list; parseXmlToObject replaces it only when it meets an appServiceList
	 * end tag, so a reply without that element keeps this empty list.
	 */
	public List<AddressInfo> appServiceList = new CopyOnWriteArrayList<>();
	/**
	 * Sent back to the server by the remote fetch, which uses "0" when this is null or empty.
	 */
	public String domainVersion;
	
	//xml tag
	private final static String sResponseTag = "response";
	//response
	private final static String sResultCode = "resultCode";
	/**
	 * Tag names matched in parseXmlToObject; response, resultCode, timeStampRet and the
	 * addressInfo and appServiceList end tags are compared ignoring case, the rest exactly.
	 */
	private final static String sTimeStampRet = "timeStampRet";
	private final static String sAppServiceList = "appServiceList";
	private final static String sDomainVersion = "domainVersion";
	//addressInfo
	private final static String sAddressInfo = "addressInfo";
	private final static String sAddressType = "addressType";
	//addressList
	private final static String sAddressList = "addressList";
	private final static String sAddress = "address";
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		buffer.append("resultCode:");
		buffer.append(resultCode);
		buffer.append(";");
		buffer.append("timeStampRet:");
		buffer.append(timeStampRet);
		buffer.append(";");
		buffer.append("domainVersion:");
		buffer.append(domainVersion);
		buffer.append(";");
		buffer.append("appServiceList:");
		for(AddressInfo address:appServiceList){
			buffer.append("addressInfo:");
			buffer.append(address.toString());
			buffer.append(";");
		}
		buffer.append("}");
		return buffer.toString();
	}
	
	/**
	 * Returns null for a null argument. Otherwise it builds
	 * {"resultCode","domainVersion","timeStampRet","appServiceList":[{"addressType","addressList":[{"address":...}]}]}.
	 * A null list becomes an empty JSON array, and org.json drops keys whose value is null.
	 */
	public static String parseToString(AddressResponse addressResponse) throws Exception{
		String mResult = null;
		if(addressResponse == null){
			return mResult;
		}
		JSONObject mObject = new JSONObject();
		mObject.put("resultCode", addressResponse.resultCode);
		mObject.put("domainVersion", addressResponse.domainVersion);
		mObject.put("timeStampRet", addressResponse.timeStampRet);
		JSONArray appServiceArray = new JSONArray();
		if(addressResponse.appServiceList != null){
			for(AddressInfo info:addressResponse.appServiceList){
				JSONObject infoObject = new JSONObject();
				infoObject.put("addressType", info.addresstype);
				JSONArray addressArray = new JSONArray();
				if(info.addressList != null){
					for(String mAddress:info.addressList){
						JSONObject addressObj = new JSONObject();
						addressObj.put("address", mAddress);
						addressArray.put(addressObj);
					}
				}
				infoObject.put("addressList", addressArray);
				appServiceArray.put(infoObject);
			}
		}
		mObject.put("appServiceList", appServiceArray);
		mResult = mObject.toString();
		return mResult;
	}
	
	/**
	 * Reverses parseToString. It returns null for empty text, a nonzero resultCode, or a missing
	 * or empty appServiceList. It throws on malformed JSON or a missing timeStampRet, because
	 * getLong has no default.
	 */
	public static AddressResponse parseJsonToObject(String result) throws Exception{
		AddressResponse mResult = null;
		if(TextUtils.isEmpty(result)){
			return mResult;
		}
		JSONObject mObject = new JSONObject(result);
		// optInt yields 0 when the key is absent, so a missing resultCode counts as success.
		int mResultCode = mObject.optInt("resultCode");
		if(mResultCode != 0){
			return mResult;
		}
		mResult = new AddressResponse();
		mResult.resultCode = mResultCode;
		mResult.domainVersion = mObject.optString("domainVersion");
		mResult.timeStampRet = mObject.getLong("timeStampRet");
		JSONArray array = mObject.optJSONArray("appServiceList");
		if(array != null && array.length() != 0){
			List<AddressInfo> mList = new CopyOnWriteArrayList<>();
			for(int i=0;i < array.length();i++){
				AddressInfo addressInfo = new AddressInfo();
				JSONObject info = array.getJSONObject(i);
				addressInfo.addresstype = info.optString("addressType");
				JSONArray addressArray = info.optJSONArray("addressList");
				List<String> mAddressList = new ArrayList<>();
				if(addressArray != null){
					for(int j=0;j<addressArray.length();j++){
						JSONObject addressObj = addressArray.optJSONObject(j);
						if(addressObj != null){
							mAddressList.add(addressObj.optString("address"));
						}else{
							// A non-object entry becomes "" so positions match the JSON array;
							// [{"address":"a"},3] reads as ["a",""].
							mAddressList.add("");
						}
					}
				}
				addressInfo.addressList = mAddressList;
				mList.add(addressInfo);
			}
			mResult.appServiceList = mList;
		}else{
			// Null here makes the local load fall back to an immediate remote fetch.
			return null;
		}
		return mResult;
	}
	
	 /** 
     * 解析xml格式数据 
     * @param xmlData
     * @return 
     */  
    public static AddressResponse parseXmlToObject(String xmlData){
    	// Walks pull-parser events, opening a holder list or object on each container start tag
    	// and attaching it to its parent on the matching end tag. An element found outside its
    	// parent leaves a holder null, and the resulting exception is caught so the method returns
    	// null.
    	AddressResponse mResult = null;
    	if(TextUtils.isEmpty(xmlData)){
    		return mResult;
    	}
    	HttpLog.i(TAG, "addresslist back:" + xmlData);
    	mResult = new AddressResponse();
    	List<AddressInfo> mApppServiceList = null;
        AddressInfo mAddressInfo = null;
		List<String> mAddressList = null;
		InputStream is  = null;
		try {
			is = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
    	try {  
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is,"UTF-8");
            int eventType = parser.getEventType();  
            while (eventType != XmlPullParser.END_DOCUMENT) {  
                switch (eventType) {  
                    case XmlPullParser.START_DOCUMENT:  
                        break;  
                    case XmlPullParser.START_TAG:  
                        String name = parser.getName(); 
                        if(name.equalsIgnoreCase(sResponseTag)){
                        }else if(name.equalsIgnoreCase(sResultCode)){
                        	// nextText reads the element's text and moves the parser to its end
                        	// tag.
                        	String temp = parser.nextText();
                        	if(temp != null && !temp.equals("")){
                        		// Non-numeric text throws NumberFormatException, which the outer
                        		// catch turns into a null result.
                        		mResult.resultCode = Integer.valueOf(temp);
                        	}
                        }else if(name.equalsIgnoreCase(sTimeStampRet)){
                        	String temp = parser.nextText();
                        	if(temp != null && !temp.equals("")){
                        		// Seconds to milliseconds: "1500" becomes 1500000.
                        		mResult.timeStampRet = Long.valueOf(temp) * 1000;
                        	}
                        }else if(name.equals(sDomainVersion)){
                        	String temp = parser.nextText();
                        	if(temp != null && !temp.equals("")){
                        		mResult.domainVersion = temp;
                        	}
                        }else if(name.equals(sAppServiceList)){
                        	mApppServiceList = new ArrayList<AddressInfo>();
                        	
                        }else if(name.equals(sAddressInfo)){
                        	mAddressInfo = new AddressInfo();
                        }else if(name.equals(sAddressType)){
                        	String temp = parser.nextText();
                        	if(temp != null && !temp.equals("")){
                        		mAddressInfo.addresstype = temp;
                        	}
                        }else if(name.equals(sAddressList)){
                        	mAddressList = new ArrayList<String>();
                        }else if(name.equals(sAddress)){
                        	String temp = parser.nextText();
                        	if(temp != null && !temp.equals("")){
                        		// Empty address elements are skipped here, whereas the JSON reader
                        		// keeps them as "".
                        		mAddressList.add(temp);
                        	}
                        }
                        break;   
                    case XmlPullParser.END_TAG:  
                    	String endTagName = parser.getName(); 
                    	if(endTagName.equals(sAddressList)){
                    		mAddressInfo.addressList = mAddressList;
                    		mAddressList = null;
                    	}else if (endTagName.equalsIgnoreCase(sAddressInfo)) { 
                    		mApppServiceList.add(mAddressInfo);
                    		mAddressInfo = null;
                        }else if(endTagName.equalsIgnoreCase(sAppServiceList)){
                        	// Only here does the parsed list replace the initial empty one.
                        	mResult.appServiceList = mApppServiceList;
                        	mApppServiceList = null;
                        }
                        break;
                    default:
                        break;  
                };  
                eventType = parser.next();  
            }
            // Returned whatever resultCode holds; callers test it for zero.
            return mResult;
        } catch (Exception e) {  
            e.printStackTrace();  
            return null;
        } finally{
        	try {
				if(is != null){
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }  
    }
	

}
