/*
 * Checks PermissionHelper and XRecyclerView in a bare Activity, without the server. The permission
 * test records callback outcomes in a list and feeds a denial back through
 * onRequestPermissionsResult with the same request code 7. It then grants the permission on the
 * application's shadow and expects onGranted at once, with no new system request. The list test
 * counts onLoadMore calls on a list of three rows, reaching the bottom through scrollEnds. The
 * flags passed to loadMoreComplete decide whether the next scroll may start another load.
 */
package com.alnolia.xijing.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.common.util.PermissionHelper;
import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The permission and list rules the screens rest on: the start screen's permission request and
 * the paged lists (fans, idols, works) loading more.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    @Test
    public void permissionDeniedThenGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> results = new ArrayList<>();
        // The callback appends in call order, so index 0 holds the denial and index 1 the later
        // grant.
        PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                results.add("granted");
            }

            @Override
            public void onDenied(String[] denied) {
                // Only the first denied permission is recorded; with one permission asked, that is
                // CAMERA.
                results.add("denied " + denied[0]);
            }
        };
        String[] permissions = {Manifest.permission.CAMERA};

        PermissionHelper.requestPermissions(activity, 7, permissions, callback);
        // The request object is kept so that assertSame can later prove no new request was made.
        Object asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(permissions, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The result comes back under the same code 7 used for the request, with DENIED for the
        // one permission.
        PermissionHelper.onRequestPermissionsResult(activity, 7, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied " + Manifest.permission.CAMERA, results.get(0));

        // Once granted, the helper answers at once without asking the system again.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        PermissionHelper.requestPermissions(activity, 7, permissions, callback);
        assertEquals("granted", results.get(1));
        // The same request object means the second requestPermissions call never asked the system.
        assertSame(asked, Shadows.shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void loadMoreOncePerPageRetryOnFailureStopAtNoMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XRecyclerView list = new XRecyclerView(activity);
        // A one-element array lets the anonymous listener increment a count held by the enclosing
        // method.
        final int[] loads = new int[1];
        list.setXRecyclerViewListener(new XRecyclerView.XRecyclerViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                loads[0]++;
            }
        });
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new WrapperAdapter(new Rows(3)));
        activity.setContentView(list);
        AppHost.settle(100);

        scrollEnds(list);
        // The second scroll comes while the first load is still open, so the count must stay at 1.
        scrollEnds(list);
        assertEquals("one load while the first is running", 1, loads[0]);

        // After this call, the assertion below expects the next scroll to load again, as for a
        // failed page: the count goes from 1 to 2.
        list.loadMoreComplete(false, true);
        scrollEnds(list);
        assertEquals("a failed page loads again", 2, loads[0]);

        // After this call no further scroll may load, so the count stays at 2.
        list.loadMoreComplete(true, false);
        scrollEnds(list);
        assertEquals("no load after the last page", 2, loads[0]);
    }

    /** A scroll that settles with the last row in view. */
    private static void scrollEnds(XRecyclerView list) {
        RecyclerView view = list.getRecyclerView();
        // A one-pixel smooth scroll that is stopped at once brings the scroll state back to idle,
        // which is when the end check runs; the settle lets posted callbacks run.
        view.smoothScrollBy(0, 1);
        view.stopScroll();
        AppHost.settle(50);
    }

    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int count;

        Rows(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            // Each row is a full-width TextView 60 pixels high.
            text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created.
            return new RecyclerView.ViewHolder(text) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }
}
