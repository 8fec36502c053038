/*
 * Opens an advent calendar with no photo in it from the start screen, then presses the editor's
 * cart action. It checks that a project-issues dialog names the empty product, that going on
 * anyway only shows a hint toast, and that the shopping cart never opens. inDialog searches the
 * dialogs Robolectric has recorded. choose and tapTile pick start-screen tiles through
 * StartScreenTiles, and each step waits with runUntil before touching views.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorAdventCalendar;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.SelectionStateCalendar;

import java.util.List;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The way to the order from the app's start: the editor's cart button checks the project
 * first; an empty one (the advent calendar just opened, no photo in it) is not put into the cart,
 * the check says why.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
public class OrderJobsTest {
    /**
     * JUnit makes a fresh harness for each test. The helpers below use it for the activity, the
     * waiting and the screenshots.
     */
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void anEmptyProjectIsNotPutIntoTheCart() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        // The product tile is chosen by its selection state, not its text, so the match does not
        // depend on the tile's label.
        tapTile(s -> s.getProduct() == Product.CALENDAR);
        // The tiles are tapped in the order given: first the product, then its plain variant.
        choose(R.string.pl_product_adventcalendar, R.string.st_tile_cal_advent_normal_title);
        assertTrue("no advent calendar editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorAdventCalendar.class), 60));
        // Extra run time lets the editor finish opening before the cart action is triggered.
        app.runUntil(() -> false, 3);
        // the action bar's cart: the project is checked and its issues shown
        shadowOf(app.activity()).clickMenuItem(R.id.action_cart);
        String empty = app.activity().getString(R.string.project_issues_description_product_empty);
        assertTrue("no project issues", app.runUntil(() -> inDialog(v -> v instanceof TextView && empty.contentEquals(((TextView) v).getText())) != null, 60));
        app.screen("target/order-empty-project.png");
        // The dialog's button is matched by its literal text; the issues dialog is the latest one
        // shown, so it is found first.
        inDialog(v -> v instanceof TextView && "Next button".contentEquals(((TextView) v).getText())).performClick();
        app.runUntil(() -> false, 1);
        // After a short run the latest toast must be the empty-product hint, which shows that the
        // app answered the request to go on.
        assertEquals(app.activity().getString(R.string.project_issues_hint_product_empty), ShadowToast.getTextOfLatestToast());
        app.runUntil(() -> false, 3);
        // Further run time gives a move to the cart the chance to happen before its absence is
        // asserted.
        assertFalse("an empty project went into the cart", app.shows(UIS_Shoppingcart.class));
    }

    /** The view in the shown dialogs, the latest first. */
    private static View inDialog(Predicate<View> p) {
        // The recorded list also keeps dialogs that were later dismissed. The isShowing check
        // skips those, and walking from the end returns the match in the dialog shown most
        // recently.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            // A dismissed dialog is never searched, even if its views would still match.
            View v = shown.get(i).isShowing() ? AppHarness.find(shown.get(i).getWindow().getDecorView(), p) : null;
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Taps the calendar page's tiles with these titles one after the other. */
    private void choose(int... titles) throws Exception {
        for (int title : titles) {
            String t = app.activity().getString(title);
            // Each tile's title must appear on the screen before the tap, since the calendar
            // page's tiles load after the previous tap.
            assertTrue("no tile " + t, app.runUntil(() -> app.text(t) != null, 20));
            // The tile's action bar title is computed with the start screen's view context. The
            // cast assumes the start screen is the current UI state while the tiles are chosen.
            tapTile(s -> s instanceof SelectionStateCalendar && t.equals(s.getActionBarTitle(((UIS_MainStart) app.uis()).getViewContext())));
        }
    }

    /** Taps the start-screen tile whose selection state matches, scrolled so that it shows. */
    private void tapTile(Predicate<ISelectionState> p) throws Exception {
        // A new StartScreenTiles is made for each tap, so it always works on the current screen.
        new StartScreenTiles(app).tap(p);
    }
}
