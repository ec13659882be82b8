/*
 * Drives MaterialListPresenter against the local server and checks, through a Recorder view, the
 * exact sequence of view calls for a refresh, a load-more and a label that lists nothing. Each
 * load clears the recorder, asks the presenter for one page, lets pending work settle for up to a
 * second, then returns what was recorded, so every assertion sees the calls of one load only.
 */
package com.alnolia.xijing.material;

import static org.junit.Assert.assertEquals;

import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.material.model.entity.MaterialListEntity;
import com.alnolia.xijing.material.presenter.MaterialListPresenter;
import com.alnolia.xijing.material.view.MaterialListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaterialListPagingTest {

    /**
     * The server must be running before any presenter load, so it is started once for the whole
     * class.
     */
    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    /** Writes each call the presenter makes on its view as one line. */
    static class Recorder implements MaterialListView {
        /**
         * Holds calls in order as strings such as "content false false" or "append []", so a whole
         * load can be compared with one string.
         */
        final List<String> calls = new ArrayList<>();

        public void showEmpty() {
            calls.add("empty");
        }

        public void showContent(boolean isRefresh, boolean hasNext) {
            calls.add("content " + isRefresh + " " + hasNext);
        }

        public void showMaterials(List<MaterialListEntity> items) {
            calls.add("show " + ids(items));
        }

        public void appendMaterials(List<MaterialListEntity> page) {
            calls.add("append " + ids(page));
        }

        public void showError(boolean isRefresh, String message) {
            calls.add("error " + isRefresh + " " + message);
        }

        /**
         * Reduces entities to their material ids so pages print as plain lists; an empty page
         * gives [], as in "append []".
         */
        private static List<Integer> ids(List<MaterialListEntity> items) {
            List<Integer> ids = new ArrayList<>();
            for (MaterialListEntity item : items) {
                ids.add(item.getMaterial_id());
            }
            return ids;
        }
    }

    /**
     * Clearing first is needed because one recorder serves every load; the returned list is the
     * recorder's own, so it changes on the next load and must be read before then.
     */
    private static List<String> load(MaterialListPresenter presenter, Recorder view, boolean refresh, int labelId) {
        view.calls.clear();
        presenter.loadPage(refresh, labelId);
        AppHost.settle(1000);
        return view.calls;
    }

    @Test
    public void loadMorePastTheEndAppendsNothingAndAnEmptyLabelShowsTheEmptyState() {
        Recorder view = new Recorder();
        MaterialListPresenter presenter = new MaterialListPresenter(view);
        // A refresh comes first so the following load-more has a page to continue from; its calls
        // are discarded by the next load's clear and not checked.
        load(presenter, view, true, -1);
        // Load-more asks for page 2, which is past the end: nothing appended, no further page.
        assertEquals("[content false false, append []]", load(presenter, view, false, -1).toString());
        // A label that lists nothing shows the empty state.
        assertEquals("[empty]", load(presenter, view, true, 99).toString());
    }
}
