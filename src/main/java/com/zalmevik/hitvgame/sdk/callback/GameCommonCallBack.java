/*
 * Reports an outcome as a message and an int code, on success or failure.
 */
package com.zalmevik.hitvgame.sdk.callback;

public interface GameCommonCallBack {

	void onSuccess(String msg, int code);

	void onFailure(String msg, int code);
}
