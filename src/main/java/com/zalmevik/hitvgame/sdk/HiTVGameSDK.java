/*
 * Declares what a game calls: init with its app key and secret, sign-on and login, customer info,
 * pay, entrust queries, pay URLs and pay state listening. Results come back through the callback
 * types. The exceptions are getSignonInfo() without arguments and isSupportEntrust(), which return
 * their results directly.
 */
package com.zalmevik.hitvgame.sdk;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.zalmevik.hitvgame.sdk.callback.GameCallBack;
import com.zalmevik.hitvgame.sdk.callback.GameCommonCallBack;
import com.zalmevik.hitvgame.sdk.callback.GamePayCallBack;
import com.zalmevik.hitvgame.sdk.callback.GameQueryEntrustCallBack;

import java.util.HashMap;

/**
 * The TV account and pay SDK as a game calls it.
 */
public abstract class HiTVGameSDK {

	public abstract void init(Application app, String appKey, String appSecret);

	/**
	 * Returns the sign-on as a Bundle. SDKActivity treats a null here as a failed login.
	 */
	public abstract Bundle getSignonInfo();

	public abstract void getSignonInfo(GameCallBack callback);

	public abstract void login(GameCallBack callback);

	public abstract void toMain();

	public abstract void getCustomerInfo(GameCallBack callback);

	public abstract void pay(Intent intent, GameCallBack callback);

	public abstract void exit();

	public abstract void getEntrustInfo(HashMap<String, String> params, GameQueryEntrustCallBack callback);

	public abstract boolean isSupportEntrust();

	public abstract void getPayUrl(String payParams, GameCommonCallBack callBack);

	public abstract void unregisterPayStateListener();

	public abstract void registerPayStateListener(String params, GamePayCallBack callBack);

	public abstract void restPayState(HashMap<String, String> params, GameCommonCallBack callBack);
}
