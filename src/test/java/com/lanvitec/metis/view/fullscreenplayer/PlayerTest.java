/*
 * Runs the full-screen player end to end under Robolectric. A plain activity asks HoshiiMiki to
 * play a titled file, and the intent it starts launches FullScreenPlayerActivity. The test then
 * checks where the web view sits, the page it loads, the script call that hands over the video,
 * the title bar's timed hiding and that Back closes the player. One player is launched and
 * destroyed before the checked one, so every check runs on a second launch.
 */
package com.lanvitec.metis.view.fullscreenplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.lanvitec.metis.R;

import moe.evnetor.hoshiimiki.HoshiiMiki;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void playOnActivityLoadsThePlayerPageAndPlaysTheFile() {
        // A bare Activity is enough as the caller, because only the intents it records as started
        // are read.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        HoshiiMiki.getInstance().playOnActivity(from, "第一课", new File("/data/user/7/it's.mp4"));
        Intent intent = shadowOf(from).getNextStartedActivity();
        // This first player goes through its whole lifecycle to destroy before the second is
        // built, so the checks below cover a relaunch after teardown.
        ActivityController<FullScreenPlayerActivity> first = Robolectric.buildActivity(FullScreenPlayerActivity.class, intent).setup();
        first.pause().stop().destroy();

        HoshiiMiki.getInstance().playOnActivity(from, "第一课", new File("/data/user/7/it's.mp4"));
        FullScreenPlayerActivity player = Robolectric.buildActivity(FullScreenPlayerActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // The web view must hang directly under the videoRoot view.
        assertSame(player.findViewById(R.id.videoRoot), player.avalonWebView.getParent());
        assertEquals("file:///android_asset/player.html", shadowOf(player.avalonWebView).getLastLoadedUrl());

        // Robolectric does not run the page, so page-finished is fired by hand, and only then is
        // the video handed to the page.
        shadowOf(player.avalonWebView).getWebViewClient().onPageFinished(player.avalonWebView, "file:///android_asset/player.html");
        // The apostrophe in the path comes back escaped with a backslash inside the single-quoted
        // script argument, and the path gains a file scheme.
        assertEquals("javascript:setVideo('file:///data/user/7/it\\'s.mp4')", shadowOf(player.avalonWebView).getLastLoadedUrl());

        View title = player.findViewById(R.id.title_root);
        // The title is still visible at 1900 ms and gone by 2100 ms, so it hides in that window
        // after setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.VISIBLE, title.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, title.getVisibility());
        // A "touch" message through runOnAndroid shows the title again: it is visible 2900 ms
        // later and gone by 3100 ms.
        player.avalonWebView.runOnAndroid("touch", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, title.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, title.getVisibility());

        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
    }
}
