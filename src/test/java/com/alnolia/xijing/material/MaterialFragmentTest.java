/*
 * Hosts MaterialFragment in a bare FragmentActivity and checks its grid of server materials, the
 * tap that opens a material's detail, the upload button, and a hint that shows only on the first
 * open.
 */
package com.alnolia.xijing.material;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.main.view.MaterialFragment;
import com.alnolia.xijing.material.view.MaterialDetailActivity;
import com.alnolia.xijing.video.view.LocalVideoActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaterialFragmentTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    private static FragmentActivity host() {
        // setup moves the activity to resumed, so the fragment added next can lay out right away.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MaterialFragment()).commitNow();
        AppHost.settle(1500);
        return activity;
    }

    @Test
    public void listsTheServersMaterialsWithTheHintOnlyOnFirstOpen() {
        FragmentActivity activity = host();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_hint).getVisibility());
        RecyclerView grid = ((XRecyclerView) activity.findViewById(R.id.xrv_content)).getRecyclerView();
        // Four public materials; the adapter adds its footer row.
        assertEquals(5, grid.getAdapter().getItemCount());

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = AppHost.nextStarted(activity);
        assertEquals(MaterialDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The first row is material 2005, so the grid shows the server's order, not ascending ids.
        assertEquals(2005, detail.getIntExtra("material_id", 0));
        activity.findViewById(R.id.tv_upload).performClick();
        assertEquals(LocalVideoActivity.class.getName(), AppHost.nextStarted(activity).getComponent().getClassName());

        // A second fragment in a new activity hides the hint, so the first open was recorded and
        // persists across hosts.
        assertEquals(View.GONE, host().findViewById(R.id.cl_hint).getVisibility());
    }
}
