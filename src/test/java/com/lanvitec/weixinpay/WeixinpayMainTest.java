/*
 * Drives MainActiviy, a single web-view screen, under Robolectric. The tests cover the action bar
 * following page titles, Back handling, an offline retry panel tied to connectivity, URL routing
 * in the web view client and the bridge methods on WeiXinPayWebView. They also check how WeChat
 * SDK results and activity results return to the page as script calls. Network state is faked
 * through the shadow ConnectivityManager. AppApplication's mIWXAPI is swapped by reflection for a
 * proxy, so requests and responses are captured without the real SDK.
 */
package com.lanvitec.weixinpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanvitec.intelligenceplus.Screens;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.danaopai.app.R;

@RunWith(RobolectricTestRunner.class)
public class WeixinpayMainTest {

    /**
     * One connectivity service from the Robolectric application; online() edits its shadow, so
     * MainActiviy sees the faked state.
     */
    private final ConnectivityManager connectivity = (ConnectivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * setup() runs create through resume, so the activity's startup network check has already
     * happened when the caller gets it.
     */
    private MainActiviy start() {
        return Robolectric.buildActivity(MainActiviy.class).setup().get();
    }

    /**
     * Sets both the active network and the per-type info for mobile and Wi-Fi, so lookups of
     * either kind agree. With false the active network is null and both types are marked
     * disconnected.
     */
    private void online(boolean online) {
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    @Test
    public void actionBarTitleFollowsThePageAndTheBackKeyAsksOnTheMainTabs() {
        MainActiviy main = start();
        WeiXinPayWebView web = main.findViewById(R.id.webview);
        TextView title = main.getActionBar().getCustomView().findViewById(R.id.title_text);
        TextView left = main.getActionBar().getCustomView().findViewById(R.id.title_left);
        // The left button carries a back label prefixed with "<".
        assertEquals("<返回", left.getText().toString());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        // The title that the bundled index page declares hides the action bar and leaves the title
        // text empty.
        chrome.onReceivedTitle(web, "首页");
        assertFalse(main.getActionBar().isShowing());
        assertEquals("", title.getText().toString());
        // Any other title shows the bar again with the left button visible. The bar is checked
        // only after a one-second idle, so the change goes through the main looper.
        chrome.onReceivedTitle(web, "课程详情");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.getActionBar().isShowing());
        assertEquals(View.VISIBLE, left.getVisibility());
        // For this title the text is shown but the left button is hidden.
        chrome.onReceivedTitle(web, "学习");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.getActionBar().isShowing());
        assertEquals("学习", title.getText().toString());
        assertEquals(View.GONE, left.getVisibility());
        // The next title brings the left button back at once, with no idle needed.
        chrome.onReceivedTitle(web, "订单");
        assertEquals(View.VISIBLE, left.getVisibility());
        shadowOf(web).setCanGoBack(true);
        // With history available, a click on the left button calls goBack once.
        left.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back on an ordinary history entry with canGoBack true goes back (count 2) and opens no
        // dialog, and onKeyDown reports the key as consumed.
        shadowOf(web).pushEntryToHistory("订单");
        shadowOf(web).setCanGoBack(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // canGoBack is still true here, yet Back now asks to quit, so the choice rests on the
        // current entry's title, not on the history.
        shadowOf(web).pushEntryToHistory("个人中心");
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出应用？", shadowOf(dialog).getMessage().toString());
        // Confirming finishes the activity once the looper has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineShowsTheRetryPanelWhichLoadsThePageOnceOnline() {
        // The network is down before the activity is created, so it opens on the retry panel with
        // the web view gone.
        online(false);
        MainActiviy main = start();
        WeiXinPayWebView web = main.findViewById(R.id.webview);
        View panel = main.findViewById(R.id.linearlayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // Back is consumed while the panel shows, and a tap while still offline leaves the panel
        // up.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        panel.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        online(true);
        // Once online, a tap hides the panel and loads the bundled index page.
        panel.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());

        online(false);
        // Connectivity broadcasts are handled as well. Going offline brings the panel back and
        // coming online shows the web view again, and the short idle lets the receiver run on the
        // main looper.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(View.VISIBLE, panel.getVisibility());
        online(true);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void weixinLinksGoOutAndOtherLinksLoadWithAReferer() {
        MainActiviy main = start();
        WeiXinPayWebView web = main.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A weixin-scheme URL is taken over and sent out as an ACTION_VIEW intent with the same
        // URI.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), out.getData());

        // Any other URL is also overridden, but it loads in the same web view with the index page
        // as its Referer header.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/a"));
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void thePageOffersEachBridgeCallAndTheCallbacksTheAppCalls() throws Exception {
        // Reads the bundled index page and checks that it holds the index title, each bridge call
        // on the avalon object and each callback name the app invokes. Plain substring checks, so
        // a renamed name on either side fails here.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("index.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains("<title>首页</title>"));
            for (String call : new String[]{"avalon.androidWeixinPay(", "avalon.androidWeixinAuth(", "avalon.androidSelectPicture(",
                    "avalon.androidShareImageWithBase64(", "androidSuccessCb", "paycancel", "androidAuthSuccess", "androidAuthCancle",
                    "selectPic", "shareFinished"}) {
                assertTrue(call, page.contains(call));
            }
        }
    }

    @Test
    public void payAndLoginReachTheWeChatSdk() {
        MainActiviy main = start();
        WeiXinPayWebView web = main.findViewById(R.id.webview);
        // The log is cleared first so earlier lines cannot satisfy the checks. Pay JSON with only
        // appid never reaches sendReq, while the full field set logs the app id and a sendReq.
        ShadowLog.clear();
        web.androidWeixinPay("{\"appid\":\"wx1\"}");
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("sendReq")));
        web.androidWeixinPay("{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("appId = wx1")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("sendReq")));

        List<BaseReq> sent = new ArrayList<>();
        // Replaces the application's mIWXAPI with a proxy that records each request given to
        // sendReq.
        ReflectionHelpers.setField(AppApplication.getApp(), "mIWXAPI", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> method.getName().equals("sendReq") && sent.add((BaseReq) args[0])));
        // Auth sends a SendAuth request carrying the given state and the snsapi_userinfo scope.
        web.androidWeixinAuth("state-1");
        assertEquals("state-1", ((SendAuth.Req) sent.get(0)).state);
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
    }

