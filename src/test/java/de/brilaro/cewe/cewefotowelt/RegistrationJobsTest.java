/*
 * Walks the login dialog's two other paths: a password reset and a new registration. The test
 * opens the account entry from the side menu, requests a reset for an e-mail and waits for the
 * confirmation text. It then calls register, which fills the login and registration forms and
 * submits them, and checks that the account overview greets the new first name. Fields are found
 * through MyAccountJobsTest's field and inDialog lookups. register and input are static so other
 * tests can reuse them.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The login form's other ways from the app's start: a customer who forgot the password asks
 * the order server for a new one; a new customer registers and is logged in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void passwordResetAndRegistration() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        DrawerLayout drawer = app.find(v -> v instanceof DrawerLayout);
        drawer.openDrawer(Gravity.START, false);
        String account = app.activity().getString(R.string.nav_account);
        assertTrue("no account entry", app.runUntil(() -> app.text(account) != null, 10));
        app.tap(app.text(account));
        // An E-mail field being found means the login dialog is up.
        assertTrue("no login form; showing " + app.uis(), app.runUntil(() -> MyAccountJobsTest.field("E-mail") != null, 20));

        // password forgotten: the order server sends a new one to ben's address
        MyAccountJobsTest.field("E-mail").setText("ben@example.org");
        MyAccountJobsTest.inDialog(v -> v.getId() == R.id.forgot_password).performClick();
        String send = app.activity().getString(R.string.forget_password_btn);
        // The reset's send button is found by its text; waiting for it shows the reset form is
        // displayed.
        assertTrue("no password reset", app.runUntil(() -> MyAccountJobsTest.inDialog(v -> v instanceof Button
                && send.contentEquals(((Button) v).getText())) != null, 20));
        app.screen("target/register-1-reset.png");
        MyAccountJobsTest.inDialog(v -> v instanceof Button && send.contentEquals(((Button) v).getText())).performClick();
        String sent = app.activity().getString(R.string.forget_password_result);
        // The result text appears only after the order server has answered the reset request.
        assertTrue("no new password sent", app.runUntil(() -> MyAccountJobsTest.inDialog(v -> v instanceof TextView
                && sent.contentEquals(((TextView) v).getText())) != null, 20));
        app.screen("target/register-2-reset-sent.png");
        // Dismissing the result dialog and pausing a second brings back the login form, which
        // register needs because it fills the login fields first.
        ShadowDialog.getLatestDialog().dismiss();
        app.runUntil(() -> false, 1);

        // a new customer: the registration form, filled, sent to the order server
        register(app, "clara@example.org", "clara-secret", "Clara", "target/register-3-form.png");
        // The greeting is formatted with the first name given to register, and appears only once
        // registration and the following login have both succeeded.
        String greeting = app.activity().getString(R.string.my_account_overview_greeting_text, "Clara");
        assertTrue("not registered and logged in; showing " + app.uis(), app.runUntil(() -> app.text(greeting) != null, 30));
        app.runUntil(() -> false, 2);
        app.screen("target/register-5-account.png");
    }

    /**
     * A new customer from the login form on: e-mail and password typed, the registration form
     * opened, filled (it takes the login form's e-mail and password) and sent to the order server.
     */
    static void register(AppHarness app, String mail, String secret, String firstName, String png) throws Exception {
        MyAccountJobsTest.field("E-mail").setText(mail);
        MyAccountJobsTest.field("Password").setText(secret);
        MyAccountJobsTest.inDialog(v -> v.getId() == R.id.register_button).performClick();
        // The form counts as ready only once the first-name field exists, not merely any
        // TextInputWithHint in the dialog.
        assertTrue("no registration form", app.runUntil(() -> MyAccountJobsTest.inDialog(v -> v instanceof TextInputWithHint) != null
                && input(app.activity().getString(R.string.form_address_firstname)) != null, 30));
        app.runUntil(() -> false, 2);
        app.screen(png);
        // the password again, salutation and name
        String password = app.activity().getString(R.string.form_register_password);
        // Two fields carry the password hint; the empty one is the repeat, since the form takes
        // the first password over from the login form.
        View again = MyAccountJobsTest.inDialog(w -> w instanceof TextInputWithHint && password.equals(String.valueOf(((TextInputWithHint) w).getHint()))
                && ((TextInputWithHint) w).getText().isEmpty());
        assertNotNull("no field for the password again", again);
        ((TextInputWithHint) again).setText(secret);
        input(app.activity().getString(R.string.libcewe1_PanelAddressEdit_field_salutation)).setText("MS");
        input(app.activity().getString(R.string.form_address_firstname)).setText(firstName);
        input(app.activity().getString(R.string.form_address_lastname)).setText("Example");
        String register = app.activity().getString(R.string.button_register);
        MyAccountJobsTest.inDialog(v -> v instanceof Button && register.contentEquals(((Button) v).getText())).performClick();
    }

    /** The registration form's field with the hint. */
    static EditText input(String hint) {
        // Matches on the hint's string form; input returns null when no field has that hint, so
        // callers can poll with it.
        View v = MyAccountJobsTest.inDialog(w -> w instanceof TextInputWithHint && hint.equals(String.valueOf(((TextInputWithHint) w).getHint())));
        // The TextInputWithHint wraps its EditText, so the first EditText inside it is returned
        // for typing.
        return v == null ? null : AppHarness.find(v, EditText.class::isInstance);
    }
}
