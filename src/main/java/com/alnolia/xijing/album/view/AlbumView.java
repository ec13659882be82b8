/*
 * Callbacks that AlbumPresenter drives on its screen: the permission outcome, a load failure,
 * folder-control visibility and the loaded folder list.
 */
package com.alnolia.xijing.album.view;

import com.alnolia.xijing.album.model.entity.ImageFolderEntity;

import java.util.List;

public interface AlbumView {

    void onPermissionResult(boolean granted, String[] deniedPermissions);

    void showError(String message);

    void hideFolderControls();

    void showFolderControls();

    void showFolders(List<ImageFolderEntity> folders);
}
