/*
 * Continues the photobook path of PhotobookJobsTest into the shopping cart. After the editor is
 * reached, the action bar's cart item opens the project check dialog, and its next button is
 * tapped through PrintsAndCartJobsTest.tapInDialog. The cart must then list the book by its title
 * and show the article's price of 29.95 euros.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The photobook made from the camera roll's photos (the path of PhotobookJobsTest) goes from its
 * editor's cart button through the project check into the shopping cart with the order server's price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotobookCartJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void thePhotobookIsPutIntoTheCartWithTheOrderServersPrice() throws Exception {
        PhotobookJobsTest.toTheEditor(app);
        // the action bar's cart: the project check lists the book's empty areas, its next button goes on
        shadowOf(app.activity()).clickMenuItem(de.brilaro.cewe.applib.core.R.id.action_cart);
        // Yields the project check's next button only while the latest dialog is showing; null
        // keeps the wait polling.
        java.util.function.Supplier<View> next = () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing() ? null : AppHarness.find(d.getWindow().getDecorView(),
                    v -> v.getId() == de.brilaro.cewe.applib.core.R.id.next_button);
        };
        assertTrue("no project check", app.runUntil(() -> next.get() != null, 60));
        app.runUntil(() -> false, 2);
        app.screen("target/pb-cart-check.png");
        PrintsAndCartJobsTest.tapInDialog(app, next.get());
        // The wait's result is kept and asserted after the screenshot, so a failed run still
        // leaves a picture of the screen.
        boolean cart = app.runUntil(() -> app.shows(UIS_Shoppingcart.class), 60);
        app.runUntil(() -> false, 5);
        app.screen("target/pb-cart.png");
        assertTrue("no cart; showing " + app.uis(), cart);
        assertNotNull("no photobook in the cart", app.text("Summer 2026"));
        // the order server's price of article 6001 (stubs/xtci-server/data/prices.txt): 29.95 EUR
        assertNotNull("no price of 29.95", app.find(v -> v instanceof TextView
                && ((TextView) v).getText().toString().matches("29[.,]95\\W*\u20ac.*")));
    }
}
