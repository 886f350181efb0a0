/*
 * Bridges a game's callbacks, held in Global, and the account and pay apps for one short visit.
 * For login and pay, it starts the target app for a result, reports through Global.loginCallBack
 * or Global.payCallBack in onActivityResult, then finishes. The ad request only shows a bitmap for
 * a fixed time. The callbacks are read from Global when the result arrives, so whoever starts this
 * activity must set them first.
 */
package com.zalmevik.hitvgame.sdk.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.zalmevik.hitvgame.sdk.global.Global;
import com.zalmevik.hitvgame.sdk.impl.HiTVGameSDKImpl;
import com.zalmevik.hitvgame.sdk.service.PayLog;
import com.zalmevik.hitvgame.sdk.util.Utils;

/**
 * Runs one request for HiTVGameSDKImpl, named by the "REQUEST" extra: 1 asks the account app to
 * sign in, 2 hands the pay extras to the pay app, 3 shows the cached ad. It finishes when done.
 */
public class SDKActivity extends Activity {
	private static final String TAG = "SDKActivity";

	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_PAY = 2;
	private static final int REQUEST_AD = 3;

	private static final String PAY_ACTION = "com.zalmevik.pay.PAY";
	/** How long the ad stays on screen, in ms. */
	private static final long AD_TIME = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 0, which matches no request, so the activity finishes at once.
		int request = getIntent().getIntExtra("REQUEST", 0);
		if (request == REQUEST_LOGIN) {
			Intent intent = new Intent("com.zalmevik.hitv.hicloud.account.MAIN");
			intent.setPackage(Global.accPkgNm);
			startRequest(intent, REQUEST_LOGIN);
		} else if (request == REQUEST_PAY) {
			Intent intent = new Intent(PAY_ACTION);
			intent.setPackage(Global.payPkgNm);
			// Every extra this activity received goes on to the pay app, except the REQUEST
			// routing key.
			intent.putExtras(getIntent());
			intent.removeExtra("REQUEST");
			startRequest(intent, REQUEST_PAY);
		} else if (request == REQUEST_AD) {
			showAd(getIntent().getStringExtra("adFilePath"));
		} else {
			finish();
		}
	}

	private void startRequest(Intent intent, int request) {
		try {
			startActivityForResult(intent, request);
		} catch (ActivityNotFoundException e) {
			PayLog.e(TAG, "no app for " + intent);
			// A missing target app takes the same path as a cancelled one, so the game's callback
			// still fires and the activity still finishes.
			onActivityResult(request, RESULT_CANCELED, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN && Global.loginCallBack != null) {
			// Login success is judged by whether getSignonInfo returns a bundle, not by
			// resultCode.
			Bundle bundle = HiTVGameSDKImpl.getInstance().getSignonInfo();
			if (bundle != null) {
				Global.loginCallBack.onSuccess(bundle);
			} else {
				Global.loginCallBack.onFailure("login failed", resultCode);
			}
		} else if (requestCode == REQUEST_PAY && Global.payCallBack != null) {
			if (resultCode == RESULT_OK) {
				// On success the game gets the result's extras, or an empty Bundle, so onSuccess
				// never receives null.
				Global.payCallBack.onSuccess(data != null && data.getExtras() != null ? data.getExtras() : new Bundle());
			} else {
				Global.payCallBack.onFailure("pay failed", resultCode);
			}
		}
		finish();
	}

	private void showAd(String adFilePath) {
		Bitmap image = null;
		try {
			image = Utils.getImage(adFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (image == null) {
			finish();
			return;
		}
		ImageView view = new ImageView(this);
		view.setImageBitmap(image);
		setContentView(view);
		// Handler() binds to the looper of onCreate's thread, the main thread, so finish runs
		// there AD_TIME later: 3000 ms.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, AD_TIME);
	}
}
