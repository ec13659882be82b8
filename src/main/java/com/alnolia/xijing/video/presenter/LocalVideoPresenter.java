/*
 * Connects a local-video screen to a LocalVideoLoader: the constructor registers this presenter as
 * the loader's callback, loadVideos asks the loader to refresh, and onVideosLoaded turns the
 * result into an error, empty or content state on the view. It also wraps a runtime permission
 * request and a stored first-open flag. detach clears the listener and both references, so nothing
 * that touches view or model may be called after it.
 */
package com.alnolia.xijing.video.presenter;

import android.app.Activity;

import com.alnolia.common.util.PermissionHelper;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.xijing.video.model.entity.LocalVideoEntity;
import com.alnolia.xijing.video.model.videos.LocalVideoSource;
import com.alnolia.xijing.video.model.videos.LocalVideoLoader;
import com.alnolia.xijing.video.view.LocalVideoView;

import java.util.List;

public class LocalVideoPresenter implements LocalVideoLoader.LoadCallback {

    private LocalVideoView view;
    private LocalVideoSource model;

    public LocalVideoPresenter(LocalVideoView view) {
        this.view = view;
        // The field is typed as LocalVideoSource but is cast back to LocalVideoLoader here and in
        // detach, so the model must stay that concrete class.
        model = new LocalVideoLoader();
        ((LocalVideoLoader) model).setListener(this);
    }

    public void detach() {
        ((LocalVideoLoader) model).setListener(null);
        model = null;
        view = null;
    }

    public void requestPermission(Activity activity, String[] permissions) {
        // 100 is the permission request code
        PermissionHelper.requestPermissions(activity, 100, permissions,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // On a grant the view gets null for the denied permissions; only onDenied
                        // passes the array.
                        view.onPermissionResult(true, null);
                    }

                    @Override
                    public void onDenied(String[] deniedPermissions) {
                        view.onPermissionResult(false, deniedPermissions);
                    }
                });
    }

    public boolean isFirstOpen() {
        // Defaults to true when the key has never been written, so a fresh install counts as a
        // first open until setFirstOpen(false) is stored.
        return PreferenceHelper.getInstance().getBoolean("is_first_open_local_video", true);
    }

    public void setFirstOpen(boolean firstOpen) {
        PreferenceHelper.getInstance().putBoolean("is_first_open_local_video", firstOpen);
    }

    public void loadVideos() {
        model.refresh();
    }

    @Override
    public void onVideosLoaded(List<LocalVideoEntity> videos) {
        // A null list means the query failed and an empty list means there are no videos; only a
        // non-empty list reaches showVideos, after showContent.
        if (videos == null) {
            view.showError("查询视频失败");
        } else if (videos.size() == 0) {
            view.showEmpty();
        } else {
            view.showContent();
            view.showVideos(videos);
        }
    }
}
