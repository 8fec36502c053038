/*
 * Runs the photoscreen order from the start screen to the cart under Robolectric with native
 * graphics. The test method uses StartScreenTiles to reach the editor, then calls placeAPhoto and
 * toTheCart, which PostcardJobsTest reuses as well. placeAPhoto needs an editor with a photo bar
 * on screen. toTheCart needs a placed photo, because the project check it waits for comes only
 * after the cart tap. checkTexts is shared static state that each toTheCart call clears and
 * refills, so a caller reads it only right after its own call.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.filepicker.ViewSource;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotoscreen;
import de.brilaro.cewe.resources.ArticleCategory;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Photoscreen: from the start screen's wall art page through the canvas material, its aspect
 * and size to the photoscreen editor; a camera-roll photo dragged from the editor's photo bar onto
 * the canvas, then the cart button: the project check warns of the small photo, the user goes on,
 * and the cart shows the photoscreen with the order server's price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoscreenJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void photoscreenFromTheWallArtPageToTheCart() throws Exception {
        StartScreenTiles tiles = StartScreenTiles.wallArtMaterial(app, ArticleCategory.Photoscreen);
        // The expected price and a screenshot prefix go in, and the label that comes back must
        // name 30x40. A change in the first offered size therefore fails here rather than at the
        // cart price.
        String size = tiles.firstAspectAndSize("29.99", "target/photoscreen");
        assertTrue("not the 30x40 photoscreen: " + size, size.contains("30x40"));
        assertTrue("no photoscreen editor; showing " + app.uis(), tiles.next(() -> app.shows(UIS_EditorPhotoscreen.class)));
        // The condition never holds, so this only waits out runUntil's limit and lets the editor
        // settle before its screenshot.
        app.runUntil(() -> false, 3);
        app.screen("target/photoscreen-3-editor.png");

        placeAPhoto(app, "target/photoscreen-4-photos.png");
        app.screen("target/photoscreen-5-placed.png");
        toTheCart(app, "29.99", "target/photoscreen-6-check.png");
        app.screen("target/photoscreen-7-cart.png");
    }

    /**
     * Drags a camera-roll photo from the editor's photo bar onto the canvas as a finger does: press,
     * hold, first move below the bar (a drag starts 80 dp below the touch), drop in the canvas.
     */
    static void placeAPhoto(AppHarness app, String photosPng) throws Exception {
        String cameraRoll = app.activity().getString(R.string.filepicker_adaptersources_cameraroll);
        // When a loaded photo is already found, the camera roll is open, and opening it again is
        // skipped.
        if (photo(app) == null) { // the bar may still show the camera roll's photos after a photo placed before
            if (app.text(cameraRoll) == null) { // the calendar editor opens with its photo bar open
                app.tap(app.text(app.activity().getString(R.string.fp_fotos)));
            }
            assertTrue("no camera roll in the photo bar", app.runUntil(() -> app.text(cameraRoll) != null, 20));
            app.runUntil(() -> false, 3); // the bar slides in
            app.tap(app.text(cameraRoll));
        }
        // the bar's photos load when they are drawn (the window draws no frames here: screen() draws it)
        boolean photos = false;
        // Up to three rounds of wait, draw and look: screen() draws the window so the bar's photos
        // can load, then up to 10 is given for one to appear. The loop stops at the first round
        // that finds one.
        for (int i = 0; i < 3 && !photos; i++) {
            app.runUntil(() -> false, 2);
            app.screen(photosPng);
            photos = app.runUntil(() -> photo(app) != null, 10);
        }
        assertTrue("no photo in the photo bar", photos);

        View photo = photo(app);
        int[] xy = new int[2];
        photo.getLocationInWindow(xy);
        // The drag starts at the photo's centre and ends at the middle of the root's width, 60%
        // down its height.
        float x0 = xy[0] + photo.getWidth() / 2f;
        float y0 = xy[1] + photo.getHeight() / 2f;
        float x1 = app.root().getWidth() / 2f;
        float y1 = app.root().getHeight() * 0.6f;
        long t = SystemClock.uptimeMillis();
        app.root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // 200 ms of main-looper time pass between press and first move, so the press counts as a
        // hold before the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int i = 0; i < 20; i++) {
            // Twenty moves, 30 ms apart: x covers 1/20 of the way per step and reaches x1 at the
            // last step. y starts 100 px below the press at step 0 and reaches y1 at step 19. For
            // example, with y0 = 300 and y1 = 1200 the first move is at 400 and the last at 1200.
            float x = x0 + (x1 - x0) * (i + 1) / 20;
            float y = y0 + 100 + (y1 - y0 - 100) * i / 19;
            app.root().dispatchTouchEvent(MotionEvent.obtain(t, t + 200 + i * 30, MotionEvent.ACTION_MOVE, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        // The release comes at t + 1000, after the last move at t + 770, on the drop point.
        app.root().dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x1, y1, 0));
        app.runUntil(() -> false, 5);
    }

    /**
     * The editor's cart button: the project check warns of the small photo only, the user goes on,
     * and the cart shows the product at the given price.
     */
    static void toTheCart(AppHarness app, String price, String checkPng) throws Exception {
        // Delegates with the low-resolution warning as the issue to wait for.
        toTheCart(app, R.string.project_issue_image_low_resolution, price, checkPng);
    }

    /** The texts of the last toTheCart's project check. */
    static final java.util.List<String> checkTexts = new java.util.ArrayList<>();

    /** The editor's cart button: the project check warns of this issue, the user goes on, and the cart shows the product at the price. */
    static void toTheCart(AppHarness app, int issue, String price, String checkPng) throws Exception {
        app.tap(app.find(v -> v.getId() == R.id.action_cart));
        String warning = app.activity().getString(issue);
        assertTrue("no project check with the photo placed", app.runUntil(() -> DeveloperModeJobsTest.inDialog(warning) != null, 60));
        checkTexts.clear(); // the dialog's texts, as its list's items go when it closes
        // The predicate always returns false because ArrayList.add returns true. So find never
        // stops early, and every TextView under the dialog's decor view adds its text in visiting
        // order.
        AppHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView && !checkTexts.add(((TextView) v).getText().toString()));
        app.screen(checkPng);
        View next = AppHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v.getId() == de.brilaro.cewe.applib.core.R.id.next_button);
        // A check that shows the warning but offers no enabled next button fails here.
        assertTrue("the check does not let the user go on", next != null && next.isEnabled());
        PrintsAndCartJobsTest.tapInDialog(app, next);
        assertTrue("no cart; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Shoppingcart.class), 60));
        // The price only has to appear as a substring of some TextView's text, so it may sit
        // inside a longer label.
        assertTrue("no price in the cart", app.runUntil(() -> app.find(v -> v instanceof TextView
                && ((TextView) v).getText().toString().contains(price)) != null, 30));
        app.runUntil(() -> false, 3);
    }

    /** A camera-roll photo of the editor's photo bar, once loaded (only a loaded photo can be dragged). */
    private static View photo(AppHarness app) {
        // A width above 0 keeps only laid-out views. The ViewSource tests drop source entries and
        // views directly inside them, leaving the bar's photo views.
        return app.find(v -> v instanceof DnDAbleView && ((DnDAbleView) v).isDragable() && v.getWidth() > 0
                && !(v instanceof ViewSource) && !(v.getParent() instanceof ViewSource));
    }
}
