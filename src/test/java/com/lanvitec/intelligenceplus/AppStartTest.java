/*
 * Robolectric test of a cold start: it checks that the application class fills the base URL, that
 * the main web view loads it, and that the splash screen hands over to the guide on the first
 * start but opens nothing after it.
 */
package com.lanvitec.intelligenceplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startLoadsTheBaseUrlAndTheSplashOpensTheGuideOnTheFirstStartOnly() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IntelligencePlusApplication);
        MainActiviy main = Screens.<MainActiviy>launch().get();
        System.out.println(Screens.describe(main));

        String baseUrl = main.getString(R.string.base_url);
        assertEquals(baseUrl, AppData.getData().getBaseUrl());
        WebView webView = main.findViewById(R.id.webview);
        assertEquals(baseUrl, shadowOf(webView).getLastLoadedUrl());

        // The second pass relies on what the first pass's guide left behind, so the order true
        // then false matters.
        for (boolean firstStart : new boolean[]{true, false}) {
            Intent splashIntent = shadowOf(main).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();
            // Three seconds of main-looper time lets the splash's delayed step run; a shorter idle
            // could leave the splash not yet finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(splash.get().isFinishing());
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            if (firstStart) {
                assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
                assertTrue(splash.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
                GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
                Screens.tapLastGuidePage(guide, R.id.guide_viewpager);
                assertTrue(guide.isFinishing());
                // A fresh MainActiviy is built here because the next pass of the loop reads the
                // splash intent it starts.
                main = Robolectric.buildActivity(MainActiviy.class).setup().get();
            } else {
                assertNull(next);
            }
        }
    }
}
