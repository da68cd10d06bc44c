/*
 * Holds app-wide configuration strings (three platform app IDs and a backend base URL) in one
 * shared instance returned by getData. Every field starts null until its setter runs.
 * YzzApplication.onCreate reads the WeChat app ID, so it must be set before then for a non-null ID
 * to be registered.
 */
package com.lanvitec.intelligenceplus;

/*
* 配置和应用全局数据
* */
public class AppData {


    private static AppData appData;

    static {
        // Created eagerly when the class loads, so getData never returns null and every caller
        // shares this one instance.
        appData = new AppData();
    }

    private String weiboAppID;

    public String getWeiboAppID() {
        return weiboAppID;
    }

    public void setWeiboAppID(String weiboAppID) {
        this.weiboAppID = weiboAppID;
    }

    /**
     * 腾讯App ID
     */
    private String tencentAppID;

    public String getTencentAppID() {
        return tencentAppID;
    }

    public void setTencentAppID(String tencentAppID) {
        this.tencentAppID = tencentAppID;
    }

    public static AppData getData() {
        return appData;
    }

    /**微信App ID*/
    private String weixinAppID;

    public String getWeixinAppID() {
        return weixinAppID;
    }

    public void setWeixinAppID(String weixinAppID) {
        this.weixinAppID = weixinAppID;
    }

    /**
     * 后台 地址
     */
    private String baseUrl;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
