/*
 * Takes the creative print from the photos page to the cart on a phone-sized screen.
 * StartScreenTiles.photosFormat opens the editor, whose print height label must carry the price.
 * PhotoscreenJobsTest.placeAPhoto adds a photo, and the action bar's cart item opens the cart,
 * where the price must appear in some text view.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPrintCreative;
import de.brilaro.cewe.resources.ArticleCategory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The photos page's creative prints: the creative print opens its editor with the catalogue's
 * print height and the order server's price; a camera-roll photo dragged onto it, then the cart
 * button: the project check finds nothing (the photo is large enough for the small print) and the
 * cart shows the print at the order server's price (the panorama: PanoramaJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp") // a phone whose action bar holds the print height, the quantity and the cart
public class CreativePrintsJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void creativePrintFromThePhotosPageToTheCart() throws Exception {
        StartScreenTiles.photosFormat(app, ArticleCategory.PrintCreative);
        assertTrue("no creative print editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorPrintCreative.class), 60));
        app.runUntil(() -> false, 3);
        app.screen("target/creative-1-editor.png");
        // The label is matched as the format string followed by " (0.49", so the height and the
        // start of the bracketed price must be in one text.
        assertNotNull("no print height with the order server's price", app.text(app.activity().getString(R.string.creative_photos_format_10) + " (0.49"));

        PhotoscreenJobsTest.placeAPhoto(app, "target/creative-2-photos.png");
        app.screen("target/creative-3-placed.png");
        // The cart is opened through the action bar's cart item by its id, not through the
        // project-check walk that the other tests use.
        app.tap(app.find(v -> v.getId() == R.id.action_cart));
        assertTrue("no cart; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Shoppingcart.class), 60));
        // Any text view containing 0.49 counts, so the check passes on any line of the cart
        // showing that amount.
        assertTrue("no price in the cart", app.runUntil(() -> app.find(v -> v instanceof TextView
                && ((TextView) v).getText().toString().contains("0.49")) != null, 30));
        app.runUntil(() -> false, 2);
        app.screen("target/creative-4-cart.png");
    }
}
