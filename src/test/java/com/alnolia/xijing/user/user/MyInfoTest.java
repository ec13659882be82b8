/*
 * Tests editing the logged-in user's own profile. saveNickname drives MyInfoActivity end to end.
 * Results are then checked in the user JSON stored under xj_user_info in PreferenceHelper, and on
 * UserInfoActivity as read back from the server. The avatar test answers the album request itself
 * with a small PNG. The last test calls UserInfoPresenter directly with a recording view to check
 * which inputs are refused before any request is made.
 */
package com.alnolia.xijing.user.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.album.view.AlbumActivity;
import com.alnolia.xijing.main.model.entity.XjUserEntity;
import com.alnolia.xijing.user.user.presenter.UserInfoPresenter;
import com.alnolia.xijing.user.user.view.MyInfoActivity;
import com.alnolia.xijing.user.user.view.UserDetailView;
import com.alnolia.xijing.user.user.view.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Editing the own profile: nickname saved to the server, avatar picked and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoTest {

    private static Intent myInfo() {
        return new Intent(RuntimeEnvironment.getApplication(), MyInfoActivity.class);
    }

    /**
     * Expects the save button to appear once the nickname is edited and the screen to finish after
     * saving; a failed save fails the calling test here.
     */
    private static void saveNickname(AppHost host, String nickname) {
        Activity screen = host.start(myInfo());
        ((EditText) screen.findViewById(R.id.edit_nickname)).setText(nickname);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_save).getVisibility());
        screen.findViewById(R.id.tv_save).performClick();
        AppHost.settle(1500);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void savedNicknameShowsOnNextProfileRead() {
        AppHost.login("dave");
        AppHost host = new AppHost();
        saveNickname(host, "Davey");
        assertTrue(PreferenceHelper.getInstance().getString("xj_user_info").contains("Davey"));
        // Profile 1004 is Dave's; showing the new name there means the save reached the server,
        // not just local storage.
        Activity profile = host.start(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("user_id", 1004));
        assertEquals("Davey", UserTestKit.text(profile, R.id.tv_nickname));
        // Puts the seeded nickname back so other tests, such as the presenter test that expects
        // info Dave, still see it.
        saveNickname(host, "Dave");
    }

    @Test
    public void pickedAvatarIsUploadedOnSave() throws Exception {
        AppHost.login("carol");
        AppHost host = new AppHost();
        Activity screen = host.start(myInfo());
        screen.findViewById(R.id.iv_avatar).performClick();
        Intent album = AppHost.nextStarted(screen);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        // The avatar pick must ask the album for a cropped image.
        assertTrue(album.getBooleanExtra("is_crop", false));

        // A real 8x8 PNG is written because the screen is handed only a file path and must read
        // that file when saving.
        File photo = new File(screen.getCacheDir(), "crop.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the album result with photo_path as AlbumActivity would, without running that
        // screen.
        Shadows.shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("photo_path", photo.getPath()));
        AppHost.settle(500);
        screen.findViewById(R.id.tv_save).performClick();
        AppHost.settle(2000);
        assertTrue(screen.isFinishing());

        XjUserEntity saved = new com.google.gson.Gson().fromJson(PreferenceHelper.getInstance().getString("xj_user_info"), XjUserEntity.class);
        // The stored avatar must be the URL returned by the upload; the value itself doubles as
        // the failure message.
        assertTrue(saved.avatar, saved.avatar.startsWith("http://img.example/upload/"));
    }

    @Test
    public void emptyNicknameAndMissingPhotoAreRejectedWithoutRequest() {
        AppHost.login("dave");
        final List<String> calls = new ArrayList<>();
        UserInfoPresenter presenter = new UserInfoPresenter(new UserDetailView() {
            @Override public void showError(String errMsg) { calls.add("error"); }
            @Override public void hideLoading() { calls.add("loaded"); }
            @Override public void showUserInfo(XjUserEntity entity) { calls.add("info " + entity.nickname); }
            @Override public void showAvatarUploadResult(boolean ok, String msg, String url) { calls.add("avatar " + ok + " " + msg + " [" + url + "]"); }
            @Override public void showUpdateResult(boolean ok, String msg) { calls.add("update " + ok + " " + msg); }
        });
        // The empty nickname and the missing file are refused without waiting, so their callbacks
        // come before those of loadUserInfo, the only call that waits on the server.
        presenter.updateProfile("", 1, 1990, 1, 1);
        presenter.uploadAvatar("/no/such/file.png");
        presenter.loadUserInfo();
        AppHost.settle(1000);
        assertEquals("[update false 昵称不能为空, avatar false 获取图片失败 [], loaded, info Dave]", calls.toString());
    }
}
