/*
 * Sends WeChat requests through the page's JavaBridge interface. Each request starts an activity,
 * which weChatAnswers then runs as WXEntryActivity from the recorded intent. The answer must reach
 * the page as a resultForCallback URL carrying the request's own callback id. A second test
 * installs the WeChat package through the shadow package manager and checks which canShare and
 * canLogin names then answer true.
 */
package com.allatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.allatra.platformapi.JavaBridge;
import com.allatra.qoocotalk1115.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J24: WeChat sign-in and share from the page; the answer comes back through WXEntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    /** WeChat answers by starting the app's WXEntryActivity; the phone runs it. */
    private static void weChatAnswers() {
        // Idles the main looper so the started intent is recorded before it is read.
        AppRun.idle();
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.allatra.qoocotalk1115.wxapi.WXEntryActivity", answer.getComponent().getClassName());
        // The entry activity is already finishing once create has run.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).create().get().isFinishing());
    }

    @Test
    public void signInAndShareAreAnsweredOnThePageThatAsked() {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface page = AppRun.bridge(activity);
        JavaBridge bridge = JavaBridge.getLastInstance();
        page.authorize("{\"name\":\"wechat\",\"resultCallback\":50}");
        weChatAnswers();
        // Each answer reaches the page with the callback id its request carried.
        assertEquals("javascript:NativeBridge.resultForCallback(50, [{\"errorCode\":-5}])", AppRun.lastUrl(activity));

        page.share("{\"name\":\"wechat_moments\",\"resultCallback\":51,\"url\":\"http://127.0.0.1:9/lesson\","
                + "\"message\":\"My lesson\",\"image\":\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==\"}");
        weChatAnswers();
        assertEquals("javascript:NativeBridge.resultForCallback(51, [{\"errorCode\":-5}])", AppRun.lastUrl(activity));

        page.authorize("{\"name\":\"wechat\",\"resultCallback\":52}");
        weChatAnswers();
        assertEquals("javascript:NativeBridge.resultForCallback(52, [{\"errorCode\":-5}])", AppRun.lastUrl(activity));
        // The round trip through WXEntryActivity leaves the same bridge and activity instances in
        // place.
        assertSame(bridge, JavaBridge.getLastInstance());
        assertSame(activity, WIGActivity.getLastInstance());
    }

    @Test
    public void canShareAndCanLoginFollowTheWeChatApp() {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface page = AppRun.bridge(activity);
        page.canShare("{\"name\":\"wechat\",\"resultCallback\":1}");
        // Before WeChat is installed, sharing to it answers false.
        assertEquals("javascript:NativeBridge.resultForCallback(1, [false])", AppRun.lastUrl(activity));

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package by this name turns the wechat answers to true.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        String[] calls = {"canShare wechat", "canShare wechat_moments", "canLogin wechat", "canLogin wechat_moments",
                "canShare twitter", "canShare"};
        // With WeChat installed, only a wechat_moments login, other names and a missing name
        // answer false.
        String[] answers = {"true", "true", "true", "false", "false", "false"};
        for (int i = 0; i < calls.length; i++) {
            String[] call = calls[i].split(" ");
            // Each call gets its own callback id, 10 + i; a call with no name sends only the id.
            String json = "{\"resultCallback\":" + (10 + i) + (call.length > 1 ? ",\"name\":\"" + call[1] + "\"}" : "}");
            if (call[0].equals("canShare")) {
                page.canShare(json);
            } else {
                page.canLogin(json);
            }
            assertEquals(calls[i], "javascript:NativeBridge.resultForCallback(" + (10 + i) + ", [" + answers[i] + "])",
                    AppRun.lastUrl(activity));
        }
    }
}
