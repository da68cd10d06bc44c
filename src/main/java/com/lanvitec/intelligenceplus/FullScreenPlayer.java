/*
 * Plays a video full screen under a title bar that hides itself after a countdown. The content is
 * chosen through PublicData. If PLAYER_FILE_PATH is empty, it hosts the view that
 * PublicData.PlayerClient stored. Otherwise it loads a bundled HTML player page and passes it the
 * file path once the page has finished loading. The activity and its title bar are published into
 * PublicData so the static web client and the touch listener can reach them. When destroyed, it
 * tells the page's full-screen callback that the custom view is hidden.
 */
package com.lanvitec.intelligenceplus;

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

import moe.zenvezo.common.widget.AvalonWebView;

public class FullScreenPlayer extends Activity {
    FrameLayout videoRoot;
    LinearLayout titleLeft;
    TextView titleText;
    AvalonWebView avalonWebView;
    ConstraintLayout titleRoot;
    Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published so PublicData.PlayerClient.onHideCustomView can finish this activity.
        PublicData.PlayerActivity = this;
        setContentView(R.layout.activity_fullscreen_player);
        videoRoot = findViewById(R.id.videoRoot);
        titleLeft = findViewById(R.id.title_left);
        titleLeft.setOnClickListener(view->finish());
        titleText = findViewById(R.id.title_text);
        titleText.setText(PublicData.PLAYER_TITLE);
        titleRoot = findViewById(R.id.title_root);
        // Shared so the touch listener below reaches the bar through PublicData rather than this
        // field.
        PublicData.TitleRoot = titleRoot;
        mHandler = new Handler();

        // 标题栏倒计时结束后隐藏
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // ShowTime is shared and counted down 100 ms per tick, so 2000 hides the bar after
                // about 20 ticks. The task reposts itself until the activity is destroyed.
                PublicData.ShowTime -= 100;
                if (PublicData.ShowTime <= 0) {
                    titleRoot.setVisibility(View.GONE);

                }
                mHandler.postDelayed(this, 100);
            }
        };
        mHandler.postDelayed(task, 100);

        avalonWebView = new AvalonWebView(this);

        avalonWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                avalonWebView.runOnJavaScript("setVideo('file:///" + PublicData.PLAYER_FILE_PATH + "')");
            }
        });
        avalonWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // Clears any earlier child first, so only the page's full-screen view fills
                // videoRoot.
                videoRoot.removeAllViews();
                videoRoot.removeAllViewsInLayout();
                videoRoot.addView(view);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();

            }
        });

        avalonWebView.registListener("touch", object -> {
            PublicData.TitleRoot.setVisibility(View.VISIBLE);
            // Restarts the countdown at 3000 ms, about 30 ticks of the 100 ms task, which is
            // longer than the initial 2000.
            PublicData.ShowTime = 3000;
        });

        // PlayerClient empties the path when a page enters full screen, so an empty path means
        // PlayerView holds the view to show and the HTML player is not loaded.
        if(PublicData.PLAYER_FILE_PATH.isEmpty()){
            videoRoot.removeAllViews();
            videoRoot.removeAllViewsInLayout();
            videoRoot.addView(PublicData.PlayerView);
        }
        else
             avalonWebView.loadUrl("file:///android_asset/player.html");
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting title timer; otherwise it would keep running and touch views
        // after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        avalonWebView.destroy();
        // Lets the page that went full screen leave that mode; PlayerCallBack stays null until
        // PlayerClient has run once.
        if (PublicData.PlayerCallBack != null)
            PublicData.PlayerCallBack.onCustomViewHidden();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the player; other keys return false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }
}
