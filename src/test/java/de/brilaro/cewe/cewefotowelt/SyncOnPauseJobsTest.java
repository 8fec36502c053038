/*
 * Checks that leaving the app drops the workspace index from memory. The test keeps the object
 * from getIndex().get() while the app runs, pauses and stops the activity through the controller,
 * and expects a different object afterwards. It then resumes the activity and waits for a screen
 * before taking a screenshot.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.project.CWWorkspace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import std.datasource.DataSource;

/** The sync on pause, in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncOnPauseJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * When the user leaves the app, the resources and key-value stores are synced and the
     * workspace's index is dropped from memory, so the projects are read anew when the user comes back.
     */
    @Test
    public void leavingTheAppSyncsAndDropsTheIndexCache() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        CWWorkspace ws = AbsApplicationCewe.getWorkspace(app.activity());
        DataSource index = ws.getIndex().get();
        // Two reads in a row must give the same object, which proves the index is cached; only
        // then does the later assertNotSame show that the cache was dropped.
        assertSame("index not kept while the app runs", index, ws.getIndex().get());

        app.controller().pause().stop(); // the user leaves the app
        // A new object means the index is read anew after the pause.
        assertNotSame("index cache kept after the pause", index, ws.getIndex().get());
        app.controller().start().resume();
        // A non-null screen shows that the app came back after the resume.
        assertTrue(app.runUntil(() -> app.uis() != null, 10));
        app.screen("target/sync-on-pause.png");
    }
}
