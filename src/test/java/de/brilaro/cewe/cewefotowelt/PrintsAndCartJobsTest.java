/*
 * Starts the app under Robolectric and walks the prints flow with taps on found views, waits in
 * runUntil and screenshots under target. toTheCart builds a cart of four 10x15 copies from three
 * camera-roll photos and is also called from the export test.
 * photoPrintsGoFromTheCameraRollToTheCart then checks the cart's price and raises the entry's
 * quantity in its details dialog. Taps inside dialogs go through tapInDialog, which sends a touch
 * down and a touch up to the dialog's decor view at the centre of the target. A further test
 * builds a ViewTotal by hand on an empty ModelCart.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.UIS_EditPrint;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.view.ViewPrintPhotoRow;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ViewTotal;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.ViewTile_PhotoFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Photo prints for home delivery: from the start screen's photos tile through the photo
 * selection of the device's camera roll, the settings for all prints, the print list and the
 * editing of one print to the shopping cart with the order server's prices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintsAndCartJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** The cart's total for a cart whose total is not yet calculated: no price, and no crash. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.PrintsAndCartJobsTest.total")
    public void theTotalOfACartNotYetCalculatedShowsNoPrice() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        // The controller of the started activity; both the ViewTotal and the resources factory
        // come from it.
        de.brilaro.cewe.applib.core.ui.UIController controller = de.brilaro.cewe.applib.core.ui.UIController.getInstance(app.activity());
        ViewTotal total = new ViewTotal(controller, 12, 16);
        // A new ModelCart has no calculated total, which is the case this test is about.
        total.setModel(controller.getCEWE().getModule(CWMResources.class).getFactory(), new ModelCart());
        // The text view with id 555 inside the total must show the empty string and no price.
        assertEquals("", ((android.widget.TextView) total.findViewById(555)).getText().toString());
    }

    @Test
    public void photoPrintsGoFromTheCameraRollToTheCart() throws Exception {
        // Leaves the app in the shopping cart with one entry of 4 copies.
        toTheCart(app);
        // the order server's price: 4 copies at 0.12 EUR
        assertNotNull("no total of 0.48", app.find(v -> v instanceof android.widget.TextView
                && ((android.widget.TextView) v).getText().toString().matches("0[.,]48\\W*\u20ac.*")));
        // the entry's details: a tap on + raises its quantity
        app.tap(app.find(de.brilaro.cewe.applib.core.ui.task.shoppingcart.ViewProjectInCart.class::isInstance));
        // Looks up a view by id in the latest dialog's window. It gives null while no dialog is
        // shown, so it can be polled inside runUntil.
        java.util.function.Function<Integer, View> inDetails = id -> ShadowDialog.getLatestDialog() == null ? null
                : AppHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v.getId() == id);
        // Waits up to 30 for the plus button to exist and be enabled before it is tapped.
        assertTrue("no quantity in the details", app.runUntil(() -> inDetails.apply(de.brilaro.cewe.applib.core.R.id.plus_button) != null
                && inDetails.apply(de.brilaro.cewe.applib.core.R.id.plus_button).isEnabled(), 30));
        android.widget.TextView amount = (android.widget.TextView) inDetails.apply(de.brilaro.cewe.applib.core.R.id.option_text);
        assertTrue("not once in the cart: " + amount.getText(), "1\u00d7".contentEquals(amount.getText()));
        // The plus button gets a real touch down and up through tapInDialog, not a performClick.
        tapInDialog(app, inDetails.apply(de.brilaro.cewe.applib.core.R.id.plus_button));
        // amount is the same TextView and is read again on each poll, so its text changing to 2×
        // shows the raise.
        assertTrue("quantity not raised: " + amount.getText(), app.runUntil(() -> "2\u00d7".contentEquals(amount.getText()), 10));
        // twice the 4 copies at the order server's 0.12 EUR
        assertTrue("no price of 0.96", app.runUntil(() -> AppHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof android.widget.TextView
                && ((android.widget.TextView) v).getText().toString().matches("0[.,]96\\W*\u20ac.*")) != null, 30));
        app.screen("target/prints-11-details.png");
    }

    /**
     * From the app's start with three photos in the camera roll: the photos tile, the camera roll's
     * three photos as 10x15 prints, two copies of the first, to the shopping cart (4 copies).
     */
    static void toTheCart(AppHarness app) throws Exception {
        // Three photos; with two copies of the first one, the cart holds 2 + 1 + 1 = 4 copies.
        DevicePhotos.cameraRoll(3);
        app.start(true);
        app.launchToTheStartScreen();
        String photos = app.activity().getString(R.string.startscreen_tile_fotos);
        // The photos tile is the AbsViewSelStateTile that holds a TextView whose text equals the
        // tile's label, ignoring case.
        View tile = app.find(v -> v instanceof AbsViewSelStateTile && AppHarness.find(v, t -> t instanceof android.widget.TextView
                && photos.equalsIgnoreCase(((android.widget.TextView) t).getText().toString())) != null);
        // The screenshot is taken before the assert, so it is saved even when no tile is found.
        app.screen("target/prints-1-start.png");
        assertNotNull("no photos tile", tile);
        View content = ((AbsViewSelStateTile<?>) tile).getContent();
        // scrolled into view as a user does
        content.requestRectangleOnScreen(new android.graphics.Rect(0, 0, content.getWidth(), content.getHeight()), true);
        app.runUntil(() -> false, 1);
        app.tap(content);
        assertTrue("no photo formats", app.runUntil(() -> app.find(ViewTile_PhotoFormat.class::isInstance) != null, 30));
        app.runUntil(() -> false, 2);
        app.screen("target/prints-2-formats.png");
        // The first format tile found is tapped through its content view.
        app.tap(((AbsViewSelStateTile<?>) app.find(ViewTile_PhotoFormat.class::isInstance)).getContent());
        assertTrue("no photo selection; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Photoselection.class), 60));
        app.runUntil(() -> false, 5);
        app.screen("target/prints-3-selection.png");
        String cameraRoll = app.activity().getString(de.brilaro.android.sourcemanager.R.string.filepicker_adaptersources_cameraroll);
        // The tap goes to the row that holds the camera roll's label, not to the label itself.
        app.tap((View) app.text(cameraRoll).getParent());
        assertTrue("no photos in the camera roll", app.runUntil(() -> app.find(ViewImage2.class::isInstance) != null, 30));
        app.runUntil(() -> false, 3);
        app.screen("target/prints-4-cameraroll.png");
        for (int i = 0; i < 3; i++) {
            // Each pass taps the first ViewImage2 that is not yet selected. Three passes therefore
            // pick three different photos, as long as a tap marks the photo as selected.
            app.tap(app.find(v -> v instanceof ViewImage2 && !v.isSelected()));
            app.runUntil(() -> false, 1);
        }
        // The expected counter text is built from the app's string with 3.
        String selected = app.activity().getString(de.brilaro.cewe.applib.print.R.string.photos_selected, 3);
        assertTrue("photos not selected", app.runUntil(() -> app.text(selected) != null, 20));
        app.screen("target/prints-5-selected.png");
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.core.R.id.next_button));
        assertTrue("no settings for all prints; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_SettingsForAllPrints.class), 60));
        app.runUntil(() -> false, 5);
        app.screen("target/prints-6-settings.png");
        // The settings for all prints are left as they are and confirmed with the bottom bar's
        // positive button.
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.print.R.id.view_bottom_bar_positive_btn));
        assertTrue("no print list; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_XTCIPrintList.class), 60));
        app.runUntil(() -> false, 5);
        app.screen("target/prints-7-list.png");
        // the first print edited: two copies of it
        app.tap(app.find(ViewPrintPhotoRow.class::isInstance));
        assertTrue("no print editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditPrint.class), 60));
        app.runUntil(() -> false, 3);
        // Opens the quantity setting; its plus button then raises the copies from 1 to 2.
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.print.R.id.settings_quantity));
        app.runUntil(() -> false, 2);
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.print.R.id.plus_button));
        assertTrue("quantity not changed", app.runUntil(() -> app.text("2\u00d7") != null, 10));
        app.screen("target/prints-8-edit.png");
        // Back is sent as a key down and a key up, the pair a hardware key sends.
        app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Both the print list and a 2× label must show, which proves the edited quantity carried
        // back to the list.
        assertTrue("not back in the print list; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_XTCIPrintList.class) && app.text("2\u00d7") != null, 60));
        app.runUntil(() -> false, 3);
        app.screen("target/prints-9-list-edited.png");
        // 4 copies at the order server's 0.12 EUR
        assertNotNull("no price of 4 copies", app.text(app.activity().getResources().getQuantityString(de.brilaro.cewe.applib.print.R.plurals.copies_x_capital_letter, 4, 4)));
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.core.R.id.next_button_icon));
        // the camera roll's photos are small for 10x15: the project check says so, the user goes on
        ignoreLowResolution(app);
        // Waits up to 60 for the cart once the check's message has been ignored.
        assertTrue("no cart; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Shoppingcart.class), 60));
        app.runUntil(() -> false, 5);
        app.screen("target/prints-10-cart.png");
    }

    /** Waits for the project check's low-resolution message and goes on with "ignore", as the user does. */
    static void ignoreLowResolution(AppHarness app) throws Exception {
        // Both texts come from the app's resources, so the match does not depend on the locale.
        String lowDpi = app.activity().getString(de.brilaro.cewe.applib.print.R.string.pb_text_image_low_dpi);
        String ignore = app.activity().getString(de.brilaro.cewe.applib.print.R.string.dlg_ignore_message);
        // Polls the shown dialog until the low-resolution text turns up, for up to 60.
        assertTrue("no low-resolution message", app.runUntil(() -> DeveloperModeJobsTest.inDialog(lowDpi) != null, 60));
        // The file name carries the class of the screen shown when the message came up.
        app.screen("target/prints-check-" + app.uis().getClass().getSimpleName() + ".png");
        tapInDialog(app, DeveloperModeJobsTest.inDialog(ignore));
    }

    /** A finger tap on a view of the shown dialog. */
    static void tapInDialog(AppHarness app, View v) throws InterruptedException {
        // The latest dialog's decor view is the root that the touch events are dispatched to.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Scrolls the target fully into view, then idles the main looper 200 ms so the scroll and
        // layout have run before the position is read.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        int[] xy = new int[2];
        // getLocationInWindow gives the position in the dialog's window, the same coordinate space
        // as the decor root, so the events land on the view's centre.
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f;
        float y = xy[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t. The up's event time is 60 ms later, matching the 60
        // ms the looper idles in between, so the gesture reads as a short tap.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the app handle what the tap triggers before the caller goes on.
        app.runUntil(() -> false, 1);
    }
}
