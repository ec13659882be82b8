/*
 * Routes launch intents to the video detail screen and tracks which of two tabs is current,
 * telling AdapterPositionListener when the tab changes.
 */
package com.alnolia.xijing.main.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alnolia.xijing.main.view.AdapterPositionListener;
import com.alnolia.xijing.video.view.VideoDetailActivity;

public class MainPresenter {

    private AdapterPositionListener view;
    private int currentTab = 0;

    public MainPresenter(AdapterPositionListener view) {
        this.view = view;
    }

    public void detach() {
        view = null;
    }

    /**
     * Only a "targetVideoDetail" intent with a positive "id" extra opens the video detail screen,
     * using the source "index". A missing id reads as 0 and is ignored, as are other or empty
     * target types.
     */
    public void handleIntent(Context context, Intent intent) {
        if (intent != null) {
            String targetType = intent.getStringExtra("targetType");
            if (!TextUtils.isEmpty(targetType)) {
                switch (targetType) {
                    case "targetVideoDetail":
                        int videoId = intent.getIntExtra("id", 0);
                        if (videoId > 0) {
                            VideoDetailActivity.startById(context, videoId, "index");
                        }
                        break;
                    case "targetMain":
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Tabs outside 0 to 1 are ignored. The listener gets the old and the new tab before currentTab
     * changes, and choosing the current tab again sends nothing.
     */
    public void setCurrentTab(int tab, Activity activity) {
        if (tab < 0 || tab > 1) {
            return;
        }
        if (currentTab != tab) {
            view.onPositionChanged(currentTab, tab);
            currentTab = tab;
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }
}
