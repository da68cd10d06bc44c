/*
 * Shows the shared PublicData.PlayerView as its whole content and publishes itself as
 * PlayerActivity so PlayerClient.onHideCustomView can finish it; back closes it.
 */
package com.lanvitec.intelligenceplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class MainPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(PublicData.PlayerView);
        PublicData.PlayerActivity = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }
}
