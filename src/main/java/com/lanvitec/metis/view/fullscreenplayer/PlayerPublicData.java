/*
 * Holds static state shared between PlayerClient and FullScreenPlayerActivity. When a page enters
 * fullscreen, PlayerClient stores the view and callback, then clears the file path so the activity
 * embeds that view, and starts the activity. Leaving fullscreen finishes whichever activity last
 * ran onCreate.
 */
package com.lanvitec.metis.view.fullscreenplayer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;

import androidx.constraintlayout.widget.ConstraintLayout;

public class PlayerPublicData {
    public static WebChromeClient.CustomViewCallback PlayerCallBack;

    public static WebChromeClient PlayerClient = new WebChromeClient() {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            PlayerView = view;
            PLAYER_FILE_PATH = "";
            ShowTime = 2000;
            PlayerCallBack = callback;
            Intent intent = new Intent(view.getContext(),FullScreenPlayerActivity.class);
            // NEW_TASK lets the start succeed when the view's context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            PlayerActivity.finish();
        }
    };

    public static View PlayerView;
    public static String PLAYER_FILE_PATH = "";
    public static String PLAYER_TITLE = "";
    public static Activity PlayerActivity;
    public static ConstraintLayout TitleRoot;
    public static int ShowTime = 2000;
}
