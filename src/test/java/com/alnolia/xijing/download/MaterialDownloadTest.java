/*
 * Downloads material videos through DownloadTaskEntity and checks the listener events, the file
 * left on disk and the database record. download attaches a listener that writes each event as
 * text into the events list. It starts the task and pumps the main looper in 100 ms steps until a
 * success or fail event appears or 20 seconds pass. setUp runs before every test: it starts the
 * server, prepares the device, resets the native proxy shadow and initialises the player library.
 * JUnit creates a new instance for each test, so events starts empty each time; tests that
 * download more than once clear it in between.
 */
package com.alnolia.xijing.download;

import android.net.Uri;

import com.alnolia.nativeproxy.NativeProxyManager;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.app.PlayerSdk;
import com.alnolia.xijing.db.DbManager;
import com.alnolia.xijing.db.greendao.MaterialFileEntityDao;
import com.alnolia.xijing.download.model.entity.DownloadTaskEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import host.nativeproxy.ShadowNativeProxyUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A material's video downloaded before a reaction is recorded (DownloadTaskEntity): straight from
 * the seed's video host, or through the native download engine (its shadow downloads over HTTP)
 * for any other host.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialDownloadTest {

    /**
     * The expected length is read from the media file under the working directory; every completed
     * download is compared with it.
     */
    private static final long CLIP_SIZE = new File(System.getProperty("user.dir"), "stubs/server/media/clip.mp4").length();

    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.startServer();
        AppHost.device();
        // The reset keeps the state of the native proxy shadow from one test out of the next.
        ShadowNativeProxyUtils.reset();
        // What the start screen does once storage permission is granted.
        PlayerSdk.getInstance().initPlayerLib();
    }

    private DownloadTaskEntity download(String url, int materialId) {
        DownloadTaskEntity task = new DownloadTaskEntity(url, materialId);
        task.setDownloadListener(new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                events.add("progress " + progress);
            }

            @Override
            public void onSuccess(String filePath) {
                events.add("success " + filePath);
            }

            @Override
            public void onRemove(boolean isSuccess) {
                events.add("remove " + isSuccess);
            }

            @Override
            public void onFail(String errorMsg) {
                events.add("fail " + errorMsg);
            }
        });
        task.download();
        long end = System.currentTimeMillis() + 20000;
        while (!ended() && System.currentTimeMillis() < end) {
            AppHost.settle(100);
        }
        return task;
    }

    private boolean ended() {
        for (String event : events) {
            // Progress events do not end the wait; only a success or a fail does.
            if (event.startsWith("success") || event.startsWith("fail")) {
                return true;
            }
        }
        return false;
    }

    private String last() {
        // On an empty list this throws, which fails the test.
        return events.get(events.size() - 1);
    }

    @Test
    public void seedMaterialArrivesWithProgressAndIsFoundAgain() throws Exception {
        DownloadTaskEntity task = download("http://videos.cdn.example/media/clip.mp4", 3001);

        // A real download reports progress 0 as its first event; events.toString() is the failure
        // message.
        assertEquals(events.toString(), "progress 0", events.get(0));
        assertEquals("success " + task.getLocFilePath(), last());
        assertEquals(CLIP_SIZE, new File(task.getLocFilePath()).length());
        // The settle gives the material record time to be written before the query.
        AppHost.settle(300);
        // The record is found by its name, the material id as text, here "3001".
        assertNotNull(DbManager.getInstance().getDaoSession().getMaterialFileEntityDao().queryBuilder()
                .where(MaterialFileEntityDao.Properties.nameProp.eq("3001")).unique());

        // A second request finds the recorded file and reports it at once, without a download.
        events.clear();
        download("http://videos.cdn.example/media/clip.mp4", 3001);
        // The only event is the success, with the same path; no progress event means nothing was
        // downloaded.
        assertEquals("[success " + task.getLocFilePath() + "]", events.toString());

        // A file that no longer matches its record is downloaded again, and its new record lets
        // the next request find it at once.
        try (FileOutputStream out = new FileOutputStream(task.getLocFilePath(), true)) {
            // Appending one byte makes the file one byte longer than CLIP_SIZE.
            out.write(0);
        }
        events.clear();
        download("http://videos.cdn.example/media/clip.mp4", 3001);
        // Progress 0 as the first event shows the download ran again.
        assertEquals("progress 0", events.get(0));
        AppHost.settle(300);
        events.clear();
        download("http://videos.cdn.example/media/clip.mp4", 3001);
        assertEquals("[success " + task.getLocFilePath() + "]", events.toString());
    }

    @Test
    public void nativeEngineDownloadIsMovedToTheMaterialPath() {
        // This host is not the seed's video host, so the file comes through the native engine and
        // is then moved to the task's path.
        DownloadTaskEntity task = download("http://video.example/v/clip.mp4", 3002);

        assertEquals(events.toString(), "success " + task.getLocFilePath(), last());
        assertEquals(CLIP_SIZE, new File(task.getLocFilePath()).length());
    }

    @Test
    public void missingFileOnTheServerEndsInFailure() {
        DownloadTaskEntity task = download("http://img.example/media/missing.mp4", 3003);

        // The failure message must start with "fail " and contain a "4".
        assertTrue(events.toString(), last().startsWith("fail ") && last().contains("4"));
        // A failed download leaves no file at the task's local path.
        assertTrue(!new File(task.getLocFilePath()).exists());
    }

    @Test
    public void playerGetsThePlainUrlForAVodTask() {
        String url = "http://video.example/v/clip.mp4";
        NativeProxyManager proxy = NativeProxyManager.getInstance();
        // The first element of the returned array is asserted to be 0.
        long[] vod = proxy.createVodTask(url);

        assertEquals(0, vod[0]);
        // The player is given the same URL, parsed into a Uri, with nothing rewritten.
        assertEquals(Uri.parse(url), proxy.getVodUri(url));
    }
}
