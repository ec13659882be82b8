/*
 * Downloads one material video into the cache materials directory and reports progress, success,
 * failure and removal through a single DownloadListener. download() first checks whether a
 * previously saved file still matches its database row by size and modification time. If it does
 * not, URLs containing a fixed CDN host string are fetched directly over HTTP with Retrofit. All
 * other URLs are handed to the native proxy, whose task is polled every 500 ms and whose finished
 * .flv.td file is then moved into place. On success both paths end in saveDownloadInfo, which
 * records the size and time that the next check compares, and setDownloadListener must be called
 * before download() or nothing happens.
 */
package com.alnolia.xijing.download.model.entity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Response;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.FileUtils2;
import com.alnolia.common.util.StorageUtils;
import com.alnolia.common.network.DownloadManager;
import com.alnolia.nativeproxy.NativeProxyManager;
import com.alnolia.xijing.util.StoragePathUtils;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.db.DbManager;
import com.alnolia.xijing.db.greendao.MaterialFileEntityDao;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.yiplayer.data.local.DownloadTaskInfo;
import com.alnolia.yiplayer.util.AppPreferences;
import com.alnolia.yiplayer.util.PlayerFeatures;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

/**
 * One instance serves one URL and material id; its paths are fixed in the constructor, and its
 * state fields are written on io threads and read in main-thread callbacks.
 */
public class DownloadTaskEntity {

    private String mDownlandUrl = "";//视频下载地址

    private String mDownloadFileName;//缓存文件名称，url按"/"分割后的第5段转大写

    private String mFileName;//本地文件名称,素材ID

    private String mDownloadFilePath;//存储下载文件,以.flv.td结尾

    /**
     * Sidecar file next to mDownloadFilePath with a .cfg suffix; it is deleted together with the
     * .flv.td file once the move into mLocFilePath succeeds.
     */
    private String mDownloadCfgFilePath;

    private String mLocFilePath;//文件带保存路径,以materialId.mp4结尾

    /**
     * Total size in bytes: the proxy path sets it from the native task's totalSize, the direct
     * path from the Content-Length header, and only the direct path uses it, for the space check.
     */
    private long mFileSize;

    /**
     * Its decimal string becomes mFileName, which names the final file and keys the database row.
     */
    private int mMaterialId;

    /**
     * Result of the native createDownloadTask: index 0 is a status where 0 means created, and
     * index 1 is the task id later passed to getTaskById and destroyTask.
     */
    private int[] mRetCodes;

    /**
     * Holds the stream currently running: createDownloadTask stores the creation stream,
     * startProgress overwrites it with the poll, and the direct path stores its transfer stream;
     * cancel() disposes it.
     */
    private Disposable mDisposable;

    /**
     * Retrofit call of the direct path, kept so that removeTempDownload can cancel the blocking
     * execute() or body read.
     */
    private Call<ResponseBody> mCall;

    /**
     * Receives every outcome; download() does nothing while it is null, and the proxy poll stops
     * itself when it finds it null.
     */
    private com.alnolia.xijing.download.DownloadListener mDownloadListener;

    /**
     * Paths are derived here at once, so a URL with fewer than five '/'-separated segments makes
     * the constructor throw ArrayIndexOutOfBoundsException at the split.
     */
    public DownloadTaskEntity(String url, int materialId) {
        this.mDownlandUrl = url;
        this.mMaterialId = materialId;
        initPath();
    }

    private void initPath() {
        mFileName = String.valueOf(mMaterialId);
        mDownloadFileName = mDownlandUrl.split("/")[4].toUpperCase();
        // The final file lives under the materials directory and is named by material id, while
        // the proxy's working files use the URL-derived name under the downloads directory, so the
        // proxy path must move one onto the other when it finishes.
        mLocFilePath = StoragePathUtils.getCachePath() + AppConstants.StoragePaths.materialsDir + mFileName + ".mp4";//本地路径
        mDownloadFilePath = StoragePathUtils.getCachePath() + AppConstants.StoragePaths.downloadsDir + mDownloadFileName + ".flv.td";
        mDownloadCfgFilePath = StoragePathUtils.getCachePath() + AppConstants.StoragePaths.downloadsDir + mDownloadFileName + ".flv.td.cfg";
    }

