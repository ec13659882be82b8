/*
 * Owns the start-up and shutdown of the native proxy engine and gives the app one entry point to
 * it. The constructor migrates an old download folder and creates both task-manager singletons. It
 * then runs InitTask off the main thread, which loads the native libraries, validates a download
 * location, initializes P2P, starts the media server and sets product info, recording the outcome
 * in initialized and PlayerSdk.ready. Most public instance methods delegate to DownloadTaskManager
 * or VodTaskManager. release schedules UnInitTask, which tears everything down under the class
 * lock and clears the instance.
 */
package com.alnolia.nativeproxy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.app.KankanPlayerApplication;
import com.alnolia.xijing.app.PlayerSdk;
import com.alnolia.yiplayer.config.LibraryPaths;
import com.alnolia.yiplayer.data.local.DownloadTaskInfo;
import com.alnolia.yiplayer.util.AppPreferences;
import com.alnolia.yiplayer.util.PlayerFeatures;
import com.alnolia.yiplayer.util.SdCardPathUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class NativeProxyManager {

    public static final long KB = 1024L;
    public static final long MB = 1024L * KB;
    public static final long GB = 1024L * MB;
    public static final String TAG = "NativeProxyManager";
    /**
     * Passed to initP2P as its cache size; 50 * MB is 52,428,800 bytes. It is a mutable static, so
     * a new value only matters if it is set before InitTask reaches initP2P.
     */
    public static long cacheSize = 50 * MB;
    private static NativeProxyManager instance;
    /**
     * Becomes true only when initP2P returns 0. It gates starting the media server, setting
     * product info, uninitializing P2P and scheduling teardown in release.
     */
    private boolean initialized;
    private Context context;
    private DownloadTaskManager downloadManager;
    private VodTaskManager vodManager;

    /**
     * Returns null before initialize or after UnInitTask has cleared the instance, unless
     * assertions are enabled.
     */
    public synchronized static NativeProxyManager getInstance() {
        assert instance != null;
        return instance;
    }

    public synchronized static void initialize(Context context) {
        if (instance == null) {
            instance = new NativeProxyManager(context);
        }

    }


    private NativeProxyManager(Context context) {

        // Cleared before any work starts; InitTask sets it again from the init result.
        PlayerSdk.started = false;

        this.context = context;

        // Migration runs synchronously on the constructing thread, before the managers exist and
        // before native init uses the download folder.
        migrateOldDownloadDir();

        VodTaskManager.init(context);
        this.vodManager = VodTaskManager.getInstance();
        // Both managers exist before InitTask starts, so the delegating methods never see null
        // manager fields.
        DownloadTaskManager.initialize(context);
        this.downloadManager = DownloadTaskManager.getInstance();

        // executeOnExecutor exists only from API 11. From that level on, naming the thread-pool
        // executor keeps this task from queuing behind other AsyncTasks on the default serial
        // executor.
        if (Build.VERSION.SDK_INT < 11) {
            new InitTask().execute();
        } else {
            new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    public String getDownloadDir() {

        // Built from the external storage root, the app data root constant and the literal
        // "download". The result is both the migration target and the cfgPath handed to initP2P.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + AppConstants.StoragePaths.appDataRoot + "download";

    }

    private void migrateOldDownloadDir() {
        Logger.debug(TAG, "updateCfgFilePath: " + PlayerFeatures.needsMigration());

        if (PlayerFeatures.needsMigration()) {

            File oldDownloadDir = context.getFilesDir();
            File newDownloadDir = new File(getDownloadDir());

            // Migration is skipped when the new folder already exists, so nothing already there is
            // replaced by the rename.
            if (!newDownloadDir.exists()) {

                // The legacy folder sits next to the app's files directory, under a fixed name.
                File oldDirFile = new File(oldDownloadDir.getParent() + File.separator + "Thunder");

                if (oldDirFile.exists()) {
                    // renameTo moves the whole folder in one step and can fail, for example across
                    // storage volumes; a failure is only logged.
                    if (oldDirFile.renameTo(newDownloadDir)) {
                        Logger.info(TAG, "upgrade success.");
                    } else {
                        Logger.info(TAG, "upgrade failed.");
                    }
                }

            }

        }
    }

    private void initP2P() {

        // selectDownloadPath only validates and persists the storage preference used for created
        // tasks. The directories given to initP2P are the fixed download dir and the VOD cache
        // path.
        if (selectDownloadPath()) {

            String downloadDir = getDownloadDir();
            boolean downloadDirReady = ensureDirExists(downloadDir);

            String vodCacheDir = vodManager.getVodCachePath();
            boolean vodCacheDirReady = ensureDirExists(vodCacheDir);

            // Both directories must be usable. With the defaults, initP2P receives 52,428,800
            // bytes as cacheSize and 1 * GB, which is 1,073,741,824 bytes, as maxSize.
            if (downloadDirReady && vodCacheDirReady) {
                int result = NativeProxyUtils
                        .initP2P(downloadDir, vodCacheDir, cacheSize, 1 * GB);
                // A non-zero native result leaves initialized false, so the server start and
                // product info steps that follow are skipped.
                if (result == 0) {
                    initialized = true;
                } else {
                    Logger.debug(TAG, "initP2P failed , result = " + result);
                }

            } else {
                initialized = false;
                Logger.debug(TAG, "initP2P所需的路径创建失败, cfg:" + downloadDirReady + " vodCache:" + vodCacheDirReady);
            }
        } else {
            initialized = false;
            Logger.warn(TAG, "initP2P所需的路径创建失败");
        }

    }

    private void startMediaServerIfReady() {

        if (initialized) {
            Logger.debug(TAG, "startMediaServer");
            NativeProxyUtils.startMediaServer();
        } else {
            Logger.warn(TAG, "init failed");
        }
    }

    private void setProductInfoIfReady() {
        if (initialized) {
            Logger.debug(TAG, "setProductInfo: ");
            // If the package lookup failed, an empty version name is sent.
            NativeProxyUtils.setProductInfo(getAppVersionName(context), 1);
        } else {
            Logger.warn(TAG, "init failed");
        }
    }

    private void stopServer() {
        Logger.debug(TAG, "stopMediaServer: ");
        // Unlike the neighbouring steps, stopMediaServer is called whatever the value of
        // initialized.
        NativeProxyUtils.stopMediaServer();
    }

    private void uninitP2PIfReady() {
        Logger.debug(TAG, "unInitP2P: ");

        if (initialized) {
            NativeProxyUtils.uninitP2P();
        }
    }

    public synchronized static void release() {
        Logger.debug(TAG, "unInit");
        // Teardown is scheduled only when init succeeded; otherwise the instance and both task
        // managers stay in place. instance is dereferenced directly, so this requires a prior
        // initialize.
        if (instance.initialized) {
            if (Build.VERSION.SDK_INT < 11) {
                new NativeProxyManager.UnInitTask().execute();
            } else {
                new NativeProxyManager.UnInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public DownloadTaskInfo[] getDownloadTaskInfos() {

        return downloadManager.getDownloadTaskInfos();
    }

    public int pauseTask(long taskId) {

        return downloadManager.pauseTask(taskId);
    }

    /**
     * Synchronized on this instance, so concurrent destroyVodTask calls run one at a time.
     */
    public synchronized int destroyVodTask(long taskId) {

        return vodManager.destroyVodTask(taskId);
    }

    public long[] createVodTask(String url) {

        return vodManager.createVodTask(url);
    }

    public String getVodPlayUrl(long id) {
        return vodManager.getVodPlayUrl(id);
    }

    public Uri getVodUri(String playUrl) {

        return vodManager.getPlayUri(playUrl);
    }

    public Uri getFileUri(File file) {

        return vodManager.getPlayUri(file);
    }

    public DownloadTaskInfo getFirstDownloadingTask() {

        return downloadManager.getFirstDownloadingTask();
    }

    public List<DownloadTaskInfo> getRunnableTasks() {
        return downloadManager.getRunnableTasks();
    }

    public void resumeAllTasks() {
        downloadManager.resumeAllTasks();
    }

    public List<DownloadTaskInfo> getActiveTasks() {

        return downloadManager.getActiveTasks();
    }

    public boolean hasActiveTasks() {
        return downloadManager.hasActiveTasks();
    }

    public int[] createDownloadTask(String url, String fileName) {

        return downloadManager.createDownloadTask(url, fileName);
    }

    public DownloadTaskInfo getTaskByUrl(String url) {

        return downloadManager.getDownloadTaskInfoByUrl(url);

    }

    public long getTaskIdByUrl(String url) {
        return downloadManager.getDownloadTaskIdByUrl(url);
    }

    public DownloadTaskInfo getTaskById(long id) {
        return downloadManager.getDownloadTaskInfoById(id);
    }

    public int resumeDownloadTask(long taskId) {
        return downloadManager.resumeTask(taskId);
    }

    public int destroyTask(long id) {
        return downloadManager.destroyTask(id);
    }

    public String getPlayUrlForTask(DownloadTaskInfo task) {
        return vodManager.getDownloadPlayUrlStub(task);
    }

    public void pauseAllTasks() {

        downloadManager.pauseAllTasks();
    }

    public long[] getVodTaskInfo(long id) {

        return vodManager.getVodTaskInfo(id);
    }

    public int setVodReadPos(long id, long position) {

        return vodManager.setVodReadPos(id, position);
    }

    /**
     * 获取app版本号
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // Any lookup failure is printed, and the empty default is returned.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 确保文件夹可以使用
     */
    public static boolean ensureDirExists(String storePath) {

        File dirFile = new File(storePath);

        // An existing path returns true at once. Otherwise mkdirs is tried, and if it fails,
        // isDirectory still returns true when the folder has appeared in the meantime, for example
        // because another thread created it.
        return dirFile.exists() || dirFile.mkdirs() || dirFile.isDirectory();

    }

    /**
     * 确保文件夹可以使用
     * 重试3次
     */
    private boolean waitForDirReady(String storePath) {

        if (TextUtils.isEmpty(storePath)) {
            return false;
        }

        // Makes up to three writability checks and sleeps 200 ms after each failure, so a path
        // that never becomes writable costs about 600 ms. An interrupt only cuts a sleep short,
        // and the loop carries on.
        int retryTime = 3;
        while (retryTime > 0) {
            retryTime--;
            if (PlayerFeatures.isDirWritable(storePath)) {
                return true;
            } else {
                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException e) {

                }
            }
        }

        return false;
    }

    private boolean switchDownloadToExternal() {
        boolean result = false;
        String externalSdcardPath = SdCardPathUtil.getSecondaryStoragePath(context);

        Logger.debug(TAG, "switchDownloadToExternalPath-externalPath:" + externalSdcardPath);

        if (!TextUtils.isEmpty(externalSdcardPath)) {

            // Uses the same root-plus-channel form as DownloadTaskManager.getDownloadPath, so the
            // path validated here is the one later passed to createDownloadTask.
            String newDownloadPath = externalSdcardPath + PlayerSdk.getInstance().channel;

            result = waitForDirReady(newDownloadPath);

            if (result) {
                Logger.debug(TAG, "create external sdcard path:" + newDownloadPath + " success");
                // 77: external sdcard
                AppPreferences.getInstance().setDownloadPath(77);
            } else {
                Logger.debug(TAG, "create external sdcard path:" + newDownloadPath + " failed");
            }

        }

        return result;
    }

    private boolean switchDownloadToInternal() {
        boolean result;
        String internalSdcardPath = SdCardPathUtil.getPrimaryStoragePath(context);
        Logger.debug(TAG, "switchDownloadToInternalPath-internalPath:" + internalSdcardPath);

        String newDownloadPath = internalSdcardPath + PlayerSdk.getInstance().channel;

        result = waitForDirReady(newDownloadPath);

        if (result) {
            Logger.debug(TAG, "create internal sdcard path:" + newDownloadPath + " success");
            // 47: internal sdcard
            AppPreferences.getInstance()
                    .setDownloadPath(47);
        } else {
            Logger.debug(TAG, "create internal sdcard path:" + newDownloadPath + " failed");
        }

        return result;

    }

    private boolean selectDownloadPath() {
        boolean result = false;

        // Returns false when the stored preference matches neither code, which makes initP2P skip
        // native init. Each branch tries the preferred storage first and on failure switches to
        // the other, persisting the new choice only if that path becomes writable.
        int downloadPath = AppPreferences.getInstance().getDownloadPath();

        // 47: internal sdcard, 77: external sdcard
        if (downloadPath == 47) {

            String internalSdcardPath = SdCardPathUtil.getPrimaryStoragePath(context);

            String newDownloadPath = internalSdcardPath + PlayerSdk.getInstance().channel;

            result = waitForDirReady(newDownloadPath);

            if (!result) {
                Logger.warn(TAG, "create internal sdcard:" + newDownloadPath + " failed, so i try external sdcard path");
                result = switchDownloadToExternal();
            }

        } else if (downloadPath == 77) {

            String externalSdcardPath = SdCardPathUtil.getSecondaryStoragePath(context);

            // With no external root available, the internal root is tried directly instead of
            // waiting on an empty path.
            if (TextUtils.isEmpty(externalSdcardPath)) {
                Logger.warn(TAG, "I cannot get external sdcard path");
                result = switchDownloadToInternal();
            } else {
                Logger.debug(TAG, "I get external sdcard path:" + externalSdcardPath);

                String newDownloadPath = externalSdcardPath + PlayerSdk.getInstance().channel;

                result = waitForDirReady(newDownloadPath);

                if (!result) {
                    Logger.warn(TAG, "create external sdcard:" + newDownloadPath + " failed, so i try internal sdcard path");
                    result = switchDownloadToInternal();
                }

            }

        }

        return result;

    }

    public List<DownloadTaskInfo> getNonCompletedTasks() {
        // Refuses to run the native task query on the thread the application recorded as its main
        // thread, throwing a RuntimeException there.
        if (Thread.currentThread() == KankanPlayerApplication.mainThread) {
            throw new RuntimeException("please call on async thread");
        }

        return downloadManager.getNonCompletedTasks();
    }

    public DownloadTaskManager getDownloadManager() {
        return downloadManager;
    }

    public List<DownloadTaskInfo> getWaitingTasks() {
        return downloadManager.getWaitingTasks();
    }

    class InitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void[] params) {

            // The order is fixed: the libraries must be loaded before any native method runs, and
            // P2P must be initialized before the server starts. The last two steps check
            // initialized themselves.
            long timeStart = System.currentTimeMillis();
            NativeProxyUtils.loadLibraries(LibraryPaths.getLibPath());
            initP2P();
            startMediaServerIfReady();
            setProductInfoIfReady();

            Logger.debug(TAG, "nativeproxymanager 耗时:" + (System.currentTimeMillis() - timeStart));

            // ready mirrors the init result and started gets the opposite value; both are plain
            // static fields written from this background thread.
            PlayerSdk.ready = initialized;
            PlayerSdk.started = !initialized;

            return null;
        }

    }

    /**
     * Static, so it reaches the manager only through instance. It reads and clears instance under
     * the same class lock as getInstance and initialize, so a new initialize waits until teardown
     * has finished.
     */
    private static class UnInitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void[] params) {

            synchronized (NativeProxyManager.class) {
            if (instance != null) {
                long startTime = System.currentTimeMillis();

                // The task managers are released first, so their getInstance returns null before
                // the engine stops. uninitP2PIfReady still reads instance.initialized, so instance
                // is cleared only after that call.
                VodTaskManager.release();
                DownloadTaskManager.release();
                instance.stopServer();
                instance.uninitP2PIfReady();
                instance = null;
                Logger.debug(TAG, "FinitP2P 耗时:" + (System.currentTimeMillis() - startTime));
            } else {
                Logger.warn(TAG, "FInitTask doInBackground: INSTANCE is null");
            }
            }

            return null;
        }

    }

}
