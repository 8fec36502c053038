/*
 * Walks instant prints sent by internet from the print list to the sticky pickup code, reusing
 * InstantPrintsJobsTest's helpers to reach the list and the payment choice. One back step checks
 * that the order made for the store is dropped, and then the flow is gone through again. The login
 * uses MyAccountJobsTest's field and dialog helpers. The locally stored order's access code is
 * kept from before the purchase and compared with the one after it, to show the server's code
 * replaced it. Finally the QR image is read back and must hold that same code.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.form.CheckBoxWithLinkText;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmChooseTransfer;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmStickyCode;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Instant prints at a store sent by internet: the print list prices them with the store's
 * price list, paid in the store and sent by internet they go to the checkout, which a returning
 * customer logs in to and which totals them as the order server does (the order's store found by
 * its number); bought, the order goes to the order server, whose access code is the sticky pickup
 * code with its QR image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstantPrintsInternetJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void instantPrintsGoToTheStoreByInternet() throws Exception {
        InstantPrintsJobsTest.toTheDfmPrintList(app, "internet");
        // the store's price of 3 instant prints at 0.29 EUR
        assertTrue("no price of 3 prints", app.runUntil(() -> app.find(v -> v instanceof TextView
                && ((TextView) v).getText().toString().matches("(?s).*0[.,]87\\W*\u20ac.*")) != null, 30));
        InstantPrintsJobsTest.toThePaymentChoiceFromTheList(app, "internet");
        // back to the print list: the order made for the store is dropped; the user goes on again
        for (int action : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            app.activity().dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK));
        }
        assertTrue("no print list; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_DFMPrintList.class), 60));
        // The wait ends only once the order list is empty; if the order stays, the failure says
        // "order kept".
        assertTrue("order kept", app.runUntil(() -> DfmOrderManager.getDfmOrderList(app.activity()).getEntriesCopy().isEmpty(), 30));
        app.runUntil(() -> false, 3);
        // The second pass makes the order for the store anew, and the rest of the test works with
        // that order.
        InstantPrintsJobsTest.toThePaymentChoiceFromTheList(app, "internet");
        InstantPrintsJobsTest.tapTile(app, de.brilaro.cewe.applib.print.R.id.tile_pay_at_store);
        assertTrue("no transfer choice; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_DfmChooseTransfer.class), 60));
        // The transfer tile is tapped only after its text shows, and the short run after it lets
        // the tiles settle.
        assertTrue("no transfer tiles", app.runUntil(() -> app.text(app.activity().getString(de.brilaro.cewe.applib.print.R.string.dfm_tile_transfer_internet_button)) != null, 30));
        app.runUntil(() -> false, 3);
        InstantPrintsJobsTest.tapTile(app, de.brilaro.cewe.applib.print.R.id.tile_pay_per_app);
        assertTrue("no checkout; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_CheckoutExpress.class), 60));
        // not logged in: the checkout asks to log in; ben (users.txt) has an address
        assertTrue("no login", app.runUntil(() -> MyAccountJobsTest.field("E-mail") != null, 30));
        MyAccountJobsTest.field("E-mail").setText("ben@example.org");
        MyAccountJobsTest.field("Password").setText("ben-secret");
        MyAccountJobsTest.inDialog(v -> v instanceof Button && "Log in".contentEquals(((Button) v).getText())).performClick();
        // The e-mail field disappearing is the sign that the login dialog closed.
        assertTrue("login not done", app.runUntil(() -> MyAccountJobsTest.field("E-mail") == null, 30));
        // the pay method as the order server names it (paymethods.txt)
        assertTrue("not paid in the store", app.runUntil(() -> app.text("Payment at store") != null, 30));
        app.runUntil(() -> false, 3);
        app.screen("target/instant-internet-7-checkout.png");
        assertNotNull("not logged in", app.text("ben@example.org"));
        // the order server's total: 3 prints at 0.29 EUR, picked up at the store
        assertNotNull("no total of 0.87", app.find(v -> v instanceof TextView && ((TextView) v).getText().toString().matches("0[.,]87\\W*\u20ac.*")));
        // terms and privacy accepted, Buy: paid in the store, the order goes to the order server
        String localCode = DfmOrderManager.getDfmOrderList(app.activity()).getEntriesCopy().get(0).getAccessCode();
        for (int id : new int[]{R.id.cbTerms, R.id.cbPrivacy}) {
            CheckBoxWithLinkText box = app.find(v -> v.getId() == id);
            // The box is scrolled into view immediately, without animation, before its inner
            // CheckBox is clicked.
            box.requestRectangleOnScreen(new android.graphics.Rect(0, 0, box.getWidth(), box.getHeight()), true);
            // The click goes to the CheckBox inside the composite rather than to its link text.
            // The composite's isChecked then has to report the change.
            AppHarness.find(box, CheckBox.class::isInstance).performClick();
            app.runUntil(() -> false, 1);
            assertTrue("not checked: " + id, box.isChecked());
        }
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.core.R.id.next_button));
        // the order server's access code is the pickup code, kept with the order, which stays
        assertTrue("no sticky pickup code; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_DfmStickyCode.class), 120));
        DfmOrder order = DfmOrderManager.getDfmOrderList(app.activity()).getEntriesCopy().get(0);
        assertTrue("not a sticky online order", order.isSticky() && order.isTransferOnline());
        String code = order.getAccessCode();
        // A code different from the local one shows that the server's access code replaced it.
        assertNotEquals("not the order server's code", localCode, code);
        // The wait ends only once the QR view has a drawable and the code also shows as text.
        assertTrue("no QR code of " + code, app.runUntil(() -> {
            ImageView qr = app.find(v -> v.getId() == de.brilaro.cewe.applib.print.R.id.qrCode);
            return qr != null && qr.getDrawable() != null && app.text(code) != null;
        }, 30));
        app.runUntil(() -> false, 2);
        app.screen("target/instant-internet-8-code.png");
        // The text read back from the QR view has to equal the order's access code.
        assertEquals("the QR image holds the pickup code", code, InstantPrintsJobsTest.qrText(app.find(v -> v.getId() == de.brilaro.cewe.applib.print.R.id.qrCode)));
    }
}
