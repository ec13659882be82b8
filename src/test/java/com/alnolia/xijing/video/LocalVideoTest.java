/*
 * Tests LocalVideoActivity against a media store the test controls. MediaStoreProvider is
 * registered under MediaStore.AUTHORITY and turns the static VIDEOS rows into query results. setUp
 * clears VIDEOS and logs out before each test, so a pick first leads to login. Once logged in, a
 * pick leads to UploadVideoActivity with the picked path. Rows with a clip too short or a missing
 * file are expected to be left out, and an empty store shows the empty state.
 */
package com.alnolia.xijing.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.upload.view.UploadVideoActivity;
import com.alnolia.xijing.user.login.view.LoginActivity;
import com.alnolia.xijing.video.view.LocalVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Local videos: LocalVideoActivity lists the device's media store (a store the test fills).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoTest {

    /** Rows of the host's media store: path, duration (ms), size. */
    static final List<Object[]> VIDEOS = new ArrayList<>();

    /** The device's media store, answering the video query with the rows the test put in. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers only the video content URI; any other URI gets an empty cursor with the same
         * columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                for (int i = 0; i < VIDEOS.size(); i++) {
                    Object[] video = VIDEOS.get(i);
                    // Values go in by position (id from 1, path, 0, duration, 0, size), so the
                    // activity's projection must have six columns in that order; MatrixCursor
                    // rejects a row of any other length.
                    cursor.addRow(new Object[]{i + 1, video[0], 0L, video[1], 0L, video[2]});
                }
            }
            return cursor;
        }

        /**
         * The store is only queried; the remaining operations do nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startServer();
        UserSessionManager.getInstance().logout();
        // VIDEOS is static and shared by all tests, so it is emptied before each one.
        VIDEOS.clear();
        // Registered for each test so the activity's queries reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private Activity open() {
        return host.start(new Intent(RuntimeEnvironment.getApplication(), LocalVideoActivity.class));
    }

    @Test
    public void storeVideosAreListedAndAPickGoesThroughLoginToUpload() throws Exception {
        // A real file is needed, since a row whose path does not exist is dropped.
        File video = File.createTempFile("holiday", ".mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        VIDEOS.add(new Object[]{video.getPath(), 2000L, 3L});
        // Left out: a clip of 1 s or less, and a row whose file is gone.
        VIDEOS.add(new Object[]{video.getPath(), 900L, 3L});
        VIDEOS.add(new Object[]{video.getPath() + ".gone", 5000L, 3L});

        Activity activity = open();
        RecyclerView list = activity.findViewById(R.id.rv_content);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        // 2000 ms is shown as 00:02.
        assertTrue(AppHost.texts(activity).contains("00:02"));

        // Nobody is logged in yet, so the pick opens login instead of upload.
        list.getChildAt(0).performClick();
        Intent login = AppHost.nextStarted(activity);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        AppHost.login("alice");
        list.getChildAt(0).performClick();
        Intent upload = AppHost.nextStarted(activity);
        assertEquals(UploadVideoActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(video.getPath(), upload.getStringExtra("local_path"));
        // The default 0 differs from -1, so the extra must be set explicitly.
        assertEquals(-1, upload.getIntExtra("material_id", 0));
        assertTrue(upload.getBooleanExtra("is_compress", false));
    }

    @Test
    public void emptyStoreShowsTheEmptyState() {
        Activity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.rv_content).getVisibility());
        assertTrue(AppHost.texts(activity).contains("暂无内容"));
    }
}
