package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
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

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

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

        // logout: the password is forgotten, the login stays and the login form offers it
        app.tap(app.text(app.activity().getString(R.string.my_account_overview_logout)));
        String logout = app.activity().getString(R.string.my_account_logout_button_text);
        assertTrue("no logout button", app.runUntil(() -> app.text(logout) != null, 10));
        app.tap(app.text(logout));
        assertTrue("no login form after the logout", app.runUntil(() -> field("E-mail") != null, 20));
        app.screen("target/app-account-login-remembered.png");
        assertEquals("anna@example.org", field("E-mail").getText().toString());
        assertEquals("", field("Password").getText().toString());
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

    private static View inDialog(Predicate<View> p) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : AppHarness.find(d.getWindow().getDecorView(), p);
    }
}
