/*
 * Composes two videos on an io thread with VideoLayout and VideoEditor and reports back on the
 * main thread. A client binds, sets a CompoundListener, then calls startCompound. That call stores
 * every parameter in fields and calls composeLayout, which cancels earlier work, sizes the sub
 * video and runs the layout. For type 2, the layout's completion chains into rotateVideo90, which
 * writes a second file from the layout output. The progress field is shared by both progress
 * listeners so the rotation's share adds onto the layout's.
 */
package com.alnolia.xijing.reaction.view;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.alnolia.xijing.edit.model.biz.ExportPathHelper;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.VideoLayout;
import com.lansosdk.videoeditor.VideoLayoutParam;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;

/**
 * Bound service that overlays two videos. Layout type 1 is a single layout pass; type 2 then
 * rotates the result 90 degrees clockwise. Progress, the final path and a failure go only to the
 * listener set through the binder.
 */
public class CompoundService extends Service {

    /**
     * Highest layout percent reported so far. composeLayout resets it to 1, and the rotation
     * listener reads it without changing it.
     */
    private int progress;
    /**
     * Null until setListener and again after onUnbind. Every report checks it first.
     */
    private CompoundListener listener;
    /**
     * Target of the layout step. For type 2, rotateVideo90 replaces it with a new path, so
     * onComplete receives the rotated file.
     */
    private String outputPath;
    private String videoPath1;
    private String videoPath2;
    /**
     * Only 1 and 2 are handled. With any other value the layout still runs, but no sub-video size
     * is set and completion reports nothing.
     */
    private int layoutType;
    private int screenWidth;
    private int screenHeight;
    private int subVideoWidth;
    private int subVideoHeight;
    private int mainVideoWidth;
    private int mainVideoHeight;

    private VideoLayout videoLayout;
    private VideoEditor videoEditor;
    private VideoLayoutParam mainLayoutParam;
    private VideoLayoutParam subLayoutParam;
    /**
     * The layout output, which becomes the rotation's input.
     */
    private String rotateSourcePath;

    /**
     * Kept so that cancelTasks can dispose a running step. Each is set again on every run.
     */
    private Disposable layoutSubscription;
    private Disposable rotateSubscription;

    // for layout type 2 the layout step only covers the first half of the progress
    private onVideoEditorProgressListener editProgressListener = new onVideoEditorProgressListener() {
        @Override
        public void onProgress(VideoEditor v, int percent) {
            // Only increases are forwarded, so repeated or smaller percents from the engine are
            // dropped.
            if (layoutType == 1) {
                if (percent > progress) {
                    progress = percent;
                    if (listener != null) {
                        listener.onProgress2(progress);
                    }
                }
            } else if (layoutType == 2) {
                // For example, a layout percent of 60 becomes 30. The layout step therefore tops
                // out at 50.
                int p = percent / 2;
                if (p > progress) {
                    progress = p;
                    if (listener != null) {
                        listener.onProgress2(progress);
                    }
                }
            }
        }
    };

    // the rotation step adds the second half on top of the layout progress
    private onVideoEditorProgressListener mergeProgressListener = new onVideoEditorProgressListener() {

        @Override
        public void onProgress(VideoEditor v, int percent) {
            // For example, with the layout finished at 50 and rotation at 40 percent, the listener
            // gets 20 + 50 = 70. No increase check is applied here.
            int p = percent / 2;
            if (listener != null) {
                listener.onProgress2(p + progress);
            }
        }
    };

    interface CompoundListener {
        void onProgress2(int progress);

        void onComplete(String path);

        void onFail();
    }

    public class CompoundBinder extends Binder {

        /**
         * Gives the client direct access to the same service instance the binder wraps.
         */
        public CompoundService getService() {
            return CompoundService.this;
        }

        public void setListener(CompoundListener compoundListener) {
            CompoundService.this.setListener(compoundListener);
        }

        /**
         * Overwrites all job fields and restarts. Because composeLayout cancels first, a second
         * call replaces a running job.
         */
        public void startCompound(String outputPath, String videoPath1, String videoPath2,
                                  int layoutType, int screenWidth, int screenHeight,
                                  int subVideoWidth, int subVideoHeight,
                                  int mainVideoWidth, int mainVideoHeight) {

            CompoundService.this.outputPath = outputPath;
            CompoundService.this.videoPath1 = videoPath1;
            CompoundService.this.videoPath2 = videoPath2;
            CompoundService.this.layoutType = layoutType;
            CompoundService.this.screenWidth = screenWidth;
            CompoundService.this.screenHeight = screenHeight;
            CompoundService.this.subVideoWidth = subVideoWidth;
            CompoundService.this.subVideoHeight = subVideoHeight;
            CompoundService.this.mainVideoWidth = mainVideoWidth;
            CompoundService.this.mainVideoHeight = mainVideoHeight;

            composeLayout();
        }
    }

