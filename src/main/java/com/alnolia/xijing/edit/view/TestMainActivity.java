/*
 * A screen showing only an empty view that, 300 ms after each resume, asks for storage, phone
 * state, camera and microphone permissions. Once they are granted, it initializes the player
 * library and opens ReactionActivity. The extras it passes are a fixed local video path, that
 * video's measured width and height, a remote video URL and a file size.
 */
package com.alnolia.xijing.edit.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.alnolia.common.util.PermissionHelper;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.app.PlayerSdk;
import com.alnolia.xijing.reaction.view.ReactionActivity;
import com.lansosdk.videoeditor.MediaInfo;

import java.util.concurrent.TimeUnit;

public class TestMainActivity extends KankanBaseStartupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = new View(this);
        // The alpha byte is 00, so this background is fully transparent.
        root.setBackgroundColor(0x00ff3366);
        setContentView(root);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume and is never disposed, so returning to this screen asks again and
        // can open ReactionActivity again, even if the screen was left within the delay.
        io.reactivex.Observable.timer(300L, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        PermissionHelper.requestPermissions(TestMainActivity.this, 1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                PlayerSdk.getInstance().initPlayerLib();
                                Intent intent = new Intent(TestMainActivity.this, ReactionActivity.class);
                                intent.putExtra("video_path", "/sdcard/xijing/ydmg2.mp4");
                                // prepare() runs before vWidth and vHeight are read, so the extras
                                // carry the file's measured dimensions; the file must exist and be
                                // readable at that path.
                                MediaInfo mediaInfo = new MediaInfo("/sdcard/xijing/ydmg2.mp4");
                                mediaInfo.prepare();
                                intent.putExtra("video_width", mediaInfo.vWidth);
                                intent.putExtra("video_height", mediaInfo.vHeight);
                                intent.putExtra("video_url", "http://video.example:8080/1000/f0983cd807f07c73702de06402e8347dfd1691ff/c4d20c0d6c56a143a2f093c1d2b3aea0d893b947/26f465/200000/0/480e1/0/0/26f465/0/index=32-12878/indexmd5=49e963cfc202a7f83e28f7e7cb3dff2b/fe99cab285ad3a98f93634e0763a971a/fcc40bd1e9a94fb69e80a89222b0ef27/c4d20c0d6c56a143a2f093c1d2b3aea0d893b947.mp4");
                                intent.putExtra("video_file_size",2552933);
                                startActivity(intent);
                                ToastUtil.show("startActivity");
                            }

                            @Override
                            public void onDenied(String[] deny) {

                            }
                        });
                    }
                });
    }

    /**
     * Forwards each permission result, with this activity and the request code, to
     * PermissionHelper, after the base class has handled it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
