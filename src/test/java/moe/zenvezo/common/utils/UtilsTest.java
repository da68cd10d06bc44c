/*
 * Covers three helpers under Robolectric. NetworkUtils names the network from the shadow
 * connectivity and telephony services, and SettingUtils keeps values in the application's
 * settings. getPhotoFromPhotoAlbum turns a picked image URI into a file path.
 */
package moe.zenvezo.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import moe.zenvezo.avalon.utils.getPhotoFromPhotoAlbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void networkTypeNamesFollowTheActiveNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the type is "NONE" and the device counts as not connected.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("NONE", NetworkUtils.getNetworkType(app));
        assertFalse(NetworkUtils.isNetworkConnected(app));

        // An active Wi-Fi network gives "WIFI" and counts as connected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", NetworkUtils.getNetworkType(app));
        assertTrue(NetworkUtils.isNetworkConnected(app));

        // For mobile networks the name comes from the telephony network type. LTE maps to 4G, UMTS
        // to 3G, and NR, which the helper does not name, to UNKNOWN.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        int[] types = {TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_NR};
        String[] names = {"4G", "3G", "UNKNOWN"};
        for (int i = 0; i < types.length; i++) {
            shadowOf(telephony).setNetworkType(types[i]);
            assertEquals(names[i], NetworkUtils.getNetworkType(app));
        }
    }

    @Test
    public void aMissingSettingGivesAndStoresTheDefaultAndDeletedSettingsFallBack() {
        // A missing key returns the default and stores it, so the second call, with default 9,
        // still gets 3.
        assertEquals(Integer.valueOf(3), SettingUtils.getSetting(app, "count", 3));
        assertEquals(Integer.valueOf(3), SettingUtils.getSetting(app, "count", 9));
        // A stored value wins over the default until delSetting removes it; after that the default
        // comes back.
        SettingUtils.setSetting(app, "name", "n");
        assertEquals("n", SettingUtils.getSetting(app, "name", "x"));
        SettingUtils.delSetting(app, "name");
        assertEquals("x", SettingUtils.getSetting(app, "name", "x"));
    }

    @Test
    public void aPickedPicturesPathComesFromAFileUriOrTheGallerysDataColumn() {
        // A file URI yields its decoded path, so %20 becomes a space.
        assertEquals("/sdcard/a b.jpg", getPhotoFromPhotoAlbum.getRealPathFromUri(app, Uri.parse("file:///sdcard/a%20b.jpg")));
        // A content URI is resolved through the DATA column of the cursor that the resolver
        // returns. Here the shadow resolver serves a one-row cursor for that URI.
        Uri picked = Uri.parse("content://gallery/images/1");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{"/sdcard/DCIM/1.jpg"}});
        shadowOf(app.getContentResolver()).setCursor(picked, cursor);
        assertEquals("/sdcard/DCIM/1.jpg", getPhotoFromPhotoAlbum.getRealPathFromUri(app, picked));
    }
}
