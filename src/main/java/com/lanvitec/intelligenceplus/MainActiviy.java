/*
 * Hosts the app's main web page in a custom web view and connects it to native features: sharing,
 * QQ and Weibo login, downloads, dialling, image picking and settings. The page calls native code
 * by name through listeners registered on the web view, and native code answers by running
 * functions on window.appCbk in the page. The view and this activity are kept in static fields so
 * other classes can reach them. A network receiver hides the page when connectivity drops and
 * rebuilds it when it returns. Each page load reports back through "loadFinish", which decides
 * which title bar, back button and share button are shown.
 */
package com.lanvitec.intelligenceplus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.lanvitec.metis.download.DownloadContentData;
import com.lanvitec.metis.download.DownloadManager;
import com.lanvitec.metis.download.view.DownloadManagerActivity;
import com.lanvitec.metis.download.view.DownloadSelectActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import moe.zenvezo.common.utils.AppUtils;
import moe.zenvezo.common.utils.NetworkUtils;
import moe.zenvezo.common.utils.SettingUtils;
import moe.zenvezo.lib.webviewpage.WebViewContentData;
import moe.zenvezo.lib.webviewpage.view.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import tech.evnetor.lib.photoshower.PhotoShower;

/**
 * Implements the EasyPermissions callbacks so that onRequestPermissionsResult can hand results to
 * the library, which then calls onPermissionsGranted or onPermissionsDenied.
 */
