/*
 * Robolectric tests that drive MainActiviy's web view bridge by calling runOnAndroid with a call
 * name and a JSON string, then read the answer from the last URL the shadow web view loaded, since
 * answers reach the page as javascript: URLs. Title-bar state is driven by pushing a URL into the
 * shadow history and then sending loadFinish.
 */
package com.lanvitec.intelligenceplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvitec.metis.download.DownloadManager;
import com.lanvitec.metis.download.view.DownloadManagerActivity;
import com.lanvitec.metis.download.view.DownloadSelectActivity;

import moe.zenvezo.common.utils.SettingUtils;
import moe.zenvezo.lib.webviewpage.view.WebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The page's bridge calls and the title bar of MainActiviy as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private MainActiviy main;
    private WeiXinPayWebView web;
    private String base;

    @Before
    public void setUp() throws Exception {
        main = Screens.<MainActiviy>launch().get();
        // Discarding the splash intent queued at launch keeps started() from returning it inside a
        // test.
        shadowOf(main).getNextStartedActivity();
        web = main.findViewById(R.id.webview);
        base = AppData.getData().getBaseUrl();
    }

    private String lastScript() {
        // The shadow records evaluated scripts as loaded URLs, so this returns both plain page
        // loads and javascript: callbacks.
        return shadowOf(web).getLastLoadedUrl();
    }

    private JSONObject initDataAnswer(String call, String json) throws Exception {
        web.runOnAndroid(call, json);
        String prefix = "javascript:window.appCbk.initDataCb('";
        // The script text is the assertion message, so a mismatch shows what was actually loaded.
        assertTrue(lastScript(), lastScript().startsWith(prefix));
        // Cutting off the prefix and the last two characters, the closing quote and parenthesis,
        // leaves the JSON text; for example javascript:window.appCbk.initDataCb('{"a":1}') yields
        // {"a":1}.
        return new JSONObject(lastScript().substring(prefix.length(), lastScript().length() - 2));
    }

    /** The page at url has loaded (the test web view's title is its URL) and says so. */
    private void pageLoaded(String url) {
        shadowOf(web).pushEntryToHistory(url);
        // The entry must be pushed before loadFinish, because that call inspects the page that is
        // current at that moment.
        web.runOnAndroid("loadFinish", "");
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void initDataAppSettingAndCleanCacheAnswerTheSettings() throws Exception {
        JSONObject info = initDataAnswer("initData", "");
        // No network has been set up yet, so isWifi starts false, and both no-Wi-Fi settings start
        // true.
        assertFalse(info.getBoolean("isWifi"));
        assertTrue(info.getBoolean("noWifiPlay"));
        assertTrue(info.getBoolean("noWifiDownload"));
        // fakeCache is a size text with exactly two decimals and an MB suffix, like 12.34MB; its
        // value depends on the cache, so only its shape is checked.
        assertTrue(info.getString("fakeCache"), info.getString("fakeCache").matches("\\d+\\.\\d\\dMB"));
        assertEquals("1.0", info.getString("versionName"));

        // appSetting stores the two flags and answers through the same initDataCb callback with
        // the updated settings.
        info = initDataAnswer("appSetting", "{\"noWifiPlay\":false,\"noWifiDownload\":false}");
        assertFalse(info.getBoolean("noWifiPlay"));
        assertFalse(info.getBoolean("noWifiDownload"));

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Making Wi-Fi the active network before cleanCache shows that this answer reads
        // connectivity again rather than reusing the first one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        info = initDataAnswer("cleanCache", "");
        // After cleaning, the cache text is 0.00MB, the zero case of the same two-decimal format.
        assertEquals("0.00MB", info.getString("fakeCache"));
        assertTrue(info.getBoolean("isWifi"));
    }

    @Test
    public void titleBarsFollowThePageAndTheirButtonsCallIt() {
        // A page whose title is 首页 counts as a home tab, which shows the home bar and hides the
        // plain title bar.
        pageLoaded("首页");
        assertEquals(View.VISIBLE, visibility(R.id.title_home_root));
        assertEquals(View.GONE, visibility(R.id.title_root));

        pageLoaded(base + "/#/courses/3");
        assertEquals(View.GONE, visibility(R.id.title_home_root));
        assertEquals(View.VISIBLE, visibility(R.id.title_root));
        assertEquals(View.VISIBLE, visibility(R.id.title_right_share));
        // The course page starts with an empty title until the page sends setTitle.
        assertEquals("", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        web.runOnAndroid("setTitle", "{\"title\":\"课程\"}");
        assertEquals("课程", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        main.findViewById(R.id.title_right_share).performClick();
        assertEquals("javascript:window.appCbk.handleShare()", lastScript());

        pageLoaded(base + "/#/pay_success");
        // Some routes get fixed titles from the URL alone, without any setTitle call, and hide the
        // share button.
        assertEquals("支付成功", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, visibility(R.id.title_right_share));
        pageLoaded(base + "/#/form?information_collection_form_id=1");
        assertEquals("信息采集", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        pageLoaded(base + "/#/group?association_guide_id=1");
        assertEquals("社群引导", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        // With history available, the left title button goes back in the web view.
        shadowOf(web).setCanGoBack(true);
        main.findViewById(R.id.title_left).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        ImageView message = main.findViewById(R.id.title_home_message_image);
        web.runOnAndroid("haveMessage", "{\"haveMessage\":true}");
        // The drawable's resource id shows which icon haveMessage chose.
        assertEquals(R.mipmap.img_title_message_on, shadowOf(message.getDrawable()).getCreatedFromResId());
        web.runOnAndroid("haveMessage", "{\"haveMessage\":false}");
        assertEquals(R.mipmap.img_title_message_off, shadowOf(message.getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.title_home_history).performClick();
        assertEquals("javascript:window.appCbk.clickHistory()", lastScript());
        main.findViewById(R.id.title_home_message).performClick();
        assertEquals("javascript:window.appCbk.clickMsg()", lastScript());
        main.findViewById(R.id.title_home_search).performClick();
        // Search is not a callback but a direct load of the search route under the base URL.
        assertEquals(base + "/#/search", lastScript());
    }

    @Test
    public void homeDownloadButtonNeedsALoginAndUserSyncSwitchesTheDownloadKey() {
        // The download key before login is kept so the test can show that userLogin replaces it.
        String anonymous = DownloadManager.getInstance().getUUID();
        main.findViewById(R.id.title_home_download).performClick();
        assertEquals("您需要登陆才能使用离线缓存功能", ShadowToast.getTextOfLatestToast());
        assertNull(started());

        // userLogin writes user_id and is_vip into the settings and switches the download manager
        // to a different key.
        web.runOnAndroid("userLogin", "{\"user_id\":42,\"is_vip\":true}");
        assertEquals(42, (int) SettingUtils.getSetting(main, "user_id", 0));
        assertTrue(SettingUtils.getSetting(main, "is_vip", false));
        assertFalse(anonymous.equals(DownloadManager.getInstance().getUUID()));
        main.findViewById(R.id.title_home_download).performClick();
        assertEquals(DownloadManagerActivity.class.getName(), started().getComponent().getClassName());
        // downloadPage from the page opens the same manager screen as the home button.
        web.runOnAndroid("downloadPage", "");
        assertEquals(DownloadManagerActivity.class.getName(), started().getComponent().getClassName());
        // A course with an empty class list still opens the selection screen.
        web.runOnAndroid("download", "{\"name\":\"c\",\"slug\":\"s\",\"list\":[]}");
        assertEquals(DownloadSelectActivity.class.getName(), started().getComponent().getClassName());

        web.runOnAndroid("userLogout", "");
        // The -1 and true defaults passed here prove that logout wrote user_id 0 and is_vip false
        // rather than leaving them unset.
        assertEquals(0, (int) SettingUtils.getSetting(main, "user_id", -1));
        assertFalse(SettingUtils.getSetting(main, "is_vip", true));
    }

    @Test
    public void backKeyAsksTwiceBeforeTheExitDialogOnHomeTabsAndGoesBackElsewhere() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(web).pushEntryToHistory("首页");
        // On a home tab the first back press is consumed without a dialog; the second press opens
        // the exit dialog.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(web).pushEntryToHistory(base + "/#/course/1");
        shadowOf(web).setCanGoBack(true);
        // Off the home tabs, with history available, back goes back in the web view.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).pushEntryToHistory(base + "/#/pay_success");
        shadowOf(web).setCanGoBack(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // From pay_success, back leads to the user's course list route, loaded as a URL.
        assertEquals(base + "/#/user/courses", lastScript());
    }

    @Test
    public void linksOffTheBaseUrlAndLoadUrlOpenTheWebViewPage() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // URLs under the base URL stay in the main web view; the match ignores case, so an
        // upper-cased host and path still count as the base.
        assertFalse(client.shouldOverrideUrlLoading(web, base + "/#/courses"));
        assertFalse(client.shouldOverrideUrlLoading(web, base.toUpperCase().replace("HTTP", "http") + "/a"));
        // Each of these differs from the base URL by port, scheme or host, or is not http at all,
        // and each opens WebViewActivity instead of loading in place.
        for (String other : new String[]{"http://localhost:8081/", "https://localhost:8080/", "http://example.org/", "tel:1"}) {
            assertTrue(other, client.shouldOverrideUrlLoading(web, other));
            assertEquals(WebViewActivity.class.getName(), started().getComponent().getClassName());
        }

        // loadUrl opens the same page activity; a page opened this way keeps a fixed title and
        // ignores the titles the page reports.
        web.runOnAndroid("loadUrl", "{\"url\":\"http://example.org/shop\"}");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started()).setup().get();
        android.webkit.WebView pageView = page.findViewById(R.id.webviewpage_webview);
        assertEquals("http://example.org/shop", shadowOf(pageView).getLastLoadedUrl());
        assertEquals("积分商城", ((TextView) page.findViewById(R.id.title_text)).getText().toString());
        // onKeyDown returns false for volume keys, so the system still handles them.
        assertFalse("the volume keys keep working", page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        shadowOf(pageView).getWebChromeClient().onReceivedTitle(pageView, "商品");
        assertEquals("积分商城", ((TextView) page.findViewById(R.id.title_text)).getText().toString());

        // A page opened by a plain link takes its title from the loaded page instead.
        client.shouldOverrideUrlLoading(web, "http://example.org/news");
        page = Robolectric.buildActivity(WebViewActivity.class, started()).setup().get();
        pageView = page.findViewById(R.id.webviewpage_webview);
        shadowOf(pageView).getWebChromeClient().onReceivedTitle(pageView, "新闻");
        assertEquals("新闻", ((TextView) page.findViewById(R.id.title_text)).getText().toString());
        shadowOf(pageView).setCanGoBack(true);
        // Once the page can go back and has finished loading, the close button appears next to
        // back.
        shadowOf(pageView).getWebViewClient().onPageFinished(pageView, "http://example.org/news");
        assertEquals(View.VISIBLE, page.findViewById(R.id.title_button_close).getVisibility());
        page.findViewById(R.id.title_button_back).performClick();
        assertEquals(1, shadowOf(pageView).getGoBackInvocations());
        // Close finishes the page activity at once, even with history left.
        page.findViewById(R.id.title_button_close).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void telOpensTheDialer() {
        // tel opens the dialer with the number filled in but does not place a call.
        web.runOnAndroid("tel", "{\"tel\":\"4000000000\"}");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:4000000000"), dial.getData());
    }

    @Test
    public void noNetworkShowsThePanelWhoseButtonReloadsAndTheReceiverFollowsConnectivity() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Only the disconnected error text shows the panel; a name-resolution error with the same
        // code leaves it hidden.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", base);
        assertEquals(View.GONE, visibility(R.id.no_network_layout));
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", base);
        assertEquals(View.VISIBLE, visibility(R.id.no_network_layout));
        main.findViewById(R.id.no_network_button).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.GONE, visibility(R.id.no_network_layout));

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        // With mobile and Wi-Fi both disconnected, the broadcast hides the web view and leaves the
        // home bar showing.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(View.GONE, visibility(R.id.webview));
        assertEquals(View.VISIBLE, visibility(R.id.title_home_root));

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(View.VISIBLE, visibility(R.id.webview));
        // Regaining Wi-Fi shows the web view again and loads the base URL itself rather than
        // calling reload.
        assertEquals(base, lastScript());
    }
}
