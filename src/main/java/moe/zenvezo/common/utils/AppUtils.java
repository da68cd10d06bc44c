/*
 * Looks up this app's own package entry with flags 0 and returns its versionName; a failed lookup
 * prints its stack trace rather than rethrowing.
 */
package moe.zenvezo.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * 获取版本名, 找不到时为空字符串
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
