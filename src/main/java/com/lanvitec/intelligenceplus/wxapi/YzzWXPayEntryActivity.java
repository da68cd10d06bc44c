/*
 * Receives payment results returned through the Tencent OpenSDK and reports each one to the pay
 * listener of the web view that MainActiviy exposes. Intents from onCreate and onNewIntent go
 * through the shared API object from YzzApplication, which calls onResp. The activity closes
 * itself on every path.
 */
package com.lanvitec.intelligenceplus.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.lanvitec.intelligenceplus.MainActiviy;
import com.lanvitec.intelligenceplus.YzzApplication;

public class YzzWXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YzzApplication.getApp().getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent runs first so that getIntent agrees with the intent being handled.
        YzzApplication.getApp().getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only pay responses are reported; any other response type just closes the activity.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // ERR_OK goes to the success callback, and every other errCode goes to the failure
                // callback together with a fixed message.
                MainActiviy.getmWeiXinPayWebView().getWeiXinPayListener().onWeiXinPaySuccess(baseResp.errCode, "支付完成");
                finish();
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_COMM) {
                MainActiviy.getmWeiXinPayWebView().getWeiXinPayListener().onWeiXinPayFaild(baseResp.errCode, "参数错误");
                finish();
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                MainActiviy.getmWeiXinPayWebView().getWeiXinPayListener().onWeiXinPayFaild(baseResp.errCode, "您已取消付款");
                finish();
            } else {
                MainActiviy.getmWeiXinPayWebView().getWeiXinPayListener().onWeiXinPayFaild(baseResp.errCode, "未知错误");
                finish();
            }
        } else {
            finish();
        }
    }

}
