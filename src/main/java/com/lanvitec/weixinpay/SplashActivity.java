/*
 * Shows a splash layout, then after 2000 milliseconds opens the guide on first launch or the main
 * screen on later launches, and closes itself. The first_start setting is read with true passed as
 * the default. It is written false as soon as the guide opens, so the guide appears once.
 */
package com.lanvitec.weixinpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;

import cn.danaopai.app.R;

import moe.zenvezo.common.utils.SettingUtils;

public class SplashActivity extends Activity {

    private final Handler mHandler = new Handler();

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        mHandler.postDelayed(() -> {
            if(SettingUtils.getSetting(this, "first_start", true)) {
                startActivity(new Intent(this, GuideActivity.class));
                SettingUtils.setSetting(this, "first_start", false);
            } else
                startActivity(new Intent(this, MainActiviy.class));
            finish();
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // Leaving before the delay ends opens no next screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
