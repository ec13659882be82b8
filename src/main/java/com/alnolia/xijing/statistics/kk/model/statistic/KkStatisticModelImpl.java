/*
 * Implements the statistics model with greenDAO for the local table and XijingApi for sending,
 * running database work on the RxJava io scheduler. loadStatistics reads every row in ROWID order
 * and remembers the list in loadedStatistics. It then hands the list to the callback on the main
 * thread, or hands over null on failure. uploadStatistics captures that list when called; after a
 * successful send with isLocal it deletes that many of the oldest rows, or the whole table if
 * nothing was loaded. Save, delete and clear errors are swallowed, and a failed send is only
 * logged.
 */
package com.alnolia.xijing.statistics.kk.model.statistic;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;
import com.alnolia.xijing.db.DbManager;
import com.alnolia.xijing.db.greendao.KkStatisticSqlEntityDao;
import com.alnolia.xijing.statistics.kk.model.entity.KkStatisticSqlEntity;

import java.util.List;

public class KkStatisticModelImpl implements KkStatisticModel {

    private static final String TAG = "KkStatistics";

    /**
     * Set by the presenter; while null, load results are dropped.
     */
    private Callback callback;

    /**
     * The list from the most recent successful load, kept until the next load replaces it.
     */
    private List<KkStatisticSqlEntity> loadedStatistics;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void uploadStatistics(String statisticsString, final boolean isLocal) {
        // Captured before the request, so a load finishing while the send is in flight does not
        // change how many rows are deleted.
        final List<KkStatisticSqlEntity> uploaded = loadedStatistics;
        XijingApi.getInstance()
                .sendTrackingPost(statisticsString)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String reply) throws Exception {
                        Logger.log(TAG, "postSelfStatistics succeed , result = " + reply);
                        // Batches sent with isLocal false never touch the table.
                        if (isLocal) {
                            if (uploaded != null) {
                                deleteStatistics(uploaded);
                            } else {
                                // With no load on record, the whole table is emptied.
                                clearStatistics();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.log(TAG, "postSelfStatistics succeed , result = " + throwable.getMessage());
                    }
                });
    }

    @Override
    public void saveStatistic(final KkStatisticSqlEntity statistic) {
        Observable.create(new ObservableOnSubscribe<Long>() {
                    @Override
                    public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                        // The returned row id is emitted but not used by the subscriber.
                        emitter.onNext(DbManager.getInstance()
                                .getDaoSession()
                                .getKkStatisticSqlEntityDao()
                                .insert(statistic));
                        emitter.onComplete();
                    }
                }
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long id) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    @Override
    public void loadStatistics() {
        Observable.create(new ObservableOnSubscribe<List<KkStatisticSqlEntity>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<KkStatisticSqlEntity>> emitter) throws Exception {
                        emitter.onNext(DbManager.getInstance()
                                .getDaoSession()
                                .getKkStatisticSqlEntityDao()
                                .queryBuilder()
                                .orderRaw("ROWID")
                                .list());
                        emitter.onComplete();
                    }
                }
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<KkStatisticSqlEntity>>() {
                    @Override
                    public void accept(List<KkStatisticSqlEntity> statistics) throws Exception {
                        // Stored before the callback runs, so an upload started from the callback
                        // sees this list.
                        KkStatisticModelImpl.this.loadedStatistics = statistics;
                        if (KkStatisticModelImpl.this.callback != null) {
                            KkStatisticModelImpl.this.callback.onStatisticsLoaded(statistics);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (KkStatisticModelImpl.this.callback != null) {
                            // A failed read is reported as null and leaves loadedStatistics as it
                            // was.
                            KkStatisticModelImpl.this.callback.onStatisticsLoaded(null);
                        }
                    }
                });
    }

    @Override
    public void clearStatistics() {
        Observable.create(new ObservableOnSubscribe<Long>() {
                    @Override
                    public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                        DbManager.getInstance()
                                .getDaoSession()
                                .getKkStatisticSqlEntityDao()
                                .deleteAll();
                        // The emitted value only signals completion and is ignored.
                        emitter.onNext(1L);
                        emitter.onComplete();
                    }
                }
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });

    }

    /**
     * Example: if 3 rows were loaded and 2 more were saved during the send, the 3 lowest ROWIDs
     * are deleted and the 2 newer rows remain.
     */
    private void deleteStatistics(final List<KkStatisticSqlEntity> statistics) {
        Observable.create(new ObservableOnSubscribe<Long>() {
                    @Override
                    public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                        // The table has no key, so the rows that were loaded are deleted as the
                        // same number of rows in ROWID order; rows saved since then come after.
                        DbManager.getInstance()
                                .getDaoSession()
                                .getDatabase()
                                .execSQL("DELETE FROM " + KkStatisticSqlEntityDao.TABLENAME
                                        + " WHERE ROWID IN (SELECT ROWID FROM " + KkStatisticSqlEntityDao.TABLENAME
                                        + " ORDER BY ROWID LIMIT ?)", new Object[]{statistics.size()});
                        emitter.onNext(1L);
                        emitter.onComplete();
                    }
                }
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    /**
     * Receives loaded rows on the main thread, or null when the read failed.
     */
    public interface Callback {
        void onStatisticsLoaded(List<KkStatisticSqlEntity> statistics);
    }

}
