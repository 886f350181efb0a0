package com.zalmevik.hitvgame.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalmevik.hitvgame.sdk.global.Global;
import com.zalmevik.hitvgame.sdk.service.TokenManager;

/**
 * Follows the account app: a sign-out clears the sign-on, a new customer is read again.
 */
public class AccountReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.zalmevik.hitv.hicloud.account.LOGOUT".equals(action)) {
			Global.signonFlag = 0;
			Global.signonInfo = null;
		} else if ("com.zalmevik.hitv.hicloud.account.NEW_CUSTOMER".equals(action)) {
			new Thread(new Runnable() {
				public void run() {
					TokenManager.getToken();
				}
			}).start();
		}
	}
}