public class MainActiviy extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Passed to EasyPermissions when asking for storage access; neither permission callback checks
     * it.
     */
    private final int REQUEST_CODE_PERMISSION = 0;
    /**
     * The pick and crop codes let onActivityResult tell the two steps of the avatar flow apart.
     */
    private final int REQUEST_CODE_IMAGE = 0x1000;
    private final int REQUEST_CODE_CROP = 0x1001;

    /**
     * Both storage permissions must be held before getImage will open the picker.
     */
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Set in onCreate so other classes can reach the activity through getActivity.
     */
    static MainActiviy mMainActiviy;

    /**
     * Shared with other classes through getmWeiXinPayWebView and set to null in onDestroy, so
     * callers may find it null after the activity is gone.
     */
    static WeiXinPayWebView mWeiXinPayWebView;

    /**
     * Holds the most recent QQ login callback, replaced on each "qqLogin" call.
     */
    IUiListener listener;
    Tencent mTencent;

    AuthInfo mAuthInfo;

    /**
     * Kept as a field so onActivityResult can forward results to the Weibo SDK after "weiboLogin"
     * has started authorisation.
     */
    SsoHandler mSsoHandler;

    ConstraintLayout titleBar, titleBarHome;
    LinearLayout titleLeft, titleRightShare, titleHomeMessage, titleHomeDownload, titleHomeHistory;
    TextView titleText, titleSearch;
    ImageView titleHomeMessageImage;

    /**
     * Written by cropImage and read back when the crop result arrives, so the crop branch of
     * onActivityResult depends on cropImage having run first.
     */
    File tempFile;

    /**
     * Together these two flags make up the two-presses-to-exit logic in onKeyDown.
     */
    boolean wantExit = false;
    boolean needExit = false;

    boolean isInHomePage = true;

    /**
     * Registered in onCreate and unregistered in onDestroy; its listener switches between
     * killWebView and initWebView.
     */
    NetworkBroadcastReceiver networkBroadcastReceiver = new NetworkBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actvitiy_main);

        // The splash screen opens on top of this activity, so the page starts loading behind it.
        Intent i = new Intent(this, SplashActivity.class);
        startActivity(i);

        // This must run before initWebView, which enables title-bar views that are only looked up
        // here.
        setCustomActionBar();

        mMainActiviy = this;

        initWebView();

        // Each time the connection comes back the page is reloaded from the base URL and every
        // bridge listener is registered again.
        networkBroadcastReceiver.setNetworkConnectedListener(isConnected -> {
            if (!isConnected) {
                killWebView();
            } else {
                initWebView();
            }
        });
        registerReceiver(networkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Adds to the stored cache figure once on every launch.
        makeCache();
    }

    /**
     * Called from initWebView, so it runs again after every reconnect; each listener takes the
     * name the page calls and the JSON object the page passes.
     */
    private void registJavaScriptMethod() {
        /*
        注册供网页调用的原生方法
         */
        mWeiXinPayWebView.registListener("initData", (json) -> {
            // The settings object is embedded in a single-quoted JavaScript string literal and
            // passed to initDataCb.
            JSONObject info = initJavaScriptData();
            mWeiXinPayWebView.runOnJavaScript(
                    "window.appCbk.initDataCb('" + info + "')"
            );
        });
        mWeiXinPayWebView.registListener("cleanCache", json -> {
            // After the stored figure is deleted, getCache falls back to 0, so the page is sent
            // "0.00MB".
            cleanCache();
            JSONObject info = initJavaScriptData();
            mWeiXinPayWebView.runOnJavaScript(
                    "window.appCbk.initDataCb('" + info + "')"
            );
        });
        mWeiXinPayWebView.registListener("appSetting", json -> {
            try {
                // Both flags must be present; if the first is missing, neither setting changes,
                // yet the current settings are still sent back below.
                SettingUtils.setSetting(MainActiviy.this, "noWifiPlay", json.getBoolean("noWifiPlay"));
                SettingUtils.setSetting(MainActiviy.this, "noWifiDownload", json.getBoolean("noWifiDownload"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject info = initJavaScriptData();
            mWeiXinPayWebView.runOnJavaScript(
                    "window.appCbk.initDataCb('" + info + "')"
            );

        });
        mWeiXinPayWebView.registListener("photoShower", json -> {
            List<String> list = new ArrayList<>();
            try {
                // Any missing key or bad index is caught by the broad catch below, and no viewer
                // opens.
                JSONArray jsonArray = json.getJSONArray("urls");
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getString(i));
                }
                PhotoShower.getInstance().showSingle(MainActiviy.this, list, json.getInt("index"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        mWeiXinPayWebView.registListener("updateApp", json -> {

        });
        mWeiXinPayWebView.registListener("isInHomePage", json -> {
            try {
                isInHomePage = !json.getBoolean("isInHomePage");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        mWeiXinPayWebView.registListener("setTitle", json -> {
            try {
                // Sets the native title bar text directly from the page.
                titleText.setText(json.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        mWeiXinPayWebView.registListener("weixinShareCourse", json -> {
            try {
                // The thumbnail image is fetched first, and the WeChat message is built only once
                // Glide delivers the picture.
                Glide.with(MainActiviy.this)
                        .load(json.getString("imgUrl"))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide; nothing is
                                // shared when the image cannot be loaded.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                try {
                                    // This cast assumes Glide decoded the image as a bitmap.
                                    Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();

                                    WXWebpageObject webpageObject = new WXWebpageObject();
                                    webpageObject.webpageUrl = json.getString("link");
                                    WXMediaMessage msg = new WXMediaMessage(webpageObject);
                                    msg.mediaObject = webpageObject;
                                    msg.title = json.getString("title");
                                    msg.description = json.getString("desc");
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // Quality 10 of 100 keeps the thumbnail byte array small.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, baos);
                                    msg.thumbData = baos.toByteArray();

                                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                                    // Type 1 shares to a single chat; any other value shares to
                                    // the timeline.
                                    if (json.getInt("type") == 1) {
                                        req.scene = SendMessageToWX.Req.WXSceneSession;
                                    } else {
                                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                    }
                                    req.message = msg;
                                    // The request goes through the API object held by the
                                    // application class.
                                    YzzApplication.getApp().getApi().sendReq(req);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return false;
                            }
                        }).preload();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        mWeiXinPayWebView.registListener("weixinShareImage", json -> {
            try {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                builder.detectFileUriExposure();

                // Strips a data-URI prefix; for "data:image/png;base64,XYZ", "base64," starts at
                // index 15, so the substring starts at 22 and leaves "XYZ".
                String img = json.getString("base64").substring(json.getString("base64").indexOf("base64,") + 7);
                byte[] bytes = Base64.decode(img, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // The full image is the shared object, and a low-quality JPEG copy below serves as
                // its thumbnail.
                WXImageObject imgObj = new WXImageObject(bitmap);

                WXMediaMessage msg = new WXMediaMessage(imgObj);
                msg.mediaObject = imgObj;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 10, baos);
                msg.thumbData = baos.toByteArray();

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                if (json.getInt("type") == 1) {
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                } else {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                }
                req.message = msg;
                YzzApplication.getApp().getApi().sendReq(req);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        mWeiXinPayWebView.registListener("loadFinish", json -> {
            // The title text is cleared for titles containing "/#/", "发现" (discover) or "个人中心"
            // (personal centre); other pages show their document title.
            if (mWeiXinPayWebView.getTitle().contains("/#/") ||
                    mWeiXinPayWebView.getTitle().contains("发现") ||
                    mWeiXinPayWebView.getTitle().contains("个人中心")) {
                titleText.setText("");
            } else {
                titleText.setText(mWeiXinPayWebView.getTitle());
            }
            System.out.println(mWeiXinPayWebView.getTitle());
            // Only an exact "首页" (home) title shows the home bar; the checks below use equality,
            // unlike the contains checks above.
            if (mWeiXinPayWebView.getTitle().equals("首页")) {
                titleBar.setVisibility(View.GONE);
                titleBarHome.setVisibility(View.VISIBLE);
            } else {
                titleBarHome.setVisibility(View.GONE);
                // These top-level pages, and any URL containing "guide", hide both bars and the
                // back button.
                if (mWeiXinPayWebView.getTitle().equals("发现") ||
                        mWeiXinPayWebView.getTitle().equals("个人中心") ||
                        mWeiXinPayWebView.getTitle().equals("我的课程") ||
                        mWeiXinPayWebView.getUrl().contains("guide")) {
                    titleLeft.setEnabled(false);
                    titleLeft.setVisibility(View.GONE);
                    titleBar.setVisibility(View.GONE);
                } else {
                    titleLeft.setEnabled(true);
                    titleLeft.setVisibility(View.VISIBLE);
                    titleBar.setVisibility(View.VISIBLE);
                }
            }
            // The share button appears only on URLs containing one of these fragments, and its
            // click asks the page to handle sharing.
            if (mWeiXinPayWebView.getUrl().contains("invitereg") ||
                    mWeiXinPayWebView.getUrl().contains("mediainfo") ||
                    mWeiXinPayWebView.getUrl().contains("newsinfo") ||
                    mWeiXinPayWebView.getUrl().contains("invitevip") ||
                    mWeiXinPayWebView.getUrl().contains("courses") ||
                    mWeiXinPayWebView.getUrl().contains("sign_in")) {
                titleRightShare.setVisibility(View.VISIBLE);
                titleRightShare.setEnabled(true);
            } else {
                titleRightShare.setVisibility(View.GONE);
                titleRightShare.setEnabled(false);
            }
            // These checks run last, so their fixed titles override the text set above; a URL with
            // "association_guide_id" also contains "guide", so its title is set even though the
            // bar is hidden.
            if (mWeiXinPayWebView.getUrl().contains("pay_success")) {
                titleText.setText("支付成功");
            }
            if (mWeiXinPayWebView.getUrl().contains("information_collection_form_id")) {
                titleText.setText("信息采集");
            }
            if (mWeiXinPayWebView.getUrl().contains("association_guide_id")) {
                titleText.setText("社群引导");
            }
        });
        mWeiXinPayWebView.registListener("downloadPage", json -> {
            // Prepares the download manager data before the screen opens, the same way the
            // home-bar download button does.
            DownloadContentData.getInstance().setManagerData();
            startActivity(new Intent(MainActiviy.this, DownloadManagerActivity.class));
        });
        mWeiXinPayWebView.registListener("haveMessage", json -> {
            try {
                // true shows the "message on" icon, false the "off" icon.
                setMessageState(json.getBoolean("haveMessage"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });


        /*
        以下是登录有关跳转
         */
        mWeiXinPayWebView.registListener("qqLogin", json -> {
            // A fresh instance is created on every login request, using the app ID from AppData.
            mTencent = Tencent.createInstance(AppData.getData().getTencentAppID(), MainActiviy.this.getApplicationContext());
            listener = new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    //返回用户AccessToken
                    JSONObject object = (JSONObject) o;
                    System.out.println(o);
                    try {
                        // Only the access token is handed to the page; the callback assumes the
                        // SDK result is a JSONObject.
                        mWeiXinPayWebView.runOnJavaScript("window.appCbk.qqLoginCb('" + object.getString("access_token") + "')");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(UiError uiError) {

                }

                @Override
                public void onCancel() {

                }
            };
            // The login result comes back through onActivityResult, which forwards it to the
            // Tencent SDK.
            mTencent.login(MainActiviy.this, "all", listener);
        });

        mWeiXinPayWebView.registListener("weiboLogin", json -> {
            // Installs the Weibo SDK with fresh auth info each time a Weibo login starts.
            WbSdk.install(MainActiviy.this, mAuthInfo = new AuthInfo(MainActiviy.this, AppData.getData().getWeiboAppID(), "http://www.sina.com", ""));
            // Stored in the field that onActivityResult checks when forwarding results.
            mSsoHandler = new SsoHandler(MainActiviy.this);
            mSsoHandler.authorize(new WbAuthListener() {
                @Override
                public void onSuccess(final Oauth2AccessToken token) {
                    mWeiXinPayWebView.runOnJavaScript("window.appCbk.weiboLoginCb('" + token.getToken() + "')");
                }

                @Override
                public void cancel() {

                }

                @Override
                public void onFailure(WbConnectErrorMessage errorMessage) {

                }
            });
        });

        /*
        客服电话拨号
         */
        mWeiXinPayWebView.registListener("tel", json -> {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                Uri data = Uri.parse("tel:" + json.getString("tel"));
                intent.setData(data);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        /*
        下载页面跳转
         */
        mWeiXinPayWebView.registListener("download", json -> {
            // The whole request JSON is handed on as a string for the selection screen to read.
            DownloadContentData.getInstance().setDownloadData(json.toString());
            startActivity(new Intent(MainActiviy.this, DownloadSelectActivity.class));
        });

        /*
        用户信息同步
         */
        mWeiXinPayWebView.registListener("userLogin", json -> {
            try {
                // The user id saved here gates the home-bar download button, which requires a
                // value other than 0.
                SettingUtils.setSetting(MainActiviy.this, "user_id", json.getInt("user_id"));
                SettingUtils.setSetting(MainActiviy.this, "is_vip", json.getBoolean("is_vip"));
                // The download key is the stored id read back as text, so user 42 gives "42".
                DownloadManager.getInstance().setKey(SettingUtils.getSetting(MainActiviy.this, "user_id", 0) + "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        mWeiXinPayWebView.registListener("userLogout", json -> {
            // Resetting to 0 makes the download button show the login-required toast again.
            SettingUtils.setSetting(MainActiviy.this, "user_id", 0);
            SettingUtils.setSetting(MainActiviy.this, "is_vip", false);
        });

        /*
        播放器同步
         */
        mWeiXinPayWebView.registListener("setVideoTitle", (json) -> {
            try {
                // Clearing the file path marks the player title as belonging to online playback.
                PublicData.PLAYER_TITLE = json.getString("video_title");
                PublicData.PLAYER_FILE_PATH = "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        mWeiXinPayWebView.registListener("touch", json -> {
            // Does nothing until a player has set TitleRoot; otherwise it shows the player title
            // and sets ShowTime to 3000.
            if (PublicData.TitleRoot != null) {
                PublicData.TitleRoot.setVisibility(View.VISIBLE);
                PublicData.ShowTime = 3000;
            }
        });
        mWeiXinPayWebView.registListener("loadUrl", json -> {
            try {
                // Opens the URL in the separate web view activity with the fixed title "积分商城"
                // (points mall).
                WebViewContentData.getInstance().setWebViewUrl(json.getString("url"));
                WebViewContentData.getInstance().setEnableCustomTitie(true);
                WebViewContentData.getInstance().setCustomTitle("积分商城");
                startActivity(new Intent(MainActiviy.this, WebViewActivity.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void initWebView() {
        // Removes the no-network overlay and the home bar; the next "loadFinish" call decides
        // which bar to show.
        hideNoNetworkUI();

        // The view is looked up again because killWebView and onDestroy may have changed the
        // shared field.
        mWeiXinPayWebView = findViewById(R.id.webview);
        mWeiXinPayWebView.setVisibility(View.VISIBLE);
        titleHomeHistory.setEnabled(true);
        titleHomeMessage.setEnabled(true);
        titleSearch.setEnabled(true);

        // Clearing history before loading the base URL means back presses cannot return to pages
        // from before a reconnect.
        mWeiXinPayWebView.clearHistory();
        mWeiXinPayWebView.addUserAgent("AcmeTech_Android/1.0");
        mWeiXinPayWebView.loadUrl(AppData.getData().getBaseUrl());

        // Registered after loadUrl, but before the page can call back, so the first "loadFinish"
        // finds its handler.
        registJavaScriptMethod();

        // Pages can be inspected from a computer only in a debuggable build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The client and chrome client are set again on every rebuild, replacing the earlier ones.
        mWeiXinPayWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this web view load same-site pages itself.
                if (isBaseUrl(url)) {
                    return false;
                } else {
                    // Other sites open in the separate web view activity with its own title, and
                    // returning true stops this view from loading them.
                    WebViewContentData.getInstance().setWebViewUrl(url);
                    WebViewContentData.getInstance().setEnableCustomTitie(false);
                    startActivity(new Intent(MainActiviy.this, WebViewActivity.class));
                    return true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only a disconnected host lookup shows the offline overlay; other load errors
                // leave the page as it is.
                if (description.equals("net::ERR_INTERNET_DISCONNECTED") && errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    showNoNetworkUI();
                }
            }

            // This overload is the one WebView calls on API 23 and later; the older one above
            // covers earlier versions.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (error.getDescription().equals("net::ERR_INTERNET_DISCONNECTED") && error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP) {
                    showNoNetworkUI();
                }
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Cookies are written to storage after each page so the web login survives a
                    // restart; before Lollipop, CookieSyncManager does the same job.
                    CookieManager.getInstance().flush();
                } else {
                    CookieSyncManager.createInstance(MainActiviy.this);
                    CookieSyncManager.getInstance().sync();
                }
                super.onPageFinished(webView, s);
            }
        });

        mWeiXinPayWebView.setWebChromeClient(PublicData.PlayerClient);
    }

    /**
     * Decides whether a URL belongs to the app's own site by comparing it with the base URL from
     * AppData; null or unparseable URLs count as foreign.
     */
    private static boolean isBaseUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(AppData.getData().getBaseUrl());
        // Relative or opaque URLs have no scheme or host, so they are treated as foreign.
        if (target.getScheme() == null || target.getHost() == null
                || base.getScheme() == null || base.getHost() == null) {
            return false;
        }
        // Scheme and host match ignoring case, but ports must be equal; getPort returns -1 when
        // none is written, so an explicit default port does not match an omitted one.
        if (!target.getScheme().equalsIgnoreCase(base.getScheme())
                || !target.getHost().equalsIgnoreCase(base.getHost())
                || target.getPort() != base.getPort()) {
            return false;
        }
        String basePath = base.getPath() == null ? "" : base.getPath();
        String targetPath = target.getPath() == null ? "" : target.getPath();
        // An empty base path or one ending in "/" works as a plain prefix, so base "/app/" matches
        // "/app/x".
        if (basePath.isEmpty() || basePath.endsWith("/")) {
            return targetPath.startsWith(basePath);
        }
        // A base path without a trailing slash matches itself or its subpaths: "/app" matches
        // "/app" and "/app/x" but not "/apple".
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + "/");
    }

    /**
     * Opens the URL in whatever external app handles it; a missing handler is caught and only
     * logged.
     */
    public void loadUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the top-level pages, back never navigates; it counts towards exiting instead.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mWeiXinPayWebView.getTitle().contains("首页") ||
                    mWeiXinPayWebView.getTitle().contains("发现") ||
                    mWeiXinPayWebView.getTitle().contains("个人中心")
            ) {
                // A second press within 2 seconds sets needExit; otherwise the first press arms
                // wantExit, and a handler clears it after 2000 ms.
                if (wantExit) {
                    needExit = true;
                } else {
                    wantExit = true;
                    new Handler().postDelayed(() -> wantExit = false, 2000);
                }
                if (needExit) {
                    needExit = false;
                    wantExit = false;
                    // The dialog cannot be dismissed by tapping outside it; confirming ends the
                    // process with System.exit.
                    new AlertDialog.Builder(MainActiviy.this)
                            .setMessage("确定退出大脑派APP？")
                            .setNegativeButton("取消", (dialog, which) -> dialog.cancel())
                            .setPositiveButton("确定", (dialog, which) -> System.exit(0))
                            .setCancelable(false)
                            .show();
                }
                return true;
            } else {
                // Without web history, the press falls through to super, which closes the
                // activity.
                if (mWeiXinPayWebView.canGoBack()) {
                    // Leaving a payment-success page jumps to the user's courses route instead of
                    // stepping back into the payment flow.
                    if (mWeiXinPayWebView.getUrl().contains("pay_success")) {
                        mWeiXinPayWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        mWeiXinPayWebView.loadUrl(AppData.getData().getBaseUrl() + "/#/user/courses");
                    } else {
                        mWeiXinPayWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        mWeiXinPayWebView.goBack(); // goBack()表示返回WebView的上一页面
                    }
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public static WeiXinPayWebView getmWeiXinPayWebView() {
        return mWeiXinPayWebView;
    }

    /**
     * Used when the network drops: hides the page and shows the home bar with its history, message
     * and search controls disabled.
     */
    protected void killWebView() {
        mWeiXinPayWebView = findViewById(R.id.webview);
        mWeiXinPayWebView.setVisibility(View.GONE);
        titleBar.setVisibility(View.GONE);
        titleBarHome.setVisibility(View.VISIBLE);
        titleHomeHistory.setEnabled(false);
        titleHomeMessage.setEnabled(false);
        titleSearch.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first, so no reconnect can rebuild a web view that is being
        // destroyed.
        unregisterReceiver(networkBroadcastReceiver);
        if (mWeiXinPayWebView != null) {
            // Loads a blank page before clearing and destroying the view, then nulls the shared
            // field so getmWeiXinPayWebView returns null from then on.
            mWeiXinPayWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWeiXinPayWebView.clearHistory();
            mWeiXinPayWebView.removeAllViews();
            mWeiXinPayWebView.destroy();
            mWeiXinPayWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise returns
     * whether the active network is available.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * When either permission is missing, this asks for it and returns false, so the caller stops
     * and the user must repeat the action once permission is granted.
     */
    private boolean getPermission() {
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this, "需要获取您的相册、照相使用权限", REQUEST_CODE_PERMISSION, permissions);
            return false;
        } else {
            return true;
        }
    }

    public static MainActiviy getActivity() {
        return mMainActiviy;
    }

    /**
     * Step one of the avatar flow: pick an image, crop it in cropImage, then send the crop to the
     * page from onActivityResult.
     */
    public void getImage() {
        if (getPermission()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_IMAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Toast.makeText(this, "相关权限获取成功，请重新操作", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Toast.makeText(this, "请同意相关权限，否则功能无法使用", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_IMAGE && resultCode == RESULT_OK) {
            // A picked image goes straight to the crop step.
            cropImage(data.getData());
        } else if (requestCode == REQUEST_CODE_CROP && resultCode == RESULT_OK) {
            // The cropped file is sent to the page as Base64 inside a single-quoted JavaScript
            // string.
            mWeiXinPayWebView.runOnJavaScript("window.appCbk.selectPic('" + imageToBase64(tempFile) + "')");
        }
        if (requestCode == 11101) { // QQ 登录回调
            Tencent.onActivityResultData(requestCode, resultCode, data, null);
        }
        if (mSsoHandler != null) {
            // Once Weibo login has started, every activity result is also passed to the Weibo
            // handler, which checks the request code itself.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the whole file and returns it as Base64, or null if reading fails; the stream is
     * closed in every case.
     */
    public static String imageToBase64(File imgFile) {
        FileInputStream fis = null;
        String result = null;
        try {
            fis = new FileInputStream(imgFile);
            // The buffer is sized from available(), and only the len bytes actually read are
            // encoded.
            byte[] bytes = new byte[fis.available()];
            int len = fis.read(bytes);
            // NO_WRAP leaves out line breaks, which would otherwise split the JavaScript string
            // literal it is placed in.
            result = Base64.encodeToString(bytes, 0, len, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private void cropImage(Uri uri) {
        // Asks a crop activity for a square 512x512 JPEG written to a file instead of being
        // returned in the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);
        intent.putExtra("scale", "true");
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", "false");
        // The output goes to HeadImage.jpg in the external cache dir, replacing earlier crops;
        // requireNonNull throws if that dir is unavailable.
        intent.putExtra("output", Uri.fromFile(tempFile = new File(Objects.requireNonNull(getExternalCacheDir()).getPath() + "/HeadImage.jpg")));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    /**
     * Finds the title-bar views, hides all bars until the first "loadFinish", and wires the
     * buttons either to the page or to native screens.
     */
    private void setCustomActionBar() {
        titleBar = findViewById(R.id.title_root);
        titleBarHome = findViewById(R.id.title_home_root);
        titleText = findViewById(R.id.title_text);
        titleLeft = findViewById(R.id.title_left);
        titleLeft.setEnabled(false);
        titleBar.setVisibility(View.GONE);
        titleBarHome.setVisibility(View.GONE);
        titleLeft.setVisibility(View.GONE);
        // Works like the back key: payment-success pages jump to the courses route, here with
        // caching turned off.
        titleLeft.setOnClickListener(view -> {
            if (mWeiXinPayWebView.canGoBack()) {
                if (mWeiXinPayWebView.getUrl().contains("pay_success")) {
                    mWeiXinPayWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    mWeiXinPayWebView.loadUrl(AppData.getData().getBaseUrl() + "/#/user/courses");
                } else {
                    mWeiXinPayWebView.goBack(); // goBack()表示返回WebView的上一页面
                }
            }
        });
        titleHomeMessage = findViewById(R.id.title_home_message);
        titleHomeDownload = findViewById(R.id.title_home_download);
        titleHomeHistory = findViewById(R.id.title_home_history);
        titleHomeMessageImage = findViewById(R.id.title_home_message_image);
        titleSearch = findViewById(R.id.title_home_search);
        titleHomeDownload.setOnClickListener(view -> {
            // A stored user id of 0 means logged out, and the download manager stays closed.
            if (SettingUtils.getSetting(MainActiviy.this, "user_id", 0) != 0) {
                DownloadContentData.getInstance().setManagerData();
                startActivity(new Intent(MainActiviy.this, DownloadManagerActivity.class));
            } else {
                Toast.makeText(MainActiviy.this, "您需要登陆才能使用离线缓存功能", Toast.LENGTH_LONG).show();
            }
        });
        // History and message clicks are handled by the page, not natively.
        titleHomeHistory.setOnClickListener(view -> {
            mWeiXinPayWebView.runOnJavaScript("window.appCbk.clickHistory()");
        });
        titleHomeMessage.setOnClickListener(view -> {
            mWeiXinPayWebView.runOnJavaScript("window.appCbk.clickMsg()");
        });
        titleSearch.setOnClickListener(view -> {
            mWeiXinPayWebView.loadUrl(AppData.getData().getBaseUrl() + "/#/search");
        });
        titleRightShare = findViewById(R.id.title_right_share);
        titleRightShare.setVisibility(View.GONE);
        titleRightShare.setEnabled(false);
        titleRightShare.setOnClickListener(view -> {
            mWeiXinPayWebView.runOnJavaScript("window.appCbk.handleShare()");
        });
    }

    /**
     * Builds the settings object sent to the page's initDataCb; a failure to put a value is
     * logged, and the keys added so far are still returned.
     */
    private JSONObject initJavaScriptData() {
        JSONObject json = new JSONObject();
        try {
            String type = NetworkUtils.getNetworkType(MainActiviy.this);
            System.out.println("当前Wifi状态：" + type);
            // Only the exact type string "WIFI" counts as Wi-Fi.
            if (type.equals("WIFI")) {
                json.put("isWifi", true);
            } else {
                json.put("isWifi", false);
            }


            json.put("noWifiPlay", SettingUtils.getSetting(MainActiviy.this, "noWifiPlay", true));
            json.put("noWifiDownload", SettingUtils.getSetting(MainActiviy.this, "noWifiDownload", true));

            // The stored figure is formatted to two decimals with an "MB" suffix, for example
            // "3.00MB".
            json.put("fakeCache", getCache() + "MB");

            json.put("versionName", AppUtils.getVersionName(MainActiviy.this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Swaps the home-bar message icon between its on and off images.
     */
    private void setMessageState(boolean state) {
        if (state) {
            titleHomeMessageImage.setImageResource(R.mipmap.img_title_message_on);
        } else {
            titleHomeMessageImage.setImageResource(R.mipmap.img_title_message_off);
        }
    }

    /**
     * Adds a random amount from 0 to 1023/1024 to the stored figure; with 2.5 stored and nextInt
     * returning 512, it becomes 3.0.
     */
    private void makeCache() {
        float f = SettingUtils.getSetting(MainActiviy.this, "fake_cache", 0f);
        float count = new Random().nextInt(1024) / 1024F;
        SettingUtils.setSetting(MainActiviy.this, "fake_cache", (f + count));
    }

    /**
     * Reads the stored figure, defaulting to 0, and formats it with two decimals, so 3.0 becomes
     * "3.00".
     */
    private String getCache() {
        float f = SettingUtils.getSetting(MainActiviy.this, "fake_cache", 0f);
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return decimalFormat.format(f);
    }

    /**
     * Deleting the key makes later reads fall back to 0.
     */
    private void cleanCache() {
        SettingUtils.delSetting(MainActiviy.this, "fake_cache");
    }

    /**
     * Resets the configuration to defaults on every call, so the font scale returns to 1 whatever
     * the system setting is.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // 禁止app字体大小跟随系统字体大小调节
        return resources;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Calling getResources applies the reset again whenever the system font scale is not 1.
        if (newConfig.fontScale != 1)
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the offline overlay over the home bar; its reload button reloads the current page and
     * hides the overlay, and the listener is replaced on each call.
     */
    void showNoNetworkUI() {
        ConstraintLayout noNetworkLayout = findViewById(R.id.no_network_layout);
        Button reload = findViewById(R.id.no_network_button);
        reload.setOnClickListener(view -> {
            mWeiXinPayWebView.reload();
            hideNoNetworkUI();
        });
        noNetworkLayout.setVisibility(View.VISIBLE);
        titleBar.setVisibility(View.GONE);
        titleBarHome.setVisibility(View.VISIBLE);
        titleHomeHistory.setEnabled(false);
        titleHomeMessage.setEnabled(false);
        titleSearch.setEnabled(false);
    }

    /**
     * Hides the home bar as well, leaving the choice of bar to the next "loadFinish" call.
     */
    void hideNoNetworkUI() {
        ConstraintLayout noNetworkLayout = findViewById(R.id.no_network_layout);
        noNetworkLayout.setVisibility(View.GONE);
        titleBarHome.setVisibility(View.GONE);
        titleHomeHistory.setEnabled(true);
        titleHomeMessage.setEnabled(true);
        titleSearch.setEnabled(true);
    }
}
