package com.alnolia.xijing;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app as its users do, from the launcher, optionally with
 * a link (-Dlink=URI), answering the permission dialogs with Allow, and reports each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @Test
    public void start() {
        new AppHost().printing(true).run(AppHost.launcherIntent(System.getProperty("link")),
                Integer.getInteger("screens", 6));
    }
}
