/*
 * Process-wide singleton that sends custom statistics events. Key-value and map events go to both
 * Umeng (MobclickAgent) and MTA (StatService), begin/end pairs go only to MTA, and valued events
 * go only to Umeng. Each of these methods returns without sending when a required argument is null
 * or empty, or when PlayerSdk has no Context yet. The class also owns a PageStatistics page stack,
 * driven by setTracking and applyLevel. It also holds a KkStatisticPresenter that receives
 * entities from recordEntity and is flushed once 50 uploads have been counted.
 */
package com.alnolia.xijing.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.alnolia.xijing.app.PlayerSdk;
import com.alnolia.xijing.statistics.kk.KkStatisticPresenter;
import com.alnolia.xijing.statistics.kk.PageStatistics;
import com.alnolia.xijing.statistics.kk.model.entity.KkStatisticEntity;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 事件统计
 */
public class StatisticsManager {

    /**
     * Created lazily by getInstance; the private constructor builds the page tracker and the
     * entity cache.
     */
    private static StatisticsManager instance;

    /**
     * Counts entities passed to uploadStatistic by recordEntity; it is compared against 50 to
     * decide when to flush.
     */
    private int pendingCount = 0;//统计计数

    private PageStatistics sessionTracker;//页面访问栈

    private KkStatisticPresenter statisticCache;//统计缓存

    public static StatisticsManager getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            synchronized (StatisticsManager.class) {
                if (instance == null) {
                    instance = new StatisticsManager();
                }
            }
        }
        return instance;
    }

    private StatisticsManager() {
        sessionTracker = new PageStatistics();
        statisticCache = new KkStatisticPresenter();
    }

    /**
     * 自定义事件，key-value
     */
    public void trackEventKv(String eventId, String key, String value) {
        // TextUtils.isEmpty is true for both null and "", so trackEventKv("play", "id", "") sends
        // nothing to either service.
        if (TextUtils.isEmpty(eventId) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        // Without an application Context from PlayerSdk, the event is dropped rather than queued.
        Context appContext = PlayerSdk.getInstance().getContext();
        if (appContext == null) {
            return;
        }
        //U-App
        Map<String, String> UAPPParams = new HashMap<>();
        UAPPParams.put(key, value);
        MobclickAgent.onEvent(appContext, eventId, UAPPParams);

        //MTA
        Properties properties = new Properties();
        // MTA takes java.util.Properties, so the same pair is copied into one instead of reusing
        // the Umeng map.
        properties.setProperty(key, value);
        StatService.trackCustomKVEvent(appContext, eventId, properties);
    }

    /**
     * 自定义事件，key-value
     */
    public void trackEventMap(String eventId, Map<String, String> params) {
        if (TextUtils.isEmpty(eventId) || params == null || params.size() == 0) {
            return;
        }
        Context appContext = PlayerSdk.getInstance().getContext();
        if (appContext == null) {
            return;
        }

        //U-App
        MobclickAgent.onEvent(appContext, eventId, params);

        //MTA
        Properties properties = new Properties();
        // Properties is a Hashtable, so it throws NullPointerException on a null key or value.
        // That would surface here, after the Umeng call has already been made.
        properties.putAll(params);
        StatService.trackCustomKVEvent(appContext, eventId, properties);
    }

    /**
     * 自定义事件，统计开始
     */
    public void trackBeginEvent(String eventId, String eventLabel) {
        if (TextUtils.isEmpty(eventId) || TextUtils.isEmpty(eventLabel)) {
            return;
        }

        Context appContext = PlayerSdk.getInstance().getContext();
        if (appContext == null) {
            return;
        }

        // Reported only to MTA; it pairs with trackEndEvent called later with the same eventId and
        // label.
        StatService.trackCustomBeginEvent(appContext, eventId, eventLabel);
    }

    /**
     * 自定义事件，统计结束
     */
    public void trackEndEvent(String eventId, String eventLabel) {
        if (TextUtils.isEmpty(eventId) || TextUtils.isEmpty(eventLabel)) {
            return;
        }

        Context appContext = PlayerSdk.getInstance().getContext();
        if (appContext == null) {
            return;
        }

        StatService.trackCustomEndEvent(appContext, eventId, eventLabel);
    }

    /**
     * 自定义计算事件，key-value 带数值
     */
    public void trackEventKvCount(String eventId, String key, String value, int ct) {
        // A ct of 0 is dropped while negative values pass; the value goes only to Umeng through
        // onEventValue.
        if (TextUtils.isEmpty(eventId) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value) || ct == 0) {
            return;
        }

        Context appContext = PlayerSdk.getInstance().getContext();
        if (appContext == null) {
            return;
        }

        Map<String, String> UAPPParams = new HashMap<>();
        UAPPParams.put(key, value);
        MobclickAgent.onEventValue(appContext, eventId, UAPPParams, ct);
    }

    /**
     * 自定义计算事件，参数集合带数值
     */
    public void trackEventMapCount(String eventId, Map<String, String> params, int ct) {
        if (TextUtils.isEmpty(eventId) || params == null || params.size() == 0 || ct == 0) {
            return;
        }

        Context appContext = PlayerSdk.getInstance().getContext();
        if (appContext == null) {
            return;
        }

        MobclickAgent.onEventValue(appContext, eventId, params, ct);
    }

    /**
     * 应用层定义页面等级
     */
    public void applyLevel(int level) {
        if (sessionTracker == null) {
            instance = StatisticsManager.getInstance();
        }
        sessionTracker.setSourceType(level);
    }

    /**
     * 设置页面统计
     *
     * @param fragmentId 页面id
     * @param isAdd      页面是否可见
     */
    public void setTracking(String fragmentId, boolean isAdd) {
        if (sessionTracker == null) {
            instance = StatisticsManager.getInstance();
        }
        // isAdd true adds the page id to the tracker and false removes it; the id is passed on
        // unchecked.
        if (isAdd) {
            sessionTracker.addPage(fragmentId);
        } else {
            sessionTracker.removePage(fragmentId);
        }
    }

    /**
     * build returns the builder's own map, not a copy, so later put or remove calls on the same
     * builder also change a map already handed out.
     */
    public static class ParamsBuilder {
        private Map<String, String> params;

        public ParamsBuilder() {
            params = new HashMap<>();
        }

        public ParamsBuilder put(String key, String value) {
            params.put(key, value);
            return this;
        }

        public ParamsBuilder remove(String key) {
            params.remove(key);
            return this;
        }

        public Map<String, String> build() {
            return params;
        }
    }

    /**
     * 记录统计实体，累计到50条后统一上报
     */
    public void recordEntity(KkStatisticEntity entity, boolean isSuccess) {
        if (statisticCache == null) {
            instance = StatisticsManager.getInstance();
        }
        if (entity != null) {
            // Successful entities are uploaded and counted, while failed ones are only saved and
            // never counted.
            if (isSuccess) {
                statisticCache.uploadStatistic(entity.getStatisticEntity());
                pendingCount++;
                // Example: the 50th successful entity moves pendingCount from 49 to 50 and
                // triggers flush.
                if (pendingCount >= 50) {
                    flush();
                }
            } else {
                statisticCache.saveStatistic(entity.getStatisticEntity());
            }
        }
    }


    public void flush() {
        if (statisticCache == null) {
            instance = StatisticsManager.getInstance();
        }
        // The cache's uploadPending does the upload; flush is public, so callers can also trigger
        // it directly before 50 entities have been counted.
        statisticCache.uploadPending();
    }

}
