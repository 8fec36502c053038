package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.SelectionStatePhotos;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.ViewTile_PhotoFormat;
import de.brilaro.cewe.resources.ArticleCategory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A7, the photos page's panorama poster and creative prints: the panorama from its paper to its
 * size; back on the photos page, the creative print opens its editor with the catalogue's print
 * height and the order server's price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreativePrintsJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void panoramaAndCreativePrintFromThePhotosPage() throws Exception {
        DevicePhotos.cameraRoll(2);
        app.start(true);
        app.launchToTheStartScreen();
        StartScreenTiles tiles = new StartScreenTiles(app);
        tiles.tap(s -> s.getProduct() == Product.PHOTO);
        tiles.tap(s -> s instanceof SelectionStatePhotos && ((SelectionStatePhotos) s).getFormat() != null
                && ((SelectionStatePhotos) s).getFormat().getArticleCategory() == ArticleCategory.PosterPanorama);
        // its one paper, then the size page
        assertTrue("no paper page", app.runUntil(() -> tiles.tile(s -> s instanceof SelectionStatePhotos && ((SelectionStatePhotos) s).getPaper() != null) != null, 20));
        tiles.tap(s -> s instanceof SelectionStatePhotos && ((SelectionStatePhotos) s).getPaper() != null);
        String size = tiles.tapFirstRow();
        app.screen("target/creative-1-panorama-size.png");
        assertTrue("not the 20x60 panorama: " + size, size.contains("20x60"));
        // (its next button opens the poster editor, as the wall art test's poster does)

        for (int i = 0; i < 4 && app.find(ViewTile_PhotoFormat.class::isInstance) == null; i++) {
            app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // the back key
            app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            app.runUntil(() -> app.find(ViewTile_PhotoFormat.class::isInstance) != null, 5);
        }
        tiles.tap(s -> s instanceof SelectionStatePhotos && ((SelectionStatePhotos) s).getFormat() != null
                && ((SelectionStatePhotos) s).getFormat().getArticleCategory() == ArticleCategory.PrintCreative);
        assertTrue("no creative print editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorPrintCreative.class), 60));
        app.runUntil(() -> false, 3);
        app.screen("target/creative-2-editor.png");
        assertNotNull("no print height with the order server's price", app.text(app.activity().getString(R.string.creative_photos_format_10) + " (0.49"));
    }
}
