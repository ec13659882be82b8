/*
 * Sits between the update dialog and the network model: it requests update info with the current
 * version name, parses the reply into an UpdateEntity and reports success or failure to the view.
 * It also stores one skipped version in preferences. It builds the APK save path used both for
 * downloading and, in the view, for installing. After detach the model and view are null, so no
 * other method may be called.
 */
package com.alnolia.xijing.update.presenter;

import android.os.Environment;
import android.text.TextUtils;

import com.alnolia.common.util.AppVersion;
import com.alnolia.common.util.FileUtils2;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.common.network.JsonParser;
import com.alnolia.common.network.entity.DownloadInfoEntity;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.update.model.entity.UpdateEntity;
import com.alnolia.xijing.update.model.remote.UpdateModel;
import com.alnolia.xijing.update.model.remote.UpdateModelImpl;
import com.alnolia.xijing.update.model.remote.UpdateModelImpl.UpdateModelCallback;
import com.alnolia.xijing.update.view.UpdateView;

import java.io.File;

public class UpdatePresenter implements UpdateModelCallback {

    private UpdateView view;
    private UpdateModel model;

    public UpdatePresenter(UpdateView view) {
        this.view = view;
        this.model = new UpdateModelImpl();
        ((UpdateModelImpl) this.model).setCallback(this);
    }

    public void detach() {
        ((UpdateModelImpl) this.model).setCallback(null);
        this.model = null;
        this.view = null;
    }

    public void checkUpdate() {
        String version = AppVersion.getVersionName();
        this.model.requestUpdateInfo(version);
    }

    @Override
    public void onCheckResponse(String response) {
        // An empty response is how the model reports a network error.
        if (TextUtils.isEmpty(response)) {
            view.onCheckResult(false, null);
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(response, ResponseEntity.class);
            if (responseEntity.isFail()) {
                view.onCheckResult(false, null);
            } else {
                String data = responseEntity.getStringData();
                // The data field is itself JSON and is parsed a second time into the entity; a
                // null result counts as failure.
                final UpdateEntity updateEntity = JsonParser.fromJson(data, UpdateEntity.class);
                if (updateEntity == null) {
                    view.onCheckResult(false, null);
                } else {
                    view.onCheckResult(true, updateEntity);
                }
            }
        }
    }

    /**
     * Only one skipped version is remembered; a later save overwrites it under the same key.
     */
    public void saveIgnoredVersion(final String version) {
        if (!TextUtils.isEmpty(version)) {
            PreferenceHelper.getInstance().putString("this_version_not_update", version);
        }
    }

    /**
     * Example: with "2.0" stored, shouldPrompt("2.0") is false and shouldPrompt("2.1") is true;
     * with nothing stored it is true for any version.
     */
    public boolean shouldPrompt(String version) {
        String ignoreVersion = PreferenceHelper.getInstance().getString("this_version_not_update", "");
        if (TextUtils.isEmpty(ignoreVersion) || !ignoreVersion.equals(version)) {
            return true;
        } else {
            return false;
        }
    }


    public void startDownload(String url, String version) {
        // Removes the apk directory under the app data root before the new file is written.
        FileUtils2.deleteFile(Environment.getExternalStorageDirectory().getAbsolutePath() + AppConstants.StoragePaths.appDataRoot + "apk/");
        final String savePath = getApkPath(version);
        if(FileUtils2.exists(savePath)) {
            FileUtils2.deleteFile(savePath);
        }

        this.model.downloadApk(url, getApkPath(version));
    }

    /**
     * getName keeps only the last path segment of the version, and a null version becomes "null";
     * for example "1.2.3" yields the storage root plus appDataRoot plus "apk/1.2.3.apk".
     * installApk rebuilds this path from the same version string, so both calls must agree.
     */
    public String getApkPath(String version) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + AppConstants.StoragePaths.appDataRoot + "apk/" + new File(String.valueOf(version)).getName() + ".apk";
    }

    @Override
    public void onDownloadResult(DownloadInfoEntity entity) {
        // A null entity means the download failed.
        view.onDownloadResult(entity != null, entity);
    }
}
