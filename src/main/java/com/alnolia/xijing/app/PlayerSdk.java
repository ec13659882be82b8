/*
 * Sets up the app's process-wide services in a fixed order. init2 stores the Application and its
 * context and prepares storage paths. It then runs firstInit (user session, logger level,
 * database) and secondInit (video editor, feedback). Each stage runs at most once, guarded by a
 * static flag and an instance flag respectively. The player library, file logging and each
 * third-party analytics or crash service have separate entry points that callers invoke
 * themselves, and releasePlayerManagers releases the two managers that initPlayerLib starts.
 */
package com.alnolia.xijing.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import cn.magicwindow.MWConfiguration;
import cn.magicwindow.MagicWindowSDK;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.Logger;
import com.alnolia.media.Media;
import com.alnolia.media.MediaStastic;
import com.alnolia.nativeproxy.NativeProxyManager;
import com.alnolia.xijing.R;
import com.alnolia.xijing.db.DbManager;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.yiplayer.NetworkAlertManager;
import com.alnolia.yiplayer.util.PlayerFeatures;
import com.lansosdk.videoeditor.LanSoEditor;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.stat.StatCrashReporter;
import com.tencent.stat.StatService;
import com.umeng.commonsdk.UMConfigure;

import java.util.Locale;

public class PlayerSdk {

    public static final int BUILD_NUMBER = 84;
    public static final boolean reservedEnabled = true;
    /**
     * Static, so firstInit runs at most once per process even if init2 is called on another
     * PlayerSdk object.
     */
    public static boolean firstInitDone = false;
    public static boolean debugMode = false;
    public static long lastInitTime = 0;
    /**
     * Volatile, so a write on one thread is visible to reads on other threads without locking.
     */
    public static volatile boolean ready = false;
    public static volatile boolean started = false;
    /**
     * firstInit sets this back to FORMAL whatever was assigned before.
     */
    public static BuildType buildType = BuildType.FORMAL;
    public static String storageRoot;

    public static PlayerSdk getInstance() {
        if (instance == null) {
            instance = new PlayerSdk();
        }
        return instance;
    }

    public enum BuildType {
        DEBUG,
        TEST,
        FORMAL
    }

    private static PlayerSdk instance;
    private static final String TAG = "KankanPlayerSDK";
    private static final String TESTER_TAG = "tester";
    private static final int RETRY_LIMIT = 10;
    private static String sdkVersionTag  = "version_1_1";
    public static boolean debugOn = false;

    private Context appContext;
    private Application application;
    public String channel;
    /**
     * Instance field, unlike firstInitDone, so a different PlayerSdk object would run secondInit
     * again.
     */
    public boolean secondInitDone = false;

    public Application getApplication() {
        return application;
    }

    public Context getContext() {
        return appContext;
    }

    public static void attachContext(Context baseContext) {
    }

    private static void setTesterFlag(boolean enabled) {
    }

    private static void setDebugFlag(boolean enabled) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    /**
     * application and appContext must be stored before firstInit and secondInit run, because both
     * read them. initPaths must come before secondInit, because the editor setup reads tempDir.
     * The whole sequence is timed in wall-clock milliseconds, and the method returns true in every
     * case.
     */
    public boolean init2(Application application) {
        long tick = System.currentTimeMillis();
        this.application = application;
        this.appContext = this.application.getApplicationContext();
        AppConstants.StoragePaths.initPaths(appContext);
        this.channel = AppConstants.StoragePaths.downloadsDir;
        firstInit();
        secondInit();
        long tack = System.currentTimeMillis();
        StatisticsManager.getInstance().trackEndEvent("ExceptionTime", "initAppTime");
        Logger.log(TAG, "init coast = " + (tack - tick) + "ms");

        return true;
    }

    /**
     * Always returns true.
     */
    public boolean releasePlayerManagers() {

        NetworkAlertManager.release();
        NativeProxyManager.release();

        return true;
    }

    public void firstInit() {

        // The flag is set before any work is done, so a repeated call returns at once even if the
        // first call threw partway through.
        if (!firstInitDone) {
            firstInitDone = true;
        } else {
            return;
        }

        long tick = System.currentTimeMillis();

        // Needs the Application stored by init2; calling firstInit before init2 passes null here.
        UserSessionManager.getInstance().init(application);

        buildType = BuildType.FORMAL;
        Logger.getInstance().setDebugEnabled(false);
        Logger.log(TAG, "the first line log need put in UIThread for init logger handler ");
        DbManager.getInstance().init(getContext());

        long tack = System.currentTimeMillis();
        Logger.log(TAG, "first init coast time : " + (tack - tick) + " ms");
    }

