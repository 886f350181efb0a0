/*
 * Drives MainActivity's WeChat entry points under Robolectric. WxManager's api field is replaced
 * by a dynamic proxy that records each sendReq argument in call order. setUp and tearDown both
 * clear that field, so a test that never calls recordRequests sees no api at all, which is how the
 * not-installed path is reached. The other tests read requests from the sent list by index, so the
 * order of activity calls inside a test must match those indexes.
 */
package com.rennovex.math.manager;

import android.os.Looper;

import com.rennovex.math.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The WeChat calls on MainActivity; WeChat itself is not on the device. */
@RunWith(RobolectricTestRunner.class)
public class WeChatJobsTest {
    private MainActivity activity;
    /**
     * Filled by the proxy in call order: in requestsReachWeChat, index 0 is the share, 1 the
     * photo, 2 the mini program and 3 the auth request.
     */
    private final List<BaseReq> sent = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityPlayer.messages.clear();
        // The singleton keeps its api across tests, so it is cleared here before each test and
        // again in tearDown.
        WxManager.getInstance().api = null;
    }

    @After
    public void tearDown() {
        WxManager.getInstance().api = null;
    }

    /** Stands in for WeChat taking requests: keeps each one sent. */
    private void recordRequests() {
        // The proxy implements every IWXAPI method with one handler, and only sendReq records
        // anything.
        WxManager.getInstance().api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    // Boolean methods answer true, so checks such as install or send results
                    // proceed as if WeChat accepted; all other methods get null.
                    return method.getReturnType() == boolean.class ? true : null;
                });
    }

    @Test
    public void withoutWeChatNothingOpens() {
        // With the api cleared in setUp, WX_IsAppInstalled must report false here.
        assertFalse(activity.WX_IsAppInstalled());
        activity.jumpWx();
        // Idling runs anything jumpWx posted to the main thread before the latest toast text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestsReachWeChat() {
        recordRequests();
        activity.sendReq("t", "d", "img", "https://a.example");
        SendMessageToWX.Req share = (SendMessageToWX.Req) sent.get(0);
        assertEquals("t", share.message.title);
        assertEquals("d", share.message.description);
        assertEquals("https://a.example", ((WXWebpageObject) share.message.mediaObject).webpageUrl);
        // The webpage share goes to the chat session scene, not the timeline or favorites.
        assertEquals(SendMessageToWX.Req.WXSceneSession, share.scene);

        activity.sharePhoto("/sdcard/shot.png", "img");
        assertEquals("/sdcard/shot.png", ((WXImageObject) ((SendMessageToWX.Req) sent.get(1)).message.mediaObject).imagePath);

        activity.WX_LaunchMiniProgram("gh_1", "pages/index");
        WXLaunchMiniProgram.Req mini = (WXLaunchMiniProgram.Req) sent.get(2);
        assertEquals("gh_1", mini.userName);
        assertEquals("pages/index", mini.path);

        activity.sendAuthRequest();
        // Login asks for the user-info scope.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(3)).scope);
    }

    @Test
    public void payWithoutOrderIsUnpaid() {
        recordRequests();
        activity.WXPayDetail("p3");
        // A product id with no order never reaches WeChat; instead Unity is told "unpaid" for that
        // id through a GameMain PayResult JSON message.
        assertEquals(0, sent.size());
        assertEquals("GameMain PayResult {\"product_id\":\"p3\",\"result\":\"unpaid\"}", UnityPlayer.messages.get(0));
    }
}
