/*
 * Wraps an AppHarness to drive the start screen's product pages. The static factories seed two
 * camera-roll photos, start the app, reach the start screen and tap a product tile, sometimes
 * followed by a material or format tile. The instance methods then tap list rows and the action
 * bar's next button. Tiles are found by testing each AbsViewSelStateTile's selection state against
 * a predicate, and every step polls with app.runUntil, because the pages are built and laid out
 * while the looper runs.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.SelectionStatePhotos;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.SelectionStateWallArt;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.function.Predicate;

/** The start screen's product pages for the job tests: their tiles, list rows and the action bar's next button. */
final class StartScreenTiles {
    private final AppHarness app;

    StartScreenTiles(AppHarness app) {
        this.app = app;
    }

    /** From the app's start with two camera-roll photos: the start screen's page of the product. */
    static StartScreenTiles productPage(AppHarness app, Product product) throws Exception {
        // The photos are seeded before app.start so that they are there when the app starts.
        DevicePhotos.cameraRoll(2);
        app.start(true);
        app.launchToTheStartScreen();
        StartScreenTiles tiles = new StartScreenTiles(app);
        tiles.tap(s -> s.getProduct() == product);
        return tiles;
    }

    /** From the app's start: the wall art page's material of the category. */
    static StartScreenTiles wallArtMaterial(AppHarness app, ArticleCategory category) throws Exception {
        StartScreenTiles tiles = productPage(app, Product.WALL_ART);
        // Only some tiles on the page carry a material, so the null check comes before reading its
        // category.
        tiles.tap(s -> s instanceof SelectionStateWallArt && ((SelectionStateWallArt) s).getMaterial() != null
                && ((SelectionStateWallArt) s).getMaterial().getArticleCategory() == category);
        return tiles;
    }

    /** From the app's start: the photos page's format of the category. */
    static StartScreenTiles photosFormat(AppHarness app, ArticleCategory category) throws Exception {
        StartScreenTiles tiles = productPage(app, Product.PHOTO);
        tiles.tap(s -> s instanceof SelectionStatePhotos && ((SelectionStatePhotos) s).getFormat() != null
                && ((SelectionStatePhotos) s).getFormat().getArticleCategory() == category);
        return tiles;
    }

    /**
     * The wall art material's aspect page (its first aspect, priced "from" the price), then the size
     * page's first size, each screen written to pngPrefix-1-aspect / -2-size; returns the size.
     */
    String firstAspectAndSize(String price, String pngPrefix) throws Exception {
        String aspect = app.activity().getString(R.string.pl_product_photoscreens_rect);
        assertTrue("no aspect page", app.runUntil(() -> app.text(aspect) != null, 20));
        // The aspect page must show the price as "from" plus the given price before any row is
        // tapped.
        assertTrue("no price from the order server's data", app.text("from " + price) != null);
        tapFirstRow();
        app.screen(pngPrefix + "-1-aspect.png");
        // The size page is recognised by the aspect label being gone while the plain price shows.
        assertTrue("no size page", next(() -> app.text(aspect) == null && app.text(price) != null));
        String size = tapFirstRow();
        app.screen(pngPrefix + "-2-size.png");
        return size;
    }

    /** Taps the start-screen tile whose selection state matches, scrolled so that it shows. */
    void tap(Predicate<ISelectionState> p) throws Exception {
        // A tile whose content has zero height is not laid out yet and cannot be tapped, so the
        // poll waits for a positive height.
        assertTrue("no such tile", app.runUntil(() -> tile(p) != null && tile(p).getContent().getHeight() > 0, 30));
        // A supplier that is always false makes runUntil simply run the looper for the given time.
        app.runUntil(() -> false, 2); // the page settles
        View content = tile(p).getContent();
        // The loop walks up from the tile until it reaches a view whose parent is a ScrollView,
        // then scrolls by the vertical gap in window coordinates; for example, a tile at y 1400
        // under a scroll view at y 200 gives scrollBy(0, 1200), which brings the tile to the
        // scroll view's top.
        for (View v = content; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof ScrollView) {
                int[] tileXY = new int[2];
                int[] svXY = new int[2];
                content.getLocationInWindow(tileXY);
                ((View) v.getParent()).getLocationInWindow(svXY);
                ((ScrollView) v.getParent()).scrollBy(0, tileXY[1] - svXY[1]);
                break;
            }
        }
        app.runUntil(() -> false, 1);
        // content was fetched before scrolling, so the tap hits the same tile view that was
        // scrolled into sight.
        app.tap(content);
    }

    AbsViewSelStateTile<?> tile(Predicate<ISelectionState> p) {
        return app.find(v -> v instanceof AbsViewSelStateTile && p.test(((AbsViewSelStateTile<?>) v).getState()));
    }

    /** Taps the first row of the shown choice list (aspect, size) and returns its text. */
    String tapFirstRow() throws Exception {
        // list() only accepts a ListView with at least one child and more than 2 pixels of height,
        // so an empty or collapsed list is not taken for the choice list.
        assertTrue("no list", app.runUntil(() -> list() != null, 20));
        app.runUntil(() -> false, 1);
        View row = list().getChildAt(0);
        // The row's text is the text of the first TextView found inside it.
        String text = ((TextView) AppHarness.find(row, v -> v instanceof TextView)).getText().toString();
        app.tap(row);
        return text;
    }

    private ListView list() {
        return app.find(v -> v instanceof ListView && ((ListView) v).getChildCount() > 0 && v.getHeight() > 2);
    }

    /** Taps the action bar's next button until the screen is done (a tap right after the menu changed may find it being laid out). */
    boolean next(java.util.function.BooleanSupplier done) throws Exception {
        int id = R.id.action_next;
        // There are up to three taps, each followed by a wait for the done condition; false means
        // none of them got there.
        for (int i = 0; i < 3; i++) {
            assertTrue("no next button", app.runUntil(() -> app.find(v -> v.getId() == id) != null, 10));
            app.tap(app.find(v -> v.getId() == id));
            if (app.runUntil(done, 10)) {
                return true;
            }
        }
        return false;
    }
}
