/*
 * Runs one checkout end to end in a Robolectric activity through the AppHarness rule.
 * toTheOverview goes from the cart through login or registration and the delivery and shipping
 * dialogs to the overview. The test then redeems vouchers, enters a loyalty id and switches to
 * store pickup, checking the totals the app shows after each step. Every step first waits with
 * runUntil for the screen or dialog it needs, because the order server's answers arrive later. The
 * steps depend on the state the earlier ones leave, so their order is fixed, and toTheOverview is
 * also called by the payment test.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ViewEntry;
import de.brilaro.cewe.applib.core.ui.views.RadioButtonWithTitle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The order from the app's start with photo prints in the cart: the checkout asks a
 * returning customer to log in, offers home delivery and the store pickup, and totals the order
 * as the order server computes it, and takes the customer's loyalty id.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderFlowJobsTest {
    /**
     * JUnit makes a new instance of the class for each test method, so every test gets a fresh
     * harness. All helpers here use it to find views, wait with runUntil and write screenshots.
     */
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void printsGoToTheCheckoutOfAReturningCustomer() throws Exception {
        // false takes the path of an existing customer, so no registration or billing address form
        // appears.
        toTheOverview(app, false);
        // logged in as ben; the order server's prices: 4 prints at 0.12 EUR and the delivery 2.95 EUR
        assertNotNull("not logged in", app.text("ben@example.org"));
        // matches() must cover the whole text. [.,] accepts either decimal separator and \W*
        // allows a space before the euro sign, so both "2,95 €" and "2.95€" pass.
        assertNotNull("no delivery price", app.find(v -> v instanceof TextView && ((TextView) v).getText().toString().matches("2[.,]95\\W*\u20ac.*")));
        // 4 prints at 0.12 make 0.48, plus 2.95 delivery gives 3.43.
        assertNotNull("no total of 3.43", app.find(v -> v instanceof TextView && ((TextView) v).getText().toString().matches("3[.,]43\\W*\u20ac.*")));

        // coupons: the payment asked for (by VISA), then voucher codes in the overview
        assertTrue("no payment choice", app.runUntil(() -> MyAccountJobsTest.inDialog(RadioButtonWithTitle.class::isInstance) != null, 20));
        // The radio option's title is looked up among its descendants, so the nested find picks
        // the option whose inner text starts with the expected card name.
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v instanceof RadioButtonWithTitle
                && AppHarness.find(v, t -> t instanceof TextView && ((TextView) t).getText().toString().startsWith("VISA")) != null));
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v.getId() == R.id.fullscreen_dialog_ok_button));
        // A condition that is never true only lets the app run for the given span, so the dialog
        // can close and the overview can settle before the screenshot.
        app.runUntil(() -> false, 2);
        app.screen("target/order-coupon-0-paid-by.png");
        // WELCOME5 needs 10 EUR of products: the order server refuses it, the app says so and drops it
        redeem(app, "WELCOME5");
        // The expected refusal comes from the app's own string resource, so the comparison holds
        // in whatever locale the resources resolve to.
        String minimum = app.activity().getString(R.string.libcewe_error_xtci_73);
        // The result is kept and asserted only after the screenshot, so a run that fails here
        // still leaves the picture behind.
        boolean refused = app.runUntil(() -> MyAccountJobsTest.inDialog(v -> v instanceof TextView
                && minimum.contentEquals(((TextView) v).getText())) != null, 60);
        app.screen("target/order-coupon-1-refused.png");
        assertTrue("no refusal of WELCOME5", refused);
        // The refusal dialog is closed with the platform's OK text, the same string the dialog's
        // button shows.
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v instanceof TextView
                && app.activity().getString(android.R.string.ok).contentEquals(((TextView) v).getText())));
        // PRINTS25, typed in lower case: 25 % off the prints' 0.48 EUR, as the order server computes it: 0.12 off, 3.31 in all
        redeem(app, "prints25");
        // 25 % of 0.48 is 0.12, and 3.43 − 0.12 = 3.31. Waiting for this total proves the second
        // code was accepted.
        assertTrue("no total of 3.31", app.runUntil(() -> app.find(v -> v instanceof TextView
                && ((TextView) v).getText().toString().matches("3[.,]31\\W*\u20ac.*")) != null, 60));
        // Extra run time lets the overview finish redrawing, so the checks below see the final
        // coupon list.
        app.runUntil(() -> false, 2);
        assertNull("WELCOME5 kept", app.find(v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("WELCOME5")));
        // The row keeps the code as typed, in lower case. \W+ spans the spaces and minus sign
        // before the amount, so a row such as "prints25 -0,12 €" matches.
        assertNotNull("no coupon row", app.find(v -> v instanceof TextView && ((TextView) v).getText().toString().matches("prints25\\W+0[.,]12\\W*\u20ac.*")));
        app.screen("target/order-coupon-2-redeemed.png");

        // the loyalty program the order server offers (loyalty-partners.txt): a PAYBACK id, checked by the app
        String program = app.activity().getString(R.string.ec_loyalty_programm);
        // The overview row is a ViewEntry whose title sits in a child TextView, so the row is
        // chosen by searching inside each ViewEntry for the loyalty program label.
        ViewEntry row = app.find(v -> v instanceof ViewEntry && AppHarness.find(v, t -> t instanceof TextView
                && program.contentEquals(((TextView) t).getText())) != null);
        // With immediate set to true, the row's full bounds are scrolled into view in one step
        // before it is clicked and photographed.
        row.requestRectangleOnScreen(new android.graphics.Rect(0, 0, row.getWidth(), row.getHeight()), true);
        row.performClick(); // a tap at its middle may land on the bottom bar over it
        // The program option is found by its view tag, not its text, so the check does not depend
        // on how the option is labelled.
        assertTrue("no loyalty programs", app.runUntil(() -> MyAccountJobsTest.inDialog(v -> "payback".equals(v.getTag())) != null, 30));
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> "payback".equals(v.getTag())));
        EditText id = (EditText) MyAccountJobsTest.inDialog(v -> v.getId() == R.id.program_id);
        id.setText("1234567890"); // a wrong check digit
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v.getId() == R.id.fullscreen_dialog_ok_button));
        // The toast is read right after the click with no wait, so this check runs in the app
        // itself. The dialog stays open, and its field is reused below.
        assertEquals(app.activity().getString(R.string.form_payment_enter_number_valid), ShadowToast.getTextOfLatestToast());
        // Only the last digit changes, which turns the number into one the app's check accepts.
        id.setText("1234567891");
        app.screen("target/order-loyalty-1-id.png");
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v.getId() == R.id.fullscreen_dialog_ok_button));
        // kept by the order server with the user, and shown as its user info answers it
        String shown = app.activity().getString(R.string.ec_loyaltyID) + " 1234567891";
        // The overview shows the label and the id joined by a single space.
        assertTrue("loyalty id not shown", app.runUntil(() -> app.text(shown) != null, 60));
        app.text(shown).requestRectangleOnScreen(new android.graphics.Rect(0, 0, 1, 150), true); // above the bottom bar
        app.screen("target/order-loyalty-2-shown.png");
        // The order server's user files sit in an xtci/users folder beside the harness's seen
        // folder. All of them are read and concatenated, so the id is found whichever file holds
        // it.
        File[] users = new File(app.folder("seen").getParentFile(), "xtci/users").listFiles();
        String kept = "";
        for (File f : users) {
            kept += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        // The id is matched as the quoted attribute written in the stored file.
        assertTrue("not kept by the order server", kept.contains("loyalty_id=\"1234567891\""));

        // store pickup: the overview's delivery row, the pickup at the partner's store, a store of the store finder
        StoreFinderJobsTest.userInOldenburg();
        String shipping = app.activity().getString(R.string.shipping);
        // The delivery row is found the same way as the loyalty row, by its shipping label.
        ViewEntry delivery = app.find(v -> v instanceof ViewEntry && AppHarness.find(v, t -> t instanceof TextView
                && shipping.contentEquals(((TextView) t).getText())) != null);
        delivery.requestRectangleOnScreen(new android.graphics.Rect(0, 0, delivery.getWidth(), delivery.getHeight()), true);
        delivery.performClick();
        // The pickup option's text is built from the resource format with the partner's name,
        // exactly as the dialog formats it.
        String pickup = app.activity().getString(R.string.delivery_format_point_of_sales, "Drugstore Example");
        assertTrue("no delivery choice", app.runUntil(() -> MyAccountJobsTest.inDialog(v -> v instanceof RadioButton
                && pickup.contentEquals(((TextView) v).getText())) != null, 60));
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v instanceof RadioButton && pickup.contentEquals(((TextView) v).getText())));
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v.getId() == R.id.fullscreen_dialog_ok_button));
        String store = "Drugstore Example Mitte";
        MyAccountJobsTest.pickStore(app, store, app.activity().getString(R.string.locfinder_select_shop), "target/order-pickup-1-store.png");
        // the order server's store prices (delivery type 2): 0.48 EUR of prints, no shipping, PRINTS25 0.12 off
        assertTrue("no total of 0.36", app.runUntil(() -> app.find(v -> v instanceof TextView
                && ((TextView) v).getText().toString().matches("0[.,]36\\W*\u20ac.*")) != null, 60));
        // Name, street and postcode with city are one TextView joined by newlines, so a single
        // contains() checks both the content and the line order.
        assertNotNull("no store in the overview", app.find(v -> v instanceof TextView
                && ((TextView) v).getText().toString().contains(store + "\nHauptstr. 1\n26121 Oldenburg")));
        app.screen("target/order-pickup-2-overview.png");
    }

    /** Types the voucher code into the overview's field and redeems it. */
    private static void redeem(AppHarness app, String code) throws Exception {
        // The voucher field has no id used here and is recognised only by its hint text.
        String hint = app.activity().getString(R.string.coupon_code_hint);
        // String.valueOf turns a missing hint into the text "null". Fields without a hint
        // therefore never match, and getHint() needs no null check.
        assertTrue("no voucher field", app.runUntil(() -> app.find(v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) != null, 30));
        EditText field = app.find(v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
        // The field is scrolled into view first. setText then fills it directly, without any
        // keyboard input.
        field.requestRectangleOnScreen(new android.graphics.Rect(0, 0, field.getWidth(), field.getHeight()), true);
        field.setText(code);
        String redeem = app.activity().getString(R.string.coupon_add);
        // The add button is looked for only among the field's siblings under its parent, so a
        // button with the same label elsewhere on the screen is not taken.
        Button add = AppHarness.find((View) field.getParent(), v -> v instanceof Button && redeem.contentEquals(((Button) v).getText()));
        add.performClick();
    }

    /**
     * From the app's start with photo prints in the cart to the checkout's overview: ben (users.txt)
     * logs in, or a new customer registers in the checkout's login and enters her billing address;
     * the delivery by mail is taken.
     */
    static void toTheOverview(AppHarness app, boolean newCustomer) throws Exception {
        PrintsAndCartJobsTest.toTheCart(app);
        // The next button's id comes from the library's R class, not the app's own R.
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.core.R.id.next_button));
        // The message names the state currently shown, so a timeout tells where the flow stopped.
        assertTrue("no checkout; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_CheckoutExpress.class), 60));
        // not logged in: the checkout asks to log in
        assertTrue("no login", app.runUntil(() -> MyAccountJobsTest.field("E-mail") != null, 30));
        app.screen("target/order-1-login.png");
        if (newCustomer) {
            // The new customer registers from within the checkout's login dialog.
            RegistrationJobsTest.register(app, "dora@example.org", "dora-secret", "Dora", "target/order-1a-register.png");
            // registered without an address: the checkout asks for the billing address, the order server checks it
            assertTrue("no billing address form", app.runUntil(() -> RegistrationJobsTest.input("Street") != null, 60));
            RegistrationJobsTest.input("Street").setText("Hauptstrasse");
            RegistrationJobsTest.input("House number").setText("5");
            RegistrationJobsTest.input("Postcode").setText("26122");
            RegistrationJobsTest.input("City").setText("Oldenburg");
            app.runUntil(() -> false, 2); // the form fades in
            app.screen("target/order-1b-billing-address.png");
            // Confirming the address form hands it on; the delivery dialog waited for below
            // appears only after that.
            PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v.getId() == R.id.fullscreen_dialog_ok_button));
        } else {
            // ben (users.txt) has an address
            MyAccountJobsTest.field("E-mail").setText("ben@example.org");
            MyAccountJobsTest.field("Password").setText("ben-secret");
            // The button is found by its literal English label, as are the field names, so this
            // path relies on English texts.
            MyAccountJobsTest.inDialog(v -> v instanceof Button && "Log in".contentEquals(((Button) v).getText())).performClick();
            // Login counts as done once the login field has gone from every dialog.
            assertTrue("login not done", app.runUntil(() -> MyAccountJobsTest.field("E-mail") == null, 30));
        }
        // the delivery: by mail or picked up at the partner's store
        String store = app.activity().getString(R.string.delivery_format_point_of_sales, "Drugstore Example");
        // Up to 90 is allowed here, because both paths above end in server calls before the
        // delivery choice appears. Finding the pickup option also proves both choices are offered.
        assertTrue("no delivery choice", app.runUntil(() -> MyAccountJobsTest.inDialog(v -> v instanceof TextView
                && store.contentEquals(((TextView) v).getText())) != null, 90));
        app.runUntil(() -> false, 3);
        app.screen("target/order-2-delivery.png");
        String mail = app.activity().getString(R.string.delivery_format_mail_oder);
        assertNotNull("no delivery by mail", MyAccountJobsTest.inDialog(v -> v instanceof TextView && mail.contentEquals(((TextView) v).getText())));
        // The mail option is tapped as a RadioButton, while the check just above accepts any
        // TextView with the mail text.
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v instanceof RadioButton && mail.contentEquals(((TextView) v).getText())));
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v.getId() == R.id.fullscreen_dialog_ok_button));
        // by mail to the billing address
        String billing = app.activity().getString(R.string.checkout_send_to_billing_address);
        // The OK is tapped only after the billing-address option is shown already checked, which
        // is the default this flow relies on.
        assertTrue("no shipping address", app.runUntil(() -> MyAccountJobsTest.inDialog(v -> v instanceof RadioButton
                && billing.contentEquals(((TextView) v).getText()) && ((RadioButton) v).isChecked()) != null, 30));
        app.screen("target/order-3-shipping.png");
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v.getId() == R.id.fullscreen_dialog_ok_button));
        app.runUntil(() -> false, 3);
        app.screen("target/order-3-overview.png");
    }
}
