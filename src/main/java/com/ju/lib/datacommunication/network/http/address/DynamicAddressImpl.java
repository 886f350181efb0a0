/*
 * Keeps an in-memory table of host addresses per type, loaded first from a local cache and then
 * refreshed from the server on a background HandlerThread. start posts the local load. A
 * successful load schedules a remote refresh one day later; otherwise the refresh runs at once. A
 * successful remote fetch reschedules itself daily, and a failed one retries with a growing delay.
 * Addresses are decrypted before the response is published in the volatile field, which getHost
 * and getRandomHost read from any thread, falling back to the key itself.
 */
package com.ju.lib.datacommunication.network.http.address;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.HandlerThread;

import com.ju.lib.datacommunication.network.http.utils.HttpLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Title: DynamicAddressImpl
 *1、获取本地域名
 *2、请求服务端域名
 */
public class DynamicAddressImpl implements DynamicAddressUseCase{

    /**
     * Retry cap in minutes: with INTERVAL 3, retryCount stops growing at 1440/3 = 480, so retry
     * delays go 3, 6, 9 … up to 1440 minutes.
     */
    private static final int MAX_DELAY = 1440;
	private static final int INTERVAL = 3;
	private static final String TAG = DynamicAddressImpl.class.getSimpleName();
	private static DynamicAddressImpl INSTANCE;
	private DynamicAddressManager manager;
	private volatile AddressResponse mAddressResponse;
	private HandlerThread mThread;
	private Handler mHandler;
	private int retryCount = 1;
	
	public DynamicAddressImpl(String filePath,String mAppVersion , String deviceId) {
		manager = new DynamicAddressManager(filePath,mAppVersion,deviceId);
		mThread = new HandlerThread("DnamicAddress");
		// The thread must be started before createHandler, since its looper exists only once it
		// runs.
		mThread.start();
		createHandler();
	}
	
	/**
	 * Only the first call's arguments build the instance; later arguments are ignored.
	 */
	public static final DynamicAddressImpl getInstance(String filePath,String mAppVersion,String deviceId){
		if(INSTANCE == null){
			synchronized(DynamicAddressImpl.class){
				if(INSTANCE == null){
					INSTANCE = new DynamicAddressImpl(filePath,mAppVersion,deviceId);
				}
			}
		}
		return INSTANCE;
	}
	
	private void createHandler(){
		mHandler = new Handler(mThread.getLooper());
	}
	
	@Override
	public void start() {
		requestAddressList(doGetFromLocal,0);
	}
	
	/**
	 * Returns the stored list object itself for the first entry whose type equals key and whose
	 * list is non-empty. In every other case, including errors, it returns a new single-element
	 * list holding key; with no data, "api" gives ["api"].
	 */
	@Override
	public List<String> getHost(String key) {		
		List<String> vHosts = new ArrayList<>();
		try {
			if(mAddressResponse != null && mAddressResponse.appServiceList != null){
				for(AddressInfo info:mAddressResponse.appServiceList){
					if(key.equals(info.addresstype)){
						if(info.addressList != null && !info.addressList.isEmpty()){
							vHosts = info.addressList;
							HttpLog.i(TAG, "get address sucess:" + vHosts.toString());
							return vHosts;
						}else{
							HttpLog.i(TAG, "address found null:" + key);	
							vHosts.add(key);
							return vHosts;
						}
					}
				}
				vHosts.add(key);
			}else{
				vHosts.add(key);
			}
			HttpLog.i(TAG, "no address found:" + vHosts.toString());
		} catch (Exception e) {
			HttpLog.i(TAG, "get address fail:" + e.toString());
			vHosts = new ArrayList<>();
			vHosts.add(key);
		}
		return vHosts;
	}

	@Override
	public String getRandomHost(String key) {
		String host = key;
		List<String> vHosts = getHost(key);
		if(vHosts != null && !vHosts.isEmpty()){
			// Picks uniformly among the hosts; a one-element fallback always yields key.
			host = vHosts.get(new Random().nextInt(vHosts.size()));
		}
		return host;
	}
	
	private Runnable doGetFromLocal = new Runnable(){
		
		@Override
		public void run() {
			try {
				HttpLog.i(TAG, "get from local start:");
				AddressResponse result = manager.getAddressLocal();
				if(result != null){
					decodeResponse(result);
					mAddressResponse = result;
					// 24*60*60*1000 = 86400000 ms, one day.
					requestAddressList(doGetFromRemote, 24*60*60*1000); //1天
					HttpLog.i(TAG, "doGetFromLocal mAddressResponse :" + mAddressResponse.toString());
				} else{
					HttpLog.i(TAG, "doGetFromLocal mAddressResponse is null");
					requestAddressList(doGetFromRemote,0);
				}
			} catch (Exception e) {
				requestAddressList(doGetFromRemote,0);
				HttpLog.i(TAG, "get from local fail:" + e.toString());
			}
		}
	};
	
	private Runnable doGetFromRemote = new Runnable() {
		
		@Override
		public void run() {
			try {
				HttpLog.i(TAG, "get from remote start:");
				// "0" is sent when no version is known yet.
				String domainVersion = "0";
				if(mAddressResponse != null && mAddressResponse.domainVersion != null
						&& !"".equals(mAddressResponse.domainVersion)){
					domainVersion = mAddressResponse.domainVersion;
				}
				AddressResponse result = manager.getAddressFromRemote(domainVersion);
				if(result != null && result.resultCode == 0){
					decodeResponse(result);
					mAddressResponse = result;
					requestAddressList(doGetFromRemote, 24*60*60*1000); //1天
					HttpLog.i(TAG, "doGetFromRemote mAddressResponse :" + mAddressResponse.toString());
				}else{
					// On the first failure retryCount is 1, so the retry waits 1*3*60*1000 =
					// 180000 ms, and the next waits 6 minutes.
					requestAddressList(doGetFromRemote, retryCount*INTERVAL*60*1000);
					if(MAX_DELAY/INTERVAL > retryCount){
						retryCount++;
					}
				}
			} catch (Exception e) {
				requestAddressList(doGetFromRemote, retryCount*INTERVAL*60*1000);
				if(MAX_DELAY/INTERVAL > retryCount){
					retryCount++;
				}
				HttpLog.i(TAG, "get from remote fail:" + e.toString());
			}
		}
	};

	/**
	 * Removing any pending post first keeps at most one scheduled run per runnable.
	 */
	private void requestAddressList(Runnable runnable, long delayMillis) {
		mHandler.removeCallbacks(runnable);
		mHandler.postDelayed(runnable,delayMillis);
	}
	
	/**
	 * Replaces each non-empty address list in place with its decrypted values. It runs before
	 * publication, so readers never see encrypted entries, while the cache file, written earlier
	 * by the manager, keeps the encrypted form.
	 */
	private void decodeResponse(AddressResponse response){
		for(AddressInfo info:response.appServiceList){
			if(info.addressList != null && !info.addressList.isEmpty()){
				List<String> addressList = new ArrayList<>();
				for(String url:info.addressList){
					url = DynamicAddressTools.AESDecrypt(url);
					addressList.add(url);
				}
				if(addressList != null && !addressList.isEmpty()){
					info.addressList = addressList;
				}
			}
		}
	}

	@Override
	public void destroy() {
		 onDestroy();
	}
	
	@TargetApi(5)
	public void  onDestroy() {
		if ((mThread != null) && mThread.isAlive()){
			mThread.quit();
		}
	}
}
