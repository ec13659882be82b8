/*
 * Extracts the frame at time zero from a local video, saves it as an image file in the cache cover
 * directory, and reports either the file path or an error message to a CoverListener.
 * getVideoDefaultCover builds an RxJava Observable whose subscribe body probes the video with
 * MediaInfo, sets up an ExtractVideoFrame whose callbacks feed the emitter, and starts extraction
 * on the io scheduler. Results are observed on the Android main thread. The listener is read only
 * when a result is delivered, so one set after that point misses it.
 */
package com.alnolia.xijing.upload.model.video;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.graphics.Bitmap;

import com.alnolia.common.util.FileUtils2;
import com.alnolia.common.util.IoUtils;
import com.alnolia.common.util.Logger;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.util.StoragePathUtils;
import com.lansosdk.box.ExtractVideoFrame;
import com.lansosdk.box.onExtractVideoFrameCompletedListener;
import com.lansosdk.box.onExtractVideoFrameErrorListener;
import com.lansosdk.box.onExtractVideoFrameProgressListener;
import com.lansosdk.videoeditor.MediaInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CoverGenerator implements CoverProvider {

    private final String tag = CoverGenerator.class.getSimpleName();

    /**
     * Read on the main thread when a result arrives; while it is null, results are only logged.
     */
    private CoverListener listener;

    public void setListener(CoverListener listener) {
        this.listener = listener;
    }

    @Override
    public void getVideoDefaultCover(final String path) {
        Logger.log(tag, "getVideoDefaultCover,path:" + path);
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                try {
                    MediaInfo mediaInfo = new MediaInfo(path);
                    // If prepare() fails, a fixed error message is emitted instead of extracting,
                    // so the listener gets false with that message.
                    if (mediaInfo.prepare()) {
                        ExtractVideoFrame extract = new ExtractVideoFrame(null, path);
                        // Asks for a bitmap at the video's own width and height, so the cover
                        // keeps the source resolution.
                        extract.setBitmapWH(mediaInfo.vWidth, mediaInfo.vHeight);
                        List<Long> frame = new ArrayList<>();
                        // Only one timestamp is listed, zero, so the cover is taken from the start
                        // of the video.
                        frame.add(0L);//添加一个0
                        extract.setExtractFrame(frame);
                        extract.setOnExtractCompletedListener(new onExtractVideoFrameCompletedListener() {
                            @Override
                            public void onCompleted(com.lansosdk.box.ExtractVideoFrame ev) {
                                // The subscriber has no completion handler, so if extraction
                                // finishes without emitting a bitmap, the listener is never
                                // called.
                                emitter.onComplete();
                            }
                        });
                        extract.setOnExtractProgressListener(new onExtractVideoFrameProgressListener() {
                            @Override
                            public void onExtractBitmap(Bitmap bt, long ms) {
                                // The millisecond timestamp gives each saved bitmap a new file
                                // name instead of reusing one.
                                String savePath = StoragePathUtils.getCachePath() + AppConstants.StoragePaths.coverDir + System.currentTimeMillis() + ".jpg";
                                FileUtils2.createFile(savePath);
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                // The whole bitmap is encoded into memory first and the bytes are
                                // then written to the file. onNext follows the write call, so the
                                // path sent out points at the written file.
                                bt.compress(Bitmap.CompressFormat.PNG, 100, os);
                                IoUtils.writeToFile(savePath, new ByteArrayInputStream(os.toByteArray()));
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
                    // Any exception during probing or setup becomes an error event, so the
                    // listener gets false with the exception message, which may be null.
                    emitter.onError(e);
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            // Runs on the main thread once for each saved path and passes that path as the cover.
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
                // On failure, the cover argument carries the error message instead of a path.
                Logger.log(tag, "getVideoDefaultCover,onError:" + throwable.getMessage());
                if (listener != null) {
                    listener.onCoverGenerated(false, throwable.getMessage());
                }
            }
        });
    }

    /**
     * Receives cover results: isSuccess true comes with a file path, false with an error message.
     */
    public interface CoverListener {

        void onCoverGenerated(boolean isSuccess, String cover);
    }

}
