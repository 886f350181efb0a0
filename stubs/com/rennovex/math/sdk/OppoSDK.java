// Stand-in for the Oppo store's billing SDK, which is not served: every pay answers unpaid and
// Unity hears it through PayResult.
package com.rennovex.math.sdk;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class OppoSDK {
    private static OppoSDK instance;

    public static OppoSDK getInstance() {
        if (instance == null) {
            instance = new OppoSDK();
        }
        return instance;
    }

    public void OppoPayDetail(String product_id) {
        JSONObject result = new JSONObject();
        try {
            result.put("product_id", product_id);
            result.put("result", "unpaid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("GameMain", "PayResult", result.toString());
    }
}
