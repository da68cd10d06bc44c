/*
 * Creates one WeChat SDK handle when the process starts, registers it under the app id, and
 * exposes it and the application instance through getters, so classes such as the web view's login
 * bridge can send requests through that handle.
 */
package com.lanvitec.weixinpay;

import android.app.Application;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 应用类
 */
public class AppApplication extends Application {
    final private String APP_ID = "YOUR_WECHAT_APP_ID";     //微信Appid
    private IWXAPI mIWXAPI;
    /**
     * Set in onCreate, so getApp returns null before the application is created.
     */
    static AppApplication mAppApplication;

    @Override
    public void onCreate() {
        mIWXAPI = WXAPIFactory.createWXAPI(this, APP_ID,true);
        mIWXAPI.registerApp(APP_ID);
        mAppApplication = this;
        super.onCreate();
    }

    public IWXAPI getApi(){
        return mIWXAPI;
    }

    public static AppApplication getApp() {
        return mAppApplication;
    }
}
