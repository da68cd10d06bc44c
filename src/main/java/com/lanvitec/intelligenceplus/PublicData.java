package com.lanvitec.intelligenceplus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Static state shared between a page's WebView and whichever player activity is showing.
 */
public class PublicData {
    public static View PlayerView;
    public static WebChromeClient.CustomViewCallback PlayerCallBack;
    public static Activity PlayerActivity;
    /**
     * Milliseconds the title bar stays visible. FullScreenPlayer subtracts 100 per tick.
     */
    public static int ShowTime = 2000;
    public static ConstraintLayout TitleRoot;
    public static String PLAYER_FILE_PATH = "";
    public static String PLAYER_TITLE = "";
    /**
     * On entering full-screen, this stores the view and callback, clears the file path so
     * FullScreenPlayer hosts the view, and starts the title bar's countdown anew. Starting from
     * the application context needs FLAG_ACTIVITY_NEW_TASK.
     */
    public static WebChromeClient PlayerClient = new WebChromeClient() {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            PlayerView = view;
            PLAYER_FILE_PATH = "";
            ShowTime = 2000;
            PlayerCallBack = callback;
            Intent intent = new Intent(YzzApplication.getApp(), FullScreenPlayer.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            YzzApplication.getApp().startActivity(intent);
        }
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Finishes whichever player activity last ran onCreate.
            PlayerActivity.finish();
        }
    };

}
