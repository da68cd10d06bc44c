package com.lanvitec.metis.view.fullscreenplayer;

import static org.junit.Assert.assertEquals;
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

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void playOnActivityLoadsThePlayerPageAndPlaysTheFile() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        HoshiiMiki.getInstance().playOnActivity(from, "第一课", new File("/data/user/7/it's.mp4"));
        Intent intent = shadowOf(from).getNextStartedActivity();
        FullScreenPlayerActivity player = Robolectric.buildActivity(FullScreenPlayerActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/player.html", shadowOf(player.avalonWebView).getLastLoadedUrl());

        shadowOf(player.avalonWebView).getWebViewClient().onPageFinished(player.avalonWebView, "file:///android_asset/player.html");
        assertEquals("javascript:setVideo('file:///data/user/7/it\\'s.mp4')", shadowOf(player.avalonWebView).getLastLoadedUrl());

        View title = player.findViewById(R.id.title_root);
        assertEquals(View.VISIBLE, title.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, title.getVisibility());
        player.avalonWebView.runOnAndroid("touch", "");
        assertEquals(View.VISIBLE, title.getVisibility());

        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
    }
}
