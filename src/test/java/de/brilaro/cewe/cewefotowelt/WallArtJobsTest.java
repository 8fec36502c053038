package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.SelectionStateWallArt;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Wall art: from the start screen's wall art page through material, paper, aspect and size to
 * the poster's editor; its configuration opened and confirmed as it is; a camera-roll photo dragged
 * onto the poster, then through the project check into the cart at the order server's price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallArtJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void posterFromTheWallArtPageToTheCart() throws Exception {
        StartScreenTiles tiles = StartScreenTiles.wallArtMaterial(app, ArticleCategory.Poster);
        tiles.tap(s -> s instanceof SelectionStateWallArt && ((SelectionStateWallArt) s).getPaper() != null
                && ((SelectionStateWallArt) s).getPaper().getArticlePaper() == ArticlePaper.PPremiumGlossy);

        // the aspect: one tap chooses it, a second tap on the same aspect moves on
        String aspect = app.activity().getString(R.string.pl_product_photoscreens_rect);
        assertTrue("no aspect page", app.runUntil(() -> app.text(aspect) != null, 20));
        app.runUntil(() -> false, 1);
        app.screen("target/wallart-1-aspect.png");
        assertNotNull("no price from the order server's data", app.text("from 9.99"));
        tiles.tapFirstRow();
        tiles.tapFirstRow();

        // the size: chosen, then the action bar's next button opens the editor
        assertTrue("no size page", app.runUntil(() -> app.text("9.99") != null && app.text(aspect) == null, 20));
        String size = tiles.tapFirstRow();
        app.screen("target/wallart-2-size.png");
        assertTrue("not the 30x45 poster: " + size, size.contains("30x45"));
        assertTrue("no poster editor; showing " + app.uis(), tiles.next(() -> app.shows(UIS_EditorPoster.class)));
        app.runUntil(() -> false, 3);
        app.screen("target/wallart-3-editor.png");

        // the configuration shows the poster's size; confirmed as it is, the poster stays the 30x45 one
        shadowOf(app.activity()).clickMenuItem(de.brilaro.cewe.applib.core.R.id.action_config);
        String size30x45 = app.activity().getString(R.string.pl_product_premium_poster_30x45_dimensions);
        assertTrue("no configuration with the size", app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView && size30x45.contentEquals(((TextView) v).getText())) != null, 20));
        app.screen("target/wallart-3-config.png");
        int article = ((UIS_EditorPoster) app.uis()).getProject().getModel().get().getArticleIdAsInt();
        AppHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v.getId() == de.brilaro.android.core.R.id.fullscreen_dialog_ok_button).performClick();
        assertTrue("the configuration stays open", app.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 20));
        assertTrue("the poster changed", article == ((UIS_EditorPoster) app.uis()).getProject().getModel().get().getArticleIdAsInt());

        PhotoscreenJobsTest.placeAPhoto(app, "target/wallart-4-photos.png");
        app.screen("target/wallart-5-placed.png");
        PhotoscreenJobsTest.toTheCart(app, "9.99", "target/wallart-6-check.png");
        app.screen("target/wallart-7-cart.png");
    }
}
