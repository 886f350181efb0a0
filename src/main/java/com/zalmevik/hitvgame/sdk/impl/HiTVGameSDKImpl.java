/*
 * Implements the game SDK as a lazily created singleton. init stores the Application, key and
 * secret in Global, configures HTTP and registers an account broadcast receiver. When the account
 * package is installed, init also records a start time, loads cached ad settings and may show an
 * ad. Login, pay and ad flows start SDKActivity with a REQUEST extra of 1, 2 or 3. Sign-on and
 * customer lookups read Global state, refresh it through TokenManager when needed and return
 * results on a shared Handler. Payment helpers run network calls on the thread pool created in
 * init, so init must be called before them.
 */
package com.zalmevik.hitvgame.sdk.impl;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalmevik.hitv.hicloud.service.BaspServer;
import com.zalmevik.hitv.hicloud.util.DeviceConfig;
import com.zalmevik.hitvgame.sdk.HiTVGameSDK;
import com.zalmevik.hitvgame.sdk.activity.SDKActivity;
import com.zalmevik.hitvgame.sdk.callback.GameCallBack;
import com.zalmevik.hitvgame.sdk.callback.GameCommonCallBack;
import com.zalmevik.hitvgame.sdk.callback.GamePayCallBack;
import com.zalmevik.hitvgame.sdk.callback.GameQueryEntrustCallBack;
import com.zalmevik.hitvgame.sdk.global.Global;
import com.zalmevik.hitvgame.sdk.receiver.AccountReceiver;
import com.zalmevik.hitvgame.sdk.service.CheckPollResultExecutor;
import com.zalmevik.hitvgame.sdk.service.PayLog;
import com.zalmevik.hitvgame.sdk.service.PayStatusBean;
import com.zalmevik.hitvgame.sdk.service.TokenManager;
import com.zalmevik.hitvgame.sdk.util.Utils;
import com.zalmevik.hitvganme.sdk.net.PaymentDao;
import com.zalmevik.hitvganme.sdk.net.PermissionCheckResult;
import com.zalmevik.hitvganme.sdk.net.entrustbean.EntrustResponse;
import com.zalmevik.hitvganme.sdk.net.entrustbean.UserEntrustsBean;
import com.zalmevik.hitvganme.sdk.net.entrustbean.UsrEntrust;
import com.jamdeo.tv.IManagerStateListener;
import com.jamdeo.tv.SystemManager;
import com.jamdeo.tv.TvManager;
import com.ju.lib.datacommunication.network.http.HttpManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class HiTVGameSDKImpl extends HiTVGameSDK {
	private static HiTVGameSDK instance;
	/**
	 * new Handler() binds to the looper of whichever thread first calls getInstance, and every
	 * posted callback runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * The same receiver instance is registered in init and unregistered in exit, so the unregister
	 * call matches the registration.
	 */
	private AccountReceiver mReceiver = new AccountReceiver();
	/**
	 * Holds at most one status poller; registerPayStateListener stops any existing poller before
	 * it starts a new one.
	 */
	private CheckPollResultExecutor mPollThread;
	/**
	 * Stays null until init runs, so getEntrustInfo, getPayUrl and restPayState depend on init
	 * being called first.
	 */
	private Executor mExecutor;


	/**
	 * The instance is created under the class lock on the first call, and every later call returns
	 * that same object.
	 */
	public static HiTVGameSDK getInstance() {
		synchronized (HiTVGameSDKImpl.class) {
			if (instance == null) {
				instance = new HiTVGameSDKImpl();
			}
		}
		return instance;
	}

	@Override
	public void init(Application app, String appKey, String appSecret) {
		// Each init call creates a new cached pool and replaces the reference to the previous one.
		mExecutor = Executors.newCachedThreadPool();
		Global.sdkApp = app;
		Global.appKey = appKey;
		Global.appSecret = appSecret;
		// Sets 10-second connect and read timeouts and passes the device id and a dns folder under
		// the cache directory.
		initOkHttp(app);
		
		registerBroadCast();
		
		// The rest of the setup runs only when the account package exists. Without it
		// Global.baspService is never assigned, so exit skips its session report.
		if (Utils.checkPkgExist(Global.accPkgNm)) {
			initJamdeoTVSystemManager();
			
			// Stored in whole seconds. exit subtracts it from its own timestamp, so a start of
			// 1000 and an exit at 1600 reports a duration of 600.
			Global.starttime = System.currentTimeMillis() / 1000;
			Global.baspService = new BaspServer();
			
			Global.adSavePath = Global.sdkApp.getFilesDir().getAbsolutePath();
			// Missing keys fall back to 0 and the given default. The values are read here because
			// showAd, called next, uses adFilePath.
			SharedPreferences mSp = Global.sdkApp.getSharedPreferences("ad", Context.MODE_APPEND);
			if (mSp != null) {
				Global.cacheTimeStamp = mSp.getLong("cacheTimeStamp", 0L);
				Global.adFilePath = mSp.getString("adFilePath", "");
			}
			
			showAd();
		}
	}

	private void initOkHttp(Application application) {
		HttpManager.setupHttpApi(HttpManager.obtainHttpConfig()
				.setConnectTimeOut(10000L)
				.setReadTimeOut(10000L)
				.setHttpDns(false, DeviceConfig.getDeviceId(application), new File(application.getCacheDir(), "dns")));
	}

	private void initJamdeoTVSystemManager() {
		try {
			// The listener keeps Global.mSystemManager set only while the TV service reports
			// itself available and clears it otherwise.
			final SystemManager systemManager = TvManager.getInstance().getSystemManager(Global.sdkApp);
			systemManager.addManagerStateListener(new IManagerStateListener() {
				@Override
				public void onServiceUnavailable() {
					Global.mSystemManager = null;
				}
				
				@Override
				public void onServiceAvailable() {
					Global.mSystemManager = systemManager;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} catch (NoClassDefFoundError e) {
			Log.e("CEXX", "NoClassDefFoundError", e);
		} catch (Throwable t) {
			Log.e("CEXX", "CEXX Throw", t);
		}
	}

	@Override
	public Bundle getSignonInfo() {
		// Returns null when the user is still not signed on after the refresh.
		// TokenManager.getToken runs on the caller's thread here, while the callback overload
		// calls it on a new thread.
		Bundle bundle = null;
		// Signed on means signonFlag is 1 and signonInfo is non-null. Numeric ids become strings
		// through concatenation.
		if (1 == Global.signonFlag && Global.signonInfo != null) {
			bundle = new Bundle();
			bundle.putString("Token", Global.signonInfo.getToken());
			bundle.putString("Name", Global.signonInfo.getLoginName());
			bundle.putString("CustomerId", Global.signonInfo.getCustomerId() + "");
			bundle.putString("SubscriberId", Global.signonInfo.getSubscriberId() + "");
		} else {
			TokenManager.getToken();
			// The same check is repeated because getToken may have updated Global.signonFlag and
			// Global.signonInfo.
			if (1 == Global.signonFlag && Global.signonInfo != null) {
				bundle = new Bundle();
				bundle.putString("Token", Global.signonInfo.getToken());
				bundle.putString("Name", Global.signonInfo.getLoginName());
				bundle.putString("CustomerId", Global.signonInfo.getCustomerId() + "");
				bundle.putString("SubscriberId", Global.signonInfo.getSubscriberId() + "");
			}
		}
		return bundle;
	}

	@Override
	public void getSignonInfo(final GameCallBack callback) {
		// The fast path calls the callback synchronously without a null check. The slow path posts
		// through handler and checks for null first.
		if (1 == Global.signonFlag && Global.signonInfo != null) {
			Bundle bundle = new Bundle();
			bundle.putString("Token", Global.signonInfo.getToken());
			bundle.putString("Name", Global.signonInfo.getLoginName());
			bundle.putString("CustomerId", Global.signonInfo.getCustomerId() + "");
			bundle.putString("SubscriberId", Global.signonInfo.getSubscriberId() + "");
			callback.onSuccess(bundle);
		} else {
			new Thread(new Runnable() {
				public void run() {
					TokenManager.getToken();
					if (1 == Global.signonFlag && Global.signonInfo != null) {
						final Bundle bundle = new Bundle();
						bundle.putString("Token", Global.signonInfo.getToken());
						bundle.putString("Name", Global.signonInfo.getLoginName());
						bundle.putString("CustomerId", Global.signonInfo.getCustomerId() + "");
						bundle.putString("SubscriberId", Global.signonInfo.getSubscriberId() + "");
						handler.post(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.onSuccess(bundle);
								}
							}
						});
					} else {
						handler.post(new Runnable() {
							public void run() {
								if (callback != null) {
									// Failure is reported with code 0 when the refresh still
									// leaves the user signed out.
									callback.onFailure("login failed", 0);
								}
							}
						});
					}
				}
			}).start();
		}
	}

	@Override
	public void login(GameCallBack callback) {
		// Replaces any earlier Global.loginCallBack. When the user is already signed on it is
		// invoked immediately on the caller's thread.
		Global.loginCallBack = callback;
		if (Utils.checkPkgExist(Global.accPkgNm)) {
			if (1 == Global.signonFlag && Global.signonInfo != null) {
				Bundle bundle = new Bundle();
				bundle.putString("Token", Global.signonInfo.getToken());
				bundle.putString("Name", Global.signonInfo.getLoginName());
				bundle.putString("CustomerId", Global.signonInfo.getCustomerId() + "");
				bundle.putString("SubscriberId", Global.signonInfo.getSubscriberId() + "");
				Global.loginCallBack.onSuccess(bundle);
			} else {
				Intent intent = new Intent();
				intent.setClass(Global.sdkApp, SDKActivity.class);
				// The Application context is not an Activity, so starting an activity from it
				// requires FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("REQUEST", 1);
				Global.sdkApp.startActivity(intent);
			}
		} else {
			Utils.toDownload(Global.accPkgNm);
		}
	}

	@Override
	public void toMain() {
		if (Utils.checkPkgExist(Global.accPkgNm)) {
			Intent intent = new Intent("com.zalmevik.hitv.hicloud.account.MAIN");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Global.sdkApp.startActivity(intent);
		} else {
			Utils.toDownload(Global.accPkgNm);
		}
	}

	@Override
	public void getCustomerInfo(GameCallBack callback) {
		// When signonFlag is 0 the failure is delivered synchronously. Any other value reaches the
		// background lookup.
		Global.customerCallBack = callback;
		if (Global.signonFlag == 0) {
			callback.onFailure("no login", 0);
		} else {
			new Thread(new Runnable() {
				public void run() {
					// The lookup result is read back from Global.customerInfo. The bundle repeats
					// the sign-on fields and adds PhoneNumber.
					TokenManager.getCustomerInfo();
					if (Global.customerInfo != null) {
						final Bundle bundle = new Bundle();
						bundle.putString("Token", Global.signonInfo.getToken());
						bundle.putString("Name", Global.signonInfo.getLoginName());
						bundle.putString("CustomerId", Global.signonInfo.getCustomerId() + "");
						bundle.putString("SubscriberId", Global.signonInfo.getSubscriberId() + "");
						bundle.putString("PhoneNumber", Global.customerInfo.getMobilePhone());
						handler.post(new Runnable() {
							public void run() {
								// The posted tasks read Global.customerCallBack when they run, so
								// a later getCustomerInfo call that replaces it receives this
								// result.
								if (Global.customerCallBack != null) {
									Global.customerCallBack.onSuccess(bundle);
								}
							}
						});
					} else {
						handler.post(new Runnable() {
							public void run() {
								if (Global.customerCallBack != null) {
									Global.customerCallBack.onFailure("get failed", 0);
								}
							}
						});
					}
				}
			}).start();
		}
	}

	@Override
	public void pay(Intent intent, GameCallBack callback) {
		// Only a signonFlag of 1 allows payment. Otherwise only a toast is shown, and neither the
		// callback nor Global.payCallBack is touched.
		if (1 == Global.signonFlag) {
			Global.payCallBack = callback;
			// The caller's Intent is reused, so its payment extras reach SDKActivity together with
			// REQUEST 2.
			intent.setClass(Global.sdkApp, SDKActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("REQUEST", 2);
			Global.sdkApp.startActivity(intent);
		} else {
			Toast.makeText(Global.sdkApp, "Please login first!!!", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void exit() {
		try {
			// Errors are swallowed; for example, Android throws IllegalArgumentException when a
			// receiver is not registered.
			unregisterBroadCast();
		} catch (Exception e) {
		}
		if (Utils.checkPkgExist(Global.accPkgNm)) {
			new Thread (new Runnable() {
				public void run() {
					// The exit report is built with the duration since Global.starttime. The app's
					// own background processes are killed only after getCommonInfo returns.
					if (Global.baspService != null) {
						long endtime = System.currentTimeMillis() / 1000;
						long dur = endtime - Global.starttime;
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("packageName", Global.sdkApp.getPackageName());
						params.put("duration", dur + "");
						params.put("logType", "1"); // exit
						params.put("devicemsg", Utils.getOperationDetail());
						params.put("token", Global.signonInfo.getToken());
						Global.baspService.getCommonInfo(params);
						ActivityManager am = (ActivityManager) Global.sdkApp.getSystemService(Context.ACTIVITY_SERVICE);
						am.killBackgroundProcesses(Global.sdkApp.getPackageName());
					}
				}
			}).start();
		}
	}

	private void registerBroadCast() {
		IntentFilter filter = new IntentFilter();
		// Only logout and new-customer account actions reach AccountReceiver.
		filter.addAction("com.zalmevik.hitv.hicloud.account.LOGOUT");
		filter.addAction("com.zalmevik.hitv.hicloud.account.NEW_CUSTOMER");
		Global.sdkApp.registerReceiver(mReceiver, filter);
	}

	private void unregisterBroadCast() {
		Global.sdkApp.unregisterReceiver(mReceiver);
	}
	
	public void showAd() {
		// The ad activity is launched only when a file exists at the cached path, and that path is
		// passed along as an extra.
		File file = new File(Global.adFilePath);
		if (file.exists()) {
			Intent intent = new Intent();
			intent.setClass(Global.sdkApp, SDKActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("REQUEST", 3);
			intent.putExtra("adFilePath", Global.adFilePath);
			Global.sdkApp.startActivity(intent);
		}
	}

	@Override
	public void getEntrustInfo(final HashMap<String, String> params, final GameQueryEntrustCallBack callback) {
		// The callback is used without a null check. Empty params and unsupported versions fail
		// synchronously, while network outcomes arrive through handler.
		if (params == null || params.isEmpty()) {
			callback.onFailure("params error");
			return;
		}
		if (isSupportEntrust()) {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final EntrustResponse entrustResponse = PaymentDao.getInstance().queryEntrustPay(params);
					if (entrustResponse == null || entrustResponse.response == null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onFailure("get entrustResponse is null");
							}
						});
						return;
					}
					// proEntrust runs on the worker before success is posted, so any order reset
					// it starts has already been sent when the callback sees the response.
					proEntrust(entrustResponse);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(entrustResponse);
						}
					});
				}
			});
		} else {
			callback.onFailure("no support!");
		}
	}

	/**
	 * Picks the entry with the highest status and keeps the first one on ties; for statuses 1, 4
	 * and 2 it picks 4. Status 4 triggers restPayState on the parent trade number with a null
	 * callback. Any exception, including an empty list leaving mFinalEntrust null, is only
	 * printed.
	 */
	private void proEntrust (EntrustResponse response) {
		try {
			UserEntrustsBean.UserEntrusts entrusts = response.response.userEntrusts;
			UsrEntrust mFinalEntrust = null;
			for (UsrEntrust usrEntrust : entrusts.usrEntrust) {
				if (mFinalEntrust == null || usrEntrust.getStatus() > mFinalEntrust.getStatus()) {
					mFinalEntrust = usrEntrust;
				}
			}
			if (4 == mFinalEntrust.getStatus()) {
				PayLog.d("PAY_SDK","usrEntrust is 4  so reset order ");
				// Highest status 4: reset the order
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("tradeNum",mFinalEntrust.getOutParentTradeNo());
				params.put("orderStatusNeed2Change","1");
				restPayState(params,null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isSupportEntrust() {
		// Entrust queries require the pay package at version 600 or higher, so 600 is supported
		// and 599 is not.
		return Utils.getPkgVersion(Global.payPkgNm) >= 600;
	}

	@Override
	public void getPayUrl(String payParams, final GameCommonCallBack callBack) {
		// A null callback means nothing is reported. Code 10002 marks parameter errors throughout
		// the pay methods.
		if (TextUtils.isEmpty(payParams) || callBack == null) {
			PayLog.i("PAY_SDK", "params or cllback isnull");
			if (callBack != null) {
				callBack.onFailure("params error", 10002);
			}
			return;
		}
		PayLog.i("PAY_SDK", "getPayUrl payParamsl:" + payParams);
		JSONObject json = null;
		try {
			json = new JSONObject(payParams);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json == null) {
			PayLog.i("PAY_SDK", "getPayUrl json is null");
			callBack.onFailure("params error", 10002);
			return;
		} else {
			final HashMap<String, String> params = Utils.putCommonParamForH5(json);
			if (params == null) {
				PayLog.i("PAY_SDK", "getPayUrl params is null");
				callBack.onFailure("params error", 10002);
				return;
			}
			// type "3" is added before signing so that it is covered by getSignParameters.
			// doGetUrl later expects that method's map to contain a "Json" entry.
			params.put("type", "3");
			Map<String, String> resultMap = Utils.getSignParameters(params);
            HashMap<String, String> checkParams = new HashMap<String, String>();
            // The permission check takes paymentMD5Key and packageName from the same JSON, and
            // optString gives an empty string for missing keys.
            checkParams.put("md5key", json.optString("paymentMD5Key"));
            checkParams.put("packageName", json.optString("packageName"));
            checkPermission(checkParams, resultMap, callBack);
		}
	}

	/**
	 * Runs on the pool. A null result or any errorInfo fails with 10001; otherwise doGetUrl
	 * continues on the same worker thread.
	 */
	private void checkPermission(final HashMap<String, String> cheParams, final Map<String, String> resultMap,final GameCommonCallBack callBack) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
            	PayLog.d("PAY_SDK","checkPermission:::::start!!!");
                final PermissionCheckResult mPermissionCheckResult = PaymentDao.getInstance().checkPayPermission(cheParams);
                
                if(mPermissionCheckResult == null){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure("checkPermission onError no result back", 10001);
                        }
                    });
                    return;
                }
                if(mPermissionCheckResult.getErrorInfo() != null){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure("checkPermission onError:" + mPermissionCheckResult.getErrorInfo().getErrorName(), 10001);
                        }
                    });
                    return;
                }
                doGetUrl(resultMap, callBack);
            }
        });
    }
	
	/**
	 * Every outcome is posted to handler: 10002 when Json is missing, 10005 when no short URL
	 * comes back, and 10000 with the URL on success.
	 */
	private void doGetUrl(Map<String, String> resultMap, final GameCommonCallBack callBack) {
		if (resultMap == null || TextUtils.isEmpty(resultMap.get("Json"))) {
			PayLog.i("PAY_SDK", "getPayUrl resultMap is null");
			handler.post(new Runnable() {
				public void run() {
					callBack.onFailure("get url fail resultMap is null", 10002);
				}
			});
			return;
		}
		PayLog.i("PAY_SDK", "params get params is not null");
		String payParams = resultMap.get("Json");
		final String url = PaymentDao.getInstance().getShortUrl(payParams);
		if (url == null) {
			PayLog.e("PAY_SDK", "get short url fail");
			handler.post(new Runnable() {
				public void run() {
					callBack.onFailure("getShortUrl onError", 10005);
				}
			});
		} else {
			handler.post(new Runnable() {
				public void run() {
					callBack.onSuccess(url, 10000);
				}
			});
		}
	}

	@Override
	public void unregisterPayStateListener() {
		// Does nothing when no poller is running; otherwise it stops the poller and drops the
		// reference so a new one can be registered.
		if (mPollThread != null) {
			mPollThread.stopPoll();
			mPollThread = null;
		}
	}

	@Override
	public void registerPayStateListener(String params, final GamePayCallBack callBack) {
		if (params == null || callBack == null) {
			if (callBack != null) {
				callBack.onFailure("params and  callBack not be null", 10002);
			}
			PayLog.i("PAY_SDK", "params or callBack is null");
			return;
		}
		
		JSONObject json = null;
		try {
			json = new JSONObject(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json == null) {
			callBack.onFailure("params error", 10002);
			return;
		} else {
			final String tradeNum = json.optString("tradeNum");
			final String subTradeNo = json.optString("subTradeNo");
			// optInt returns 0 when flowType is absent, and optString gives an empty string, so a
			// missing tradeNum fails the check below.
			final int flowType = json.optInt("flowType");
			if (tradeNum == null || tradeNum.isEmpty()) {
				callBack.onFailure("params error", 10002);
				return;
			}
			// Only one trade is polled at a time; a new registration stops the previous poller
			// before replacing it.
			if (mPollThread != null) {
				PayLog.i("PAY_SDK", "stop poll from checkPollResult!!!!");
				mPollThread.stopPoll();
				mPollThread = null;
			}
			mPollThread = new CheckPollResultExecutor(flowType, tradeNum, subTradeNo, callBack);
			mPollThread.start();
			
		}
	}

	@Override
	public void restPayState(HashMap<String, String> params, final GameCommonCallBack callBack) {
		// Validation failures use code 10002 and are reported only when a callback is given.
		if (params == null || params.isEmpty()) {
			PayLog.i("PAY_SDK", "params no data");
			if (callBack != null) {
				callBack.onFailure("params no data", 10002);
			}
			return;
		} else {
			if (!params.containsKey("tradeNum")) {
				PayLog.i("PAY_SDK", "params error no tradeNum");
				if (callBack != null) {
					callBack.onFailure("params error no tradeNum", 10002);
				}
				return;
			} else {
				final HashMap<String, String> map = new HashMap<String, String>();
				// The caller's tradeNum key is renamed to outTradeNo for the request, and
				// orderStatusNeed2Change is copied when the caller provides it.
				map.put("outTradeNo", params.get("tradeNum"));
				if (!params.containsKey("orderStatusNeed2Change")) {
					map.put("orderStatusNeed2Change","1");//默认重置
				} else {
					map.put("orderStatusNeed2Change", params.get("orderStatusNeed2Change"));
				}
				
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						final PayStatusBean bean = PaymentDao.getInstance().restPayStatus(map);
						// With a null callback, as in proEntrust, the reset is still sent but its
						// result is dropped.
						if (callBack == null) return;
						// A null bean reports 10007, a resultCode of 0 reports success with 10000,
						// and any other code reports 10005.
						if (bean == null) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									callBack.onFailure("no result", 10007);
									
								}
							});
						} else if (bean.resultCode == 0) {
							handler.post(new Runnable() {					
								@Override
								public void run() {
									callBack.onSuccess("reset success", 10000);
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									callBack.onFailure("reset fail", 10005);
								}
							});
						}				
					}
				});
			}
		}
		
	}
}
