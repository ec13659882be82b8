package com.alnolia.xijing.statistics;

import android.app.Activity;
import android.widget.FrameLayout;

import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.db.DbManager;
import com.alnolia.xijing.db.greendao.KkStatisticSqlEntityDao;
import com.alnolia.xijing.material.model.entity.MaterialDetailEntity;
import com.alnolia.xijing.widget.FullItemPlayView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's own play statistics: the feed's in-place player records a view of the material it
 * plays in the local database, and a flush (as MainActivity does on start) sends the stored
 * records to the tracking endpoint and clears them; a failed send keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayStatisticsTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @Test
    public void feedViewIsStoredThenFlushedToTheServer() {
        AppHost.device();
        KkStatisticSqlEntityDao stored = DbManager.getInstance().getDaoSession().getKkStatisticSqlEntityDao();
        stored.deleteAll();

        // As HomeAdapter plays a feed item in place.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        FullItemPlayView view = new FullItemPlayView(activity);
        content.addView(view);
        view.setStatInfo("home", "home_list");
        view.reset();
        MaterialDetailEntity material = JsonParser.fromJson("{\"material_id\":2002,\"title\":\"Clip\","
                + "\"urls\":[{\"url\":\"http://video.example/v/clip.mp4\",\"rate\":1}]}", MaterialDetailEntity.class);
        view.play(material.getEpisodeList(), false);
        AppHost.settle(500);

        assertEquals(1, stored.count());
        assertEquals(0, sentViews(2002));

        StatisticsManager.getInstance().flush();
        AppHost.settle(1500);

        assertEquals(1, sentViews(2002));
        assertEquals(0, stored.count());

        // A send that fails (the tracking host can't be reached) keeps the records.
        view.reset();
        view.play(material.getEpisodeList(), false);
        AppHost.settle(500);
        assertEquals(1, stored.count());
        AppHost.server().stop();
        StatisticsManager.getInstance().flush();
        AppHost.settle(1500);
        assertEquals(1, stored.count());
    }

    /** View records (type 1) of the material that reached the tracking endpoint. */
    private static int sentViews(int materialId) {
        List<JsonElement> records = AppHost.server().getBackend().trackingRecords();
        int count = 0;
        for (JsonElement record : records) {
            JsonObject object = record.getAsJsonObject();
            if (object.get("u").getAsInt() == 1 && object.get("u5").getAsInt() == materialId
                    && "home".equals(object.get("u15").getAsString())) {
                count++;
            }
        }
        return count;
    }
}
