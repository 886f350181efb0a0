/*
 * Gets the parsed entrust reply on success, or only a message on failure.
 */
package com.zalmevik.hitvgame.sdk.callback;

import com.zalmevik.hitvganme.sdk.net.entrustbean.EntrustResponse;

public interface GameQueryEntrustCallBack {

	void onSuccess(EntrustResponse response);

	void onFailure(String msg);
}
