/*
 * Robolectric tests for the media features reached from the page bridge: photo viewers that fetch
 * images from a local HttpServer, the full-screen host for web video, picking and cropping a
 * picture, and sharing a base64 image. Each test starts from a freshly launched MainActiviy with
 * the splash intent discarded. Image loading runs off the main thread, so the tests alternate
 * idling the main looper with real sleeps until the view is ready.
 */
package com.lanvitec.intelligenceplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import tech.evnetor.lib.photoshower.PhotoShower;
import tech.evnetor.lib.photoshower.view.PhotoShowerSingleActivity;
import tech.evnetor.lib.photoshower.view.PhotoShwoerActivity;

/**
 * Photos, full-screen web video, picking and sharing pictures, from MainActiviy's page bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private MainActiviy main;
    private WeiXinPayWebView web;

    @Before
    public void setUp() throws Exception {
        main = Screens.<MainActiviy>launch().get();
        shadowOf(main).getNextStartedActivity();
        web = main.findViewById(R.id.webview);
    }

    /**
     * Advances the main looper's clock by that many milliseconds, so delayed work due by then
     * runs.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void photoShowerOpensTheImageAtTheIndexWhichClosesOnTapAndSavesOnLongPress() throws Exception {
        byte[] png = Screens.raw(main, R.drawable.img_guide_02);
        HttpServer server = Screens.serve(png);
        // The URL uses the port the server actually bound, read back from its address.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        PhotoShowerSingleActivity photo;
        SubsamplingScaleImageView image;
        try {
            web.runOnAndroid("photoShower", "{\"index\":1,\"urls\":[\"" + url + "a.png\",\"" + url + "b.png\"]}");
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(PhotoShowerSingleActivity.class.getName(), intent.getComponent().getClassName());
            // Index 1 of the list is recorded on the shared PhotoShower before the viewer opens.
            assertEquals(1, PhotoShower.getInstance().getImageIndex());
            photo = Robolectric.buildActivity(PhotoShowerSingleActivity.class, intent).setup().get();
            image = photo.findViewById(R.id.imageview);
            // Polls up to 100 times, each time idling 50 ms of looper time and sleeping 20 ms of
            // real time for the background decode, until the view is ready and has its click
            // listener.
            for (int i = 0; i < 100 && !(image.hasOnClickListeners() && image.isReady()); i++) {
                idle(50);
                Thread.sleep(20);
            }
        } finally {
            // Stopping the server in finally frees the port even if setting up the viewer throws.
            server.stop(0);
        }
        assertTrue(image.hasImage());

        // the view keeps its long-press listener to itself and calls it from its own gesture handling
        View.OnLongClickListener longPress = org.robolectric.util.ReflectionHelpers.getField(image, "onLongClickListener");
        // Runs the long-press flow twice, first refusing the storage permission and then granting
        // it, and checks the toast that each answer gives.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            assertTrue(longPress.onLongClick(image));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("保存当前图片到相册？", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Confirming the dialog asks for the permission rather than saving at once; the
            // permission result is then fed back by hand.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(10);
            ShadowActivity.PermissionsRequest request = shadowOf(photo).getLastRequestedPermission();
            assertTrue(List.of(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
            int[] answers = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(answers, answer);
            photo.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
            assertEquals(answer == PackageManager.PERMISSION_GRANTED ? "图片已保存到相册" : "未赋予相应权限，图片无法保存",
                    ShadowToast.getTextOfLatestToast());
        }
        // The save goes through a MediaStore insert into external images.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(photo.getContentResolver()).getInsertStatements().get(0).getUri());

        // A plain tap on the image closes the viewer.
        image.performClick();
        assertTrue(photo.isFinishing());
    }

    @Test
    public void photoShowerShowPagesThroughTheListAtTheIndexAndBothViewersShowAGif() throws Exception {
        java.io.ByteArrayOutputStream gif = new java.io.ByteArrayOutputStream();
        // An 8 by 8 GIF is written with ImageIO while the test runs, so no GIF file has to ship
        // with the tests.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "gif", gif);
        HttpServer server = Screens.serve(gif.toByteArray());
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            PhotoShower.getInstance().show(main, List.of(url + "a.gif", url + "b.gif", url + "c.gif"), 2);
            PhotoShwoerActivity photos = Robolectric.buildActivity(PhotoShwoerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            androidx.viewpager.widget.ViewPager pager = photos.findViewById(R.id.viewpager);
            assertEquals(3, pager.getAdapter().getCount());
            // The pager opens on index 2, the last of the three URLs.
            assertEquals(2, pager.getCurrentItem());
            PhotoShower.getInstance().showSingle(main, List.of(url + "a.gif"), 0);
            PhotoShowerSingleActivity single = Robolectric.buildActivity(PhotoShowerSingleActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            // The first child of the pager and the single viewer's image are each polled until
            // they show the GIF.
            for (SubsamplingScaleImageView image : new SubsamplingScaleImageView[]{(SubsamplingScaleImageView) pager.getChildAt(0), single.findViewById(R.id.imageview)}) {
                for (int i = 0; i < 100 && !image.hasImage(); i++) {
                    idle(50);
                    Thread.sleep(20);
                }
                assertTrue(image.hasImage());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fullScreenVideoHostsTheViewWithTheTitleAndClosesWhenTheWebViewLeavesAndTheNextStartsItsBarAnew() {
        // The title is sent before the video starts, so the full-screen player can show it.
        web.runOnAndroid("setVideoTitle", "{\"video_title\":\"第三课\"}");
        View video = new View(main);
        boolean[] hidden = {false};
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The test relies on the chrome client being the same object that is stored in
        // PublicData.PlayerClient.
        assertSame(PublicData.PlayerClient, chrome);
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // The player is started from the application context, so its intent is read from the
        // application's shadow.
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullScreenPlayer.class.getName(), intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<FullScreenPlayer> controller = Robolectric.buildActivity(FullScreenPlayer.class, intent).setup();
        FullScreenPlayer player = controller.get();
        assertSame(video, ((FrameLayout) player.findViewById(R.id.videoRoot)).getChildAt(0));
        assertEquals("第三课", ((android.widget.TextView) player.findViewById(R.id.title_text)).getText().toString());

        View title = player.findViewById(R.id.title_root);
        // After 2.1 s the title bar has hidden; a touch from the page shows it again, and it hides
        // again within 3.1 s.
        idle(2100);
        assertEquals(View.GONE, title.getVisibility());
        web.runOnAndroid("touch", "");
        assertEquals(View.VISIBLE, title.getVisibility());
        idle(3100);
        assertEquals(View.GONE, title.getVisibility());

        // Hiding the custom view finishes the player, and the web view's hide callback has run by
        // the time the player is destroyed.
        chrome.onHideCustomView();
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(hidden[0]);

        ((FrameLayout) video.getParent()).removeView(video);
        Activity host = Robolectric.buildActivity(MainPlayerActivity.class).setup().get();
        assertSame(video.getParent(), host.findViewById(android.R.id.content));

        // A second video starts a new player whose bar is still visible at 1.9 s and gone by 2.1
        // s, so the hide delay restarts for each player.
        chrome.onShowCustomView(new View(main), () -> { });
        FullScreenPlayer next = Robolectric.buildActivity(FullScreenPlayer.class, shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        idle(1900);
        assertEquals(View.VISIBLE, next.findViewById(R.id.title_root).getVisibility());
        idle(200);
        assertEquals(View.GONE, next.findViewById(R.id.title_root).getVisibility());
    }

    @Test
    public void selectPictureAsksPermissionThenPicksCropsAndAnswersWithTheBase64() throws Exception {
        moe.zenvezo.common.widget.AvalonWebView bridge = web;
        bridge.androidSelectPicture();
        // Without the read permission granted, selecting a picture only requests permissions,
        // which shows up as the system request activity.
        assertEquals(PackageManager.PERMISSION_DENIED, main.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        bridge.androidSelectPicture();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // A picked content URI leads straight to a crop intent for that same URI.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());

        byte[] png = Screens.raw(main, R.drawable.img_guide_02);
        // Writing the PNG to the crop's output file gives the crop result something to read.
        Files.write(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()).toPath(), png);
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // The answer is the cropped file's bytes as base64 with no line breaks, passed to
        // selectPic.
        assertEquals("javascript:window.appCbk.selectPic('" + Base64.encodeToString(png, Base64.NO_WRAP) + "')",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void shareImageSavesItOpensTheChooserAndAnswersShareFinished() throws Exception {
        // The image is passed as a data URI, with the base64 text after the comma.
        web.androidShareImageWithBase64("data:image/png;base64," + Base64.encodeToString(Screens.raw(main, R.drawable.img_guide_02), Base64.NO_WRAP));
        // A non-empty file here shows the base64 was decoded and written before sharing.
        assertTrue(new File(main.getExternalCacheDir(), "avalon/share.png").length() > 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // shareFinished has already been sent when the call returns, before any share target is
        // picked.
        assertEquals("javascript:window.appCbk.shareFinished()", shadowOf(web).getLastLoadedUrl());
    }
}
