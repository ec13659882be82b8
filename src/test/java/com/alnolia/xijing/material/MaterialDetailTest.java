/*
 * Opens MaterialDetailActivity for material ids on the test server. The tests check the header and
 * the reaction count, the reaction grid, inline playback, the error shown for an unknown id, the
 * start of the recorder, and that only the owner can delete. The session is logged out after each
 * test, because the delete test logs in and test order is not fixed. Deletion is confirmed by
 * calling the server over HTTP directly, with a user id header, instead of going through the app.
 */
package com.alnolia.xijing.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.material.view.MaterialDetailActivity;
import com.alnolia.xijing.reaction.view.ReactionActivity;
import com.alnolia.yiplayer.YiPlayerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaterialDetailTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @After
    public void logout() {
        UserSessionManager.getInstance().logout();
    }

    private static Intent detail(int materialId) {
        // The activity takes the material to show from this extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialDetailActivity.class);
        intent.putExtra("material_id", materialId);
        return intent;
    }

    /** Rows the reaction grid holds (its adapter without the footer row). */
    private static int gridRows(Activity activity) {
        RecyclerView grid = ((XRecyclerView) activity.findViewById(R.id.xrv_content)).getRecyclerView();
        // Subtracts the footer row: an adapter count of 5 means 4 reaction rows.
        return grid.getAdapter().getItemCount() - 1;
    }

    @Test
    public void showsTheMaterialWithItsVideoAndTheReactionVideosMadeOnIt() {
        AppHost host = new AppHost();
        Activity activity = host.start(detail(2001));
        List<String> texts = AppHost.texts(activity);
        assertTrue(texts.toString(), texts.contains("Cat jumps into a box"));
        // 2001 has four public reaction videos.
        assertTrue(texts.toString(), texts.contains("4人已拍同款"));
        // The grid must hold the same four videos that the count text reports.
        assertEquals(4, gridRows(activity));

        activity.findViewById(R.id.iv_play).performClick();
        AppHost.settle(500);
        // The player is the first child added to fl_player once play is tapped.
        YiPlayerView player = (YiPlayerView) ((ViewGroup) activity.findViewById(R.id.fl_player)).getChildAt(0);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_play).getVisibility());
        assertTrue(player.isPlaying());
        host.report(activity);
    }

    @Test
    public void unknownMaterialShowsTheServersError() {
        Activity activity = new AppHost().start(detail(9999));
        // The toast shows the error text the server returns for an id it does not know.
        assertEquals("素材不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_base).getVisibility());
    }

    @Test
    public void makeAReactionStartsTheRecorderWithTheMaterialAndItsSize() {
        AppHost host = new AppHost();
        Activity activity = host.start(detail(2002));
        activity.findViewById(R.id.tv_choice).performClick();
        // The recorder starts only after permissions are answered, so the started intent is read
        // after this.
        host.answerPermissions(activity);
        Intent next = AppHost.nextStarted(activity);
        assertNotNull(next);
        assertEquals(ReactionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2002, next.getIntExtra("material_id", 0));
        assertEquals(640, next.getIntExtra("video_width", 0));
        assertEquals(360, next.getIntExtra("video_height", 0));
    }

    @Test
    public void onlyTheOwnerMayDeleteAndConfirmedDeleteRemovesTheMaterial() throws Exception {
        // Logs in as a user who owns 2006 but not 2001, as the two checks below require.
        AppHost.login("dave");

        AppHost host = new AppHost();
        Activity others = host.start(detail(2001));
        // The more button, which leads to delete, is hidden on another user's material.
        assertEquals(View.GONE, others.findViewById(R.id.iv_more).getVisibility());

        Activity own = host.start(detail(2006));
        assertEquals(View.VISIBLE, own.findViewById(R.id.iv_more).getVisibility());
        own.findViewById(R.id.iv_more).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(own).contains("确定删除这个素材吗？"));
        // Confirms the deletion and then settles so the server request completes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(1500);

        // After the deletion succeeds, the activity closes.
        assertTrue(own.isFinishing());
        // The server now answers the material's video request with its not-found error.
        assertTrue(answerToDave("/material/video?platform=1&material_id=2006").contains("素材不存在"));
    }

    private static String answerToDave(String path) throws Exception {
        URLConnection connection = new URL("http://api.example/api/v1.0" + path).openConnection();
        // The server takes the user from this header and answers as user 1004.
        connection.setRequestProperty("userid", "1004");
        try (InputStream in = connection.getInputStream()) {
            // The "\A" delimiter reads the whole body as one token. An empty body would throw
            // NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
