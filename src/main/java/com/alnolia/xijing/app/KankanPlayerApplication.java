package com.alnolia.xijing.app;

import android.app.Application;
import android.content.Context;

import com.alnolia.xijing.statistics.StatisticsManager;

/**
 * The app's Application: brings up PlayerSdk and the SDKs it wraps when the process starts.
 */
public class KankanPlayerApplication extends Application {

    /**
     * The process's main (UI) thread, for code that must not run on it.
     */
    public static Thread mainThread;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        PlayerSdk.attachContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainThread = Thread.currentThread();

        PlayerSdk.initUmeng(this);
        PlayerSdk.initBugly(this);
        PlayerSdk.initMta(this);

        // init2 ends this timer event once the SDK is up.
        StatisticsManager.getInstance().trackBeginEvent("ExceptionTime", "initAppTime");
        PlayerSdk.getInstance().init2(this);
    }
}
