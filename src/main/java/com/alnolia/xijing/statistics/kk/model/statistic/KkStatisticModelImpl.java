package com.alnolia.xijing.statistics.kk.model.statistic;

import a.a.aa;
import a.a.f.g;
import a.a.y;
import a.a.z;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;
import com.alnolia.xijing.db.DbManager;
import com.alnolia.xijing.statistics.kk.model.entity.KkStatisticSqlEntity;

import java.util.List;

/**
 * Results reach the caller only through callback. callback is read when a result arrives, so it
 * can be null after the presenter has detached.
 */
public class KkStatisticModelImpl implements KkStatisticModel {

    private static final String TAG = "KkStatistics";

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void uploadStatistics(String statisticsString, final boolean isLocal) {
        XijingApi.getInstance()
                .sendTrackingPost(statisticsString)
                .b(new g<String>() {
                    @Override
                    public void accept(String reply) throws Exception {
                        Logger.log(TAG, "postSelfStatistics succeed , result = " + reply);
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.log(TAG, "postSelfStatistics succeed , result = " + throwable.getMessage());
                    }
                });
    }

    @Override
    public void saveStatistic(final KkStatisticSqlEntity statistic) {
        y.a(new aa<Long>() {
                    @Override
                    public void subscribe(z<Long> emitter) throws Exception {
                        emitter.a(DbManager.getInstance()
                                .getDaoSession()
                                .getKkStatisticSqlEntityDao()
                                .e(statistic));
                        emitter.J_();
                    }
                }
        ).c(a.a.m.a_2.b())
                .a(a.a.a.b.a_2.a())
                .b(new g<Long>() {
                    @Override
                    public void accept(Long id) throws Exception {
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    @Override
    public void loadStatistics() {
        y.a(new aa<List<KkStatisticSqlEntity>>() {
                    @Override
                    public void subscribe(z<List<KkStatisticSqlEntity>> emitter) throws Exception {
                        emitter.a(DbManager.getInstance()
                                .getDaoSession()
                                .getKkStatisticSqlEntityDao()
                                .m()
                                .g());
                        emitter.J_();
                    }
                }
        ).c(a.a.m.a_2.b())
                .a(a.a.a.b.a_2.a())
                .b(new g<List<KkStatisticSqlEntity>>() {
                    @Override
                    public void accept(List<KkStatisticSqlEntity> statistics) throws Exception {
                        // Checked again here because detach may have cleared callback while
                        // loading was running.
                        if (KkStatisticModelImpl.this.callback != null) {
                            KkStatisticModelImpl.this.callback.onStatisticsLoaded(statistics);
                        }
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (KkStatisticModelImpl.this.callback != null) {
                            KkStatisticModelImpl.this.callback.onStatisticsLoaded(null);
                        }
                    }
                });
    }

    @Override
    public void clearStatistics() {
        y.a(new aa<Long>() {
                    @Override
                    public void subscribe(z<Long> emitter) throws Exception {
                        DbManager.getInstance()
                                .getDaoSession()
                                .getKkStatisticSqlEntityDao()
                                .l();
                        // 1L is only a placeholder value and carries no row count.
                        emitter.a(1L);
                        emitter.J_();
                    }
                }
        ).c(a.a.m.a_2.b())
                .a(a.a.a.b.a_2.a())
                .b(new g<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });

    }

    public interface Callback {
        void onStatisticsLoaded(List<KkStatisticSqlEntity> statistics);
    }

}
