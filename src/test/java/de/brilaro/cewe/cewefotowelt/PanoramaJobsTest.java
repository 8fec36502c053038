/*
 * Drives the panorama poster end to end on the start screen's photo-format tiles for the panorama
 * category. The test picks the paper, then the first size row, and the action bar's next button
 * must open the poster editor. PhotoscreenJobsTest's shared steps then place a camera-roll photo
 * and take the project through the check into the cart at 12.99. A screenshot is written under
 * target after each stage.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.SelectionStatePhotos;
import de.brilaro.cewe.resources.ArticleCategory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The photos page's panorama poster: its paper, its size, then the action bar's next button
 * opens the poster editor with the panorama; a camera-roll photo dragged onto it, then through the
 * project check into the cart at the order server's price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanoramaJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void panoramaFromThePhotosPageToTheCart() throws Exception {
        StartScreenTiles tiles = StartScreenTiles.photosFormat(app, ArticleCategory.PosterPanorama);
        // its one paper, then the size page
        assertTrue("no paper page", app.runUntil(() -> tiles.tile(s -> s instanceof SelectionStatePhotos && ((SelectionStatePhotos) s).getPaper() != null) != null, 20));
        tiles.tap(s -> s instanceof SelectionStatePhotos && ((SelectionStatePhotos) s).getPaper() != null);
        // tapFirstRow returns the label of the row it tapped, which is kept for the size check
        // below.
        String size = tiles.tapFirstRow();
        app.screen("target/panorama-1-size.png");
        // The size label is matched by containment, so any extra wording around the size still
        // passes.
        assertTrue("not the 20x60 panorama: " + size, size.contains("20x60"));
        assertTrue("no poster editor; showing " + app.uis(), tiles.next(() -> app.shows(UIS_EditorPoster.class)));
        // A condition that never holds makes runUntil wait its full three seconds, so the editor
        // settles before the screenshot.
        app.runUntil(() -> false, 3);
        app.screen("target/panorama-2-editor.png");

        PhotoscreenJobsTest.placeAPhoto(app, "target/panorama-3-photos.png");
        app.screen("target/panorama-4-placed.png");
        PhotoscreenJobsTest.toTheCart(app, "12.99", "target/panorama-5-check.png");
        app.screen("target/panorama-6-cart.png");
    }
}
