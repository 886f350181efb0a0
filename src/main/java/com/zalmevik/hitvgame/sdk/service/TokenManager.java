package com.zalmevik.hitvgame.sdk.service;

import android.database.Cursor;
import android.net.Uri;

import com.zalmevik.hitv.hicloud.bean.account.CustomerInfo;
import com.zalmevik.hitv.hicloud.bean.account.SignonInfo;
import com.zalmevik.hitv.hicloud.parser.CustomerInfoParser;
import com.zalmevik.hitvgame.sdk.global.Global;

/**
 * Reads the sign-on and the customer record from the account app's provider (authority
 * Global.accPkgNm): path "signon" has one row while an account is signed on, path "customer"
 * has the customer reply XML of that account. Both block, so callers run them off the main
 * thread where they can.
 */
public class TokenManager {
	private static final String TAG = "TokenManager";

	public static void getToken() {
		SignonInfo info = null;
		Cursor c = null;
		try {
			c = query("signon");
			if (c != null && c.moveToFirst()) {
				info = new SignonInfo(c.getString(c.getColumnIndexOrThrow("token")),
						c.getString(c.getColumnIndexOrThrow("loginName")),
						c.getLong(c.getColumnIndexOrThrow("customerId")),
						c.getLong(c.getColumnIndexOrThrow("subscriberId")));
			}
		} catch (Exception e) {
			PayLog.e(TAG, "getToken " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		Global.signonInfo = info;
		Global.signonFlag = info == null ? 0 : 1;
	}

	/**
	 * Leaves Global.customerInfo null when there is no record or its reply is an error.
	 */
	public static void getCustomerInfo() {
		CustomerInfo info = null;
		Cursor c = null;
		try {
			c = query("customer");
			if (c != null && c.moveToFirst()) {
				info = CustomerInfoParser.parseCustomerInfo(c.getString(c.getColumnIndexOrThrow("reply")));
			}
		} catch (Exception e) {
			PayLog.e(TAG, "getCustomerInfo " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		Global.customerInfo = (info != null && info.getReply() == 0) ? info : null;
	}

	private static Cursor query(String path) {
		Uri uri = Uri.parse("content://" + Global.accPkgNm + "/" + path);
		return Global.sdkApp.getContentResolver().query(uri, null, null, null, null);
	}
}
