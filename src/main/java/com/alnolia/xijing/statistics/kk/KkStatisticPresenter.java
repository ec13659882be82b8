/*
 * Sits between callers and the statistics model: it stores single records in the local table,
 * sends a single record straight away, and flushes stored records. A flush asks the model to load
 * rows, then sends them when the load callback returns. The constructor registers this object as
 * the model's callback, and detach unregisters it and drops the model, after which every public
 * method does nothing.
 */
package com.alnolia.xijing.statistics.kk;

import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.statistics.kk.model.entity.KkStatisticSqlEntity;
import com.alnolia.xijing.statistics.kk.model.statistic.KkStatisticModel;
import com.alnolia.xijing.statistics.kk.model.statistic.KkStatisticModelImpl;

import java.util.ArrayList;
import java.util.List;

public class KkStatisticPresenter implements KkStatisticModelImpl.Callback {

    private KkStatisticModel model = new KkStatisticModelImpl();

    public KkStatisticPresenter() {
        ((KkStatisticModelImpl) model).setCallback(this);
    }

    /**
     * After this, pending loads no longer reach onStatisticsLoaded, because the model sees a null
     * callback.
     */
    public void detach() {
        ((KkStatisticModelImpl) model).setCallback(null);
        model = null;
    }

    public void saveStatistic(KkStatisticSqlEntity statistic) {
        if (model != null && statistic != null) {
            model.saveStatistic(statistic);
        }
    }

    public void uploadPending() {
        if (model != null) {
            model.loadStatistics();
        }
    }

    @Override
    public void onStatisticsLoaded(List<KkStatisticSqlEntity> statistics) {
        // A failed load arrives as null and an empty table as an empty list, and both send
        // nothing.
        if (statistics != null && statistics.size() > 0) {
            uploadStatistics(statistics);
        }
    }

    public void uploadStatistic(KkStatisticSqlEntity statistic) {
        if (model != null && statistic != null) {
            List<KkStatisticSqlEntity> statistics = new ArrayList<>();
            statistics.add(statistic);
            // One record is wrapped in a list so the JSON has the same array shape as a batch;
            // isLocal false means a successful send never deletes stored rows.
            model.uploadStatistics(JsonParser.toJson(statistics), false);
        }
    }

    public void uploadStatistics(List<KkStatisticSqlEntity> statistics) {
        if (model != null && statistics != null && statistics.size() > 0) {
            // The stored rows are sent with isLocal true; the model clears them once the send
            // succeeds, so a failed send keeps them for the next flush.
            model.uploadStatistics(JsonParser.toJson(statistics), true);
        }
    }

}
