package com.zalmevik.hitvgame.sdk.global;

import android.app.Application;

import com.jamdeo.tv.SystemManager;
import com.zalmevik.hitv.hicloud.bean.account.CustomerInfo;
import com.zalmevik.hitv.hicloud.bean.account.SignonInfo;
import com.zalmevik.hitv.hicloud.service.BaspService;
import com.zalmevik.hitvgame.sdk.callback.GameCallBack;

/**
 * The SDK's process-wide state.
 */
public class Global {
	public static Application sdkApp;
	public static String appKey;
	public static String appSecret;

	/** The TV account app (sign-in) and the pay app (billing). */
	public static String accPkgNm = "com.zalmevik.hitv.hicloud.account";
	public static String payPkgNm = "com.zalmevik.pay";

	/** 1 while an account is signed on, with its sign-on in signonInfo. */
	public static int signonFlag = 0;
	public static SignonInfo signonInfo;
	public static CustomerInfo customerInfo;

	public static GameCallBack loginCallBack;
	public static GameCallBack customerCallBack;
	public static GameCallBack payCallBack;

	public static SystemManager mSystemManager;
	public static BaspService baspService;

	/** Seconds since the epoch at init. */
	public static long starttime;

	public static String adSavePath = "";
	public static String adFilePath = "";
	public static long cacheTimeStamp;

	/** The poll policy fetched in this process: seconds, seconds, tries. */
	public static int mSDelay;
	public static int mSInterval;
	public static int mSMaxTimes;
	public static boolean mSIsPolicyDone = false;
}
