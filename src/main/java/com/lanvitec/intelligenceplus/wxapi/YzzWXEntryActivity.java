/*
 * Receives the result the Tencent OpenSDK sends back after an authorization request and passes it
 * to the auth listener of the web view that MainActiviy exposes. Both onCreate and onNewIntent
 * give the incoming intent to the shared API object from YzzApplication, which calls back onResp.
 * Every path through onResp ends in finish, so the activity stays open only long enough to relay
 * one result.
 */
package com.lanvitec.intelligenceplus.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.lanvitec.intelligenceplus.MainActiviy;
import com.lanvitec.intelligenceplus.YzzApplication;

public class YzzWXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent parses the intent and calls onReq or onResp on this handler.
        YzzApplication.getApp().getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it instead of the one that
        // created the activity.
        setIntent(intent);
        YzzApplication.getApp().getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // The cast is valid only in this branch, where the type is the send-auth command.
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // Only the success path passes the authorization code; the failure paths pass the
                // error code instead.
                MainActiviy.getmWeiXinPayWebView().getWeiXinAuthListener().onWeiXinAuthSuccess(resp.code, "用户同意登陆");
                Toast.makeText(this, "用户同意登陆", Toast.LENGTH_LONG).show();
                finish();
            } else  if (baseResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                MainActiviy.getmWeiXinPayWebView().getWeiXinAuthListener().onWeiXinAuthFaild(resp.errCode, "用户拒绝授权");
                Toast.makeText(this, "用户拒绝授权", Toast.LENGTH_LONG).show();
                finish();
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                MainActiviy.getmWeiXinPayWebView().getWeiXinAuthListener().onWeiXinAuthFaild(resp.errCode, "用户取消");
                Toast.makeText(this, "用户取消", Toast.LENGTH_LONG).show();
                finish();
            } else {
                MainActiviy.getmWeiXinPayWebView().getWeiXinAuthListener().onWeiXinAuthFaild(resp.errCode, "未知错误");
                Toast.makeText(this, "未知错误", Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            finish();
        } else {
            finish();
        }
    }

}
