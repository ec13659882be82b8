/*
 * Operations to store event rows, load them, delete them all, and send a JSON batch, where isLocal
 * marks stored rows.
 */
package com.alnolia.xijing.statistics.kk.model.statistic;

import com.alnolia.xijing.statistics.kk.model.entity.KkStatisticSqlEntity;

public interface KkStatisticModel {

    void uploadStatistics(String statisticsString, boolean isLocal);

    void saveStatistic(KkStatisticSqlEntity statisticSqlEntity);

    void loadStatistics();

    void clearStatistics();

}
