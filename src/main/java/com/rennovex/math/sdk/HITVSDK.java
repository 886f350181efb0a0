package com.rennovex.math.sdk;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.zalmevik.hitvgame.sdk.callback.GameCallBack;
import com.zalmevik.hitvgame.sdk.impl.HiTVGameSDKImpl;
import com.zalmevik.hitvgame.sdk.util.ParamUtil;
import com.zalmevik.hitvgame.sdk.util.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TV SDK: joins MainActivity to HiTVGameSDKImpl and keeps the sign-on it reports.
 */
public class HITVSDK {
    private static final String TAG = "HITVSDK";
    private static final String MainName = "GameMain";
    private static final String APP_KEY = "YOUR_HITV_APP_KEY";
    private static final String APP_SECRET = "YOUR_HITV_APP_SECRET";
    private static HITVSDK instance;
    private static Application mApp;
    /**
     * The last sign-on (Token, Name, CustomerId, SubscriberId), null until one is reported.
     */
    private Bundle signonInfo;

    private final GameCallBack signonCallBack = new GameCallBack() {
        @Override
        public void onSuccess(Bundle bundle) {
            signonInfo = bundle;
        }

        @Override
        public void onFailure(String msg, int code) {
            Log.e(TAG, "login: " + msg + " " + code);
        }
    };

    public static HITVSDK getInstance() {
        if (instance == null) {
            instance = new HITVSDK();
        }
        return instance;
    }

    public void Init(Application app) {
        mApp = app;
        HiTVGameSDKImpl.getInstance().init(app, APP_KEY, APP_SECRET);
    }

    public void Login() {
        HiTVGameSDKImpl.getInstance().login(signonCallBack);
    }

    /**
     * 检查登录信息: keeps the sign-on, or logs in when there is none.
     */
    public void CheckSingInfo() {
        HiTVGameSDKImpl.getInstance().getSignonInfo(new GameCallBack() {
            @Override
            public void onSuccess(Bundle bundle) {
                signonInfo = bundle;
            }

            @Override
            public void onFailure(String msg, int code) {
                Log.i(TAG, "no sign-on: " + msg);
                Login();
            }
        });
    }

    /**
     * Sends the kept sign-on to Unity as JSON ("{}" when there is none).
     */
    public void SendToUnityInfo() {
        JSONObject info = new JSONObject();
        if (signonInfo != null) {
            try {
                for (String key : signonInfo.keySet()) {
                    info.put(key, signonInfo.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        UnityPlayer.UnitySendMessage(MainName, "HXUserInfo", info.toString());
    }

    /**
     * The URL with the SDK's common parameters and their signature added to its query.
     */
    public static String encryptUrl(String url) {
        Map<String, String> signed = Utils.getSignParameters(ParamUtil.getCommonParams(mApp));
        return url + (url.contains("?") ? "&" : "?") + signed.get("URL");
    }

    public void Exit() {
        HiTVGameSDKImpl.getInstance().exit();
    }
}