    /**
     * Unlike firstInit, a repeated call logs before skipping. The flag is set before the editor
     * and feedback setup, so a failure in either is not retried on a later call.
     */
    public void secondInit() {
        if (secondInitDone) {
            Logger.log(TAG, "init(),IS_SECOND_INITED");
        } else {
            long t1 = System.currentTimeMillis();
            secondInitDone = true;
            Logger.log(TAG, " secondInit");
            initLanSoEditor();
            initFeedback();
            reserved();
            long t2 = System.currentTimeMillis();

            Logger.log(TAG, "second init coast time : " + (t2 - t1) + " ms");
        }
    }

    /**
     * Brackets the whole setup in begin and end timing events. Media.init runs only when
     * PlayerFeatures allows it, and its outcome is tracked as success or fail. On failure, a
     * second event carries the device model and API level, formatted with a string-resource
     * pattern under Locale.US. The proxy and network-alert managers start whether or not Media was
     * initialised.
     */
    public void initPlayerLib() {
        StatisticsManager.getInstance().trackBeginEvent("ExceptionTime", "initPlayerLibTime");
        MediaStastic.getInstance(getContext());

        if (PlayerFeatures.shouldInitMedia()) {
            boolean result = Media.init(application);
            String resultStr = result ? "success" : "fail";
            StatisticsManager.getInstance().trackEventKv("Exception", "initPlayerLib", resultStr);
            if (!result) {
                String pattern = appContext.getString(R.string.player_lib_init_fail_stat_pattern);
                String stats = String.format(Locale.US, pattern, Build.MODEL, "" + Build.VERSION.SDK_INT);
                StatisticsManager.getInstance().trackEventKv("Exception", "initPlayerLibFailDetail", stats);
            }
        }

        NativeProxyManager.initialize(application);
        NetworkAlertManager.init();

        StatisticsManager.getInstance().trackEndEvent("ExceptionTime", "initPlayerLibTime");
    }

    public static void initLogger() {
        Logger.getInstance().setFileLogEnabled(true);
        // The external storage root, appDataRoot and "log/" are joined as plain strings, with no
        // separator added between them.
        String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppConstants.StoragePaths.appDataRoot + "log/";
        Logger.getInstance().setLogDir(logPath);
    }

    private void initLanSoEditor() {
        // Uses appContext from init2, and the following line needs tempDir from initPaths, so this
        // only works after both have run.
        LanSoEditor.initSDK(appContext, "laixi_LanSongEditor.key");
        LanSoEditor.setTempFileDir(AppConstants.StoragePaths.tempDir);
    }

    private void initFeedback() {
        // 初始化阿里百川反馈模块
        FeedbackAPI.init(application, "YOUR_FEEDBACK_APP_KEY", "YOUR_FEEDBACK_APP_SECRET");
    }

    private void reserved() {
    }

    public static void initUmeng(Context application) {
        UMConfigure.init(application, UMConfigure.DEVICE_TYPE_PHONE, null);
        UMConfigure.setLogEnabled(false);
        com.umeng.analytics.MobclickAgent.setCatchUncaughtExceptions(false);
        UMConfigure.setEncryptEnabled(true);
    }

    //crash 分析 注册
    public static void initBugly(Context application) {
        // A null context skips all setup.
        if (application != null) {
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(application);
            strategy.setAppPackageName(application.getPackageName());
            // The channel comes from the manifest meta-data key UMENG_CHANNEL. Any exception in
            // this block, such as metaData being null or the version lookup failing, resets both
            // values to fallbacks. So if the channel was read but only the version step throws,
            // the channel is replaced too.
            try {
                strategy.setAppChannel(application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL"));
                String version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
                strategy.setAppVersion(version);
            } catch (Exception e) {
                strategy.setAppChannel("guanwang");
                strategy.setAppVersion("0");
            }

            CrashReport.initCrashReport(application, "YOUR_BUGLY_APP_ID", false,strategy);
        }
    }

    public static void initMta(Application application) {
        if (application != null) {
            // Any exception from starting the service is logged and swallowed. The crash reporters
            // are enabled only when the start call returned without throwing.
            try {
                StatService.startStatService(application.getApplicationContext(), null, "3.3.1");
                Logger.log(TAG, "MTA", "MTA初始化成功");

                // 开启Java层crash上报
                StatCrashReporter.getStatCrashReporter(application).setJavaCrashHandlerStatus(true);
                // 开启JNI Native层crash上报
                StatCrashReporter.getStatCrashReporter(application).setJniNativeCrashStatus(true);
            } catch (Exception ex) {
                Logger.log(TAG, "MTA", "MTA初始化失败" + ex);
            }
        }
    }


    public static void initMagicWindow(Context ctx) {
        MWConfiguration mwc = new MWConfiguration(ctx);
        mwc.setLogEnable(false);
        MagicWindowSDK.initSDK(mwc);
    }
}
