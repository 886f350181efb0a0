// Stand-in for the Xiaomi TV store's billing SDK, which is not served: every pay answers unpaid
// and Unity hears it through PayResult.
package com.rennovex.math.sdk;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaomiSDK {
    private static XiaomiSDK instance;
    private Activity activity;

    public static XiaomiSDK getInstance() {
        if (instance == null) {
            instance = new XiaomiSDK();
        }
        return instance;
    }

    public void Init(Activity activity) {
        this.activity = activity;
    }

    public void XMPayDetail(String id) {
        JSONObject result = new JSONObject();
        try {
            result.put("product_id", id);
            result.put("result", "unpaid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("GameMain", "PayResult", result.toString());
    }
}
