/*
 * Drives WeChat share, pay and login from the page's bridge, and checks the requests sent and the
 * JavaScript callbacks the entry activities load. setUp launches the main activity and puts a
 * dynamic proxy into the application's mIWXAPI field. The proxy answers from the installed and
 * response fields, so each test steers it by setting those fields before the call under test.
 * Requests collect in sent in call order, and the tests read them by position.
 */
package com.lanvitec.intelligenceplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.util.Base64;

import com.lanvitec.intelligenceplus.wxapi.YzzWXEntryActivity;
import com.lanvitec.intelligenceplus.wxapi.YzzWXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * WeChat share, pay and login. The WeChat app is not on the test device, so the application's
 * IWXAPI is replaced by a recording double that says whether WeChat is installed, keeps the sent
 * requests and hands the entry activities a response.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    /**
     * Requests passed to sendReq, in call order; index 0 is the first request made in the test.
     */
    private final List<BaseReq> sent = new ArrayList<>();
    private boolean installed = true;
    /**
     * What handleIntent gives the entry activity's handler. payResult and authResult set it just
     * before they build the activity.
     */
    private BaseResp response;
    private MainActiviy main;
    private WeiXinPayWebView web;

    @Before
    public void setUp() throws Exception {
        main = Screens.<MainActiviy>launch().get();
        web = main.findViewById(R.id.webview);
        // Any IWXAPI method not named below answers false if it returns boolean and null
        // otherwise.
        IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "isWXAppInstalled":
                    return installed;
                case "sendReq":
                    // List.add returns true, which also serves as sendReq's boolean result.
                    return sent.add((BaseReq) args[0]);
                // args[1] is the handler the entry activity passes in. It gets the preset response
                // at once, so the activity can finish during setup.
                case "handleIntent":
                    ((IWXAPIEventHandler) args[1]).onResp(response);
                    return true;
                default:
                    return method.getReturnType() == boolean.class ? false : null;
            }
        });
        // The tests rely on the app's WeChat calls going through this field on the application
        // singleton.
        ReflectionHelpers.setField(YzzApplication.getApp(), "mIWXAPI", api);
    }

    @Test
    public void shareImageAndCourseSendAMessageToTheChosenScene() throws Exception {
        // A data URL built from the guide image gives the share real PNG bytes for a thumbnail.
        // Type 1 is expected to pick the session scene, as the assertions check.
        String image = "data:image/png;base64," + Base64.encodeToString(Screens.raw(main, R.drawable.img_guide_01), Base64.NO_WRAP);
        web.runOnAndroid("weixinShareImage", "{\"type\":1,\"base64\":\"" + image + "\"}");
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(req.message.thumbData.length > 0);

        byte[] png = Screens.raw(main, R.drawable.img_guide_01);
        HttpServer server = Screens.serve(png);
        try {
            // The cover image comes from the loopback server, so this share finishes off the main
            // thread. Type 2 is expected to pick the timeline scene.
            web.runOnAndroid("weixinShareCourse", "{\"type\":2,\"title\":\"课程\",\"desc\":\"介绍\",\"link\":\"http://localhost:8080/#/courses/1\","
                    + "\"imgUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png\"}");
            // Polls for up to 100 rounds until the second request arrives. Each round advances the
            // main looper 50 ms and sleeps 20 ms of real time, so there are at most about 2 s of
            // real sleep. If the request never arrives, sent.get(1) below throws
            // IndexOutOfBoundsException.
            for (int i = 0; i < 100 && sent.size() < 2; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } finally {
            // Stopped in finally so the server's port is freed even if polling throws.
            server.stop(0);
        }
        req = (SendMessageToWX.Req) sent.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("课程", req.message.title);
        assertEquals("介绍", req.message.description);
        assertEquals("http://localhost:8080/#/courses/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    @Test
    public void payAndLoginSendTheirRequestsOrToastWithoutWeChat() {
        // The JSON has no package field, so the Sign=WXPay assertion shows that the app fills that
        // value in itself.
        web.androidWeixinPay("{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}");
        PayReq pay = (PayReq) sent.get(0);
        assertEquals("wx1", pay.appId);
        assertEquals("pp", pay.prepayId);
        assertEquals("Sign=WXPay", pay.packageValue);
        web.androidWeixinAuth("st");
        SendAuth.Req auth = (SendAuth.Req) sent.get(1);
        assertEquals("snsapi_userinfo", auth.scope);
        assertEquals("st", auth.state);

        // With WeChat reported as missing, the login call must only show a toast, and sent stays
        // at the two earlier requests.
        installed = false;
        web.androidWeixinAuth("st");
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
        assertEquals(2, sent.size());
    }

    /**
     * Builds the pay entry activity, whose handleIntent receives a PayResp with errCode. The
     * activity must be finishing once setup returns. The result is the URL the main activity's web
     * view loaded last.
     */
    private String payResult(int errCode) {
        response = new PayResp();
        response.errCode = errCode;
        assertTrue(Robolectric.buildActivity(YzzWXPayEntryActivity.class).setup().get().isFinishing());
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Same as payResult but for the login entry activity. The fixed code code1 must come back in
     * the success callback.
     */
    private String authResult(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "code1";
        response = resp;
        assertTrue(Robolectric.buildActivity(YzzWXEntryActivity.class).setup().get().isFinishing());
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void entryActivitiesHandEachResultToThePage() throws Exception {
        for (Class<?> entry : new Class<?>[]{YzzWXPayEntryActivity.class, YzzWXEntryActivity.class}) {
            // Drops the first three characters of the simple name. For example,
            // YzzWXPayEntryActivity gives the alias
            // com.lanvitec.intelligenceplus.wxapi.WXPayEntryActivity, which must target the real
            // class.
            String alias = "com.lanvitec.intelligenceplus.wxapi." + entry.getSimpleName().substring(3);
            assertEquals(entry.getName(), main.getPackageManager().getActivityInfo(new ComponentName(main, alias), 0).targetActivity);
        }
        assertEquals("javascript:window.appCbk.androidSuccessCb()", payResult(BaseResp.ErrCode.ERR_OK));
        // Each error code is checked against its own expected message.
        assertEquals("javascript:window.appCbk.paycancel(\"参数错误\")", payResult(BaseResp.ErrCode.ERR_COMM));
        assertEquals("javascript:window.appCbk.paycancel(\"您已取消付款\")", payResult(BaseResp.ErrCode.ERR_USER_CANCEL));
        // ERR_SENT_FAILED here, and ERR_COMM for login below, expect the same text.
        assertEquals("javascript:window.appCbk.paycancel(\"未知错误\")", payResult(BaseResp.ErrCode.ERR_SENT_FAILED));

        assertEquals("javascript:window.appCbk.androidAuthSuccess(\"code1\")", authResult(BaseResp.ErrCode.ERR_OK));
        assertEquals("javascript:window.appCbk.androidAuthCancle(\"用户拒绝授权\")", authResult(BaseResp.ErrCode.ERR_AUTH_DENIED));
        assertEquals("javascript:window.appCbk.androidAuthCancle(\"用户取消\")", authResult(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("javascript:window.appCbk.androidAuthCancle(\"未知错误\")", authResult(BaseResp.ErrCode.ERR_COMM));
    }
}