    /**
     * Returns false only when mLocFilePath exists and the database row keyed by mFileName records
     * exactly its current length and lastModified. In every other case it deletes the local file
     * so the download starts from nothing; a file left by an unfinished direct download has no row
     * matching its size and time, so it is discarded here.
     */
    private boolean isNeedDownload() {
        if (FileUtils2.exists(mLocFilePath)) {
            File file = new File(mLocFilePath);
            MaterialFileEntity entity = DbManager.getInstance().getDaoSession()
                    .getMaterialFileEntityDao()
                    .queryBuilder()
                    .where(MaterialFileEntityDao.Properties.nameProp.eq(mFileName))
                    .unique();
            if (entity == null) {
                FileUtils2.deleteFile(mLocFilePath);
                return true;
            } else {
                if (entity.fileSize == file.length() && entity.lastModifyTime == file.lastModified()) {
                    return false;
                } else {
                    FileUtils2.deleteFile(mLocFilePath);
                    return true;
                }
            }
        }
        FileUtils2.deleteFile(mLocFilePath);
        return true;
    }

    /**
     * Returns an empty string when the SD card is usable and PlayerFeatures reports room for
     * fileSize at the preferred download path, otherwise a user-facing message; its only caller
     * treats any non-empty result as failure and passes a value already scaled to megabytes and
     * doubled.
     */
    private String checkSdCard(int fileSize) {
        String errorMsg = "";
        if (StorageUtils.isSdCardAvailable()) {
            // sdcard可用，检查sd上是否有足够的空间
            int downloadPath = AppPreferences.getInstance().getDownloadPath();
            boolean hasEnoughStorage = PlayerFeatures.hasEnoughStorage(AppContext.getContext(), downloadPath, fileSize);
            if (!hasEnoughStorage) {
                errorMsg = "存储空间不足";
            }
        } else {
            errorMsg = "SD卡不能用";
        }
        return errorMsg;
    }

    /**
     * Records every code with the statistics manager before mapping it. -1 is used when the native
     * result is missing or too short, 3173 gets the disk-space message, and any other code is
     * embedded in a generic message; for example a native failure state of 4 yields the generic
     * message with code 4.
     */
    private String getErrorCodMsg(int error) {
        StatisticsManager.getInstance().trackEventKv(
                "Exception",
                "download",
                String.valueOf(error)
        );
        String msg;
        if (error == -1) {
            msg = "未知错误，请联系客服或设置中提交意见反馈";
        } else if (error == 3173) {
            msg = "下载失败，磁盘空间不足";
        } else {
            msg = "下载失败，错误码:" + error + "，请联系客服或设置中提交意见反馈";
        }

        return msg;
    }

    /**
     * Runs isNeedDownload on the calling thread, so a still-valid cached file is reported through
     * onSuccess synchronously, with no network or native work. The URL test picks the direct HTTP
     * path or the native proxy path; cancel() repeats the same test on the same URL, so both
     * choose the same path for one instance.
     */
    public void download() {
        if (mDownloadListener != null) {
            if (TextUtils.isEmpty(mDownlandUrl)) {
                mDownloadListener.onFail("下载地址为空");
            } else {
                if (isNeedDownload()) {
                    if (mDownlandUrl.contains("videos.cdn.example")) {
                        createTempDownloadTask();
                    } else {
                        createDownloadTask();
                    }
                } else {
                    mDownloadListener.onSuccess(mLocFilePath);
                }
            }
        }
    }

    public void cancel() {
        if (mDownlandUrl.contains("videos.cdn.example")) {
            removeTempDownload();
        } else {
            removeDownload();
        }
    }

