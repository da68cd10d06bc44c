/*
 * Runs a whole offline download through the real screens. The page's download call opens the
 * select screen, and its rows start downloads through the FileDownloader services. The manager and
 * info screens show, pause, resume and delete those downloads, and a finished video plays. A
 * loopback HttpServer sends the same 200000 random bytes for every path, answers Range requests,
 * and returns 404 for missing paths while missing is true. Both download services are bound
 * in-process. The test waits on database states because the downloads run on their own threads.
 */
package com.lanvitec.metis.download.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvitec.intelligenceplus.MainActiviy;
import com.lanvitec.intelligenceplus.R;
import com.lanvitec.intelligenceplus.Screens;
import com.lanvitec.intelligenceplus.WeiXinPayWebView;
import com.lanvitec.metis.download.db.Bean.ClassBean;
import com.lanvitec.metis.download.db.Bean.CourseBean;
import com.lanvitec.metis.download.db.DataBase;
import com.lanvitec.metis.download.DownloadManager;
import com.lanvitec.metis.view.fullscreenplayer.FullScreenPlayerActivity;
import com.lanvitec.metis.view.fullscreenplayer.PlayerPublicData;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Offline downloads from the page's call to a played file, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * State codes as stored in the database, compared as raw values.
     */
    static final int PAUSED = 2004287490, DOWNLOADING = 2004287491, ERROR = 2004287492, DONE = 2004287493;

    private HttpServer server;
    /**
     * Served for every URL. Random seeded with 1 fills it the same way on each run, so a finished
     * file can be compared byte for byte.
     */
    private final byte[] video = new byte[200_000];
    /**
     * Volatile because the server's threads read these while the test thread changes them during a
     * download.
     */
    private volatile int chunkDelayMillis;
    private volatile boolean missing = true;
    private MainActiviy main;
    private WeiXinPayWebView web;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(video);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A path containing missing gets a 404 with no body until the test sets missing to
            // false.
            if (missing && exchange.getRequestURI().getPath().contains("missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // answers byte ranges as a file server does, so a paused download resumes where it stopped
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0, to = video.length - 1;
            if (range != null) {
                // For bytes=100000- this gives from 100000, and the empty upper bound leaves to at
                // 199999. The limit of -1 keeps that trailing empty string in the split.
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(bounds[0]);
                to = bounds[1].isEmpty() ? to : Integer.parseInt(bounds[1]);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + video.length);
            }
            // Sends 206 and the range's length when resuming, and 200 and the whole file
            // otherwise. For bytes=100000- that is 199999 - 100000 + 1 = 100000 bytes.
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes 10000-byte chunks, the last one shorter if the range does not end on a
                // chunk boundary, and sleeps chunkDelayMillis after each. At 200 ms the whole file
                // takes 20 chunks, about 4 s.
                for (int i = from; i <= to; i += 10_000) {
                    out.write(video, i, Math.min(10_000, to + 1 - i));
                    out.flush();
                    Thread.sleep(chunkDelayMillis);
                }
            } catch (Exception e) {
                // the client paused or left
            }
            // Closed after any write failure too, so a paused or removed download does not leave
            // the exchange open.
            exchange.close();
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's bindService connects only to a binder registered here, so each
        // FileDownloader service class gets the binder of a service set up in this process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                Robolectric.setupService(FileDownloadService.SeparateProcessService.class).onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SharedMainProcessService.class),
                Robolectric.setupService(FileDownloadService.SharedMainProcessService.class).onBind(new Intent()));
        main = Screens.<MainActiviy>launch().get();
        // Gives the external files dir 1000 blocks total, free and available, so the storage stats
        // the app may read there are not empty.
        ShadowStatFs.registerStats(main.getExternalFilesDir(""), 1000, 1000, 1000);
        // Takes one activity started during launch off the queue, so the first call to next sees
        // the download screen.
        shadowOf(main).getNextStartedActivity();
        web = main.findViewById(R.id.webview);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** A course of two classes: class 1 in definitions 2 and 4 and as audio, class 2 in 3 only. */
    private String course(String slug) {
        // The stated sizes are what the rows display; the server sends 200000 bytes whatever the
        // size says. Class 2's only file is on the missing path.
        return "{\"name\":\"数学\",\"slug\":\"" + slug + "\",\"course_image\":\"" + url("course.png") + "\",\"list\":["
                + "{\"class_id\":1,\"class_name\":\"第一课\",\"cover_url\":\"" + url("1.png") + "\",\"duration\":\"10:00\",\"definitions\":["
                + "{\"definition\":2,\"size\":100000,\"url\":\"" + url("1-2.mp4") + "\"},"
                + "{\"definition\":4,\"size\":200000,\"url\":\"" + url("1-4.mp4") + "\"},"
                + "{\"definition\":1010,\"size\":200000,\"url\":\"" + url("1.mp3") + "\"}]},"
                + "{\"class_id\":2,\"class_name\":\"第二课\",\"cover_url\":\"" + url("2.png") + "\",\"duration\":\"12:00\",\"definitions\":["
                + "{\"definition\":3,\"size\":200000,\"url\":\"" + url("missing.mp4") + "\"}]}]}";
    }

    /**
     * Takes the next activity that from started, checks its class, and builds it through setup
     * with that same intent.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Advances the main looper while the download threads work, until the class has the state. */
    private static ClassBean awaitState(CourseBean course, String name, int state, int type) throws InterruptedException {
        // Up to 300 rounds of 100 ms looper time and 20 ms real sleep, about 6 s of real waiting.
        // Name, state and type must all match, because a class's video and audio rows share a
        // name.
        for (int i = 0; i < 300; i++) {
            idle(100);
            for (ClassBean bean : DataBase.getInstance().getClassList(course)) {
                if (bean.getName().equals(name) && bean.getState() == state && bean.getType() == type) {
                    return bean;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError(name + " never reached state " + state);
    }

    /** Every view with the id under root, in tree order. */
    static List<View> all(View root, int id, List<View> found) {
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all(((ViewGroup) root).getChildAt(i), id, found);
            }
        }
        return found;
    }

    /**
     * The select and info screens hold one list per page under the same id. So page 0 is the first
     * match in tree order and page 1 the second. The short idle lets queued main-thread work run
     * first.
     */
    private static RecyclerView list(Activity activity, int id, int page) {
        idle(10);
        return (RecyclerView) all(activity.getWindow().getDecorView(), id, new ArrayList<>()).get(page);
    }

    /** Opens the manager from the select screen, then the course's info screen. */
    private DownloadInfoActivity openInfo(DownloadSelectActivity select) {
        select.findViewById(R.id.download_select_btn_right).performClick();
        DownloadManagerActivity manager = next(select, DownloadManagerActivity.class);
        // Taps the first course row in the manager.
        list(manager, R.id.download_select_recyclerview, 0).getLayoutManager().findViewByPosition(0).performClick();
        return next(manager, DownloadInfoActivity.class);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void selectDownloadManagePauseResumeDeleteAndPlay() throws Exception {
        // Signs in user 7 before the page asks for the download.
        web.runOnAndroid("userLogin", "{\"user_id\":7,\"is_vip\":false}");
        web.runOnAndroid("download", course("math"));
        DownloadSelectActivity select = next(main, DownloadSelectActivity.class);

        RecyclerView videos = list(select, R.id.download_select_recyclerview, 0);
        RecyclerView sounds = list(select, R.id.download_select_recyclerview, 1);
        // Both classes have a video definition, but only class 1 has audio.
        assertEquals(2, videos.getAdapter().getItemCount());
        assertEquals(1, sounds.getAdapter().getItemCount());
        View first = videos.getLayoutManager().findViewByPosition(0);
        assertEquals("第一课", text(first, R.id.download_select_item_title_text));
        // The default pick is definition 4 with size 200000, which shows as 195KB because 200000 /
        // 1024 = 195.3 and the fraction is dropped.
        assertEquals("195KB", text(first, R.id.download_select_item_size_text));
        assertEquals("", text(first, R.id.download_select_item_state_text));

        select.findViewById(R.id.download_select_btn1).performClick();
        idle(10);
        // btn1 selects definition 2, whose size of 100000 shows as 97KB (97.6 with the fraction
        // dropped).
        assertEquals("97KB", text(videos.getLayoutManager().findViewByPosition(0), R.id.download_select_item_size_text));
        // btn3 changes the selection again before the row is tapped.
        select.findViewById(R.id.download_select_btn3).performClick();
        idle(10);
        first = videos.getLayoutManager().findViewByPosition(0);

        // a row starts its download, the badge counts it, the file lands in the user's folder
        first.performClick();
        assertEquals("下载中", text(first, R.id.download_select_item_state_text));
        TextView badge = select.findViewById(R.id.download_select_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        CourseBean course = DataBase.getInstance().getCourseList(DownloadManager.getInstance().getUUID()).get(0);
        // Waits for the video row, type 4096. Its file must hold exactly the served bytes and sit
        // in the folder named by the user's UUID.
        ClassBean done = awaitState(course, "第一课", DONE, 4096);
        File file = new File(done.getFilePath());
        assertEquals(new File(main.getExternalFilesDir(""), DownloadManager.getInstance().getUUID()), file.getParentFile());
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        // The badge hides once the only running download has finished.
        assertEquals(View.GONE, badge.getVisibility());

        // the audio track downloads slowly, so it can be paused from the manager
        chunkDelayMillis = 200;
        sounds.getLayoutManager().findViewByPosition(0).performClick();
        // Waits for the audio row, type 8192, to be downloading, so it is still in progress when
        // the manager opens.
        awaitState(course, "第一课", DOWNLOADING, 8192);
        select.findViewById(R.id.download_select_btn_right).performClick();
        DownloadManagerActivity manager = next(select, DownloadManagerActivity.class);
        View courseRow = list(manager, R.id.download_select_recyclerview, 0).getLayoutManager().findViewByPosition(0);
        assertEquals("数学", text(courseRow, R.id.download_manager_item_title_text));
        // The file count already includes the audio class that is still downloading. The lesson
        // count covers both classes of the course.
        assertEquals("已下载1视频/1音频", text(courseRow, R.id.download_manager_item_file_count_text));
        assertEquals("共有2课时", text(courseRow, R.id.download_manager_item_count_text));

        courseRow.performClick();
        DownloadInfoActivity info = next(manager, DownloadInfoActivity.class);
        assertEquals("数学", ((TextView) info.findViewById(R.id.download_info_title_text)).getText().toString());
        // The layout view hides when tapped, before the rows are used.
        info.findViewById(R.id.layout).performClick();
        assertEquals(View.GONE, info.findViewById(R.id.layout).getVisibility());
        RecyclerView audioList = list(info, R.id.download_info_recyclerview, 1);
        View audio = audioList.getLayoutManager().findViewByPosition(0);
        android.widget.ProgressBar progress = audio.findViewById(R.id.download_info_item_progressBar);
        // Polls up to 100 rounds until the progress bar moves, which shows that the row follows
        // the running download.
        int shown = progress.getProgress();
        for (int i = 0; i < 100 && progress.getProgress() == shown; i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertTrue("the row follows the download's progress", progress.getProgress() > shown);
        // Tapping the downloading row pauses it. The row view is looked up again after the state
        // change.
        audio.performClick();
        awaitState(course, "第一课", PAUSED, 8192);
        audio = audioList.getLayoutManager().findViewByPosition(0);
        assertEquals("已暂停", text(audio, R.id.download_info_item_state_text));
        // Removing the delay lets the resumed download finish quickly. The server answers its
        // Range request from the requested offset.
        chunkDelayMillis = 0;
        audio.performClick();
        ClassBean audioDone = awaitState(course, "第一课", DONE, 8192);
        assertEquals("已下载", text(audioList.getLayoutManager().findViewByPosition(0), R.id.download_info_item_state_text));

        // a swipe deletes the file and the row, and the header counts drop
        ((DownloadInfoActivity.IOperationData) audioList.getAdapter()).onItemDissmiss(0);
        assertFalse(new File(audioDone.getFilePath()).exists());
        // Only the video row is left in the database.
        assertEquals(1, DataBase.getInstance().getClassList(course).size());
        assertEquals(0, audioList.getAdapter().getItemCount());
        assertEquals("已下载1视频/0音频", text(info.getWindow().getDecorView(), R.id.download_info_file_count_text));

        // a running download swiped away stays removed with its partial file, and the badge comes down
        chunkDelayMillis = 200;
        // Starts the audio again from the select screen's sound list, slowly enough that it can be
        // caught while downloading.
        list(select, R.id.download_select_recyclerview, 1).getLayoutManager().findViewByPosition(0).performClick();
        awaitState(course, "第一课", DOWNLOADING, 8192);
        info = openInfo(select);
        // The header counts the running audio again before it is swiped away.
        assertEquals("已下载1视频/1音频", text(info.getWindow().getDecorView(), R.id.download_info_file_count_text));
        ((DownloadInfoActivity.IOperationData) list(info, R.id.download_info_recyclerview, 1).getAdapter()).onItemDissmiss(0);
        chunkDelayMillis = 0;
        // Polls up to 100 rounds for the badge to hide once the removed download stops.
        for (int i = 0; i < 100 && badge.getVisibility() == View.VISIBLE; i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertEquals(View.GONE, badge.getVisibility());
        // An extra second of looper time, so any late update from the stopped download would show
        // in the checks below.
        idle(1000);
        assertEquals(1, DataBase.getInstance().getClassList(course).size());
        // The user's folder holds only the finished video file, with no audio file left beside it.
        assertArrayEquals(new String[]{file.getName()}, file.getParentFile().list());
        assertEquals("已下载1视频/0音频", text(info.getWindow().getDecorView(), R.id.download_info_file_count_text));
        info = openInfo(select);
        // A freshly opened info screen has no audio row either.
        assertEquals(0, list(info, R.id.download_info_recyclerview, 1).getAdapter().getItemCount());

        // "download all" queues the rest; a file the server lacks ends in the error state, and is
        // fetched by "download all" once the server has it
        View downloadAll = all(select.getWindow().getDecorView(), R.id.download_select_btn_left, new ArrayList<>()).get(0);
        downloadAll.performClick();
        // Class 2 is matched as a video row, type 4096, because its only definition is a video
        // one.
        awaitState(course, "第二课", ERROR, 4096);
        missing = false;
        downloadAll.performClick();
        awaitState(course, "第二课", DONE, 4096);

        // a finished row plays; swiped away, the header counts drop
        info = openInfo(select);
        RecyclerView videoList = list(info, R.id.download_info_recyclerview, 0);
        videoList.getLayoutManager().findViewByPosition(0).performClick();
        // Tapping a finished row opens the player, and the file path reaches it through the static
        // PlayerPublicData field.
        FullScreenPlayerActivity player = next(info, FullScreenPlayerActivity.class);
        assertEquals("第一课", ((TextView) player.findViewById(R.id.title_text)).getText().toString());
        assertEquals(done.getFilePath(), PlayerPublicData.PLAYER_FILE_PATH);
        assertTrue(((ViewGroup) player.findViewById(R.id.videoRoot)).getChildAt(0) instanceof WebView);
        // Both video classes are finished by now.
        assertEquals("已下载2视频/0音频", text(info.getWindow().getDecorView(), R.id.download_info_file_count_text));
        ((DownloadInfoActivity.IOperationData) videoList.getAdapter()).onItemDissmiss(0);
        // Removing the first video row deletes the file that was downloaded at the start.
        assertFalse(file.exists());
        assertEquals("已下载1视频/0音频", text(info.getWindow().getDecorView(), R.id.download_info_file_count_text));
    }
}
