package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmChooseTransfer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Instant prints at a store sent by internet (A10): the print list prices them with the store's
 * price list, paid in the store and sent by internet they go to the checkout, which a returning
 * customer logs in to and which totals them as the order server does (the order run after the
 * buy is not reached yet: see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstantPrintsInternetJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void instantPrintsGoToTheCheckoutByInternet() throws Exception {
        InstantPrintsJobsTest.toTheDfmPrintList(app, "internet");
        // the store's price of 3 instant prints at 0.29 EUR
        assertTrue("no price of 3 prints", app.runUntil(() -> app.find(v -> v instanceof TextView
                && ((TextView) v).getText().toString().matches("(?s).*0[.,]87\\W*\u20ac.*")) != null, 30));
        InstantPrintsJobsTest.toThePaymentChoiceFromTheList(app, "internet");
        InstantPrintsJobsTest.tapTile(app, de.brilaro.cewe.applib.print.R.id.tile_pay_at_store);
        assertTrue("no transfer choice; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_DfmChooseTransfer.class), 60));
        assertTrue("no transfer tiles", app.runUntil(() -> app.text(app.activity().getString(de.brilaro.cewe.applib.print.R.string.dfm_tile_transfer_internet_button)) != null, 30));
        app.runUntil(() -> false, 3);
        InstantPrintsJobsTest.tapTile(app, de.brilaro.cewe.applib.print.R.id.tile_pay_per_app);
        assertTrue("no checkout; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_CheckoutExpress.class), 60));
        // not logged in: the checkout asks to log in; ben (users.txt) has an address
        assertTrue("no login", app.runUntil(() -> MyAccountJobsTest.field("E-mail") != null, 30));
        MyAccountJobsTest.field("E-mail").setText("ben@example.org");
        MyAccountJobsTest.field("Password").setText("ben-secret");
        MyAccountJobsTest.inDialog(v -> v instanceof Button && "Log in".contentEquals(((Button) v).getText())).performClick();
        assertTrue("login not done", app.runUntil(() -> MyAccountJobsTest.field("E-mail") == null, 30));
        // the pay method as the order server names it (paymethods.txt)
        assertTrue("not paid in the store", app.runUntil(() -> app.text("Payment at store") != null, 30));
        app.runUntil(() -> false, 3);
        app.screen("target/instant-internet-7-checkout.png");
        assertNotNull("not logged in", app.text("ben@example.org"));
        // the order server's total: 3 prints at 0.29 EUR, picked up at the store
        assertNotNull("no total of 0.87", app.find(v -> v instanceof TextView && ((TextView) v).getText().toString().matches("0[.,]87\\W*\u20ac.*")));
    }
}