    public void setDownloadListener(com.alnolia.xijing.download.DownloadListener downloadListener) {
        this.mDownloadListener = downloadListener;
    }

    public String getLocFilePath() {
        return mLocFilePath;
    }

    public String getDownlandUrl() {
        return mDownlandUrl;
    }


    /**********   Start普通任务下载    *************/
    private void createDownloadTask() {
        // Creates the native task on an io thread and, once it exists, starts polling on the main
        // thread; a creation failure reaches onFail with the mapped message.
        mDisposable = Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        try {
                            mRetCodes = NativeProxyManager.getInstance().createDownloadTask(mDownlandUrl, mFileName);
                            // A non-zero status that comes with a task id leads to exactly one
                            // retry: that task is destroyed and creation is attempted again, and
                            // the second result is final.
                            if (mRetCodes != null && mRetCodes.length >= 2 && mRetCodes[0] != 0) {
                                NativeProxyManager.getInstance().destroyTask(mRetCodes[1]);
                                mRetCodes = NativeProxyManager.getInstance().createDownloadTask(mDownlandUrl, mFileName);
                            }
                            if (mRetCodes == null || mRetCodes.length < 2) {
                                emitter.tryOnError(new Throwable(getErrorCodMsg(-1)));
                            } else {
                                if (mRetCodes[0] != 0) {
                                    emitter.tryOnError(new Throwable(getErrorCodMsg(mRetCodes[0])));
                                } else {
                                    // If cancel() disposed the stream while creation was running,
                                    // the task just created is destroyed here, so no native task
                                    // is left behind without a poll.
                                    if (emitter.isDisposed()) {
                                        NativeProxyManager.getInstance().destroyTask(mRetCodes[1]);
                                        return;
                                    }
                                    DownloadTaskInfo downloadTaskInfo = NativeProxyManager.getInstance().getTaskByUrl(mDownlandUrl);
                                    // The size is looked up by URL rather than by the returned id;
                                    // the progress percentage does not use it, since each poll
                                    // reads its own sizes.
                                    mFileSize = downloadTaskInfo.totalSize;
                                    emitter.onNext(true);
                                    emitter.onComplete();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception from the native calls, including a null task info at
                            // the size lookup, ends in onFail with that exception's message.
                            emitter.tryOnError(e);
                        }
                    }

                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                               @Override
                               public void accept(Boolean result) throws Exception {
                                   // 创建任务成功，开始获取下载进度
                                   startProgress();
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                if (mDownloadListener != null) {
                                    mDownloadListener.onFail(throwable.getMessage());
                                }
                            }
                        });
    }

    /**
     * Polls the native task every 500 ms. Interval ticks come from RxJava's computation scheduler
     * and are moved to the main thread, so listener calls and the final file move happen there.
     * Storing the poll in mDisposable replaces the creation stream, which has already completed,
     * so cancel() stops the poll.
     */
    private void startProgress() {
        mDisposable = Observable.interval(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // With no listener attached, the poll ends silently.
                        if (mDownloadListener == null) {
                            mDisposable.dispose();
                        } else {
                            if (mRetCodes == null || mRetCodes.length < 2) {
                                mDisposable.dispose();
                                mDownloadListener.onFail(getErrorCodMsg(-1));
                            }
                            if (mRetCodes[0] != 0) {
                                mDisposable.dispose();
                                mDownloadListener.onFail(getErrorCodMsg(mRetCodes[0]));
                            }

                            // Task info is fetched by the id from creation; a null result skips
                            // this tick, and the next one comes 500 ms later.
                            DownloadTaskInfo downloadTaskInfo = NativeProxyManager.getInstance().getTaskById(mRetCodes[1]);
                            if (downloadTaskInfo != null) {
                                switch (downloadTaskInfo.state) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        // Worked example: 3,000,000 of 12,000,000 bytes gives
                                        // 300,000,000 / 12,000,000 = 25. The 100L factor keeps the
                                        // multiplication in long, and a total of 0 reports 0
                                        // instead of dividing.
                                        mDownloadListener.onProgress(downloadTaskInfo.totalSize > 0 ? (int) ((downloadTaskInfo.downloadedSize * 100L) / downloadTaskInfo.totalSize) : 0);
                                        break;
                                    case 3: // 下载完成
                                        // State 3 moves the proxy's .flv.td output onto
                                        // mLocFilePath and replaces any file already there.
                                        FileUtils2.moveFile(mDownloadFilePath, mLocFilePath, new FileUtils2.OnReplaceListener() {
                                            @Override
                                            public boolean onReplace() {
                                                // 文件存在直接替换,不询问用户
                                                return true;
                                            }
                                        });

                                        // Success requires the moved file to exist; only then are
                                        // the working file and its .cfg removed and the size and
                                        // time recorded, so that a later isNeedDownload accepts
                                        // the file.
                                        if (!FileUtils2.exists(mLocFilePath)) {
                                            mDisposable.dispose();
                                            mDownloadListener.onFail("文件不存在，请重新打开APP进行下载");
                                        } else {
                                            FileUtils2.deleteFile(mDownloadFilePath);
                                            FileUtils2.deleteFile(mDownloadCfgFilePath);
                                            saveDownloadInfo();
                                            mDisposable.dispose();
                                            mDownloadListener.onSuccess(mLocFilePath);
                                        }

                                        break;
                                    case 4: // 下载失败
                                        mDisposable.dispose();
                                        // The state itself, 4, is passed as the error code, so the
                                        // message shows code 4.
                                        mDownloadListener.onFail(getErrorCodMsg(downloadTaskInfo.state));
                                        break;
                                    // States not listed are treated like states 0 to 2 and only
                                    // report progress.
                                    default:
                                        mDownloadListener.onProgress(downloadTaskInfo.totalSize > 0 ? (int) ((downloadTaskInfo.downloadedSize * 100L) / downloadTaskInfo.totalSize) : 0);
                                        break;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Stops any creation or poll stream first, then looks the native task up by URL on an io
     * thread and destroys it. onRemove gets true if a task was found and destroyed, and false if
     * none existed or the lookup threw; an empty URL does nothing and sends no callback.
     */
    private void removeDownload() {
        if (!TextUtils.isEmpty(mDownlandUrl)) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            Observable
                    .create(new ObservableOnSubscribe<Boolean>() {
                        @Override
                        public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                            long taskId = NativeProxyManager.getInstance().getTaskIdByUrl(mDownlandUrl);
                            if (taskId == DownloadTaskInfo.TASK_NOT_FOUND) {
                                emitter.onNext(false);
                            } else {
                                NativeProxyManager.getInstance().destroyTask(taskId);
                                emitter.onNext(true);
                            }
                            emitter.onComplete();
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean removeResult) throws Exception {
                                    if (mDownloadListener != null) {
                                        mDownloadListener.onRemove(removeResult);
                                    }
                                }

                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    if (mDownloadListener != null) {
                                        mDownloadListener.onRemove(false);
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * Returns a finished task built here (state 3, name and path filled) when the material file
     * exists and has any database row, otherwise null. Unlike isNeedDownload, it does not compare
     * size or modification time, and it deletes nothing.
     */
    public DownloadTaskInfo getLocalVideoInfo() {
        File locFile = null;
        if (FileUtils2.exists(mLocFilePath)) {
            locFile = new File(mLocFilePath);
            MaterialFileEntity entity = DbManager.getInstance().getDaoSession()
                    .getMaterialFileEntityDao()
                    .queryBuilder()
                    .where(MaterialFileEntityDao.Properties.nameProp.eq(mFileName))
                    .unique();
            if (entity == null) {
                locFile = null;
            }
        }
        DownloadTaskInfo downloadTaskInfo = null;
        if (locFile != null) {
            downloadTaskInfo = new DownloadTaskInfo();
            downloadTaskInfo.state = 3;
            downloadTaskInfo.fileName = mFileName;
            downloadTaskInfo.filePath = mLocFilePath;
        }
        return downloadTaskInfo;
    }

    /**********   End普通任务下载    *************/

    /**********   Start临时任务下载    *************/
    private static final int PROGRESS_REFRESH_INTERVAL = 500;//进度更新时间间隔：500毫秒
    /**
     * Chunk size, 8 KB, for copying the response body to disk.
     */
    private static final int BUFFER_SIZE = 1024 * 8;

    /**
     * Direct path: a blocking Retrofit call goes through the common network DownloadManager, not
     * the one in this package, and streams the body straight into mLocFilePath on an io thread.
     * DownloadInfoEntity items carry progress to the main thread. The database row is written only
     * for the end item, so an interrupted transfer leaves a file that the next isNeedDownload
     * discards.
     */
    private void createTempDownloadTask() {
        mDisposable = Observable
                .create(new ObservableOnSubscribe<DownloadInfoEntity>() {
                    @Override
                    public void subscribe(ObservableEmitter<DownloadInfoEntity> emitter) throws Exception {

                        if (TextUtils.isEmpty(mDownlandUrl)) {
                            emitter.onError(new Throwable("下载地址为空"));
                        } else {
                            // isNeedDownload has already run in download(), but it is checked
                            // again here on the io thread; a valid file short-circuits to a single
                            // end item.
                            if (!isNeedDownload()) {
                                DownloadInfoEntity entity = new DownloadInfoEntity();
                                entity.progress = 100;
                                entity.isDownloadEnd = true;
                                emitter.onNext(entity);
                                emitter.onComplete();
                            } else {
                                mCall = DownloadManager.getInstance().getClient().getService().downloadFile(mDownlandUrl);
                                Response<ResponseBody> execute;
                                try {
                                    // execute() blocks this io thread; if removeTempDownload
                                    // cancels mCall, the resulting exception goes to tryOnError,
                                    // which drops it once the stream is disposed.
                                    execute = mCall.execute();
                                } catch (Exception e) {
                                    emitter.tryOnError(e);
                                    return;
                                }
                                if (!execute.isSuccessful()) {
                                    // A rejected response's body is closed before failing so its
                                    // connection is released.
                                    if (execute.errorBody() != null) {
                                        execute.errorBody().close();
                                    }
                                    emitter.onError(new Exception("response is fail:" + execute.message()));
                                } else {
                                    // A missing Content-Length header makes Long.valueOf throw;
                                    // Observable.create routes that exception to onError, so it
                                    // reaches onFail.
                                    mFileSize = Long.valueOf(execute.headers().get("Content-Length"));
                                    //是否有足够空间
                                    String sdCardError = checkSdCard(((int) (mFileSize / 1024 / 1024) + 1) * 2);
                                    if (!TextUtils.isEmpty(sdCardError)) {
                                        if (execute.body() != null) {
                                            execute.body().close();
                                        }
                                        emitter.onError(new Throwable(sdCardError));
                                    } else {
                                        ResponseBody responseBody = execute.body();
                                        if (responseBody == null) {
                                            emitter.onError(new Exception("response body is null!"));
                                        } else {
                                            // The file is created at its final path and filled in
                                            // place, with no separate working file.
                                            FileUtils2.createFile(mLocFilePath);
                                            InputStream inputStream = null;
                                            OutputStream outputStream = null;
                                            byte[] fileReader = new byte[BUFFER_SIZE];
                                            long total = 0;
                                            int read;
                                            long last = System.currentTimeMillis();
                                            long current;
                                            int percentage;
                                            int lastPercentage = 0;
                                            // contentLength() may be -1 when the length is
                                            // unknown; the percentages then come out negative and
                                            // never pass lastPercentage, so only the start and end
                                            // items are sent.
                                            long totalFileSize = responseBody.contentLength();
                                            DownloadInfoEntity entity = new DownloadInfoEntity();
                                            entity.progress = 0;
                                            entity.isDownloadEnd = false;
                                            emitter.onNext(entity);//start
                                            try {
                                                inputStream = responseBody.byteStream();
                                                outputStream = new FileOutputStream(mLocFilePath);
                                                while (true) {
                                                    read = inputStream.read(fileReader);
                                                    if (read == -1) {
                                                        break;
                                                    }
                                                    outputStream.write(fileReader, 0, read);
                                                    total += read;
                                                    current = System.currentTimeMillis();
                                                    // Progress is sent at most once per 500 ms and only
                                                    // when the whole percentage rises: with 8,192,000
                                                    // bytes in total, 4,096,000 read gives 50, and a
                                                    // later tick still at 50 sends nothing.
                                                    if (current - last >= PROGRESS_REFRESH_INTERVAL) {
                                                        last = current;
                                                        percentage = (int) (total * 100 / totalFileSize);
                                                        if (percentage > lastPercentage) {
                                                            lastPercentage = percentage;
                                                            entity = new DownloadInfoEntity();
                                                            entity.progress = percentage;
                                                            entity.isDownloadEnd = false;
                                                            emitter.onNext(entity);//progress
                                                        }
                                                    }
                                                }
                                                // The end item is sent only after the read loop
                                                // reaches end of stream; the subscriber answers it
                                                // with saveDownloadInfo and onSuccess.
                                                entity = new DownloadInfoEntity();
                                                entity.progress = 100;
                                                entity.isDownloadEnd = true;
                                                emitter.onNext(entity);
                                                outputStream.flush();
                                                emitter.onComplete();
                                            } catch (Exception e) {
                                                emitter.tryOnError(e);
                                            } finally {
                                                // Both streams are closed whether the copy finished
                                                // or failed.
                                                if (inputStream != null) {
                                                    inputStream.close();
                                                }
                                                if (outputStream != null) {
                                                    outputStream.close();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<DownloadInfoEntity>() {
                            @Override
                            public void accept(DownloadInfoEntity info) throws Exception {
                                // An end item records the file in the database and reports
                                // success, and any other item reports its percentage.
                                if (info != null && mDownloadListener != null) {
                                    if (info.isDownloadEnd) {
                                        saveDownloadInfo();
                                        mDownloadListener.onSuccess(mLocFilePath);
                                    } else {
                                        mDownloadListener.onProgress(info.progress);
                                    }
                                }
                            }

                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                if (mDownloadListener != null) {
                                    mDownloadListener.onFail(throwable.getMessage());
                                }
                            }
                        }
                );
    }

    /**
     * Cancels the HTTP call and disposes the transfer stream, then reports onRemove(true)
     * synchronously on the caller's thread whenever a listener is set. The partly written file
     * stays at mLocFilePath, and the next isNeedDownload deletes it because no database row
     * matches it.
     */
    private void removeTempDownload() {
        if (mCall != null && !mCall.isCanceled()) {
            mCall.cancel();
            mCall = null;
        }
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
        if (mDownloadListener != null) {
            mDownloadListener.onRemove(true);
        }
    }

    /**********   End临时任务下载    *************/
    private void saveDownloadInfo() {
        // Records the name, lastModified and length of the finished file, the exact values
        // isNeedDownload compares; if the file is missing, nothing is recorded.
        File locFile = new File(mLocFilePath);
        if (locFile.exists()) {
            MaterialFileEntity entity = new MaterialFileEntity(mFileName, locFile.lastModified(), locFile.length());
            Observable
                    .create(new ObservableOnSubscribe<Long>() {
                        @Override
                        public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                            // The insert runs on the io scheduler, and both its result and its
                            // errors are ignored. It replaces the row of an earlier download of
                            // the same name.
                            long resId = DbManager.getInstance().getDaoSession().getMaterialFileEntityDao().insertOrReplace(entity);
                            emitter.onNext(resId);
                            emitter.onComplete();
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Consumer<Long>() {
                                @Override
                                public void accept(Long resId) throws Exception {
                                }

                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                }
                            }
                    );
        }
    }
}
