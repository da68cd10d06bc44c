package com.lanvitec.intelligenceplus;

/**
 * The application the manifest names: fills AppData from the settings in res/values/settings.xml
 * before YzzApplication reads them.
 */
public class IntelligencePlusApplication extends YzzApplication {

    @Override
    public void onCreateStart() {
        AppData.getData().setBaseUrl(getString(R.string.base_url));
        AppData.getData().setWeixinAppID(getString(R.string.weixin_app_id));
        AppData.getData().setTencentAppID(getString(R.string.tencent_app_id));
        AppData.getData().setWeiboAppID(getString(R.string.weibo_app_id));
    }
}
