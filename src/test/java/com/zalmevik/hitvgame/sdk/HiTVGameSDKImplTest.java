/*
 * Runs the HiTVGameSDKImpl singleton under Robolectric. The account app is simulated by installing
 * a package named Global.accPkgNm and registering AccountProvider under that authority; signing in
 * inserts a row at its signon URI. Login, pay and the cached-ad display start SDKActivity with a
 * REQUEST extra of 1, 2 or 3. Tests build that activity from the captured intent and answer it
 * through ShadowActivity.receiveResult. Asynchronous calls are awaited by polling Rec while
 * advancing the main looper, and since the SDK and Global are static, setUp resets the sign-on and
 * ad fields first.
 */
package com.zalmevik.hitvgame.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.zalmevik.hitv.hicloud.account.AccountProvider;
import com.zalmevik.hitv.hicloud.service.BaspServer;
import com.zalmevik.hitvgame.sdk.activity.SDKActivity;
import com.zalmevik.hitvgame.sdk.callback.GameCallBack;
import com.zalmevik.hitvgame.sdk.callback.GameCommonCallBack;
import com.zalmevik.hitvgame.sdk.callback.GamePayCallBack;
import com.zalmevik.hitvgame.sdk.callback.GameQueryEntrustCallBack;
import com.zalmevik.hitvgame.sdk.global.Global;
import com.zalmevik.hitvgame.sdk.impl.HiTVGameSDKImpl;
import com.zalmevik.hitvganme.sdk.net.entrustbean.EntrustResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HiTVGameSDKImplTest {
	private Application app;
	private HiTVGameSDK sdk;
	/**
	 * Each callback overwrites result with "ok", "fail <code>", "fail <msg>" or "none <code>", so
	 * a test sees only the most recent answer.
	 */
	private final Rec rec = new Rec();

	static class Rec implements GameCallBack, GameCommonCallBack, GamePayCallBack, GameQueryEntrustCallBack {
		/**
		 * Written by callbacks that may run on background threads and polled from the test thread.
		 */
		volatile String result;
		Bundle bundle;
		public void onSuccess(Bundle b) { bundle = b; result = "ok"; }
		public void onFailure(String msg, int code) { result = "fail " + code; }
		public void onSuccess(String msg, int code) { result = "ok " + code; }
		/**
		 * QR scan notices are ignored and leave result unchanged.
		 */
		public void onQRScan(String msg, int code) { }
		public void onNoResulte(String msg, int code) { result = "none " + code; }
		public void onSuccess(EntrustResponse response) { result = "ok"; }
		public void onFailure(String msg) { result = "fail " + msg; }
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Start signed out with no cached ad path, since these static fields outlive a single
		// test.
		Global.signonFlag = 0;
		Global.signonInfo = null;
		Global.adFilePath = "";
		sdk = HiTVGameSDKImpl.getInstance();
	}

	/** Installs the account app's stand-in; signed on as "kid" with token "tk" when signedIn. */
	public static void installAccountApp(boolean signedIn) {
		PackageInfo info = new PackageInfo();
		info.packageName = Global.accPkgNm;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		Robolectric.setupContentProvider(AccountProvider.class, Global.accPkgNm);
		if (signedIn) {
			signIn();
		}
	}

	private static void signIn() {
		ContentValues v = new ContentValues();
		v.put("token", "tk");
		v.put("loginName", "kid");
		// customerId 7 and subscriberId 9 come back as the strings "7" and "9" in the login
		// bundle.
		v.put("customerId", 7L);
		v.put("subscriberId", 9L);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Uri.parse("content://" + Global.accPkgNm + "/signon"), v);
	}

	private void await(Callable<Boolean> done) throws Exception {
		// At most 3000 rounds. Each round sleeps 10 ms of real time so background threads can run,
		// and advances the looper 500 ms so posted and delayed work runs. That allows about 30 s
		// of wall time before the final assert fails.
		for (int i = 0; i < 3000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertTrue(done.call());
	}

	private void awaitResult() throws Exception {
		await(() -> rec.result != null);
	}

	private SDKActivity startedSdkActivity(int request) {
		Intent started = shadowOf(app).getNextStartedActivity();
		// A missing REQUEST extra reads as 0 and fails the check.
		assertEquals(request, started.getIntExtra("REQUEST", 0));
		// Launches SDKActivity from the captured intent, as the system would.
		return Robolectric.buildActivity(SDKActivity.class, started).setup().get();
	}

	@Test
	public void loginWithoutAccountAppOpensMarketDownload() {
		sdk.init(app, "YOUR_APP_KEY", "YOUR_APP_SECRET");
		sdk.login(rec);
		// Without the account app, login sends the user to the market's details page for that
		// package.
		assertEquals("himarket://details?id=" + Global.accPkgNm, shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void loginAsksAccountAppAndAnswersSignon() {
		installAccountApp(false);
		sdk.init(app, "YOUR_APP_KEY", "YOUR_APP_SECRET");
		sdk.login(rec);
		SDKActivity activity = startedSdkActivity(1);
		ShadowActivity shadow = shadowOf(activity);
		Intent ask = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.zalmevik.hitv.hicloud.account.MAIN", ask.getAction());
		// Cancelling the account app's screen reports a failure with code 0.
		shadow.receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals("fail 0", rec.result);

		sdk.login(rec);
		activity = startedSdkActivity(1);
		// The sign-on row is inserted before RESULT_OK is delivered, so the SDK finds it when it
		// reads the provider.
		signIn();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("tk", rec.bundle.getString("Token"));
		assertEquals("kid", rec.bundle.getString("Name"));
		assertEquals("7", rec.bundle.getString("CustomerId"));
		assertEquals("9", rec.bundle.getString("SubscriberId"));
		// SDKActivity finishes itself once it has answered.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void getSignonInfoReadsAccountApp() throws Exception {
		installAccountApp(true);
		sdk.init(app, "YOUR_APP_KEY", "YOUR_APP_SECRET");
		sdk.getSignonInfo(rec);
		awaitResult();
		assertEquals("kid", rec.bundle.getString("Name"));
	}

	@Test
	public void getCustomerInfoAnswersPhoneNumber() throws Exception {
		installAccountApp(true);
		sdk.init(app, "YOUR_APP_KEY", "YOUR_APP_SECRET");
		sdk.getCustomerInfo(rec);
		// Before sign-on is loaded and a customer row exists, the call fails at once with code 0.
		assertEquals("fail 0", rec.result);

		ContentValues v = new ContentValues();
		v.put("reply", "<response><resultcode>0</resultcode><mobilephone>13800000000</mobilephone></response>");
		app.getContentResolver().insert(Uri.parse("content://" + Global.accPkgNm + "/customer"), v);
		// Loads the sign-on info; its token is later returned alongside the phone number.
		sdk.getSignonInfo();
		// Cleared so awaitResult waits for the new answer rather than the earlier failure.
		rec.result = null;
		sdk.getCustomerInfo(rec);
		awaitResult();
		assertEquals("13800000000", rec.bundle.getString("PhoneNumber"));
		assertEquals("tk", rec.bundle.getString("Token"));
	}

	@Test
	public void payIsAnsweredUnpaid() {
		installAccountApp(true);
		sdk.init(app, "YOUR_APP_KEY", "YOUR_APP_SECRET");
		sdk.getSignonInfo();
		sdk.pay(new Intent().putExtra("tradeNum", "T1"), rec);
		SDKActivity activity = startedSdkActivity(2);
		Intent toPayApp = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Global.payPkgNm, toPayApp.getPackage());
		// The trade number from the game's intent is passed on to the pay app.
		assertEquals("T1", toPayApp.getStringExtra("tradeNum"));
		shadowOf(activity).receiveResult(toPayApp, Activity.RESULT_CANCELED, null);
		assertEquals("fail 0", rec.result);
	}

	@Test
	public void getPayUrlChecksFieldsThenFailsAtGateway() throws Exception {
		sdk.init(app, "YOUR_APP_KEY", "YOUR_APP_SECRET");
		String good = "{token:'tk',packageName:'com.rennovex.math',appName:'Math',paymentMD5Key:'YOUR_MD5_KEY',"
				+ "goodsName:'Lesson',tradeNum:'T1'";
		// Bad inputs are an empty string, non-JSON, a price with three decimals, a second tradeNum
		// key of 33 digits, and flowType 3. good lacks its closing brace, so each case adds one.
		String[] bad = { "", "not json", good + ",goodsPrice:'12.505'}", good + ",goodsPrice:'1',tradeNum:'"
				+ "123456789012345678901234567890123'}", good + ",goodsPrice:'1',flowType:3}" };
		for (String params : bad) {
			rec.result = null;
			sdk.getPayUrl(params, rec);
			// Each case must fail synchronously with 10002; params is the assertion message,
			// naming the case that broke.
			assertEquals(params, "fail 10002", rec.result);
		}
		rec.result = null;
		// A two-decimal price passes the local checks, so the failure changes to 10001 and arrives
		// asynchronously.
		sdk.getPayUrl(good + ",goodsPrice:'12.50'}", rec);
		awaitResult();
		assertEquals("fail 10001", rec.result);
	}

	@Test
	public void payStatePollingEndsWithNoResult() throws Exception {
		sdk.init(app, "YOUR_APP_KEY", "YOUR_APP_SECRET");
		sdk.registerPayStateListener("{flowType:1}", rec);
		// Without tradeNum the listener fails at once with 10002; with it, polling runs and ends
		// with 10007.
		assertEquals("fail 10002", rec.result);
		rec.result = null;
		sdk.registerPayStateListener("{tradeNum:'T1'}", rec);
		awaitResult();
		assertEquals("fail 10007", rec.result);
	}

	@Test
	public void restPayStateNeedsTradeNum() throws Exception {
		sdk.init(app, "YOUR_APP_KEY", "YOUR_APP_SECRET");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("orderStatusNeed2Change", "1");
		sdk.restPayState(params, rec);
		// Same rule as the pay-state listener: a missing tradeNum fails at once, and with tradeNum
		// the call ends asynchronously with 10007.
		assertEquals("fail 10002", rec.result);
		rec.result = null;
		params.put("tradeNum", "T1");
		sdk.restPayState(params, rec);
		awaitResult();
		assertEquals("fail 10007", rec.result);
	}

	@Test
	public void getEntrustInfoWithoutPayApp() {
		sdk.init(app, "YOUR_APP_KEY", "YOUR_APP_SECRET");
		HashMap<String, String> params = new HashMap<String, String>();
		sdk.getEntrustInfo(params, rec);
		// Empty params fail on their own; once accessToken is present, the call fails with "no
		// support!".
		assertEquals("fail params error", rec.result);
		params.put("accessToken", "tk");
		sdk.getEntrustInfo(params, rec);
		assertEquals("fail no support!", rec.result);
	}

	@Test
	public void initShowsCachedAd() throws Exception {
		File ad = new File(app.getFilesDir(), "ad.png");
		new FileOutputStream(ad).close();
		// Writes the same "ad" preference key that HttpDownloader sets, pointing at an empty file.
		app.getSharedPreferences("ad", 0).edit().putString("adFilePath", ad.getPath()).commit();
		installAccountApp(false);
		sdk.init(app, "YOUR_APP_KEY", "YOUR_APP_SECRET");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(3, started.getIntExtra("REQUEST", 0));
		// init starts SDKActivity with REQUEST 3 and passes the cached ad path through.
		assertEquals(ad.getPath(), started.getStringExtra("adFilePath"));
	}

	@Test
	public void accountBroadcastsFollowTheAccountAppUntilExit() throws Exception {
		installAccountApp(true);
		sdk.init(app, "YOUR_APP_KEY", "YOUR_APP_SECRET");
		sdk.getSignonInfo();
		// LOGOUT clears both the sign-on flag and the info.
		app.sendBroadcast(new Intent("com.zalmevik.hitv.hicloud.account.LOGOUT"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Global.signonFlag);
		assertNull(Global.signonInfo);
		app.sendBroadcast(new Intent("com.zalmevik.hitv.hicloud.account.NEW_CUSTOMER"));
		// NEW_CUSTOMER reloads sign-on in the background, so the flag is polled until it returns
		// to 1.
		await(() -> Global.signonFlag == 1);

		sdk.exit();
		BaspServer basp = (BaspServer) Global.baspService;
		// exit sends exactly one report, with logType 1, the package name, the token and a
		// non-negative duration.
		await(() -> basp.reports.size() == 1);
		HashMap<String, String> report = basp.reports.get(0);
		assertEquals(app.getPackageName(), report.get("packageName"));
		assertEquals("1", report.get("logType"));
		assertEquals("tk", report.get("token"));
		assertTrue(Long.parseLong(report.get("duration")) >= 0);
		app.sendBroadcast(new Intent("com.zalmevik.hitv.hicloud.account.LOGOUT"));
		shadowOf(Looper.getMainLooper()).idle();
		// After exit, LOGOUT no longer resets the flag.
		assertEquals(1, Global.signonFlag);
	}
}
