/*
 * Callbacks through which the presenter reports check and download outcomes; a false result always
 * comes with a null entity.
 */
package com.alnolia.xijing.update.view;

import com.alnolia.common.network.entity.DownloadInfoEntity;
import com.alnolia.xijing.update.model.entity.UpdateEntity;

public interface UpdateView {

    void onCheckResult(boolean result, UpdateEntity entity);
    void onDownloadResult(boolean result, DownloadInfoEntity entity);
}
