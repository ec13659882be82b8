/*
 * Connects an AlbumView to a LocalImageSource. It requests storage permission through
 * PermissionHelper, starts the image load when asked, and turns the loaded folder list into view
 * calls. It registers itself as the source's listener when constructed. detach must be called when
 * the view goes away so that late results reach no view.
 */
package com.alnolia.xijing.album.presenter;

import android.app.Activity;

import com.alnolia.common.util.PermissionHelper;
import com.alnolia.xijing.album.model.entity.ImageEntity;
import com.alnolia.xijing.album.model.entity.ImageFolderEntity;
import com.alnolia.xijing.album.model.loader.ImageSource;
import com.alnolia.xijing.album.model.loader.LocalImageSource;
import com.alnolia.xijing.album.view.AlbumView;

import java.util.List;

public class AlbumPresenter implements LocalImageSource.FoldersLoadedListener {
    private AlbumView view;
    private ImageSource model;

    public AlbumPresenter(AlbumView view) {
        this.view = view;
        // The cast ties this presenter to LocalImageSource, because ImageSource itself has no
        // setCallback.
        model = new LocalImageSource();
        ((LocalImageSource) model).setCallback(this);
    }

    /**
     * Clears the listener before dropping references, so a query that finishes later is not
     * delivered. After this call, loadImages and the permission callbacks must not run.
     */
    public void detach() {
        ((LocalImageSource) model).setCallback(null);
        model = null;
        view = null;
    }

    public void requestPermissions(Activity context, String[] permissions) {
        // Request code 100 identifies this request inside PermissionHelper. The outcome reaches
        // the view through onPermissionResult.
        PermissionHelper.requestPermissions(context, 100, permissions, new PermissionHelper.PermissionCallback() {

            @Override
            public void onGranted() {
                view.onPermissionResult(true, null);
            }

            @Override
            public void onDenied(String[] permissions) {
                view.onPermissionResult(false, permissions);
            }
        });
    }

    public void loadImages() {
        model.load();
    }

    @Override
    public void onFoldersLoaded(List<ImageFolderEntity> folders) {
        // null means the query failed. An empty list only hides the folder controls. Otherwise the
        // first folder, the aggregate, receives the camera entry.
        if (folders == null) {
            view.showError("查询图片失败");
        } else if (folders.size() == 0) {
            view.hideFolderControls();
        } else {
            // The first folder gets a camera entry at the top
            ImageEntity item = new ImageEntity("");
            // The path-less entry flagged as camera goes to index 0 of the first folder's list,
            // which the grid renders as the camera tile. This changes the list the source produced
            // in place.
            item.setCamera(true);
            folders.get(0).getImages().add(0, item);
            view.showFolderControls();
            view.showFolders(folders);
        }
    }
}
