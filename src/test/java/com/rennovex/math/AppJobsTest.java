/*
 * Drives MainActivity's methods the way Unity calls them, on an activity that Robolectric starts
 * with a chosen launch URI and platform. Results are read from UnityPlayer.messages for replies
 * sent to the game, from shadow toasts, dialogs, clipboard and started activities, and from static
 * state in BleManager, Global and InintBundleManage. setUp resets that static state because it
 * outlives each activity and would otherwise leak between tests.
 */
package com.rennovex.math;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rennovex.math.manager.BleManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.zalmevik.hitvgame.sdk.HiTVGameSDKImplTest;
import com.zalmevik.hitvgame.sdk.global.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's jobs as Unity calls them, on the activity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.messages.clear();
        // Resetting the stored launch value to "" gives each test an empty start scene.
        InintBundleManage.getInstance().SetInitValue("");
        // A flag of 0 with null info means "not signed on"; the hxtv tests wait for the flag to
        // become 1.
        Global.signonFlag = 0;
        Global.signonInfo = null;
    }

    /**
     * A null uri launches without data, and a null platform keeps the activity's own default.
     */
    private MainActivity launch(String uri, String platform) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        if (platform != null) {
            // Platfrom is set on the instance before setup(), so the create, start and resume
            // calls already see the chosen platform.
            controller.get().Platfrom = platform;
        }
        return controller.setup().get();
    }

    private String lastMessage() {
        // Throws if no message was sent, which also fails the test.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void launchDataFromUri() {
        // The scene value is stored as StartSceneName, and the other pair keeps its own name,
        // TypeScene, in the stored JSON.
        MainActivity activity = launch("math://start?action=scene=Math&TypeScene=2", null);
        assertEquals("{\"StartSceneName\":\"Math\",\"TypeScene\":\"2\"}", activity.GetStartSceneName());

        // The result is read through the first activity, which shows that the value lives in
        // shared state, not in each activity.
        launch("math://start?action=scene=Shop&ModuleSceneName=Add", null);
        assertEquals("{\"StartSceneName\":\"Shop\",\"ModuleSceneName\":\"Add\"}", activity.GetStartSceneName());

        // Without an action the value stored before stays
        launch("math://start?TypeScene=3", null);
        assertEquals("{\"StartSceneName\":\"Shop\",\"ModuleSceneName\":\"Add\"}", activity.GetStartSceneName());

        // An action with no "=" stores "" and the launch goes on
        MainActivity plain = launch("math://start?action=Math", null);
        assertEquals("", plain.GetStartSceneName());
        // The launch still completes, and the BleManager singleton now points at this newest
        // activity.
        assertSame(plain, BleManager.getInstance().mainActivity);
    }

    @Test
    public void toastsDialogAndClipboard() {
        MainActivity activity = launch(null, null);
        activity.UnityInfo("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        // UnityInfo and showToast write to the same toast output, so only the text of the latest
        // call is visible.
        activity.showToast("one");
        activity.showToast("two");
        assertEquals("two", ShadowToast.getTextOfLatestToast());
        activity.UnityInfo("three");
        activity.showToast("four");
        assertEquals("four", ShadowToast.getTextOfLatestToast());

        activity.unity2android("hello");
        // The dialog is posted to the main looper, so the looper must be idled before the dialog
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        activity.clipBoard("abc");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", cm.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void deviceInfo() {
        MainActivity activity = launch(null, null);
        // GetHARDWARE returns Build.DEVICE and GetSystem returns Build.CPU_ABI, whatever their
        // names suggest.
        assertEquals(Build.DEVICE, activity.GetHARDWARE());
        assertEquals(Build.CPU_ABI, activity.GetSystem());
    }

    /** Bugly stand-in for one test: records what reaches the crash report. */
    @Implements(CrashReport.class)
    public static class RecordingCrashReport {
        /**
         * The list is static and collects every throwable passed in while this shadow is active.
         */
        static final List<Throwable> posted = new ArrayList<>();

        @Implementation
        protected static void postCatchedException(Throwable t) {
            posted.add(t);
        }
    }

    @Test
    @Config(shadows = RecordingCrashReport.class)
    public void customExceptionIsReported() {
        // CustomException passes an exception carrying the given message to the crash report.
        launch(null, null).CustomException("boom");
        assertEquals("boom", RecordingCrashReport.posted.get(0).getMessage());
    }

    @Test
    public void storePayIsAnsweredUnpaid() {
        MainActivity activity = launch(null, null);
        // Both pay entry points answer at once with a PayResult whose result is "unpaid", naming
        // the product passed in.
        activity.HXPay("p1");
        assertEquals("GameMain PayResult {\"product_id\":\"p1\",\"result\":\"unpaid\"}", lastMessage());
        activity.OPPayDetail("p2");
        assertEquals("GameMain PayResult {\"product_id\":\"p2\",\"result\":\"unpaid\"}", lastMessage());
    }

    @Test
    public void qrCodeRequestOpensWebView() {
        launch(null, null).sendQRCodeRequest();
        // sendQRCodeRequest starts UnityWebView, and the recorded intent is then used to build
        // that activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityWebView.class.getName(), started.getComponent().getClassName());
        UnityWebView web = Robolectric.buildActivity(UnityWebView.class, started).setup().get();
        // The WebView is taken as the first child of the content frame.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://qrcode.example", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void closeAllFinishes() {
        MainActivity activity = launch(null, null);
        activity.CloseAll();
        // CloseAll finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hxtvSignOnGoesToUnity() throws Exception {
        // With the account app installed through this helper, the sign-on check is expected to set
        // Global.signonFlag to 1.
        HiTVGameSDKImplTest.installAccountApp(true);
        MainActivity activity = launch(null, "hxtv");
        // onResume's sign-on check runs on a worker thread and answers on the main looper
        for (int i = 0; i < 500 && Global.signonFlag != 1; i++) {
            Thread.sleep(10);
        }
        // Idling for one second runs the answer that the worker posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.HXInfo();
        String info = lastMessage();
        // The message itself is the assertion text, so a failure shows what was actually sent.
        assertTrue(info, info.startsWith("GameMain HXUserInfo {") && info.contains("\"Name\":\"kid\"") && info.contains("\"Token\":\"tk\""));
    }

    @Test
    public void hxtvWithoutSignOnLogsIn() {
        // Here the account app is not installed, so the sign-on check fails.
        MainActivity activity = launch(null, "hxtv");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The failed sign-on check logs in, which sends the user to get the account app
        assertEquals("himarket://details?id=" + Global.accPkgNm, shadowOf(app).getNextStartedActivity().getDataString());
        // An explicit HXLogin redirects to the same store page again.
        activity.HXLogin();
        assertEquals("himarket://details?id=" + Global.accPkgNm, shadowOf(app).getNextStartedActivity().getDataString());
        activity.HXInfo();
        // With no sign-on info, HXInfo sends an empty object.
        assertEquals("GameMain HXUserInfo {}", lastMessage());
    }

    @Test
    public void hxEncodeSignsUrl() {
        MainActivity activity = launch(null, "hxtv");
        // HXEncode adds deviceId and sign parameters, starting with "?" when the url has no query
        // and with "&" when it already has one.
        String url = activity.HXEncode("https://a.example/x");
        assertTrue(url, url.startsWith("https://a.example/x?") && url.contains("deviceId=") && url.contains("&sign="));
        assertTrue(activity.HXEncode("https://a.example/x?a=1").startsWith("https://a.example/x?a=1&"));
    }
}
