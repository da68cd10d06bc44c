/*
 * Shows the splash layout for three seconds and then finishes. On the first start it also opens
 * GuideActivity and stores first_start as false, so later starts skip the guide.
 */
package com.lanvitec.intelligenceplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import moe.zenvezo.common.utils.SettingUtils;

/**
 * 启动
 */

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        new Handler().postDelayed(() -> {
            if(SettingUtils.getSetting(this, "first_start", true)){
                startActivity(new Intent(this, GuideActivity.class));
                SettingUtils.setSetting(this, "first_start", false);

            }
            finish();
        }, 3 * 1000);//3秒后跳转
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed so the splash cannot be dismissed before the timer fires.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
