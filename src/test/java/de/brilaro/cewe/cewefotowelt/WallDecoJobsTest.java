/*
 * Reaches the acrylic glass material through StartScreenTiles, whose firstAspectAndSize checks the
 * "from 39.99" price, picks the first aspect and size, and screenshots both pages. The test then
 * crosses the wall holder page to the wall deco editor and uses PhotoscreenJobsTest's helpers to
 * place a photo and reach the cart. Each step is recorded as a screenshot under target.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorWallDeco;
import de.brilaro.cewe.resources.ArticleCategory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Wall deco: from the start screen's wall art page through the acrylic glass material, its
 * aspect (chosen, then the action bar's next button), size and wall holder to the wall deco editor;
 * a camera-roll photo dragged onto it, then through the project check into the cart at the order
 * server's price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallDecoJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void wallDecoFromTheWallArtPageToTheCart() throws Exception {
        StartScreenTiles tiles = StartScreenTiles.wallArtMaterial(app, ArticleCategory.MaterialAcrylGlass);
        // The prefix names the first two screenshots, walldeco-1-aspect.png and
        // walldeco-2-size.png.
        String size = tiles.firstAspectAndSize("39.99", "target/walldeco");
        assertTrue("not the 30x45 wall deco: " + size, size.contains("30x45"));
        String none = app.activity().getString(R.string.wall_holder_none);
        // The wall holder page is recognised by the text of its no-holder option.
        assertTrue("no wall holder page", tiles.next(() -> app.text(none) != null));

        // the wall holder with screws, with the order server's price
        String screws = app.activity().getString(R.string.wall_holder_bored);
        assertTrue("no wall holder with screws", app.runUntil(() -> app.text(screws) != null, 10));
        // The holder's price may sit inside a longer label, so any TextView containing 4.99
        // counts.
        assertNotNull("no price of the wall holder", app.find(v -> v instanceof TextView && ((TextView) v).getText().toString().contains("4.99")));
        app.tap(app.text(screws));
        app.screen("target/walldeco-3-holder.png");
        // next retries the next button until the wall deco editor shows.
        assertTrue("no wall deco editor; showing " + app.uis(), tiles.next(() -> app.shows(UIS_EditorWallDeco.class)));
        app.runUntil(() -> false, 3);
        app.screen("target/walldeco-4-editor.png");

        PhotoscreenJobsTest.placeAPhoto(app, "target/walldeco-5-photos.png");
        app.screen("target/walldeco-6-placed.png");
        // The product's 39.99 is what the shared cart helper is given here, together with the
        // check screen's screenshot path.
        PhotoscreenJobsTest.toTheCart(app, "39.99", "target/walldeco-7-check.png");
        app.screen("target/walldeco-8-cart.png");
    }
}
