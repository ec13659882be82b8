/*
 * Describes one click or playback event. get() and the chainable setters fill the fields, and
 * getStatisticEntity turns them into a stored row with numbered fields. That row also gets the
 * logged-in user id, values from PlayerFeatures and the current time in seconds.
 */
package com.alnolia.xijing.statistics.kk.model.entity;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.yiplayer.util.PlayerFeatures;

public class KkStatisticEntity {

    public int type;
    public int targetType;
    public int targetId;
    public int targetSubid;
    /**
     * Unset string fields go out as empty strings, but the setters pass a null straight through.
     */
    public String clickPosition = "";
    public String clickType = "";
    public String currentPage = "";
    public int playLength;
    public int playOver;
    public String fromPage = "";
    public String targetPage = "";

    public boolean isPlaySuccess;
    public String playExplain = "";

    public KkStatisticEntity() {
    }

    /**
     * The parameters take currentPage before clickType, unlike the field order, and negative ids
     * are not clamped here.
     */
    public KkStatisticEntity(int type, int targetType, int targetId, int targetSubid, String clickPosition,
                             String currentPage, String clickType, int playLength, int playOver,
                             String fromPage, String targetPage) {
        this.type = type;
        this.targetType = targetType;
        this.targetId = targetId;
        this.targetSubid = targetSubid;
        this.clickPosition = clickPosition;
        this.currentPage = currentPage;
        this.clickType = clickType;
        this.playLength = playLength;
        this.playOver = playOver;
        this.fromPage = fromPage;
        this.targetPage = targetPage;
    }

    public static KkStatisticEntity get() {
        return new KkStatisticEntity();
    }

    /**
     * Builds a new row on each call, so the time field reflects when this is called rather than
     * when the event was built.
     */
    public KkStatisticSqlEntity getStatisticEntity() {
        KkStatisticSqlEntity statistic = new KkStatisticSqlEntity();
        statistic.u = type;
        // With no logged-in user, u2 keeps the new row's default value.
        if (UserSessionManager.getInstance().isUserLoggedIn()) {
            statistic.u2 = UserSessionManager.getInstance().getCurrentUser().getUserId();
        }
        statistic.u3 = PlayerFeatures.getStatisticU3();
        statistic.u4 = targetType;
        // Negative ids are clamped here too, because the constructor and the public fields bypass
        // the setters; for example targetId -1 gives u5 0.
        statistic.u5 = targetId < 0 ? 0 : targetId;
        statistic.u6 = targetSubid < 0 ? 0 : targetSubid;
        statistic.u7 = PlayerFeatures.getStatisticU7();
        statistic.u8 = PlayerFeatures.getStatisticU8();
        statistic.u9 = PlayerFeatures.getStatisticU9();
        statistic.u10 = clickPosition;
        statistic.u11 = currentPage;
        statistic.u12 = clickType;
        statistic.u13 = playLength;
        statistic.u14 = playOver;

        statistic.u15 = fromPage;
        statistic.u16 = targetPage;

        // Milliseconds are divided down to whole seconds before the cast to int; for example
        // 12,999 ms gives 12.
        statistic.u17 = (int) (System.currentTimeMillis() / 1000);

        // The flag is stored as 1 for success and 0 otherwise.
        statistic.u18 = isPlaySuccess ? 1 : 0;
        statistic.u19 = playExplain;

        return statistic;
    }

    public KkStatisticEntity type(int type) {
        this.type = type;
        return this;
    }

    public KkStatisticEntity targetType(int targetType) {
        this.targetType = targetType;
        return this;
    }

    public KkStatisticEntity targetId(int targetId) {
        // Negative ids become 0; for example -5 is stored as 0.
        this.targetId = targetId < 0 ? 0 : targetId;
        return this;
    }

    public KkStatisticEntity targetSubid(int targetSubid) {
        this.targetSubid = targetSubid < 0 ? 0 : targetSubid;
        return this;
    }

    public KkStatisticEntity clickPosition(String clickPosition) {
        this.clickPosition = clickPosition;
        return this;
    }

    public KkStatisticEntity currentPage(String currentPage) {
        this.currentPage = currentPage;
        return this;
    }

    public KkStatisticEntity clickType(String clickType) {
        this.clickType = clickType;
        return this;
    }

    public KkStatisticEntity playLength(int playLength) {
        this.playLength = playLength;
        return this;
    }

    public KkStatisticEntity playOver(int playOver) {
        this.playOver = playOver;
        return this;
    }

    public KkStatisticEntity fromPage(String fromPage) {
        this.fromPage = fromPage;
        return this;
    }

    public KkStatisticEntity targetPage(String targetPage) {
        this.targetPage = targetPage;
        return this;
    }

    public KkStatisticEntity playSuccess(boolean playSuccess) {
        isPlaySuccess = playSuccess;
        return this;
    }

    public KkStatisticEntity playExplain(String playExplain) {
        this.playExplain = playExplain;
        return this;
    }

}
