package com.alnolia.xijing.main;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.main.view.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The feed's cards as the seed has them (three, the cat card last), on a backend of its own. */
@RunWith(RobolectricTestRunner.class)
public class HomeCardPagingTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    /**
     * Scrolled card by card, the cat card (videos on two pages) shows in the holder that the first
     * card had; settling its pager, or its thumbnail strip, near the end loads the next page.
     */
    @Test
    public void reusedCardLoadsItsNextPageFromPagerAndThumbStrip() {
        for (int strip : new int[] {R.id.rv_content, R.id.rv_thumb}) {
            MainActivity main = (MainActivity) new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            XRecyclerView feed = (XRecyclerView) main.findViewById(R.id.xrv_content);
            RecyclerView list = feed.getRecyclerView();
            View first = list.getChildAt(0);
            for (int position = 1; position <= 2; position++) {
                list.scrollToPosition(position);
                AppHost.settle(300);
                feed.getOnScrollListener().onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
                AppHost.settle(500);
            }
            View card = list.getLayoutManager().findViewByPosition(2);
            assertTrue(card == first);
            assertEquals("Cat jumps into a box", ((TextView) card.findViewById(R.id.tv_material_title)).getText().toString());

            RecyclerView pager = (RecyclerView) card.findViewById(R.id.rv_content);
            ((RecyclerView) card.findViewById(strip)).smoothScrollToPosition(2);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            FeedSupport.waitFor(() -> pager.getAdapter().getItemCount() == 4);
            pager.scrollToPosition(3);
            AppHost.settle(300);
            assertEquals("Alice reacts to the cat", ((TextView) pager.getLayoutManager().findViewByPosition(3)
                    .findViewById(R.id.tv_title)).getText().toString());
        }
    }
}
