/*
 * Checks the launch flow. SplashActivity finishes within two seconds and opens GuideActivity on
 * the first start, then MainActiviy on the next start, and the last guide page leads on to
 * MainActiviy.
 */
package com.lanvitec.weixinpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import com.lanvitec.intelligenceplus.Screens;

import cn.danaopai.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WeixinpayStartTest {

    @Test
    public void splashOpensTheGuideOnTheFirstStartAndMainLater() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        // The splash is launched twice in one test, so state left by the first pass decides where
        // the second pass goes.
        for (Class<?> expected : new Class<?>[]{GuideActivity.class, MainActiviy.class}) {
            SplashActivity splash = Screens.<SplashActivity>launch().get();
            // The description is printed for inspection only; nothing asserts on it.
            System.out.println(Screens.describe(splash));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(splash.isFinishing());
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(expected.getName(), next.getComponent().getClassName());
            if (expected == GuideActivity.class) {
                GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
                // Tapping the last guide page must start MainActiviy and finish the guide.
                Screens.tapLastGuidePage(guide, R.id.guide_viewpager);
                assertEquals(MainActiviy.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
                assertTrue(guide.isFinishing());
            }
        }
        MainActiviy main = Robolectric.buildActivity(MainActiviy.class).setup().get();
        System.out.println(Screens.describe(main));
    }
}
