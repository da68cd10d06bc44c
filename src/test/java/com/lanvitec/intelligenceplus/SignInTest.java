/*
 * Checks that a QQ or Weibo sign-in call from the page starts the expected app for a result, and
 * that only a successful result reaches the page. Each test launches the main activity, calls its
 * web view bridge, and feeds the recorded request back through Robolectric's receiveResult.
 */
package com.lanvitec.intelligenceplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * QQ and Weibo sign-in through the stand-ins: the other app's result reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Returns the URL loaded after an OK result that carries access_token token-1. Before that, a
     * canceled result must leave the last loaded URL unchanged, so a cancel runs no callback.
     */
    private String signIn(String call, String expectedPackage, int expectedRequest) throws Exception {
        MainActiviy main = Screens.<MainActiviy>launch().get();
        WeiXinPayWebView web = main.findViewById(R.id.webview);
        web.runOnAndroid(call, "");
        // If the bridge call started no activity for a result, this is null and the next line
        // throws.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(expectedPackage, request.intent.getPackage());
        assertEquals(expectedRequest, request.requestCode);
        String before = shadowOf(web).getLastLoadedUrl();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, shadowOf(web).getLastLoadedUrl());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "token-1"));
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void qqLoginAnswersWithTheReturnedToken() throws Exception {
        assertEquals("javascript:window.appCbk.qqLoginCb('token-1')", signIn("qqLogin", "com.tencent.mobileqq", 11101));
    }

    @Test
    public void weiboLoginAnswersWithTheReturnedToken() throws Exception {
        assertEquals("javascript:window.appCbk.weiboLoginCb('token-1')", signIn("weiboLogin", "com.sina.weibo", 32973));
    }
}
