/*
 * Loads the app's bundled index.html into a custom web view. It swaps the view for a tappable
 * offline panel while the network is down and reloads the page when the network returns. The page
 * title drives a custom action bar. The same three listed titles decide whether a back label shows
 * and whether the Back key asks to exit. The activity and the web view are kept in static fields,
 * which lets the web view's JavaScript bridge reach them. Picture selection runs in order:
 * permission check, gallery pick, crop, Base64 encoding, then a call into the page.
 */
package com.lanvitec.weixinpay;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.danaopai.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moe.zenvezo.avalon.utils.getPhotoFromPhotoAlbum;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActiviy extends Activity implements EasyPermissions.PermissionCallbacks {

    /**
     * Static so other classes can reach it through getmWeiXinPayWebView. It is reassigned by each
     * initWebView and killWebView call and set to null in onDestroy.
     */
    static WeiXinPayWebView mWeiXinPayWebView;
    /**
     * Set in onCreate and read by the web view's picture bridge through getActivity.
     */
    static MainActiviy mMainActiviy;

    LinearLayout linearLayout;
    TextView titleText, titleLeft, titleRight;
    NetworkBroadcastReceiver networkBroadcastReceiver = new NetworkBroadcastReceiver();
    IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private String[] permissions;
    private final int REQUEST_CODE_PERMISSION = 0;
    /**
     * 4096 and 4097 keep the pick and crop results apart in onActivityResult. Request code 0 is
     * used only for the EasyPermissions request.
     */
    private final int REQUEST_CODE_IMAGE = 1 << 12;
    private final int REQUEST_CODE_CROP = (1 << 12) + 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvitiy_main);

        // These calls need the theme to provide an action bar, because getActionBar is used
        // without a null check here and in setCustomActionBar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        // READ_EXTERNAL_STORAGE exists only from API 16 on, so older releases request the write
        // permission alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        mMainActiviy = this;
        registerReceiver(networkBroadcastReceiver, intentFilter);
        // Each connectivity broadcast shows the page when connected and the offline panel
        // otherwise.
        networkBroadcastReceiver.setNetworkConnectedListener(isConnected -> {
            if (!isConnected) {
                killWebView();
            } else {
                initWebView();
            }
        });

        // This must run before any page loads, because onReceivedTitle writes to titleText and
        // titleLeft, which this method assigns.
        setCustomActionBar();
        // The starting state comes from the current connection. Later changes arrive through the
        // receiver.
        if (isNetworkConnected(this)) {
            initWebView();
        } else {
            killWebView();
        }
    }

    /**
     * Hides the offline panel, shows the web view and reloads the bundled page from scratch.
     * Clearing history first stops Back from reaching pages loaded before a reconnect. Both
     * clients are set again on each call and replace the earlier ones.
     */
    protected void initWebView() {
        linearLayout = findViewById(R.id.linearlayout);
        linearLayout.setVisibility(View.GONE);
        mWeiXinPayWebView = findViewById(R.id.webview);
        mWeiXinPayWebView.setVisibility(View.VISIBLE);
        mWeiXinPayWebView.clearHistory();
        mWeiXinPayWebView.loadUrl("file:///android_asset/index.html");

        mWeiXinPayWebView.addUserAgent("ExampleApp_Android/1.0");

        // Pages can be inspected from a computer only in a debuggable build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Any other title shows the back label and the bar. For the three listed titles the back
        // label is disabled and hidden.
        mWeiXinPayWebView.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleText.setText(title);
                if (title.equals("首页") || title.equals("学习") || title.equals("个人中心")) {
                    titleLeft.setEnabled(false);
                    titleLeft.setVisibility(View.GONE);
                    MainActiviy.this.getActionBar().show();
                    // Of the three titles, the first also clears the title text and hides the bar,
                    // and the other two keep the bar shown. For example, a page titled 学习 gets the
                    // bar with no back label.
                    if (title.equals("首页")) {
                        titleText.setText("");
                        MainActiviy.this.getActionBar().hide();
                    } else {
                        MainActiviy.this.getActionBar().show();
                    }
                } else {
                    titleLeft.setEnabled(true);
                    titleLeft.setVisibility(View.VISIBLE);
                    MainActiviy.this.getActionBar().show();
                }
            }
        });

        mWeiXinPayWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.startsWith("weixin://")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    MainActiviy.this.startActivity(intent);
                } else if (webView.getUrl() != null) {
                    Map<String, String> extraHeader = new HashMap<>();
                    extraHeader.put("Referer", webView.getUrl());
                    webView.loadUrl(url, extraHeader);
                } else {
                    webView.loadUrl(url);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On Back, one of the three listed titles opens an exit dialog that cannot be cancelled.
        // Otherwise the view steps back in its history if it can. If neither applies, the key goes
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ("首页".equals(mWeiXinPayWebView.getTitle()) || "学习".equals(mWeiXinPayWebView.getTitle()) || "个人中心".equals(mWeiXinPayWebView.getTitle())) {
                new AlertDialog.Builder(this).setMessage("确定退出应用？")
                        .setNegativeButton("取消", (dialog, which) -> dialog.cancel())
                        .setPositiveButton("确定", (dialog, which) -> finish()).setCancelable(false).show();
                return true;
            } else if (mWeiXinPayWebView.canGoBack()) {
                mWeiXinPayWebView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public static WeiXinPayWebView getmWeiXinPayWebView() {
        return mWeiXinPayWebView;
    }

    /**
     * Hides the web view but does not destroy it, and shows the offline panel. Tapping the panel
     * checks the connection again, then either restores the page or stays offline.
     */
    protected void killWebView() {
        mWeiXinPayWebView = findViewById(R.id.webview);
        mWeiXinPayWebView.setVisibility(View.GONE);
        linearLayout = findViewById(R.id.linearlayout);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.setOnClickListener(v -> {
            if (isNetworkConnected(this)) {
                initWebView();
            } else {
                killWebView();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (networkBroadcastReceiver != null) {
            // Undoes the registerReceiver call made in onCreate.
            unregisterReceiver(networkBroadcastReceiver);
        }
        if (mWeiXinPayWebView != null) {
            // The view loads an empty page and drops its history and child views before destroy.
            // Nulling the static field keeps getmWeiXinPayWebView from handing out a destroyed
            // view.
            mWeiXinPayWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWeiXinPayWebView.clearHistory();
            mWeiXinPayWebView.removeAllViews();
            mWeiXinPayWebView.destroy();
            mWeiXinPayWebView = null;
        }
        super.onDestroy();
    }

    public boolean isNetworkConnected(Context context) {
        // Returns true only when an active network exists and reports available. A null context or
        // no active network gives false.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 动态申请权限
     */
    private boolean getPermission() {
        // If all listed permissions are already held, returns true. Otherwise it starts the
        // request and returns false, so the caller stops and the user must try again after the
        // result toast.
        if (EasyPermissions.hasPermissions(this, permissions)) {
            return true;
        }
        EasyPermissions.requestPermissions(this, "需要获取您的相册、照相使用权限", REQUEST_CODE_PERMISSION, permissions);
        return false;
    }

    public static MainActiviy getActivity() {
        return mMainActiviy;
    }

    public void getImage() {
        // Opens an image picker. The chosen URI comes back to onActivityResult under
        // REQUEST_CODE_IMAGE.
        if(getPermission()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_IMAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The pick does not resume by itself, and the toast asks the user to repeat it.
        Toast.makeText(this, "相关权限获取成功，请重新操作", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Toast.makeText(this, "请同意相关权限，否则功能无法使用", Toast.LENGTH_SHORT).show();
    }

    /**
     * 选择图片结果返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pick result goes on to the crop screen. A crop result is resolved to a file path,
        // encoded to Base64 and passed to the page's selectPic. Cancelled results and other codes
        // only reach super.
        if (requestCode == REQUEST_CODE_IMAGE && resultCode == RESULT_OK) {
            cropImage(data.getData());
        } else if (requestCode == REQUEST_CODE_CROP && resultCode == RESULT_OK) {
            String path = getPhotoFromPhotoAlbum.getRealPathFromUri(this, data.getData());
            System.out.println(imageToBase64(path));
            mWeiXinPayWebView.runOnJavaScript("window.appCbk.selectPic('" + imageToBase64(path) + "')");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 将图片转换成Base64编码的字符串
     */
    public static String imageToBase64(String path) {
        // Returns null for an empty or null path. It also returns null on any read error, because
        // the exception is caught and result stays null.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        InputStream inputStream = null;
        byte[] data = null;
        String result = null;
        try {
            inputStream = new FileInputStream(path);
            // The buffer is sized by available() and filled by one read. NO_WRAP keeps the text on
            // one line, so it fits inside a single JavaScript string literal.
            data = new byte[inputStream.available()];
            inputStream.read(data);
            result = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file on success and on failure alike. A close error
            // is only printed.
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 裁剪图片
     */
    private void cropImage(Uri uri) {
        // Asks for a square 1:1 crop scaled to 512 by 512 and saved as JPEG to HeadImage.jpg in
        // the external cache directory. The result returns under REQUEST_CODE_CROP.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 设置裁剪图片宽高
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);
        intent.putExtra("scale", false);
        //设置裁剪
        intent.putExtra("crop", "true");
        intent.putExtra("noFaceDetection", false);
        // When Build.MODEL contains MI, the bitmap is not requested in the result extras. Other
        // models ask for it.
        if (Build.MODEL.contains("MI")) {
            intent.putExtra("return-data", false);
        } else {
            intent.putExtra("return-data", true);
        }
        // 指定裁剪保存的目录
        String path = getExternalCacheDir().getPath() + "/HeadImage.jpg";
        intent.putExtra("output", Uri.fromFile(new File(path)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    private void setCustomActionBar() {
        // Replaces the default bar content with a full-width custom layout. titleText and
        // titleLeft are looked up from that layout for use in onReceivedTitle.
        ActionBar.LayoutParams mLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
        getActionBar().setCustomView(view, mLayoutParams);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);

        titleText = getActionBar().getCustomView().findViewById(R.id.title_text);
        titleLeft = getActionBar().getCustomView().findViewById(R.id.title_left);
        // The back label starts disabled and hidden, and stays that way until a title other than
        // the three listed ones arrives.
        titleLeft.setText("<返回");
        titleLeft.setEnabled(false);
        titleLeft.setVisibility(View.GONE);
        titleLeft.setOnClickListener(v -> {
            // A tap steps back in web history only when the title is none of the three listed ones
            // and history exists.
            if (!mWeiXinPayWebView.getTitle().equals("首页") && !mWeiXinPayWebView.getTitle().equals("学习") && !mWeiXinPayWebView.getTitle().equals("个人中心")) {
                if (mWeiXinPayWebView.canGoBack()) {
                    mWeiXinPayWebView.goBack();
                }
            }
        });
    }
}
