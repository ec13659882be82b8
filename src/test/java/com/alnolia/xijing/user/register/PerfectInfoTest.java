/*
 * Tests profile completion after login: choosing an avatar through the album request and entering
 * a nickname saves both to the server. pickAvatar plays AlbumActivity's part by returning a photo
 * path, and get reads the profile straight from the server over HTTP, so the check doesn't rely on
 * the app's own view of the profile. A missing avatar file stops the save before the nickname is
 * sent.
 */
package com.alnolia.xijing.user.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.album.view.AlbumActivity;
import com.alnolia.xijing.user.register.view.PerfectInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerfectInfoTest {

    private final AppHost host = new AppHost();
    /**
     * A new PerfectInfoActivity is started in setUp for each test, under a fresh login.
     */
    private Activity info;

    @Before
    public void setUp() {
        AppHost.startServer();
        AppHost.login("13800000003");
        info = host.start(new Intent(RuntimeEnvironment.getApplication(), PerfectInfoActivity.class));
    }

    @Test
    public void avatarFromAlbumAndNicknameAreSavedToServer() throws Exception {
        // The complete button stays disabled until both an avatar and a nickname are set.
        assertFalse(info.findViewById(R.id.tv_complete).isEnabled());
        pickAvatar(writePng("avatar.png").getPath());
        type("Carolyn");
        assertTrue(info.findViewById(R.id.tv_complete).isEnabled());

        info.findViewById(R.id.tv_complete).performClick();
        AppHost.settle(3000);
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(info).getResultCode());
        // The logged-in account is user 1003, so its profile is fetched by that id.
        String profile = get("http://api.example/api/v1.0/up?userid=1003");
        assertTrue(profile, profile.contains("\"nickname\":\"Carolyn\""));
        // The avatar address contains "/upload/", which shows that the image was uploaded and
        // linked to the profile.
        assertTrue(profile, profile.contains("/upload/"));
    }

    @Test
    public void missingAvatarFileStopsBeforeTheNickname() throws Exception {
        // No file is ever written at this path, so the avatar can't be read.
        pickAvatar(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png").getPath());
        type("Nobody");
        info.findViewById(R.id.tv_complete).performClick();
        AppHost.settle(1000);
        assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());
        assertFalse(info.isFinishing());
        // The nickname never reached the server, so the flow stopped at the avatar step.
        assertFalse(get("http://api.example/api/v1.0/up?userid=1003").contains("Nobody"));
    }

    /** Taps the avatar and answers the album request as AlbumActivity does. */
    private void pickAvatar(String path) {
        // Tapping the avatar must open the album with cropping on, and the reply carries only
        // photo_path.
        info.findViewById(R.id.iv_avatar).performClick();
        Intent album = AppHost.nextStarted(info);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertTrue(album.getBooleanExtra("is_crop", false));
        Shadows.shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("photo_path", path));
        AppHost.settle(1000);
    }

    private void type(String nickname) {
        ((EditText) info.findViewById(R.id.edit_nickname)).setText(nickname);
    }

    private static File writePng(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A filled 150x150 bitmap gives a valid, non-empty PNG to upload.
        Bitmap bitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // With the "\A" delimiter, the whole body is read as one token, and an empty body
            // would throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
