/*
 * Turns connectivity broadcasts into a single connected flag for a listener. The flag is true when
 * either the mobile or the Wi-Fi network reports connected, and false otherwise.
 */
package com.lanvitec.intelligenceplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkBroadcastReceiver extends BroadcastReceiver {
    private NetworkConnectedListener networkConnectedListener;
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // 设备可能没有移动网络或 WiFi，此时对应信息为 null
        if ((mobNetInfo == null || !mobNetInfo.isConnected())
                && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
            // A listener must be set before any broadcast arrives; with none set, this call throws
            // NullPointerException.
            networkConnectedListener.netContent(false);
        } else {
            networkConnectedListener.netContent(true);
        }
    }

    public void setNetworkConnectedListener(NetworkConnectedListener networkConnectedListener) {
        this.networkConnectedListener = networkConnectedListener;
    }

    /**
     * Receives true when connected; only the mobile and Wi-Fi network types are checked, so any
     * other type counts as disconnected.
     */
    public interface NetworkConnectedListener {
        void netContent(boolean b);
    }
}
