/*
 * Checks after a normal start that the design-content manager holds a fetched style, its layout
 * collection, background and clipart, and three fonts, and that bundled entries survive. The
 * manager is taken from the resources module of the app's controller. It may still be null when
 * the start screen shows, so the test first polls for it. Every later check also polls with
 * runUntil, because the fetches progress only while the looper runs. The style gets the longest
 * limit, 120 seconds.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The design-content prefetch at the app's start fetches the photobook styles, the fonts and
 * the styles' layouts, backgrounds and cliparts from the design-content server (its stand-in,
 * stubs/dlc-server/data) and keeps them in the app's resources.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignContentJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void prefetchAtTheStartFetchesStylesAndFontsFromTheDesignContentServer() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        CWResources resources = UIController.getInstance(app.activity()).getCEWE().getModule(CWMResources.class).getFactory();
        // The manager may be created after the start screen shows, so it is polled for rather than
        // read once.
        assertTrue("no design-content manager", app.runUntil(() -> resources.getDlcManager() != null, 60));
        DLCManager dlc = resources.getDlcManager();
        // the style of the app's photobook_styles and its dependencies (second pass), the fonts of the app's fonts
        assertTrue("style 910001 not fetched", app.runUntil(() -> present(dlc, "910001"), 120));
        assertTrue("the style's layout collection not fetched", app.runUntil(() -> dlc.isLayoutCollectionPresentLocally("910101"), 60));
        assertTrue("the style's background not fetched", app.runUntil(() -> dlc.isBackgroundPresentLocally("910201"), 60));
        assertTrue("the style's clipart not fetched", app.runUntil(() -> dlc.isClipartPresentLocally("910301"), 60));
        for (String font : new String[]{"DejaVu Serif", "DejaVu Sans Mono", "DejaVu Sans Condensed"}) {
            assertTrue("font " + font + " not fetched", app.runUntil(() -> dlc.isFontPresentLocally(font), 60));
        }
        // getAvailable must list the bundled style as well as the fetched one, so fetching added
        // to the list rather than replacing it.
        assertTrue("the fetched style is not listed with the bundled one", dlc.getAvailable(DLCManager.DLCType.DESIGN_STYLE).containsAll(Arrays.asList("900001", "910001")));
        boolean complete = false;
        // The loop ORs over every locally present style, so the result is true if any entry with
        // this id has all its dependencies downloaded.
        for (DLCManager.DesignStyleMeta meta : dlc.getAllLocallyPresentDesignStyles()) {
            complete |= meta.getDesignElementId().equals("910001") && meta.isCompletelyDownloadedWithDependencies(dlc);
        }
        assertTrue("style 910001 is not there with all it needs", complete);
        // the resource clean-up at the start keeps what the resource database ships
        assertTrue("bundled fonts removed", dlc.getAvailable(DLCManager.DLCType.FONT).containsAll(Arrays.asList("DejaVu Sans", "Arial", "Arezzo")));
        // Both lists are checked with containsAll, so further entries beside these ids do not
        // matter.
        assertTrue("bundled backgrounds removed", dlc.getAvailable(DLCManager.DLCType.BACKGROUND).containsAll(Arrays.asList("1", "5", "101", "102")));
        app.screen("target/dlc-prefetch-main.png");
    }

    private static boolean present(DLCManager dlc, String style) {
        try {
            return dlc.isDesignStylePresentLocally(style);
        } catch (InterruptedException e) {
            // An interruption becomes an unchecked exception, which fails the test with the
            // interrupt as its cause.
            throw new IllegalStateException(e);
        }
    }
}
