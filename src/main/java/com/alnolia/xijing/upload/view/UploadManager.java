/*
 * Queues video upload jobs and runs them one at a time through a single UploadPresenter, which
 * reports back through the UploadCallback methods this class implements. submit checks the input,
 * builds an entity keyed by a fingerprint of the file's metadata, appends it, and calls startNext,
 * which starts the queue head whenever the presenter is idle. On success the head is removed and
 * the next job starts; on failure the head stays in place and the listener receives the error.
 * cancelCurrent drops the head and replaces the presenter before moving on. UI listeners get
 * start, progress, error and finish events forwarded.
 */
package com.alnolia.xijing.upload.view;

import android.text.TextUtils;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.FileUtils2;
import com.alnolia.common.util.Logger;
import com.alnolia.common.util.Md5Utils;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.upload.model.entity.UploadGetInfoEntity;
import com.alnolia.xijing.upload.presenter.UploadPresenter;

import java.io.File;
import java.util.ArrayList;

/**
 * 上传管理类
 */
public class UploadManager implements UploadCallback {

    private final String TAG = UploadManager.class.getSimpleName();

    /**
     * 上传实体类队列
     */
    private ArrayList<UploadGetInfoEntity> queue;

    /**
     * 上传逻辑实现类
     */
    private UploadPresenter uploader;

    private UploadListener listener;

    /**
     * Index of the entity being uploaded, or -1 when none is. startNext only ever sets it to 0, so
     * the job in progress is always the queue head.
     */
    private int currentIndex = -1;

    private static UploadManager instance;

    public UploadManager() {
        uploader = new UploadPresenter(this);
        queue = new ArrayList<>();
    }

    /**
     * Lazily creates the shared instance with a double null check around the class lock. The
     * constructor is public, so other instances can still be created directly.
     */
    public static UploadManager getInstance() {
        if (instance == null) {
            synchronized (UploadManager.class) {
                if (instance == null) {
                    instance = new UploadManager();
                }
            }
        }

        return instance;
    }

    /**
     * 提交上传
     */
    public void submit(boolean isCompress, String buissess, int materialId, String title, String originalVideoPath, String coverPath, boolean isPrivate, ArrayList<String> tags) {
        // The request is dropped without any signal to the caller when no user is logged in, the
        // title is empty, or the video file does not exist.
        if (!UserSessionManager.getInstance().isUserLoggedIn() || TextUtils.isEmpty(title) || TextUtils.isEmpty(originalVideoPath) || !FileUtils2.exists(originalVideoPath)) {
            return;
        }

        // Only drama_video requires a positive materialId; any other business type passes with any
        // value, such as drama_material with -1.
        if (buissess.equals("drama_video") && materialId <= 0) {
            return;
        }

        if (queue == null) {
            queue = new ArrayList<>();
        }

        UploadGetInfoEntity entity = new UploadGetInfoEntity();
        entity.isCompress = isCompress;
        // The fid comes from the file's name, size and modification time rather than its content,
        // so an unchanged file always gets the same fid.
        entity.fid = buildFid(new File(originalVideoPath));
        entity.title = title;
        entity.buissess = buissess;
        entity.uid = UserSessionManager.getInstance().getCurrentUser().getUserId();
        entity.tags = tags;
        entity.materialId = materialId;

        // With compression, only the original path is set. Without it, the same path fills both
        // originalVideoPath and localVideoPath.
        if (isCompress) {
            entity.originalVideoPath = originalVideoPath;
        } else {
            entity.originalVideoPath = originalVideoPath;
            entity.localVideoPath = originalVideoPath;
        }

        entity.localCoverPath = coverPath;
        // 是否私密
        entity.isPrivate = isPrivate;

        queue.add(entity);

        // If the presenter is already busy, this call does nothing and the new entity waits until
        // onResult succeeds and calls startNext again.
        startNext();
    }

    /**
     * 校验字符串,md5加密算法
     */
    private String buildFid(File file) {
        StringBuilder result = new StringBuilder();
        // 文件信息拼接后做md5
        String info = "xijing" + "|" + file.getName() + "|" + file.length() + "|" + file.lastModified();
        Logger.debug(TAG, "getFid:" + info);
        String encodeInfo = Md5Utils.encode(info);
        result.append(encodeInfo);
        return result.toString();
    }

    /**
     * Does nothing while an upload is running. With an empty queue it only resets currentIndex to
     * -1. Otherwise it starts the head and tells the listener onStart, then onProgress(0).
     */
    public void startNext() {
        if (!uploader.isUploading()) {
            if (queue == null || queue.size() == 0) {
                currentIndex = -1;
                return;
            }

            currentIndex = 0;
            UploadGetInfoEntity entity = queue.get(currentIndex);
            uploader.start(entity);

            if (this.listener != null) {
                this.listener.onStart();
                this.listener.onProgress(0);
            }
        }
    }

    @Override
    public void onResult(boolean isSuccess, String errorMsg) {
        if (isSuccess) {
            StatisticsManager.getInstance().trackEventKv("VideoUpload", "upload", "uploadSuccess");  // 统计信息  投稿成功
            UploadGetInfoEntity currentEntity = null;
            // The bounds check matters because currentIndex can be -1. In that case nothing is
            // removed, onFinished is not sent and startNext is not called. onFinished is only ever
            // passed false here.
            if (currentIndex >= 0 && currentIndex < queue.size()) {
                currentEntity = queue.remove(currentIndex);
            }

            if (currentEntity != null) {
                if (listener != null) {
                    listener.onFinished(false);
                }
                // 进行下一轮上传
                startNext();
            }
        } else {
            StatisticsManager.getInstance().trackEventKv("VideoUpload", "upload", "uploadFail");  // 统计信息 投稿失败
            // 上传失败,不移出上传列表
            // 显示上传失败
            if (listener != null) {
                listener.onError(errorMsg);
            }
        }
    }

    /**
     * 取消当前上传
     */
    public void cancelCurrent() {
        // Nothing to cancel on an empty queue. Otherwise index 0, the head, is removed whether or
        // not it is actually uploading.
        if (queue == null || queue.size() == 0) {
            currentIndex = -1;
            return;
        }

        // 先释放当前任务，然后开始下一次任务的上传
        uploader.release();
        uploader.cancel();
        uploader = new UploadPresenter(this);
        queue.remove(0);

        currentIndex = -1;
        startNext();
    }

    /**
     * 是否有待上传的视频
     */
    public boolean hasPending() {
        return queue != null && queue.size() > 0;
    }

    @Override
    public void onProgress(int percent) {
        if (listener != null) {
            listener.onProgress(percent);
        }
    }

    /**
     * Returns null when no upload has been started or after a cancel, because currentIndex is then
     * -1.
     */
    public UploadGetInfoEntity getCurrent() {
        if (currentIndex >= 0 && currentIndex < queue.size()) {
            return queue.get(currentIndex);
        }

        return null;
    }

    /**
     * UI-side observer. Only one is held at a time: setListener replaces it and clearListener
     * detaches it, after which events are dropped.
     */
    public static interface UploadListener {
        void onStart();

        void onProgress(int percent);

        void onError(String msg);

        void onFinished(boolean isAll);
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }
}
