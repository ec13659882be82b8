package com.alnolia.xijing.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.alnolia.xijing.statistics.StatisticsManager;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's activities. Every activity is pushed on the statistics page stack while it
 * exists, and is counted as a Umeng page while it is in front unless it turns trackPageEnabled
 * off (hosts whose fragments count themselves).
 */
public class KankanBaseStartupActivity extends AppCompatActivity {

    /**
     * Umeng page statistics for this activity. Read on every resume and pause, so it may be
     * changed in onCreate.
     */
    protected boolean trackPageEnabled = true;

    private boolean pageStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatisticsManager.getInstance().setTracking(getPageName(), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (trackPageEnabled) {
            MobclickAgent.onPageStart(getPageName());
            pageStarted = true;
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pageStarted) {
            MobclickAgent.onPageEnd(getPageName());
            pageStarted = false;
        }
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StatisticsManager.getInstance().setTracking(getPageName(), false);
    }

    /**
     * Shows fragment in the container, replacing what it held.
     */
    protected void replaceFragment(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment)
                .commitAllowingStateLoss();
    }

    private String getPageName() {
        return getClass().getSimpleName();
    }
}
