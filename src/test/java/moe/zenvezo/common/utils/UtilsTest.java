package moe.zenvezo.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void networkTypeNamesFollowTheActiveNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("NONE", NetworkUtils.getNetworkType(app));
        assertFalse(NetworkUtils.isNetworkConnected(app));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", NetworkUtils.getNetworkType(app));
        assertTrue(NetworkUtils.isNetworkConnected(app));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        int[] types = {TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_NR};
        String[] names = {"4G", "3G", "3.5G", "2G", "2.5G", "2.75G", "UNKNOWN"};
        for (int i = 0; i < types.length; i++) {
            shadowOf(telephony).setNetworkType(types[i]);
            assertEquals(names[i], NetworkUtils.getNetworkType(app));
        }
    }

    @Test
    public void aMissingSettingGivesAndStoresTheDefaultAndDeletedSettingsFallBack() {
        assertEquals(Integer.valueOf(3), SettingUtils.getSetting(app, "count", 3));
        assertEquals(Integer.valueOf(3), SettingUtils.getSetting(app, "count", 9));
        SettingUtils.setSetting(app, "name", "n");
        assertEquals("n", SettingUtils.getSetting(app, "name", "x"));
        SettingUtils.delSetting(app, "name");
        assertEquals("x", SettingUtils.getSetting(app, "name", "x"));
    }
}