    public void setListener(CompoundListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned per bind, but every binder drives the same service fields.
        return new CompoundBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing the listener and disposing both subscriptions stops any later progress,
        // completion or failure from reaching an unbound client.
        listener = null;
        cancelTasks();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs from the layout's completion handler on the main thread. It has to move outputPath into
     * rotateSourcePath before replacing it, or the rotation would read and write the same file.
     * The new target path comes from ExportPathHelper applied to videoPath2.
     */
    private void rotateVideo90 () {
        videoEditor = new VideoEditor();
        rotateSourcePath = outputPath;
        outputPath = ExportPathHelper.buildExportPath(videoPath2);
        videoEditor.setOnProgessListener(mergeProgressListener);
        // subscribeOn(io) runs the rotation off the main thread, and observeOn(mainThread)
        // delivers the handlers below on the main thread.
        rotateSubscription = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // MediaInfo supplies the source's codec name and bit rate. It is released in the
                // finally block whether or not the rotation throws.
                MediaInfo mediaInfo = new MediaInfo(rotateSourcePath);
                mediaInfo.prepare();
                try {
                    // The output bit rate is 1.2 times the source's. For example, 2,000,000 bps
                    // becomes 2,400,000.
                    videoEditor.executeVideoRotate90Clockwise(
                            rotateSourcePath,
                            mediaInfo.vCodecName,
                            (int) (mediaInfo.vBitRate * 1.2),
                            outputPath
                    );
                    // The emitted value is ignored by handleResult. The completion action does the
                    // reporting.
                    e.onNext(true);
                    e.onComplete();
                } catch (Exception error) {
                    e.onError(error);
                } finally {
                    mediaInfo.release();
                }
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object aBoolean) throws Exception {
                        handleResult((Boolean) aBoolean);
                    }

                    public void handleResult(Boolean b) throws Exception {

                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object throwable) throws Exception {
                        handleError((Throwable) throwable);
                    }

                    // On failure the editor is cancelled and dropped, and the listener is told.
                    public void handleError(Throwable e) throws Exception {
                        if (videoEditor != null) {
                            videoEditor.setOnProgessListener(null);
                            videoEditor.cancel();
                            videoEditor = null;
                        }
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                }, new Action() {
                    // On success the editor is detached without cancel. The listener gets 100,
                    // then the rotated path.
                    @Override
                    public void run() throws Exception {
                        if (videoEditor != null) {
                            videoEditor.setOnProgessListener(null);
                            videoEditor = null;
                        }
                        if (listener != null) {
                            listener.onProgress2(100);
                            listener.onComplete(outputPath);
                        }
                    }
                });
    }

    /**
     * Cancels first so that an earlier job's subscriptions and engines cannot report into the
     * fields about to be reset.
     */
    private void composeLayout () {
        cancelTasks();

        progress = 1;
        videoLayout = new VideoLayout();
        videoLayout.setOnProgessListener(editProgressListener);
        mainLayoutParam = new VideoLayoutParam();
        subLayoutParam = new VideoLayoutParam();
        mainLayoutParam.video = videoPath1;
        subLayoutParam.video = videoPath2;
        // The main video is scaled to the full output size.
        mainLayoutParam.scaleW = screenWidth;
        mainLayoutParam.scaleH = screenHeight;

        // 画中画
        if (layoutType == 1) {

            int subVideoDrawWidth;
            int subVideoDrawHeight;
            // A landscape sub video spans the full screen width, and its height keeps its ratio.
            // For example, screen width 720 with a 1280x720 sub gives 720x405.
            if (subVideoWidth > subVideoHeight) {
                subVideoDrawWidth = screenWidth;
                subVideoDrawHeight = (int) ((double) subVideoDrawWidth / subVideoWidth * subVideoHeight);
            } else {
                // A portrait or square sub video is sized against 40 percent of the screen. Ratios
                // are compared as exact doubles, so nearly equal ratios fall into one of the other
                // branches.
                double subRatio = (double) subVideoWidth / subVideoHeight;
                double mainRatio = (double) mainVideoWidth / mainVideoHeight;
                if (subRatio == mainRatio) {
                    // Equal ratios take 40 percent of each side. For example, a 720x1280 screen
                    // with a 540x960 sub and a 1080x1920 main gives 288x512.
                    subVideoDrawWidth = (int) ((double) screenWidth * 0.4D);
                    subVideoDrawHeight = (int) ((double) screenHeight * 0.4D);
                } else if (subRatio > mainRatio) {
                    // A sub wider in ratio than the main is fixed by width. For example, a 720x720
                    // sub on a 720-wide screen gives 288x288.
                    subVideoDrawWidth = (int) ((double) screenWidth * 0.4D);
                    subVideoDrawHeight = (int) ((double) subVideoDrawWidth / subVideoWidth * subVideoHeight);
                } else {
                    subVideoDrawHeight = (int) ((double) screenHeight * 0.4D);
                    subVideoDrawWidth = (int) ((double) subVideoDrawHeight / subVideoHeight * subVideoWidth);
                }
            }

            subLayoutParam.scaleW = subVideoDrawWidth;
            subLayoutParam.scaleH = subVideoDrawHeight;

        } else if (layoutType == 2) {

            int subVideoDrawWidth;
            int subVideoDrawHeight;
            double subRatio = (double) subVideoWidth / subVideoHeight;
            // Unlike type 1, this ratio is height over width. A 1080x1920 main gives about 1.78,
            // so a 1920x1080 sub counts as equal.
            double mainRatio = (double) mainVideoHeight / mainVideoWidth;
            if (subVideoWidth > subVideoHeight) {
                if (subRatio == mainRatio) {
                    subVideoDrawWidth = (int) ((double) screenWidth * 0.4D);
                    subVideoDrawHeight = (int) ((double) screenHeight * 0.4D);
                } else if (subRatio > mainRatio) {
                    subVideoDrawWidth = (int) ((double) screenWidth * 0.4D);
                    subVideoDrawHeight = (int) ((double) subVideoDrawWidth / subVideoWidth * subVideoHeight);
                } else {
                    subVideoDrawHeight = (int) ((double) screenHeight * 0.4D);
                    subVideoDrawWidth = (int) ((double) subVideoDrawHeight / subVideoHeight * subVideoWidth);
                }
            } else {
                // The height here is derived from the screen width, not the screen height. For
                // example, width 720 with a 540x960 sub gives height 288, and since 288 is under
                // the screen height, width 288/960*540 = 162.
                subVideoDrawHeight = (int) ((double) screenWidth * 0.4D);
                if (subVideoDrawHeight < screenHeight) {
                    subVideoDrawWidth = (int) ((double) subVideoDrawHeight / subVideoHeight * subVideoWidth);
                } else {
                    // Reached only when 40 percent of the screen width is at least the full screen
                    // height. Then the width comes from the screen height and the height from the
                    // sub's ratio.
                    subVideoDrawWidth = (int) ((double) screenHeight * 0.4D);
                    subVideoDrawHeight = (int) ((double) subVideoDrawWidth / subVideoWidth * subVideoHeight);
                }
            }

            subLayoutParam.scaleW = subVideoDrawWidth;
            subLayoutParam.scaleH = subVideoDrawHeight;
            // sub video sits at the bottom edge; the result is rotated afterwards
            subLayoutParam.y = screenHeight - subVideoDrawHeight;
        }

        // The same threading as the rotation applies: the layout runs on io and the handlers run
        // on the main thread. The emitted layoutType is ignored, and the completion action decides
        // what happens next.
        layoutSubscription = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                try {
                    videoLayout.executeLayoutScale2Video(
                            screenWidth,
                            screenHeight,
                            mainLayoutParam,
                            subLayoutParam,
                            outputPath
                    );
                    e.onNext(layoutType);
                    e.onComplete();
                } catch (Exception error) {
                    e.onError(error);
                }
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object integer) throws Exception {
                        handleResult((Integer) integer);
                    }

                    public void handleResult(Integer i) throws Exception {

                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object throwable) throws Exception {
                        handleError((Throwable) throwable);
                    }

                    // A layout failure cancels and drops the engine, then reports onFail. For type
                    // 2 the rotation never starts.
                    public void handleError(Throwable e) throws Exception {
                        if (videoLayout != null) {
                            videoLayout.setOnProgessListener(null);
                            videoLayout.cancel();
                            videoLayout = null;
                        }
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // The layout is detached without cancel. Type 1 ends here with 100 and the
                        // path. Type 2 hands off to rotateVideo90, which reports its own
                        // completion or failure later.
                        if (videoLayout != null) {
                            videoLayout.setOnProgessListener(null);
                            videoLayout = null;
                        }
                        if (layoutType == 1) {
                            if (listener != null) {
                                listener.onProgress2(100);
                                listener.onComplete(outputPath);
                            }
                        } else if (layoutType == 2) {
                            rotateVideo90();
                        }
                    }
                });
    }

    /**
     * Disposing the subscriptions stops results from reaching their handlers, and cancel is then
     * called on each engine. Every step checks for null, so this also runs when nothing is in
     * progress.
     */
    private void cancelTasks () {
        if (layoutSubscription != null) {
            if (!layoutSubscription.isDisposed()) {
                layoutSubscription.dispose();
            }
            layoutSubscription = null;
        }

        if (rotateSubscription != null) {
            if (!rotateSubscription.isDisposed()) {
                rotateSubscription.dispose();
            }
            rotateSubscription = null;
        }

        if (videoLayout != null) {
            videoLayout.setOnProgessListener(null);
            videoLayout.cancel();
            videoLayout = null;
        }

        if (videoEditor != null) {
            videoEditor.setOnProgessListener(null);
            videoEditor.cancel();
            videoEditor = null;
        }
    }
}
