/*
 * Reads the device's connection state from Android system services: whether an active network
 * exists and is available, a label for its kind, a label for the SIM's carrier, and a byte count
 * formatted with a unit. Each method fetches the system service it needs on every call and stores
 * it in the shared static fields. Those fields just hold whatever the latest call looked up, and
 * no method relies on a value left there by another call, so no call order is needed.
 */
package moe.zenvezo.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态获取
 */
public class NetworkUtils {

    static ConnectivityManager mConnectivityManager;
    static NetworkInfo mNetworkInfo;
    static TelephonyManager mTelephonyManager;

    /**
     * 是否联网
     */
    public static boolean isNetworkConnected(Context context){
        // A null context answers false rather than failing; getNetworkType and
        // getCarrieroperatorType have no such guard.
        if(context == null){
            return false;
        }

        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo gives null when no network is active, and that case is reported as
        // not connected below.
        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

        if(mNetworkInfo != null){
            // An active network counts as connected only if isAvailable is also true.
            return mNetworkInfo.isAvailable();
        }

        return false;
    }

    /**
     * 获取网络类型
     */
    public static String getNetworkType(Context context){

        String netType = "UNKNOWN";

        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

        // No active network gives NONE, which differs from UNKNOWN: UNKNOWN means a network exists
        // but its mobile subtype is not in the table below.
        if(mNetworkInfo == null){
            return "NONE";
        }

        int nType = mNetworkInfo.getType();

        if(nType == ConnectivityManager.TYPE_WIFI){
            netType = "WIFI";
        }else if(nType == ConnectivityManager.TYPE_BLUETOOTH){
            netType = "Bluetooth";
        }else if(nType == ConnectivityManager.TYPE_VPN){
            netType = "VPN";
        }else{

            // 其他连接类型按移动网络制式判断
            mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            // Any connection that is not Wi‑Fi, Bluetooth or VPN lands here and is labelled by the
            // telephony network type, for example HSPA gives "3G" and HSDPA gives "3.5G".
            int nSubType = mTelephonyManager.getNetworkType();

            switch (nSubType) {
                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = "4G";
                    break;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    netType = "3G";
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    netType = "3.5G";
                    break;

                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    netType = "2G";
                    break;

                case TelephonyManager.NETWORK_TYPE_GPRS:
                    netType = "2.5G";
                    break;

                case TelephonyManager.NETWORK_TYPE_EDGE:
                    netType = "2.75G";
                    break;
                default:
                    // Subtypes not listed above, such as NETWORK_TYPE_NR, end up here as UNKNOWN.
                    netType = "UNKNOWN";
                    break;
            }

        }

        return netType;
    }

    /**
     * 获取运营商类型
     */
    public static String getCarrieroperatorType(Context context){
        mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        String strCarrieroperator;
        // getSimOperator gives the SIM's MCC+MNC code as text, which is compared as a string
        // against three fixed groups; any other code falls through to the 其他网络 label.
        String operator = mTelephonyManager.getSimOperator();

        if (operator.equals("46000") || operator.equals("46002")
                || operator.equals("46007")){
            strCarrieroperator = "中国移动";
        } else if (operator.equals("46001") || operator.equals("46006")){
            strCarrieroperator = "中国联通";
        } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")){
            strCarrieroperator = "中国电信";
        } else {
            strCarrieroperator = "其他网络";
        }
        return strCarrieroperator;
    }

    /**
     * Picks the largest unit whose threshold the size reaches and uses integer division, so
     * results are truncated: 1536 gives "1KB", and 5,000,000 gives 5,000,000/1024 = 4882, then
     * 4882/1024 = 4, so "4MB". Negative sizes are below 1024 and come back with "B".
     */
    public static String getDataSizeWithUnit(int size){

        if(size < 1024){
            return size + "B";
        }else if(size < 1024 * 1024){
            return size / 1024 + "KB";
        }else if(size < 1024 * 1024 * 1024){
            return (size / 1024) / 1024 + "MB";
        }else{
            // 1024*1024*1024 still fits in an int; every size from there up to Integer.MAX_VALUE
            // (2147483647 → 2097151 → 2047 → 1) prints "1GB".
            return ((size / 1024) / 1024) / 1024 + "GB";
        }
    }
}
