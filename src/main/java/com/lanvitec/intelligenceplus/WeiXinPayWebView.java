/*
 * Adds two page-callable methods to the app's web view: one starts a WeChat payment and the other
 * a WeChat login, both through the SDK handle held by YzzApplication. Neither method returns a
 * result. The two public listener fields report outcomes to the page by calling functions on
 * window.appCbk. Because these fields are public and also exposed by getters, other code can
 * invoke them or replace them.
 */
package com.lanvitec.intelligenceplus;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import moe.zenvezo.common.widget.AvalonWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * webview 扩展, 增加功能fotPay
 */
public class WeiXinPayWebView extends AvalonWebView {
    public WeiXinPayListener mWeiXinPayListener;
    public WeiXinAuthListener mWeiXinAuthListener;

    {
        //init
        mWeiXinPayListener = new WeiXinPayListener() {
            @Override
            public void onWeiXinPaySuccess(int errCode, String transaction) {
                // Success calls the page with no arguments; errCode and transaction are not passed
                // on.
                runOnJavaScript("window.appCbk.androidSuccessCb()");
            }

            @Override
            public void onWeiXinPayFaild(int errCode, String outTradeNo) {
                // JSONObject.quote wraps the value in double quotes and escapes it, so the page
                // receives a JavaScript string literal; for example, ab"c becomes "ab\"c".
                runOnJavaScript("window.appCbk.paycancel(" + JSONObject.quote(outTradeNo) + ")");
            }
        };
        mWeiXinAuthListener = new WeiXinAuthListener() {
            @Override
            public void onWeiXinAuthSuccess(String code, String state) {
                runOnJavaScript("window.appCbk.androidAuthSuccess(" + JSONObject.quote(code) + ")");
            }

            @Override
            public void onWeiXinAuthFaild(int errCode, String state) {
                // Failure passes the state string back to the page rather than the error code.
                runOnJavaScript("window.appCbk.androidAuthCancle(" + JSONObject.quote(state) + ")");
            }
        };
    }

    public interface WeiXinPayListener {
        void onWeiXinPaySuccess(int errCode, String transaction);
        void onWeiXinPayFaild(int errCode, String outTradeNo);// 微信支付成功 ,微信支付失败
    }
    public interface WeiXinAuthListener {
        void onWeiXinAuthSuccess(String code, String state);
        void onWeiXinAuthFaild(int errCode, String state);// 微信登录成功 ,微信登录失败
    }

    public WeiXinPayWebView(Context context) {
        super(context);
    }

    public WeiXinPayWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 微信支付唤起接口
     *
     * @param jsonStr 支付参数 JSON
     */
    @JavascriptInterface
    public void androidWeixinPay(String jsonStr) {
        // Without WeChat installed, nothing is sent and the page gets only a toast, with no
        // callback.
        if(YzzApplication.getApp().getApi().isWXAppInstalled()) {
            try {
                // Expects lowercase keys appid, partnerid, prepayid, noncestr, timestamp and sign.
                // A missing key throws JSONException, and the page gets the failure callback.
                JSONObject jsonObject = new JSONObject(jsonStr);
                final IWXAPI api = YzzApplication.getApp().getApi();
                PayReq req = new PayReq();
                req.appId = jsonObject.getString("appid");
                req.partnerId = jsonObject.getString("partnerid");
                req.prepayId = jsonObject.getString("prepayid");
                // A fixed value, not read from the JSON like the other fields.
                req.packageValue = "Sign=WXPay";
                req.nonceStr = jsonObject.getString("noncestr");
                req.timeStamp = jsonObject.getString("timestamp");
                req.sign = jsonObject.getString("sign");
                // sendReq only hands the request to WeChat; the payment outcome is not returned by
                // this call.
                api.sendReq(req);
            } catch (JSONException e) {
                e.printStackTrace();
                // Reports the parse error through the failure listener, using ERR_COMM and the
                // fixed text 参数错误 in place of an order number.
                mWeiXinPayListener.onWeiXinPayFaild(BaseResp.ErrCode.ERR_COMM, "参数错误");
            }
        }else{
            Toast.makeText(getContext(), "没有安装微信", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * 微信登录
     */
    @JavascriptInterface
    public void androidWeixinAuth(String state) {
        // Requests the snsapi_userinfo scope; state travels with the request, and
        // onWeiXinAuthFaild passes it back to the page.
        if(YzzApplication.getApp().getApi().isWXAppInstalled()) {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = state;
            YzzApplication.getApp().getApi().sendReq(req);
        }else{
            Toast.makeText(getContext(), "没有安装微信", Toast.LENGTH_LONG).show();
        }
    }

    public WeiXinPayListener getWeiXinPayListener() {
        return mWeiXinPayListener;
    }

    public WeiXinAuthListener getWeiXinAuthListener() {
        return mWeiXinAuthListener;
    }

}
