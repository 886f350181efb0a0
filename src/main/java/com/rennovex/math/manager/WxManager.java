/*
 * Wraps the WeChat Open SDK for the Unity game. A lazily made singleton builds share, sign-in,
 * mini program and pay requests, and each one goes through send, which passes it to the shared
 * IWXAPI and logs whether it went out. The API object is made on first need from
 * UnityPlayer.currentActivity, so that activity must exist before any call. Only the pay path
 * reports back to Unity, through UnitySendMessage.
 */
package com.rennovex.math.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.rennovex.math.MainActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信: sharing, sign-in, mini program and pay through the WeChat Open SDK, on the Unity activity.
 */
public class WxManager {
    private static final String TAG = "WxManager";
    /**
     * Name of the Unity GameObject that gets messages such as PayResult.
     */
    private static final String MainName = "GameMain";
    /**
     * Thumbnails are scaled to 150 by 150 pixels before they are PNG-encoded.
     */
    private static final int THUMB_SIZE = 150;
    private static WxManager instance;
    /**
     * Made on first use with UnityPlayer.currentActivity and registered under WX_APP_ID.
     */
    IWXAPI api;

    private WxManager() {
    }

    public static WxManager getInstance() {
        if (instance == null) {
            instance = new WxManager();
        }
        return instance;
    }

    private IWXAPI getApi() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, MainActivity.WX_APP_ID, true);
            api.registerApp(MainActivity.WX_APP_ID);
        }
        return api;
    }

    public boolean WX_IsAppInstalled() {
        return getApi().isWXAppInstalled();
    }

    /**
     * Encodes as PNG, where the quality value of 100 has no effect because PNG is lossless. When
     * needRecycle is true the bitmap is recycled after encoding, so the caller must not use bmp
     * afterwards.
     */
    public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * 分享网页给好友
     */
    public void sendReq(String pTitle, String pDescription, String pThumbImageName, String pWebPageUrl) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = pWebPageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = pTitle;
        msg.description = pDescription;
        setThumb(msg, pThumbImageName);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // WXSceneSession sends to a single chat, not to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        send(req);
    }

    /**
     * 分享图片给好友
     */
    public void sharePhoto(String photoPath, String thumbImageName) {
        WXImageObject image = new WXImageObject();
        image.setImagePath(photoPath);
        WXMediaMessage msg = new WXMediaMessage(image);
        setThumb(msg, thumbImageName);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        send(req);
    }

    public void WX_LaunchMiniProgram(final String pUserName, final String pPath) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = pUserName;
        req.path = pPath;
        // Always opens the released mini program, not a test or preview build.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        send(req);
    }

    /**
     * 微信登录
     */
    public void sendAuthRequest() {
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for the basic profile. The state is time-tagged by
        // buildTransaction, for example "auth1234".
        req.scope = "snsapi_userinfo";
        req.state = buildTransaction("auth");
        send(req);
    }

    /**
     * 微信支付: asks the pay server for the order of product_id and hands it to WeChat. With no
     * order the product is unpaid, and Unity hears that through PayResult.
     */
    public void WXPayDetail(String product_id) {
        PayReq order = WxPayOrderServer.getPayOrder(MainActivity.WX_APP_ID, product_id);
        // A null order means none could be got, so no request goes to WeChat.
        if (order == null) {
            // For product_id "p1", Unity gets product_id "p1" and result "unpaid".
            JSONObject result = new JSONObject();
            try {
                result.put("product_id", product_id);
                result.put("result", "unpaid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UnityPlayer.UnitySendMessage(MainName, "PayResult", result.toString());
        } else {
            send(order);
        }
    }

    /**
     * 跳转到微信; a toast tells the user when WeChat cannot be opened.
     */
    public void getWechatApi() {
        // openWXApp returns false when WeChat can't be opened, for example when it isn't
        // installed.
        if (!getApi().openWXApp()) {
            final Activity activity = UnityPlayer.currentActivity;
            // A toast must be shown on the UI thread, and this call may not be on it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "请先安装微信", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void send(com.tencent.mm.opensdk.modelbase.BaseReq req) {
        // sendReq only tells whether the request was handed over, not its outcome. The flag is
        // logged and not returned, so callers never see a failure.
        boolean sent = getApi().sendReq(req);
        Log.i(TAG, req.getClass().getName() + " sent: " + sent);
    }

    /**
     * The thumb is the drawable of that name in the app's resources; none is set if there is no
     * such drawable.
     */
    private void setThumb(WXMediaMessage msg, String thumbImageName) {
        Activity activity = UnityPlayer.currentActivity;
        // Looks up the drawable by name at run time in the app's own package.
        int id = activity.getResources().getIdentifier(thumbImageName, "drawable", activity.getPackageName());
        if (id != 0) {
            Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), id);
            // Scales to a THUMB_SIZE square with filtering, ignoring aspect ratio. The scaled
            // bitmap is recycled once it is encoded.
            msg.thumbData = bmpToByteArray(Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true), true);
        }
    }

    /**
     * Appends the current milliseconds to the type, so "img" at 1234 ms gives "img1234". Two calls
     * in the same millisecond give the same string.
     */
    private String buildTransaction(final String type) {
        return type + System.currentTimeMillis();
    }
}
