/*
 * Runs the local steps and server calls of a video upload. It re-encodes or copies the video into
 * the cache upload directory, extracts a cover from the first frame, posts the cover, fetches
 * pre-upload information and uploads the video file. Each method starts its own asynchronous chain
 * and reports through the single listener field, which is null-checked when a result arrives.
 * compressVideo and getVideoDefaultCover work on the io scheduler and deliver on the Android main
 * thread, while the three XijingApi calls are subscribed here without schedulers. This class
 * enforces no order between the calls.
 */
package com.alnolia.xijing.upload.model.video;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.graphics.Bitmap;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.FileUtils2;
import com.alnolia.common.util.IoUtils;
import com.alnolia.common.util.Logger;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.util.StoragePathUtils;
import com.alnolia.xijing.data.XijingApi;
import com.alnolia.xijing.upload.model.entity.CompressInfoEntity;
import com.lansosdk.box.ExtractVideoFrame;
import com.lansosdk.box.onDrawPadCompletedListener;
import com.lansosdk.box.onDrawPadErrorListener;
import com.lansosdk.box.onDrawPadProgressListener;
import com.lansosdk.box.onExtractVideoFrameCompletedListener;
import com.lansosdk.box.onExtractVideoFrameErrorListener;
import com.lansosdk.box.onExtractVideoFrameProgressListener;
import com.lansosdk.videoeditor.DrawPadVideoExecute;
import com.lansosdk.videoeditor.MediaInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoProcessor implements VideoUploader {

    private final String tag = VideoProcessor.class.getSimpleName();

    /**
     * Public as well as settable; each callback reads it at delivery time, so replacing it
     * mid-operation redirects pending results.
     */
    public VideoProcessListener listener;

    public void setListener(VideoProcessListener listener) {
        this.listener = listener;
    }

    /**
     * Writes a copy of the video to a new timestamped .mp4 path and streams CompressInfoEntity
     * events. Progress updates have isSuccess false, then one final event has isSuccess true and
     * progress 100; an error is turned into an entity with msg set.
     */
    @Override
    public void compressVideo(final String path) {
        Logger.log(tag, "compressVideo,compressVideo:" + path);
        Observable.create(new ObservableOnSubscribe<CompressInfoEntity>() {
            @Override
            public void subscribe(final ObservableEmitter<CompressInfoEntity> emitter) throws Exception {
                try {
                    final MediaInfo mediaInfo = new MediaInfo(path);
                    if (mediaInfo.prepare()) {
                        // The output path is fixed before either branch, so the re-encoded file
                        // and the plain copy are both reported under the same path.
                        final String savePath = StoragePathUtils.getCachePath() + AppConstants.StoragePaths.uploadVideoDir + System.currentTimeMillis() + ".mp4";
                        // This instance is used for the final result; each progress update is sent
                        // as its own instance.
                        final CompressInfoEntity result = new CompressInfoEntity();
                        result.isSuccess = false;
                        result.path = savePath;
                        // Only sources above this bitrate are re-encoded, with 1000000 passed as
                        // the new bitrate. A source at or below 1200000 is copied unchanged and
                        // produces no progress updates.
                        if (mediaInfo.vBitRate > 1200000) {
                            // Prepares the output path before the encoder writes to it.
                            FileUtils2.prepareFile(savePath);
                            //压缩视频
                            DrawPadVideoExecute execute = new DrawPadVideoExecute(AppContext.getContext(), path,
                                    mediaInfo.vWidth, mediaInfo.vHeight, 1000000, null, savePath);

                            // Events wait in a queue for the main thread, so one shared object
                            // could change under an update that has not been read yet.
                            execute.setDrawPadProgressListener(new onDrawPadProgressListener() {
                                @Override
                                public void onProgress(com.lansosdk.box.DrawPad v, long currentTimeUs) {
                                    // whole seconds elapsed relative to the video duration
                                    int progress = (int) (((currentTimeUs / 1000L / 1000L)
                                            / mediaInfo.vDuration) * 100.0F);
                                    // Example: currentTimeUs 3,700,000 becomes 3 whole seconds
                                    // before the division by vDuration, so progress changes at
                                    // most once per second, and the int cast truncates the result.
                                    CompressInfoEntity update = new CompressInfoEntity();
                                    update.isSuccess = false;
                                    update.path = savePath;
                                    update.progress = progress;
                                    emitter.onNext(update);
                                }
                            });

                            execute.setDrawPadCompletedListener(new onDrawPadCompletedListener() {

                                @Override
                                public void onCompleted(com.lansosdk.box.DrawPad v) {
                                    // Reuses the entity built before the branch, now marked
                                    // successful. Because the subscriber has no completion
                                    // handler, this onNext is the listener's only sign of success.
                                    result.isSuccess = true;
                                    result.progress = 100;
                                    emitter.onNext(result);
                                    emitter.onComplete();
                                }
                            });

                            execute.setDrawPadErrorListener(new onDrawPadErrorListener() {

                                @Override
                                public void onError(com.lansosdk.box.DrawPad v, int what) {
                                    // The error code is dropped; the listener receives only this
                                    // fixed message.
                                    emitter.onError(new Throwable("compressVideo fail"));
                                }
                            });

                            // Starts encoding and returns; subscribe() ends here, and the
                            // listeners fire later from the encoder.
                            execute.startDrawPad();
                        } else {
                            // Copies the unchanged source into the upload directory so later steps
                            // can use savePath either way; the replace callback returns true
                            // whenever it is asked.
                            FileUtils2.copyFile(path, savePath, new FileUtils2.OnReplaceListener() {
                                @Override
                                public boolean onReplace() {
                                    return true;
                                }
                            });
                            // On the copy path, the single final event is emitted right away,
                            // inside subscribe().
                            result.isSuccess = true;
                            result.progress = 100;
                            emitter.onNext(result);
                            emitter.onComplete();
                        }
                    } else {
                        emitter.onError(new Throwable("解析视频出错"));
                    }
                } catch (Exception e) {
                    // Exceptions from MediaInfo, file preparation, copying or encoder setup become
                    // error events.
                    emitter.onError(e);
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<CompressInfoEntity>() {
            @Override
            public void accept(CompressInfoEntity compressInfoEntity) throws Exception {
                // Called on the main thread for every progress update and for the final result;
                // isSuccess and progress tell them apart.
                Logger.log(tag, "compressVideo,onComplete:" + compressInfoEntity.isSuccess);
                if (listener != null) {
                    listener.onCompressed(compressInfoEntity);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.log(tag, "compressVideo,onError:" + throwable.getMessage());
                if (listener != null) {
                    // Error entities carry no path; msg holds the throwable's message, which may
                    // be null.
                    CompressInfoEntity result = new CompressInfoEntity();
                    result.isSuccess = false;
                    result.msg = throwable.getMessage();
                    listener.onCompressed(result);
                }
            }
        });
    }

    /**
     * Runs the same frame extraction and file saving as CoverGenerator, but reports to
     * onCoverGenerated: true with the saved path, or false with an error message.
     */
    @Override
    public void getVideoDefaultCover(final String path) {
        Logger.log(tag, "getVideoDefaultCover,path:" + path);
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                try {
                    MediaInfo mediaInfo = new MediaInfo(path);
                    if (mediaInfo.prepare()) {
                        ExtractVideoFrame extract = new ExtractVideoFrame(null, path);
                        extract.setBitmapWH(mediaInfo.vWidth, mediaInfo.vHeight);
                        List<Long> frame = new ArrayList<>();
                        // Only timestamp zero is requested, so the cover comes from the start of
                        // the video.
                        frame.add(0L);//添加一个0
                        extract.setExtractFrame(frame);
                        extract.setOnExtractCompletedListener(new onExtractVideoFrameCompletedListener() {
                            @Override
                            public void onCompleted(com.lansosdk.box.ExtractVideoFrame ev) {
                                // If extraction completes without a bitmap, the listener receives
                                // nothing, since only onNext and onError are handled.
                                emitter.onComplete();
                            }
                        });
                        extract.setOnExtractProgressListener(new onExtractVideoFrameProgressListener() {
                            @Override
                            public void onExtractBitmap(Bitmap bt, long ms) {
                                // Each extracted bitmap is saved to a new timestamped file in the
                                // cache cover directory.
                                String savePath = StoragePathUtils.getCachePath() + AppConstants.StoragePaths.coverDir + System.currentTimeMillis() + ".jpg";
                                FileUtils2.createFile(savePath);
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                bt.compress(Bitmap.CompressFormat.PNG, 100, os);
                                IoUtils.writeToFile(savePath, new ByteArrayInputStream(os.toByteArray()));
                                // Emitted after the encoded bytes are written, so the listener
                                // gets a path to the written file.
                                emitter.onNext(savePath);
                                Logger.log(tag, "getVideoDefaultCover,onExtractBitmap:" + bt.getByteCount());
                            }
                        });
                        extract.setOnExtractVideoFrameErrorListener(new onExtractVideoFrameErrorListener() {
                            @Override
                            public void onError(com.lansosdk.box.ExtractVideoFrame ev) {
                                emitter.onError(new Throwable("getVideoDefaultCover fail"));
                            }
                        });
                        extract.start();
                    } else {
                        emitter.onError(new Throwable("解析视频出错"));
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String localPath) throws Exception {
                Logger.log(tag, "getVideoDefaultCover,onComplete:" + localPath);
                if (listener != null) {
                    listener.onCoverGenerated(true, localPath);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.log(tag, "getVideoDefaultCover,onError:" + throwable.getMessage());
                if (listener != null) {
                    listener.onCoverGenerated(false, throwable.getMessage());
                }
            }
        });
    }

    /**
     * Uploads the cover file. On success the URL goes to onCoverPosted, and the local file is only
     * scheduled for deletion when the JVM exits, not removed now. A failure reports an empty URL.
     */
    @Override
    public void postCover(final File file) {
        XijingApi.getInstance().uploadBusinessFile(file, 2).subscribe(new Consumer<String>() {
            @Override
            public void accept(String coverUrl) throws Exception {
                if (file != null) {
                    file.deleteOnExit();
                }
                if (listener != null) {
                    listener.onCoverPosted(coverUrl);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.log(tag, "postCover,error:" + throwable.getMessage());
                if (listener != null) {
                    listener.onCoverPosted("");
                }
            }
        });
    }

    /**
     * Sends the parameters to preUpload and forwards the returned string to onUploadInfo, or an
     * empty string if the request fails.
     */
    @Override
    public void getUploadInfo(Map<String, String> uploadInfoParams) {
        XijingApi.getInstance().preUpload(uploadInfoParams)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String uploadToken) throws Exception {
                        if (listener != null) {
                            listener.onUploadInfo(uploadToken);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.log(tag, "getUploadInfo,error:" + throwable.getMessage());
                        if (listener != null) {
                            listener.onUploadInfo("");
                        }
                    }
                });
    }

    /**
     * Uploads the video file with the given parameters; onUploaded receives the returned URL, or
     * an empty string if the request fails.
     */
    @Override
    public void upload(Map<String, String> uploadInfoParams, final File file) {
        XijingApi.getInstance().uploadVideoV2(uploadInfoParams, file).subscribe(new Consumer<String>() {
            @Override
            public void accept(String videoUrl) throws Exception {
                if (listener != null) {
                    listener.onUploaded(videoUrl);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.log(tag, "upload,error:" + throwable.getMessage());
                if (listener != null) {
                    listener.onUploaded("");
                }
            }
        });
    }

    /**
     * Receives each operation's result. For onUploadInfo, onUploaded and onCoverPosted, an empty
     * string marks failure, while onCompressed and onCoverGenerated carry explicit success flags.
     */
    public interface VideoProcessListener {
        void onUploadInfo(String videoPath);

        void onUploaded(String videoUrl);

        void onCompressed(CompressInfoEntity video);

        void onCoverGenerated(boolean isSuccess, String cover);

        void onCoverPosted(String coverUrl);
    }
}
