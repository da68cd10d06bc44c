/*
 * Turns connectivity broadcasts into one yes-or-no value for a single listener. The value is true
 * when either the mobile or the Wi-Fi network reports connected. The listener must be set before
 * the first broadcast arrives, because onReceive calls it directly.
 */
package com.lanvitec.weixinpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态广播接收类
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

    private NetworkConnectedListener networkConnectedListener;

    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // 设备不支持的网络类型返回 null
        if ((mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
            networkConnectedListener.netContent(false);
        } else {
            networkConnectedListener.netContent(true);
        }
    }

    /**
     * Replaces any earlier listener, because only one is kept.
     */
    public void setNetworkConnectedListener(NetworkConnectedListener networkConnectedListener) {
        this.networkConnectedListener = networkConnectedListener;
    }

    public interface NetworkConnectedListener {
        void netContent(boolean isConnected);
    }
}
