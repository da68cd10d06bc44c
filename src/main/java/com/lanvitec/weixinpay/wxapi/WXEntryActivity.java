/*
 * Activity that WeChat's SDK reports back to: onCreate and onNewIntent pass the intent to the
 * shared API object, which calls onResp with the outcome. onResp branches on the response type,
 * maps the error code to a message and forwards it to the listener held by MainActiviy's web view.
 */
package com.lanvitec.weixinpay.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lanvitec.weixinpay.AppApplication;
import com.lanvitec.weixinpay.MainActiviy;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Receives WeChat results under both entry names, cn.danaopai.app.wxapi.WXEntryActivity (login)
 * and WXPayEntryActivity (pay), hands each outcome to the page's auth or pay listener, then
 * finishes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.getApp().getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, later getIntent calls would still return the intent that first
        // started this reused activity.
        setIntent(intent);
        AppApplication.getApp().getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            String message;
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                message = "用户同意登陆";
                // The cast holds because COMMAND_SENDAUTH responses are SendAuth.Resp; their code
                // field is the auth code passed on to the page's listener.
                MainActiviy.getmWeiXinPayWebView().getWeiXinAuthListener().onWeiXinAuthSuccess(((SendAuth.Resp) baseResp).code, message);
            } else {
                if (baseResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                    message = "用户拒绝授权";
                } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    message = "用户取消";
                } else {
                    message = "未知错误";
                }
                MainActiviy.getmWeiXinPayWebView().getWeiXinAuthListener().onWeiXinAuthFaild(baseResp.errCode, message);
            }
            // The toast is shown for every auth outcome, success included; pay outcomes show no
            // toast here.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                MainActiviy.getmWeiXinPayWebView().getWeiXinPayListener().onWeiXinPaySuccess(baseResp.errCode, "支付完成");
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_COMM) {
                MainActiviy.getmWeiXinPayWebView().getWeiXinPayListener().onWeiXinPayFaild(baseResp.errCode, "参数错误");
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                MainActiviy.getmWeiXinPayWebView().getWeiXinPayListener().onWeiXinPayFaild(baseResp.errCode, "您已取消付款");
            } else {
                MainActiviy.getmWeiXinPayWebView().getWeiXinPayListener().onWeiXinPayFaild(baseResp.errCode, "未知错误");
            }
        }
        // Reached for every response type, so a response that is neither auth nor pay is dropped
        // and the activity still closes.
        finish();
    }
}
