package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.ViewProductInfo_WallArtMaterial;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The wall art material's info view (a class of its own: a JVM of its own, as the app starts once in each). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallArtMaterialInfoJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** Rebuilt from a state saved before its material was set (no config, so no material is found): no thread dies. */
    @Test
    public void rebuiltWithoutAnOfferedConfigNoThreadDies() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            new ViewProductInfo_WallArtMaterial(app.activity()).setConfig(UIS_MainStart.getInstance().getViewContext(), null);
            app.runUntil(() -> false, 3);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue("uncaught: " + uncaught, uncaught.isEmpty());
    }
}
