/*
 * A web view that exposes JavaScript-callable methods for WeChat payment, WeChat login and picture
 * selection. It holds listeners that report results back to the page by running window.appCbk
 * functions. Payment builds a PayReq from a JSON string sent by the page and sends it through a
 * newly created SDK handle. Login sends an auth request through the application's shared handle.
 * Picture selection is passed to the main activity. The getters return the listeners, so callers
 * can forward SDK results to the page.
 */
package com.lanvitec.weixinpay;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.lanvitec.metis.view.fullscreenplayer.AvalonWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinPayWebView extends AvalonWebView {

    public WeiXinPayWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WeiXinPayWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    public WeiXinPayWebView(Context context) {
        super(context);
    }

    public WeiXinPayWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeiXinPayWebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Expects a JSON object string with the keys appid, partnerid, prepayid, noncestr, timestamp
     * and sign. packageValue is fixed and not read from the JSON. A missing key or invalid JSON
     * throws JSONException, which reaches the page through paycancel with the common error code.
     */
    @JavascriptInterface
    public void androidWeixinPay(String paramJsonObject) {
        try {
            JSONObject jsonObject = new JSONObject(paramJsonObject);
            // The handle is built from the appid in the payload, not taken from the application's
            // registered handle.
            IWXAPI mIWXAPI = WXAPIFactory.createWXAPI(getContext(), jsonObject.getString("appid"));
            PayReq request = new PayReq();
            request.appId = jsonObject.getString("appid");
            request.partnerId = jsonObject.getString("partnerid");
            request.prepayId = jsonObject.getString("prepayid");
            request.packageValue = "Sign=WXPay";
            request.nonceStr = jsonObject.getString("noncestr");
            request.timeStamp = jsonObject.getString("timestamp");
            request.sign = jsonObject.getString("sign");
            mIWXAPI.sendReq(request);
        } catch (JSONException e) {
            e.printStackTrace();
            mWeiXinPayListener.onWeiXinPayFaild(BaseResp.ErrCode.ERR_COMM, "参数错误");
        }
    }

    /**
     * The page's params string is passed unchanged as the auth state, and the scope asks for user
     * info.
     */
    @JavascriptInterface
    public void androidWeixinAuth(String params) {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = params;
        AppApplication.getApp().getApi().sendReq(req);
    }

    /**
     * Delegates to the current main activity. It checks storage permissions, then picks and crops
     * an image and returns it to the page as Base64 through selectPic.
     */
    @JavascriptInterface
    public void androidSelectPicture() {
        MainActiviy.getActivity().getImage();
    }

    public WeiXinPayListener getWeiXinPayListener() {
        return mWeiXinPayListener;
    }

    public WeiXinAuthListener getWeiXinAuthListener() {
        return mWeiXinAuthListener;
    }

    /**
     * 微信支付回调
     */
    public WeiXinPayListener mWeiXinPayListener = new WeiXinPayListener() {
        // Calls androidSuccessCb with no arguments, so handleId and responseText are ignored.
        @Override
        public void onWeiXinPaySuccess(int handleId, String responseText) {
            runOnJavaScript("window.appCbk.androidSuccessCb()");
        }

        // Only responseText reaches the page, as the quoted argument of paycancel. The handle id
        // is dropped.
        @Override
        public void onWeiXinPayFaild(int handleId, String responseText) {
            runOnJavaScript("window.appCbk.paycancel('" + responseText + "')");
        }
    };

    /**
     * 微信登录回调
     */
    public WeiXinAuthListener mWeiXinAuthListener = new WeiXinAuthListener() {
        // The code string is passed to androidAuthSuccess, and the state argument is not
        // forwarded.
        @Override
        public void onWeiXinAuthSuccess(String httpCode, String state) {
            runOnJavaScript("window.appCbk.androidAuthSuccess('" + httpCode + "')");
        }

        @Override
        public void onWeiXinAuthFaild(int handleId, String responseText) {
            runOnJavaScript("window.appCbk.androidAuthCancle('" + responseText + "')");
        }
    };

    /**
     * Failure carries an integer code, such as the SDK's common error code used in
     * androidWeixinPay, together with a text message.
     */
    public interface WeiXinPayListener {
        void onWeiXinPaySuccess(int handleId, String responseText);

        void onWeiXinPayFaild(int handleId, String responseText);
    }

    public interface WeiXinAuthListener {
        void onWeiXinAuthSuccess(String httpCode, String state);

        void onWeiXinAuthFaild(int handleId, String responseText);
    }
}
