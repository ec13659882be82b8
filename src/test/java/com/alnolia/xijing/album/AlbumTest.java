/*
 * Robolectric test of the album screen in crop mode. A content provider registered under the
 * MediaStore authority serves two PNG files written to external storage. AlbumActivity is started
 * through AppHost, and the test clicks through its title, camera entry, folder list and an image.
 * The crop activity that the album starts is built by hand and its result is fed back to the
 * album. The test ends by decoding the returned photo_path file and checking its size.
 */
package com.alnolia.xijing.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.album.view.AlbumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {

    private final AppHost host = new AppHost();

    @Test
    public void listsMediaStoreImagesByFolderAndReturnsTheCroppedPick() throws Exception {
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        File older = store.add("DCIM/Camera/older.png", 400, 300, 1000L, "Camera");
        File newer = store.add("Pictures/Screenshots/newer.png", 200, 500, 2000L, "Screenshots");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class);
        intent.putExtra("is_crop", true);
        Activity album = host.start(intent);
        RecyclerView images = album.findViewById(R.id.rv_content);
        RecyclerView folders = album.findViewById(R.id.rv_folder);
        album.findViewById(R.id.tv_title).performClick();
        // name() reads bound view holders, so both lists must lay out their rows before the
        // assertions below.
        nextFrames();

        // All photos first, behind the camera entry; then one folder per bucket.
        assertEquals("所有照片", ((TextView) album.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(3, images.getAdapter().getItemCount());
        assertEquals(3, folders.getAdapter().getItemCount());
        // Compared as sets, so the test does not depend on the folder order.
        assertEquals(new HashSet<>(Arrays.asList("所有照片", "Camera", "Screenshots")),
                new HashSet<>(Arrays.asList(name(folders, 0), name(folders, 1), name(folders, 2))));
        host.report(album);

        // The camera entry asks a camera app for a photo under the app's camera folder.
        images.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started;
        Intent camera = null;
        // Drains every started intent and keeps the last image-capture one. If none was started,
        // camera stays null and the next line fails with a NullPointerException.
        while ((started = Shadows.shadowOf(album).getNextStartedActivity()) != null) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction())) {
                camera = started;
            }
        }
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.getPath().contains("/camera/"));

        // The folder order is not fixed, so Camera's position is found by name: 1 if it is there,
        // else 2.
        int camerasFolder = name(folders, 1).equals("Camera") ? 1 : 2;
        folders.findViewHolderForAdapterPosition(camerasFolder).itemView.performClick();
        nextFrames();
        assertEquals("Camera", ((TextView) album.findViewById(R.id.tv_title)).getText().toString());
        // Only older.png is in Camera, so a count of one shows that the camera entry is not listed
        // inside a folder.
        assertEquals(1, images.getAdapter().getItemCount());

        // Picking crops to 1:1 within 150 x 150 through uCrop, then hands back the crop.
        images.findViewHolderForAdapterPosition(0).itemView.performClick();
        // nextStarted skips intents without a component, so this is the crop screen's intent.
        Intent cropRequest = AppHost.nextStarted(album);
        Activity crop = Robolectric.buildActivity(
                Class.forName(cropRequest.getComponent().getClassName()).asSubclass(Activity.class), cropRequest)
                .setup().get();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(crop).getResultCode());
        // The crop activity's result is not carried back automatically here, so it is handed to
        // the album as activity-result input.
        Shadows.shadowOf(album).receiveResult(cropRequest, Activity.RESULT_OK, Shadows.shadowOf(crop).getResultIntent());

        assertTrue(album.isFinishing());
        String path = Shadows.shadowOf(album).getResultIntent().getStringExtra("photo_path");
        Bitmap cropped;
        try (FileInputStream in = new FileInputStream(path)) {
            cropped = BitmapFactory.decodeStream(in);
        }
        // The only Camera image is 400 x 300; cropping it to 1:1 within 150 x 150 gives 150 x 150.
        assertEquals(150, cropped.getWidth());
        assertEquals(150, cropped.getHeight());
        assertTrue(!path.equals(older.getPath()) && !path.equals(newer.getPath()));
    }

    /** Lets the next frames draw, so the lists lay out their rows. */
    private static void nextFrames() {
        // settle lets real time pass for background work; idleFor then advances the looper clock
        // by 100 ms so delayed frame callbacks run.
        AppHost.settle(200);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String name(RecyclerView folders, int position) {
        // Reads a bound row, so it throws a NullPointerException if that position is not laid out
        // yet.
        return ((TextView) folders.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_name))
                .getText().toString();
    }

    /** The device's media store as far as the album reads it: image rows by date taken. */
    public static class MediaStoreStandIn extends ContentProvider {
        private final List<Object[]> rows = new ArrayList<>();

        /**
         * Writes a real PNG of the given size so that decoding and cropping have pixels, then
         * records the row that query returns.
         */
        File add(String relativePath, int width, int height, long dateTaken, String bucket) throws Exception {
            File file = new File(Environment.getExternalStorageDirectory(), relativePath);
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFFCC6633);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The row order matches the cursor columns DATA, DATE_TAKEN and BUCKET_DISPLAY_NAME.
            // dateTaken is boxed as a Long, which the cast in the sort relies on.
            rows.add(new Object[]{file.getPath(), dateTaken, bucket});
            return file;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and sortOrder are ignored: every row is returned, newest date
            // taken first.
            List<Object[]> sorted = new ArrayList<>(rows);
            sorted.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
            for (Object[] row : sorted) {
                cursor.addRow(row);
            }
            return cursor;
        }

        /** The scan the framework asks for when a file Uri is handed to another app (camera). */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Answers any method with a file Uri for the path given in arg.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert adds nothing, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
