/*
 * Shows a fullscreen player in one of two modes chosen by PlayerPublicData.PLAYER_FILE_PATH. An
 * empty path embeds the fullscreen view handed over by PlayerPublicData.PlayerClient. Otherwise a
 * bundled player page loads into an AvalonWebView and receives the file path. A title bar stays
 * visible while the shared countdown PlayerPublicData.ShowTime is positive, and a 100 ms tick
 * lowers it while page touches reset it.
 */
package com.lanvitec.metis.view.fullscreenplayer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanvitec.metis.R;

public class FullScreenPlayerActivity extends Activity {
    FrameLayout videoRoot;
    AvalonWebView avalonWebView;
    LinearLayout titleLeft;
    TextView titleText;
    ConstraintLayout titleRoot;
    Handler mHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerPublicData.PlayerActivity = this;
        setContentView(R.layout.activity_fullscreen_player);
        videoRoot = findViewById(R.id.videoRoot);
        titleLeft = findViewById(R.id.title_left);
        titleLeft.setOnClickListener(view -> {
            finish();
        });
        titleText = findViewById(R.id.title_text);
        titleText.setText(PlayerPublicData.PLAYER_TITLE);
        titleRoot = findViewById(R.id.title_root);
        PlayerPublicData.TitleRoot = titleRoot;
        mHandler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Starting from 2000, the title hides after 20 ticks, about two seconds. The
                // runnable reposts itself until onDestroy clears the handler.
                PlayerPublicData.ShowTime = PlayerPublicData.ShowTime - 100;
                if (PlayerPublicData.ShowTime <= 0) {
                    titleRoot.setVisibility(View.GONE);
                }
                mHandler.postDelayed(this, 100);
            }
        };
        mHandler.postDelayed(r, 100);
        avalonWebView = new AvalonWebView(this);
        // This replaces the WebViewClient set in AvalonWebView's init, so its URL-loading override
        // does not apply here.
        avalonWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                System.out.println(PlayerPublicData.PLAYER_FILE_PATH);
                // 转义路径，避免破坏 JS 字符串字面量
                String path = PlayerPublicData.PLAYER_FILE_PATH.replace("\\", "\\\\").replace("'", "\\'");
                avalonWebView.runOnJavaScript("setVideo('file://"+path+"')");
            }
        });
        avalonWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // The WebView's fullscreen view takes the WebView's place in videoRoot.
                videoRoot.removeAllViews();
                videoRoot.addView(view);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
            }
        });
        // Touches arrive through the bridge under the key touch. Setting 3000 keeps the title up
        // for thirty ticks, about three seconds.
        avalonWebView.registListener("touch", s->{
            PlayerPublicData.TitleRoot.setVisibility(View.VISIBLE);
            PlayerPublicData.ShowTime = 3000;
        });
        if (PlayerPublicData.PLAYER_FILE_PATH.isEmpty()) {
            videoRoot.removeAllViews();
            videoRoot.addView(PlayerPublicData.PlayerView);
        } else {
            videoRoot.addView(avalonWebView);
            avalonWebView.loadUrl("file:///android_asset/player.html");
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        avalonWebView.destroy();
        // Reports the custom view as hidden to the WebView that handed it over.
        if (PlayerPublicData.PlayerCallBack != null)
            PlayerPublicData.PlayerCallBack.onCustomViewHidden();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键关闭页面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        // Other keys are reported as unhandled.
        return false;
    }
}
