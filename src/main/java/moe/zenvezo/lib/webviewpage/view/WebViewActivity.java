/*
 * Shows one web page under a custom title bar with back and close buttons. Once the views are set
 * up, it observes three values from its view model: the URL, which is loaded on each change; a
 * flag choosing whether the title comes from the app or the page; and the app's title text. Plain
 * http and https links stay in the page and other schemes go to an outside app. Back, from the key
 * or the button, walks the page history before closing the screen.
 */
package moe.zenvezo.lib.webviewpage.view;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;

import moe.zenvezo.lib.webviewpage.R;
import moe.zenvezo.lib.webviewpage.viewmodel.WebViewViewModel;

public class WebViewActivity extends AppCompatActivity {

    WebView uiWebView;
    TextView titleText;
    ConstraintLayout titleButtonBack;
    ConstraintLayout titleButtonClose;

    WebViewViewModel viewModel;
    boolean enabelCustomTitle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // Both run before the view model is observed, because the URL observer loads into
        // uiWebView and the page callbacks use the title views found here.
        initView();
        initCustomTitleBar();

        // Pages can be inspected from a computer only in a debuggable build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        viewModel = ViewModelProviders.of(this).get(WebViewViewModel.class);

        viewModel.getContentData().getWebViewUrl().observe(this, url -> {
            uiWebView.loadUrl(url);
        });

        viewModel.getContentData().getEnableCustomTitie().observe(this, isEnable -> {
            // The title observer reads this flag, so a title that arrives while it is false isn't
            // shown, and it isn't shown later when the flag turns true.
            enabelCustomTitle = isEnable;
        });

        viewModel.getContentData().getCustomTitle().observe(this, title -> {
            if (enabelCustomTitle) {
                titleText.setText(title);
            }
        });
    }

    private void initView() {
        uiWebView = findViewById(R.id.webviewpage_webview);
        uiWebView.getSettings().setJavaScriptEnabled(true);
        uiWebView.getSettings().setDomStorageEnabled(true);
        uiWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Close is offered only when there is history: with a single page, back already
                // closes the screen.
                if (uiWebView.canGoBack()) {
                    titleButtonClose.setVisibility(View.VISIBLE);
                    titleButtonClose.setEnabled(true);
                } else {
                    titleButtonClose.setVisibility(View.GONE);
                    titleButtonClose.setEnabled(false);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    try {
                        // 以下固定写法

                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        final Uri contentUrl = Uri.parse(url);
                        intent.setData(contentUrl);
                        startActivity(intent);
                    } catch (Exception e) {
                        // 防止crash (如果手机上没有安装处理某个scheme开头的url的APP,
                        // 会导致crash)
                        Log.e("WebView", "找不到可跳转的App");
                    }

                    return true;// 没有使用网页重定向才需要跳转
                }

                return false;// 使用网页重定向则不跳转
            }
        });
        uiWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page's own title is used only while the custom title is off; with it on,
                // page titles are ignored.
                if (!enabelCustomTitle) {
                    titleText.setText(title);
                }
            }
        });
    }

    private void initCustomTitleBar() {
        titleButtonBack = findViewById(R.id.title_button_back);
        titleButtonClose = findViewById(R.id.title_button_close);
        titleText = findViewById(R.id.title_text);
        // Stays blank until a title comes from the page or the view model.
        titleText.setText("");
        titleButtonBack.setOnClickListener(view -> {
            if (uiWebView.canGoBack()) {
                uiWebView.goBack();
            } else {
                finish();
            }
        });
        titleButtonClose.setOnClickListener(view -> {
            finish();
        });
        // Stays hidden until onPageFinished finds back history.
        titleButtonClose.setVisibility(View.GONE);
        titleButtonClose.setEnabled(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: it steps back through page history when possible and otherwise
        // finishes, the same as the title bar's back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (uiWebView.canGoBack()) {
                uiWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
