/*
 * Keeps a stack of tracked screen names that restarts whenever the main screen is shown. Entering
 * a video or material detail screen reports the names from currentIndex to the top, joined by "-",
 * as a "playSource" event. addPage pushes, and removePage pops only when the named page is on top.
 * currentIndex marks where the next path starts: after a report it moves to the top entry, and
 * after a pop to the new top. Example: Main, UserInfo, then VideoDetail gives
 * "Main-UserInfo-VideoDetail", sent as "Home-UserInfo-VideoDetail" for sourceType 0, and
 * currentIndex becomes 2.
 */
package com.alnolia.xijing.statistics.kk;

import android.text.TextUtils;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.Logger;
import com.alnolia.xijing.main.view.MainActivity;
import com.alnolia.xijing.material.view.MaterialDetailActivity;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.user.user.view.MyFansActivity;
import com.alnolia.xijing.user.user.view.MyIdolActivity;
import com.alnolia.xijing.user.user.view.UserInfoActivity;
import com.alnolia.xijing.video.view.VideoDetailActivity;
import com.alnolia.xijing.video.view.VideoRelatedActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 统计来源页面
 * 播放前端视频统计PlaySource
 */

public class PageStatistics {

    private static final String TAG = "KkPageStatistics";
    /**
     * Screen simple class names in the order they were shown, with the newest last.
     */
    private ArrayList<String> pages = new ArrayList<>();
    /**
     * Start of the path sent on the next report; kept between 0 and the last index while the list
     * has entries.
     */
    private int currentIndex = 0;
    //来源类型 0为首页，1为素材, 2 为我的
    private int sourceType;

    public PageStatistics() {
        pages = new ArrayList<>();
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * 页面展示统计
     */
    public void addPage(String page) {
        if (!TextUtils.isEmpty(page)) {
            //新建列表判断
            //当前为主要界面或列表为空时，才进行新建列表
            if (page.equals(MainActivity.class.getSimpleName())
                    || pages == null) {
                pages = new ArrayList<>();
                currentIndex = 0;
            }
            // Untracked screens are neither pushed nor reported, so they never appear in a path.
            if (isTrackedPage(page)) {
                pages.add(page);
                Logger.log(TAG, "onPageAdd:" + page);
            }
            if (isSourcePage(page)) {
                // The path is built before currentIndex moves, so it includes the screens shown
                // since the last report.
                postStatistics(buildPagePath(pages));
                if (pages != null && pages.size() > 0) {
                    // Example: after reporting from [Main, UserInfo, VideoDetail], the next path
                    // starts at VideoDetail, index 2.
                    currentIndex = pages.size() - 1;
                }
            }
        }
    }

    /**
     * 页面销毁统计
     */
    public void removePage(String page) {
        if (!TextUtils.isEmpty(page) && pages != null && pages.size() != 0) {
            // A page that is not on top is ignored, so a screen destroyed out of order leaves the
            // stack unchanged.
            if (isTrackedPage(page) && pages.get(pages.size() - 1).equals(page)) {
                pages.remove(pages.size() - 1);
                if (pages.size() == 0) {
                    currentIndex = 0;
                } else {
                    currentIndex = pages.size() - 1;
                }
                Logger.log(TAG, "onPageRemove:" + page);
            }
        }
    }

    /**
     * 过滤无关页面
     */
    private boolean isTrackedPage(String page) {
        return !TextUtils.isEmpty(page)
                && (page.equals(MainActivity.class.getSimpleName())
                || page.equals(VideoRelatedActivity.class.getSimpleName())
                || page.equals(UserInfoActivity.class.getSimpleName())
                || page.equals(MaterialDetailActivity.class.getSimpleName())
                || page.equals(MyIdolActivity.class.getSimpleName())
                || page.equals(MyFansActivity.class.getSimpleName())
                || page.equals(VideoDetailActivity.class.getSimpleName()));
    }

    private boolean isSourcePage(String page) {
        return !TextUtils.isEmpty(page)
                && (page.equals(VideoDetailActivity.class.getSimpleName())
                || page.equals(MaterialDetailActivity.class.getSimpleName())
        );
    }

    /**
     * 构建路径
     */
    private String buildPagePath(ArrayList<String> pages) {

        // An out-of-range index gives an empty path, which postStatistics drops.
        if (pages == null || pages.size() == 0 || currentIndex < 0 || currentIndex >= pages.size()) {
            return "";
        }

        StringBuilder buffer = new StringBuilder(simplifyPageName(pages.get(currentIndex)));

        for (int i = currentIndex + 1; i < pages.size(); i++) {
            buffer.append("-").append(simplifyPageName(pages.get(i)));
        }

        return buffer.toString();
    }

    private String simplifyPageName(String pageName) {
        // Example: "VideoDetailActivity" becomes "VideoDetail".
        return pageName.replace("Fragment", "").replace("Activity", "");
    }

    /**
     * 发出统计行为
     */
    private void postStatistics(String pagePath) {
        if (!TextUtils.isEmpty(pagePath) && AppContext.getContext() != null) {
            // Every "Main" in the path is replaced; a sourceType outside 0 to 2 leaves "Main" as
            // it is.
            if (pagePath.contains("Main")) {
                switch (sourceType) {
                    case 0:
                        pagePath = pagePath.replace("Main", "Home");
                        break;
                    case 1:
                        pagePath = pagePath.replace("Main", "Material");
                        break;
                    case 2:
                        pagePath = pagePath.replace("Main", "Mine");
                        break;
                    default:
                        break;
                }
            }
            Logger.log(TAG, "postStatistics:" + pagePath);
            Map<String, String> map = new HashMap<>();
            map.put("playSource", pagePath);
            StatisticsManager.getInstance().trackEventMap("PlaySource",
                    map);
        }
    }

}
