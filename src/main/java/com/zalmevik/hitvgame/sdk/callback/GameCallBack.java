/*
 * Reports an outcome: a Bundle on success, a message and code on failure.
 */
package com.zalmevik.hitvgame.sdk.callback;

import android.os.Bundle;

public interface GameCallBack {

	void onSuccess(Bundle bundle);

	void onFailure(String msg, int code);
}
