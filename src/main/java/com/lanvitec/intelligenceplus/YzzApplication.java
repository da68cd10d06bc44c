/*
 * Sets up process-wide services at launch and exposes itself and the WeChat API handle through
 * getters. onCreate first runs the onCreateStart hook. It then starts the SQLiteStudio remote
 * service, only in debuggable builds, and configures the download manager keyed by the stored
 * user_id. Finally it registers with WeChat using the app ID from AppData.
 */
package com.lanvitec.intelligenceplus;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.lanvitec.metis.download.DownloadManager;

import moe.zenvezo.common.utils.SettingUtils;

import pl.com.salsoft.sqlitestudioremote.SQLiteStudioService;

public class YzzApplication extends Application {

    private IWXAPI mIWXAPI;
    static YzzApplication mAppApplication;

    @Override
    public void onCreate() {
        onCreateStart();
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            SQLiteStudioService.instance().start(this);
        }
        DownloadManager.getInstance().setup(getApplicationContext());
        // user_id defaults to 0, so the key is "0" when none is stored.
        DownloadManager.getInstance().setKey(""+SettingUtils.getSetting(this, "user_id",0));
        System.out.println(AppData.getData().getWeixinAppID());
        mIWXAPI = WXAPIFactory.createWXAPI(this, AppData.getData().getWeixinAppID(), true);
        mIWXAPI.registerApp(AppData.getData().getWeixinAppID());

        // getApp returns null until this assignment runs.
        mAppApplication = this;
        super.onCreate();
    }

    public void onCreateStart() {

    }

    public IWXAPI getApi() {
        return mIWXAPI;
    }

    public static YzzApplication getApp() {
        return mAppApplication;
    }
}
