package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPrintCreative;
import de.brilaro.cewe.resources.ArticleCategory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A7, the photos page's creative prints: the creative print opens its editor with the catalogue's
 * print height and the order server's price (the panorama: PanoramaJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreativePrintsJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void creativePrintFromThePhotosPage() throws Exception {
        StartScreenTiles.photosFormat(app, ArticleCategory.PrintCreative);
        assertTrue("no creative print editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorPrintCreative.class), 60));
        app.runUntil(() -> false, 3);
        app.screen("target/creative-1-editor.png");
        assertNotNull("no print height with the order server's price", app.text(app.activity().getString(R.string.creative_photos_format_10) + " (0.49"));
    }
}
