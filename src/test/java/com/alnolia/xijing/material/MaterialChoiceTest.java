/*
 * Opens MaterialChoiceActivity against the test server. Its label strip, rv_label, switches a
 * ViewPager of pages that list materials. openTab taps a label and returns that page's view. texts
 * reads the visible text of views with a given id. rowWith finds the list row that holds a text. A
 * label with idols shows an idol grid first; the chosen idol narrows the list and is kept for
 * later choosers until it is closed. Choosing a material starts ReactionActivity once permissions
 * are answered.
 */
package com.alnolia.xijing.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;
import com.alnolia.xijing.material.view.MaterialChoiceActivity;
import com.alnolia.xijing.reaction.view.ReactionActivity;
import com.alnolia.xijing.video.view.LocalVideoActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaterialChoiceTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    /**
     * JUnit creates a new instance per test, so the activities of one test share this host.
     */
    private final AppHost host = new AppHost();

    private Activity openChooser() {
        return host.start(new Intent(RuntimeEnvironment.getApplication(), MaterialChoiceActivity.class));
    }

    /** Taps the label tab at the position and returns the page it shows. */
    private static View openTab(Activity activity, int position) {
        RecyclerView labels = (RecyclerView) activity.findViewById(R.id.rv_label);
        // findViewHolderForAdapterPosition gives null for a tab that is not laid out, so only tabs
        // on screen can be opened this way.
        labels.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Lets the pager's scroll to the page finish.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A further settle, after the looper idles, lets the page's server request finish.
        AppHost.settle(1500);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_content);
        assertEquals(position, pager.getCurrentItem());
        // The adapter must return the fragment already attached, or getView would be null.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** Texts of the shown views with the id under root, in layout order. */
    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // Skips a hidden view and its whole subtree, whether it is GONE or INVISIBLE.
        if (root.getVisibility() != View.VISIBLE) {
            return out;
        }
        // The view is checked before its children, depth-first, so texts come in child order.
        if (root.getId() == id && root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }

    /** The list row (child of its RecyclerView) that shows the text. */
    private static View rowWith(View root, int id, String text) {
        List<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the searched text, ignoring case, so the
        // id filter below picks the intended field.
        root.findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.getId() == id) {
                // Climbs to the direct child of the RecyclerView. The view must sit inside one.
                while (!(view.getParent() instanceof RecyclerView)) {
                    view = (View) view.getParent();
                }
                return view;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void labelsFromTheServerAreTabsAndEachTabListsItsLabelsMaterials() {
        Activity activity = openChooser();
        // Four tabs come from the server's labels, the recommended tab first.
        assertEquals(Arrays.asList("推荐", "Funny", "Music", "Stars"),
                texts(activity.findViewById(R.id.rv_label), R.id.tv_label));
        // The recommended tab (-1) lists every public material; a label lists those tagged with it.
        assertEquals(Arrays.asList("Street drummer", "Dance challenge", "Sunset timelapse", "Cat jumps into a box"),
                texts(openTab(activity, 0), R.id.tv_title));
        // Tab 1 lists only the two materials tagged with that label.
        assertEquals(Arrays.asList("Dance challenge", "Cat jumps into a box"),
                texts(openTab(activity, 1), R.id.tv_title));
        host.report(activity);
    }

    @Test
    public void aLabelWithIdolsShowsTheIdolGridAndTheChosenIdolStaysChosen() {
        Activity activity = openChooser();
        // Tab 3 is a label with idols. Its material list stays hidden until an idol is chosen.
        View stars = openTab(activity, 3);
        assertEquals(Arrays.asList("Skyline Band", "Nova Crew"), texts(stars, R.id.tv_nickname));
        assertEquals(View.GONE, stars.findViewById(R.id.xrv_content).getVisibility());

        rowWith(stars, R.id.tv_nickname, "Nova Crew").performClick();
        AppHost.settle(1500);
        // The chosen idol's name is shown, and the list narrows to that idol's one material.
        assertEquals(Arrays.asList("Nova Crew"), texts(stars, R.id.tv_name));
        assertEquals(Arrays.asList("Dance challenge"), texts(stars, R.id.tv_title));

        // The choice is kept per label: a new chooser opens Stars on the chosen idol's list.
        View again = openTab(openChooser(), 3);
        assertEquals(Arrays.asList("Dance challenge"), texts(again, R.id.tv_title));
        // Closing the choice must bring the idol grid back and hide the chosen-idol header.
        again.findViewById(R.id.iv_close).performClick();
        AppHost.settle(500);
        assertEquals(View.VISIBLE, again.findViewById(R.id.xrv_idols).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.idol).getVisibility());
        // A new chooser now lists no materials on Stars, so clearing the choice is kept as well.
        assertEquals(0, texts(openTab(openChooser(), 3), R.id.tv_title).size());
    }

    @Test
    public void choosingAMaterialStartsTheRecorderAndUploadOpensLocalVideos() {
        Activity activity = openChooser();
        rowWith(openTab(activity, 0), R.id.tv_title, "Sunset timelapse").performClick();
        // The recorder is started only after the permission request is answered.
        host.answerPermissions(activity);
        Intent reaction = AppHost.nextStarted(activity);
        assertNotNull(reaction);
        assertEquals(ReactionActivity.class.getName(), reaction.getComponent().getClassName());
        // Material 2002 is 640 by 360, the same extras MaterialDetailTest expects for it.
        assertEquals(2002, reaction.getIntExtra("material_id", 0));
        assertEquals(640, reaction.getIntExtra("video_width", 0));
        assertEquals(360, reaction.getIntExtra("video_height", 0));

        // The upload button starts the local video picker.
        activity.findViewById(R.id.tv_upload).performClick();
        assertEquals(LocalVideoActivity.class.getName(), AppHost.nextStarted(activity).getComponent().getClassName());
    }
}
