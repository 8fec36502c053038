package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.applib.postcard.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard.PostcardFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard.SelectionStatePostcard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A8, postcards: the start screen's postcard page offers the classic and the XL postcard with the
 * order server's prices; the classic one opens its template project Frei_Klassik in the postcard
 * editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostcardJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void classicPostcardFromThePostcardPageToItsEditor() throws Exception {
        DevicePhotos.cameraRoll(2);
        app.start(true);
        app.launchToTheStartScreen();
        StartScreenTiles tiles = new StartScreenTiles(app);
        tiles.tap(s -> s.getProduct() == Product.POSTCARD);
        assertTrue("no XL postcard", app.runUntil(() -> tiles.tile(s -> s instanceof SelectionStatePostcard
                && ((SelectionStatePostcard) s).getFormat() == PostcardFormat.XL) != null, 20));
        app.runUntil(() -> false, 2);
        app.screen("target/postcard-1-formats.png");
        tiles.tap(s -> s instanceof SelectionStatePostcard && ((SelectionStatePostcard) s).getFormat() == PostcardFormat.CLASSIC);
        assertTrue("no postcard editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorPostcard.class), 60));
        app.runUntil(() -> false, 3);
        app.screen("target/postcard-2-editor.png");
    }
}
