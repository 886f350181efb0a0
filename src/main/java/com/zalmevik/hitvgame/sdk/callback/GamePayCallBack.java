/*
 * Pay state events, each with a message and code: success, failure, QR scan, no result.
 */
package com.zalmevik.hitvgame.sdk.callback;

public interface GamePayCallBack {

	void onSuccess(String msg, int code);

	void onFailure(String msg, int code);

	void onQRScan(String msg, int code);

	void onNoResulte(String msg, int code);
}
