package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.textfield.TextInputLayout;

import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.task.my_account.ViewMyAccount;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A21: my account, from the side menu: not logged in, it asks to log in; the order server refuses an unknown user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp") // a tall phone: the whole side menu shows
public class MyAccountJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void myAccountAsksToLogIn() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        DrawerLayout drawer = app.find(v -> v instanceof DrawerLayout);
        drawer.openDrawer(Gravity.START, false);
        String account = app.activity().getString(R.string.nav_account);
        assertTrue("no account entry", app.runUntil(() -> app.text(account) != null, 10));
        app.tap(app.text(account));
        // not logged in: the login form, with the e-mail and password fields
        assertTrue("no login form; showing " + app.uis(), app.runUntil(() -> field("E-mail") != null, 20));
        field("E-mail").setText("nobody@example.org");
        field("Password").setText("secret");
        inDialog(v -> v instanceof Button && "Log in".contentEquals(((Button) v).getText())).performClick();
        // the order server knows no such user: the app says so
        String invalid = app.activity().getString(R.string.form_login_user_password_invalid);
        assertTrue("no refusal", app.runUntil(() -> inDialog(v -> v instanceof TextView && invalid.contentEquals(((TextView) v).getText())) != null, 20));
        app.screen("target/app-account.png");
    }

    /**
     * A18's login form (the checkout's, here from my account): a new customer registers with her
     * address and is logged in; after the logout she has forgotten the password, the order server
     * mails a new one, and she logs in with it.
     */
    @Test
    public void registerAndPasswordReset() throws Exception {
        File work = app.folder("xtci");
        app.start(work, true);
        app.launchToTheStartScreen();
        openAccount();
        field("E-mail").setText("carla@example.org");
        field("Password").setText("carla-secret");
        String register = app.activity().getString(R.string.button_register);
        ((View) inDialog(v -> v instanceof TextView && register.contentEquals(((TextView) v).getText()))).performClick();
        assertTrue("no registration form", app.runUntil(() -> inDialog(v -> v instanceof Button && register.contentEquals(((Button) v).getText())) != null, 20));
        app.runUntil(() -> false, 2);
        List<TextInputWithHint> inputs = new ArrayList<>();
        inDialog(v -> {
            if (v instanceof TextInputWithHint) {
                inputs.add((TextInputWithHint) v);
            }
            return false;
        });
        for (TextInputWithHint in : inputs) {
            String hint = String.valueOf(in.getHint()).toLowerCase();
            if (!in.getText().isEmpty()) {
                continue;
            }
            in.setText(hint.contains("mail") ? "carla@example.org" : hint.contains("pass") || hint.contains("pwd") ? "carla-secret"
                    : hint.contains("zip") ? "26121" : hint.contains("house") ? "5" : hint.contains("phone") || hint.contains("title")
                    || hint.contains("company") ? "" : hint.contains("first") ? "Carla" : hint.contains("last") ? "Example" : "Hauptstr");
        }
        app.screen("target/app-account-register.png");
        inDialog(v -> v instanceof Button && register.contentEquals(((Button) v).getText())).performClick();
        String greeting = app.activity().getString(R.string.my_account_overview_greeting_text, "Carla Example");
        assertTrue("not registered; showing " + app.uis(), app.runUntil(() -> app.text(greeting) != null, 30));
        app.screen("target/app-account-registered.png");

        // logout, then the password forgotten: the order server mails a new one
        app.tap(app.text(app.activity().getString(R.string.my_account_overview_logout)));
        String logout = app.activity().getString(R.string.my_account_logout_button_text);
        assertTrue("no logout button", app.runUntil(() -> app.text(logout) != null, 10));
        app.tap(app.text(logout));
        assertTrue("no login form after the logout", app.runUntil(() -> field("E-mail") != null, 20));
        String forgot = app.activity().getString(R.string.forget_password_btn);
        ((View) inDialog(v -> v instanceof TextView && forgot.contentEquals(((TextView) v).getText()))).performClick();
        assertTrue("no forgotten-password form", app.runUntil(() -> inDialog(v -> v instanceof Button && forgot.contentEquals(((Button) v).getText())) != null, 20));
        app.runUntil(() -> false, 1);
        inDialog(v -> v instanceof Button && forgot.contentEquals(((Button) v).getText())).performClick();
        String sent = app.activity().getString(R.string.forget_password_result);
        assertTrue("no new password sent", app.runUntil(() -> inDialog(v -> v instanceof TextView && sent.contentEquals(((TextView) v).getText())) != null, 20));
        app.screen("target/app-account-password-sent.png");
        String mail = new String(Files.readAllBytes(new File(work, "mail.txt").toPath()), StandardCharsets.UTF_8).trim();
        String pwd = mail.substring(mail.lastIndexOf(' ') + 1);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && AppHarness.find(d.getWindow().getDecorView(), v -> v instanceof TextInputLayout) == null) {
                d.dismiss();
            }
        }
        app.runUntil(() -> false, 1);
        field("Password").setText(pwd);
        inDialog(v -> v instanceof Button && "Log in".contentEquals(((Button) v).getText())).performClick();
        assertTrue("not logged in with the mailed password", app.runUntil(() -> field("E-mail") == null && app.text(greeting) != null, 30));
    }

    /**
     * A21 after the login: a customer without an address (users.txt) logs in and is remembered; the
     * overview greets her; each change goes to the order server and shows again; after the logout
     * the login form offers the remembered login.
     */
    @Test
    public void myAccountAfterLogin() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        openAccount();
        field("E-mail").setText("anna@example.org");
        field("Password").setText("anna-secret");
        CheckBox remember = (CheckBox) inDialog(v -> v instanceof CheckBox);
        if (!remember.isChecked()) {
            remember.performClick();
        }
        inDialog(v -> v instanceof Button && "Log in".contentEquals(((Button) v).getText())).performClick();
        // the overview greets her without a name: she has no address
        String greeting = app.activity().getString(R.string.my_account_overview_greeting_text, "");
        assertTrue("no greeting; showing " + app.uis(), app.runUntil(() -> app.text(greeting) != null, 30));
        app.runUntil(() -> false, 2);
        app.screen("target/app-account-overview.png");

        // newsletter: on; the order server keeps it (the page reads it back when opened again)
        openPage(R.string.my_account_overview_newsletter_and_notifications);
        assertTrue("no newsletter choice", app.runUntil(() -> newsletter() != null && newsletter().isEnabled(), 20));
        assertFalse("newsletter on before", newsletter().isChecked());
        app.tap(newsletter());
        String saved = app.activity().getString(R.string.my_account_change_newsletter_success_text);
        assertTrue("newsletter not saved", app.runUntil(() -> app.text(saved) != null, 20));
        app.screen("target/app-account-newsletter.png");
        openPage(R.string.my_account_overview_newsletter_and_notifications);
        assertTrue("no newsletter choice again", app.runUntil(() -> newsletter() != null && newsletter().isEnabled(), 20));
        assertTrue("newsletter not kept", newsletter().isChecked());
        // up (the action bar's arrow) to the overview
        ((ViewMyAccount) app.find(ViewMyAccount.class::isInstance)).getHierarchyUpAction().run();
        app.runUntil(() -> false, 2);

        // password: the current one checked, the new one sent
        openPage(R.string.my_account_overview_change_password);
        assertTrue("no password form", app.runUntil(() -> input(R.string.my_account_change_password_new_password) != null, 20));
        app.runUntil(() -> false, 2);
        input(R.string.my_account_change_password_current_password).setText("anna-secret");
        input(R.string.my_account_change_password_new_password).setText("anna-secret2");
        app.tap(app.text(app.activity().getString(R.string.my_account_change_password_save_text)));
        String changed = app.activity().getString(R.string.my_account_change_password_success_text);
        assertTrue("password not changed", app.runUntil(() -> app.text(changed) != null, 20));
        app.screen("target/app-account-password.png");

        // logout: the password is forgotten, the login stays and the login form offers it
        app.tap(app.text(app.activity().getString(R.string.my_account_overview_logout)));
        String logout = app.activity().getString(R.string.my_account_logout_button_text);
        assertTrue("no logout button", app.runUntil(() -> app.text(logout) != null, 10));
        app.tap(app.text(logout));
        assertTrue("no login form after the logout", app.runUntil(() -> field("E-mail") != null, 20));
        app.screen("target/app-account-login-remembered.png");
        assertEquals("anna@example.org", field("E-mail").getText().toString());
        assertEquals("", field("Password").getText().toString());
        // the old password is refused now, and the app says so; the new one logs her in
        field("Password").setText("anna-secret");
        inDialog(v -> v instanceof Button && "Log in".contentEquals(((Button) v).getText())).performClick();
        String invalid = app.activity().getString(R.string.form_login_user_password_invalid);
        assertTrue("no refusal of the old password", app.runUntil(() -> inDialog(v -> v instanceof TextView && invalid.contentEquals(((TextView) v).getText())) != null, 20));
        app.screen("target/app-account-old-password.png");
        ShadowDialog.getLatestDialog().dismiss();
        app.runUntil(() -> false, 1);
        field("Password").setText("anna-secret2");
        inDialog(v -> v instanceof Button && "Log in".contentEquals(((Button) v).getText())).performClick();
        assertTrue("not logged in with the new password", app.runUntil(() -> field("E-mail") == null && app.text(greeting) != null, 30));
    }

    private void openPage(int title) throws Exception {
        String t = app.activity().getString(title);
        assertTrue("no entry " + t, app.runUntil(() -> app.text(t) != null, 20));
        app.tap(app.text(t));
    }

    private CheckBox newsletter() {
        String t = app.activity().getString(R.string.my_account_change_newsletter_text);
        return app.find(v -> v instanceof CheckBox && t.contentEquals(((CheckBox) v).getText()));
    }

    private TextInputWithHint input(int hint) {
        String h = app.activity().getString(hint);
        return app.find(v -> v instanceof TextInputWithHint && h.equals(String.valueOf(((TextInputWithHint) v).getHint())));
    }

    private void openAccount() throws Exception {
        DrawerLayout drawer = app.find(v -> v instanceof DrawerLayout);
        drawer.openDrawer(Gravity.START, false);
        String account = app.activity().getString(R.string.nav_account);
        assertTrue("no account entry", app.runUntil(() -> app.text(account) != null, 10));
        app.tap(app.text(account));
        assertTrue("no login form; showing " + app.uis(), app.runUntil(() -> field("E-mail") != null, 20));
    }

    private static EditText field(String hint) {
        TextInputLayout input = (TextInputLayout) inDialog(v -> v instanceof TextInputLayout && hint.equals(String.valueOf(((TextInputLayout) v).getHint())));
        return input == null ? null : input.getEditText();
    }

    /** The view in the shown dialogs, the latest first. */
    private static View inDialog(Predicate<View> p) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = shown.get(i).isShowing() ? AppHarness.find(shown.get(i).getWindow().getDecorView(), p) : null;
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
