/*
 * Runs a video upload as a chain of asynchronous VideoProcessor callbacks: optional compression,
 * default-cover generation, cover post, an info request that yields nid and upload server, then
 * chunk-by-chunk upload. The idle flag is the shared guard: start clears it, and the failure
 * branches and the final success set it back before notifying the view. info, chunkParams and
 * chunkIndex carry the session from one callback to the next. Each chunk is copied into one temp
 * file and hashed on an IO thread, then posted from the main thread, and onUploaded schedules the
 * following chunk.
 */
package com.alnolia.xijing.upload.presenter;

import android.text.TextUtils;

import com.alnolia.common.network.ResponseParser;
import com.alnolia.common.util.CloseUtils;
import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.FileUtils2;
import com.alnolia.common.util.Md5Utils;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.data.entity.common.StatusResponseEntity;
import com.alnolia.xijing.util.StoragePathUtils;
import com.alnolia.xijing.upload.model.video.VideoProcessor;
import com.alnolia.xijing.upload.model.video.VideoUploader;
import com.alnolia.xijing.upload.model.entity.CompressInfoEntity;
import com.alnolia.xijing.upload.model.entity.UploadGetInfoEntity;
import com.alnolia.xijing.upload.view.UploadCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPresenter implements VideoProcessor.VideoProcessListener {
    /**
     * True when no upload is running; start ignores new data while this is false.
     */
    private boolean idle;
    private UploadCallback view;
    private VideoUploader model;
    private UploadGetInfoEntity info;
    /**
     * Replaced by info.getUploadMap() before chunk 0; the chunk and chunk_md5 entries are
     * overwritten for each chunk.
     */
    private Map<String, String> chunkParams;
    /**
     * Stays -1 until a chunk's MD5 arrives, then holds that chunk's number; onUploaded reads it to
     * pick the next chunk and compute progress.
     */
    private int chunkIndex;
    /**
     * A single file reused for every chunk, so only one chunk can be prepared at a time.
     */
    private String tempPath;
    /**
     * Holds only the most recent chunk's subscription; release disposes it so a pending read
     * cannot call back into the nulled view.
     */
    private Disposable chunkDisposable;

    public UploadPresenter(UploadCallback v) {
        idle = true;
        chunkIndex = -1;
        tempPath = StoragePathUtils.getCachePath() + AppConstants.StoragePaths.uploadVideoDir + "chunk.temp";
        view = v;
        model = new VideoProcessor();
        ((VideoProcessor) model).setListener(this);
    }

    public void release() {
        if (chunkDisposable != null) {
            chunkDisposable.dispose();
        }
        ((VideoProcessor) model).setListener(null);
        model = null;
        view = null;
    }

    // Returns true while an upload is in progress.
    public boolean isUploading() {
        return !idle;
    }

    /**
     * Returns false and changes nothing when data is null or an upload is already running. A
     * compressed session that already finished compressing skips straight to cover generation.
     * Otherwise the original file is compressed first. A non-compressed session without a cover
     * generates one, and one with a cover posts it directly.
     */
    public boolean start(UploadGetInfoEntity data) {
        boolean started = false;
        if (data != null && idle) {
            idle = false;
            info = data;
            chunkParams = new HashMap<>();
            chunkIndex = -1;
            if (info.isCompress) {
                if (info.compressSuccess) {
                    uploadVideo(info.localVideoPath);
                } else {
                    compress(info.originalVideoPath);
                }
            } else {
                if (TextUtils.isEmpty(info.localCoverPath)) {
                    uploadVideo(info.localVideoPath);
                } else {
                    uploadCover(info.localCoverPath);
                }
            }
            started = true;
        }
        return started;
    }

    /**
     * Removes the temporary files this session created: always the cover, plus the compressed
     * video when compression is on. The original video is never deleted.
     */
    public void cancel() {
        if (info != null) {
            if (info.isCompress) {
                FileUtils2.deleteFile(info.localCoverPath);
                // The existence check covers sessions cancelled before compression produced a
                // file.
                if (!TextUtils.isEmpty(info.localVideoPath) && FileUtils2.exists(info.localVideoPath)) {
                    FileUtils2.deleteFile(info.localVideoPath);
                }
            } else {
                FileUtils2.deleteFile(info.localCoverPath);
            }
        }
        idle = true;
    }

    // 视频压缩处理
    public void compress(String localVideoPath) {
        model.compressVideo(localVideoPath);
    }

    /**
     * Called repeatedly. A non-success result with no message is a progress tick, halved so
     * compression fills 0 to 50 (60% compressed shows 30).
     */
    @Override
    public void onCompressed(CompressInfoEntity info) {
        if (info == null) {
            idle = true;
            view.onResult(false, "未知错误");
        } else if (info.isSuccess) {
            if (TextUtils.isEmpty(info.path)) {
                idle = true;
                view.onResult(false, AppContext.getContext().getResources().getString(R.string.video_not_exist));
            } else {
                // Recording compressSuccess lets a later start with the same info skip
                // recompression.
                this.info.localVideoPath = info.path;
                this.info.compressSuccess = true;
                uploadVideo(info.path);
            }
        } else {
            if (TextUtils.isEmpty(info.msg)) {
                int media = info.progress;
                view.onProgress(media / 2);
            } else {
                idle = true;
                view.onResult(false, info.msg);
            }
        }
    }

    /**
     * Asks the model for a default cover of the video; the chain continues in onCoverGenerated.
     */
    public void uploadVideo(String path) {
        model.getVideoDefaultCover(path);
    }

    @Override
    public void onCoverGenerated(boolean success, String path) {
        if (success) {
            if (TextUtils.isEmpty(path)) {
                idle = true;
                view.onResult(false, AppContext.getContext().getResources().getString(R.string.cover_not_exist));
            } else {
                // 删除之前的本地封面
                if (!TextUtils.isEmpty(info.localCoverPath) && FileUtils2.exists(info.localCoverPath)) {
                    FileUtils2.deleteFile(info.localCoverPath);
                }
                // 重新赋值
                info.localCoverPath = path;
                uploadCover(info.localCoverPath);
            }
        } else {
            idle = true;
            view.onResult(false, AppContext.getContext().getResources().getString(R.string.get_cover_fail));
        }
    }

    /**
     * Rejects an empty path or an invalid file before posting; a successful post answers through
     * onCoverPosted.
     */
    private void uploadCover(String path) {
        if (TextUtils.isEmpty(path)) {
            idle = true;
            view.onResult(false, AppContext.getContext().getResources().getString(R.string.cover_not_exist));
        } else {
            File cover = new File(path);
            if (!FileUtils2.isValidFile(cover)) {
                idle = true;
                view.onResult(false, AppContext.getContext().getResources().getString(R.string.cover_not_exist));
            } else {
                model.postCover(cover);
            }
        }
    }

    @Override
    public void onCoverPosted(String response) {
        if (TextUtils.isEmpty(response)) {
            idle = true;
            view.onResult(false, "未知错误");
            return;
        }

        // The response data is itself a JSON string whose url field is the uploaded cover address.
        // A missing field raises JSONException, which is reported as a failure.
        ResponseEntity entity = ResponseParser.parse(response, ResponseEntity.class);
        if (entity.isFail()) {
            idle = true;
            view.onResult(false, entity.getMessage());
        } else {
            try {
                JSONObject object = new JSONObject(entity.getStringData());
                saveCoverUrl(object.getString("url"));
            } catch (JSONException e) {
                idle = true;
                view.onResult(false, e.getMessage());
            }
        }
    }

    private void saveCoverUrl(String responseData) {
        if (TextUtils.isEmpty(responseData)) {
            idle = true;
            view.onResult(false, AppContext.getContext().getResources().getString(R.string.cover_not_exist));
        } else {
            // The cover URL is stored on info before getInfoMap, so the info request carries it.
            info.setExt(responseData);
            model.getUploadInfo(info.getInfoMap());
        }
    }

    @Override
    public void onUploadInfo(String response) {
        if (TextUtils.isEmpty(response)) {
            idle = true;
            view.onResult(false, "未知错误");
            return;
        }
        StatusResponseEntity entity = ResponseParser.parse(response, StatusResponseEntity.class);
        if (entity.isFail()) {
            idle = true;
            view.onResult(false, "哎呀，网络出现异常了~");
        } else {
            try {
                JSONObject object = new JSONObject(entity.getStringData());
                // nid and upload_server are both required; applyUploadInfo rejects either being
                // empty.
                applyUploadInfo(object.getString("nid"), object.getString("upload_server"));
            } catch (JSONException e) {
                idle = true;
                view.onResult(false, e.getMessage());
            }
        }
    }

    private void applyUploadInfo(String nid, String upload_server) {
        // 参数检查
        if (TextUtils.isEmpty(nid) || TextUtils.isEmpty(upload_server)) {
            idle = true;
            view.onResult(false, "未知错误");
            return;
        }
        this.info.nid = nid;
        this.info.upload_server = upload_server;
        // getUploadMap is read only after nid and upload_server are set on info, so the map can
        // include them.
        chunkParams = info.getUploadMap();
        uploadChunk(0);
    }

    /**
     * Chunk n starts at byte n × 1 MiB and holds at most four 256 KiB reads, i.e. up to 1 MiB. For
     * example, chunk 2 skips 2,097,152 bytes.
     */
    private void uploadChunk(final int chunk) {
        chunkDisposable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                // The output stream opens in append mode, so the file is recreated here; otherwise
                // the previous chunk's bytes would stay in front of the new ones.
                FileUtils2.deleteFile(tempPath);
                FileUtils2.createFile(tempPath);

                BufferedOutputStream bos = null;
                FileInputStream fis = null;
                try {
                    // Copies this chunk of the video into the temp file and emits its MD5
                    int chunkSize = 4;
                    int bufferSize = 256 * 1024;
                    byte[] buffer = new byte[bufferSize];
                    fis = new FileInputStream(info.localVideoPath);
                    if (fis.skip(chunk * 1024L * 1024L) < 0) {
                        e.onError(new Throwable("FileInputStream read error"));

                        return;
                    }
                    bos = new BufferedOutputStream(new FileOutputStream(new File(tempPath), true));
                    for (int i = 0; i < chunkSize; i++) {
                        int flag = fis.read(buffer);
                        if (flag == -1) {
                            break;
                        }
                        bos.write(buffer, 0, flag);
                    }
                    bos.flush();
                    e.onNext(Md5Utils.getFileMd5(tempPath));
                    e.onComplete();
                } catch (Exception error) {
                    e.onError(error);
                } finally {
                    // Closes both streams together, including when one was never opened because an
                    // earlier step failed.
                    Closeable[] closeables = {fis, bos};
                    CloseUtils.closeQuietly(closeables);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String chunkMd5) throws Exception {
                // The index is recorded before the MD5 check, so onUploaded always sees the chunk
                // that was just sent.
                chunkIndex = chunk;
                if (TextUtils.isEmpty(chunkMd5)) {
                    idle = true;
                    view.onResult(false, "未知错误");
                    return;
                }
                chunkParams.put("chunk", String.valueOf(chunk));
                chunkParams.put("chunk_md5", chunkMd5);
                // Posts the temp file with the updated parameters; the server's reply arrives in
                // onUploaded.
                model.upload(chunkParams, new File(tempPath));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                idle = true;
                view.onResult(false, throwable.getMessage());
            }
        });
    }

    /**
     * Continues the chunk loop or finishes the session, depending on the last flag and chunkIndex.
     */
    @Override
    public void onUploaded(String response) {
        if (TextUtils.isEmpty(response)) {
            idle = true;
            view.onResult(false, "未知错误");
            return;
        }
        StatusResponseEntity entity = ResponseParser.parse(response, StatusResponseEntity.class);
        if (entity.isFail()) {
            idle = true;
            view.onResult(false, "哎呀，网络出现异常了~");
        } else {
            try {
                JSONObject object = new JSONObject(entity.getStringData());
                boolean last = object.getBoolean("last");
                // Stops when the server reports the last chunk or chunkIndex reaches the final chunk.
                if (!last && chunkIndex < info.chunks - 1) {
                    // 视频上传需要根据之前2次的压缩处理来设置进度
                    int media = (int) ((chunkIndex + 1) * 100.0 / info.chunks);
                    int value = info.isCompress ? media / 2 + 50 : media;
                    view.onProgress(value);

                    // Each next chunk starts only after the previous one's reply, so the shared
                    // temp file is never written twice at once.
                    uploadChunk(chunkIndex + 1);
                } else {
                    // 上传成功清理缓存数据

                    idle = true;
                    // Only files this session created are removed: the cover, and the compressed
                    // copy when compression was used.
                    if (info.isCompress) {
                        FileUtils2.deleteFile(info.localCoverPath);
                        FileUtils2.deleteFile(info.localVideoPath);
                    } else {
                        FileUtils2.deleteFile(info.localCoverPath);
                    }
                    view.onProgress(100);
                    view.onResult(true, AppContext.getContext().getResources().getString(R.string.upload_success));
                }
            } catch (JSONException e) {
                idle = true;
                view.onResult(false, e.getMessage());
            }
        }
    }
}