    /** Delivers the response to the entry name WeChat calls, through the application's IWXAPI. */
    private String deliver(String entry, BaseResp response) throws Exception {
        // The manifest entry under the wxapi package is an alias, so its targetActivity names the
        // class that is actually built.
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), "cn.danaopai.app.wxapi." + entry);
        String target = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0).targetActivity;
        // The proxy treats any call as one whose second argument is the handler: it feeds the
        // response to it and returns true.
        ReflectionHelpers.setField(AppApplication.getApp(), "mIWXAPI", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    ((IWXAPIEventHandler) args[1]).onResp(response);
                    return true;
                }));
        // The entry activity must finish itself after handling the response. The result is read
        // from the web view that MainActiviy holds statically.
        assertTrue(Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), new Intent().setComponent(name)).setup().get().isFinishing());
        return shadowOf(MainActiviy.getmWeiXinPayWebView()).getLastLoadedUrl();
    }

    @Test
    public void weChatPayAndAuthResultsReachThePage() throws Exception {
        // start() must run first so the static web view read by deliver exists.
        start();
        PayResp pay = new PayResp();
        // A PayResp with the default error code becomes the success callback, and user cancel
        // becomes paycancel with a message.
        assertEquals("javascript:window.appCbk.androidSuccessCb()", deliver("WXPayEntryActivity", pay));
        pay.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertEquals("javascript:window.appCbk.paycancel('您已取消付款')", deliver("WXPayEntryActivity", pay));
        SendAuth.Resp auth = new SendAuth.Resp();
        // Auth success passes the code through, and a denied auth calls androidAuthCancle with a
        // message.
        auth.code = "code1";
        assertEquals("javascript:window.appCbk.androidAuthSuccess('code1')", deliver("WXEntryActivity", auth));
        auth.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        assertEquals("javascript:window.appCbk.androidAuthCancle('用户拒绝授权')", deliver("WXEntryActivity", auth));
    }

    @Test
    public void selectPicturePicksCropsAndAnswersWithTheCroppedFilesBase64AndShareAnswersShareFinished() throws Exception {
        MainActiviy main = start();
        WeiXinPayWebView web = main.findViewById(R.id.webview);
        // Storage permissions are granted before the picture is selected.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        web.androidSelectPicture();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returning a picked content URI makes the activity start a crop request for result.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());

        // The crop intent names its output file in the "output" extra. Real drawable bytes from
        // Screens.raw are written there before the crop result is returned.
        File cropped = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
        byte[] image = Screens.raw(main, R.drawable.img_guide_01);
        Files.write(cropped.toPath(), image);
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cropped)));
        // The page receives the cropped file's bytes as unwrapped Base64 through selectPic.
        assertEquals("javascript:window.appCbk.selectPic('" + Base64.encodeToString(image, Base64.NO_WRAP) + "')",
                shadowOf(web).getLastLoadedUrl());

        // Sharing takes a data URL and writes the decoded image to avalon/share.png under the
        // external cache directory. It then starts a chooser, and shareFinished is already loaded
        // when the chooser intent is read.
        web.androidShareImageWithBase64("data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP));
        assertTrue(new File(main.getExternalCacheDir(), "avalon/share.png").length() > 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals("javascript:window.appCbk.shareFinished()", shadowOf(web).getLastLoadedUrl());
    }
}
