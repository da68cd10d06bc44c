package com.lanvitec.weixinpay.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvitec.weixinpay.AppApplication;
import com.lanvitec.weixinpay.MainActiviy;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Receives WeChat pay results under cn.danaopai.app.wxapi.WXPayEntryActivity and hands each
 * outcome to the page's pay listener, then finishes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.getApp().getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        AppApplication.getApp().getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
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
        finish();
    }
}
