/*
 * Walks through my account from the side menu under Robolectric in a single app start. The test
 * covers a refused login and a remembered login, then each account page: newsletter, password,
 * billing address, e-mail, payment data, home store and account deletion. Each change is checked
 * by reopening the page or by reading the overview. Login fields live in dialogs, so inDialog
 * searches the shown dialogs latest first and field finds a TextInputLayout by its hint, while
 * input, newsletter and email search the activity. The steps build on each other: the password and
 * e-mail changed early are the ones used later, and the deletion is proven by a refused login with
 * the last credentials.
 */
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
import de.brilaro.cewe.applib.core.ui.task.my_account.ViewLastFilial;
import de.brilaro.cewe.applib.core.ui.task.my_account.ViewMyAccount;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import java.util.List;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** My account from the side menu: the login, the account's pages, the logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp") // a tall phone: the whole side menu shows
public class MyAccountJobsTest {
    /**
     * Harness that starts the app, finds views, taps and takes the snapshots.
     */
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * My account in one app start (the app's static set-up runs once a JVM): not logged in, my account asks
     * to log in and the order server refuses an unknown user; a customer without an address
     * (users.txt) logs in and is remembered; the overview greets her; each change goes to the order
     * server and shows again; after the logout the login form offers the remembered login.
     */
    @Test
    public void myAccount() throws Exception {
        // the user is in Oldenburg (the home store is picked near her)
        StoreFinderJobsTest.userInOldenburg();
        // Starting the app here, after the user's location is set, lets the home store later be
        // picked near that location.
        app.start(true);
        app.launchToTheStartScreen();
        // openAccount returns only once the E-mail field exists, so field below never returns null
        // here.
        openAccount();
        field("E-mail").setText("nobody@example.org");
        field("Password").setText("secret");
        // The login button is matched by its literal English text, so this assumes the English
        // strings are in use.
        inDialog(v -> v instanceof Button && "Log in".contentEquals(((Button) v).getText())).performClick();
        // the order server knows no such user: the app says so
        String invalid = app.activity().getString(R.string.form_login_user_password_invalid);
        // The refusal is looked for inside the shown dialogs, where the login form lives.
        assertTrue("no refusal", app.runUntil(() -> inDialog(v -> v instanceof TextView && invalid.contentEquals(((TextView) v).getText())) != null, 20));
        app.screen("target/app-account.png");
        // The latest dialog is dismissed before the second login is typed.
        ShadowDialog.getLatestDialog().dismiss();
        app.runUntil(() -> false, 1);

        field("E-mail").setText("anna@example.org");
        field("Password").setText("anna-secret");
        // The first CheckBox in the dialogs is the remember choice; it is clicked only when
        // unchecked, so it ends up checked either way. The logout step relies on it to keep the
        // login.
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
        // Precondition: the newsletter starts off, so the tap turns it on.
        assertFalse("newsletter on before", newsletter().isChecked());
        app.tap(newsletter());
        String saved = app.activity().getString(R.string.my_account_change_newsletter_success_text);
        assertTrue("newsletter not saved", app.runUntil(() -> app.text(saved) != null, 20));
        app.screen("target/app-account-newsletter.png");
        // Reopening the page and reading the box back shows that the change was kept and not only
        // shown.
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
        // The current password must be the one used to log in; the new one is used for every later
        // login.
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
        // After the logout only the login is prefilled; the password field is empty.
        assertEquals("", field("Password").getText().toString());
        // the old password is refused now, and the app says so; the new one logs her in
        field("Password").setText("anna-secret");
        inDialog(v -> v instanceof Button && "Log in".contentEquals(((Button) v).getText())).performClick();
        assertTrue("no refusal of the old password", app.runUntil(() -> inDialog(v -> v instanceof TextView && invalid.contentEquals(((TextView) v).getText())) != null, 20));
        app.screen("target/app-account-old-password.png");
        ShadowDialog.getLatestDialog().dismiss();
        app.runUntil(() -> false, 1);
        field("Password").setText("anna-secret2");
        inDialog(v -> v instanceof Button && "Log in".contentEquals(((Button) v).getText())).performClick();
        // Logged in means the dialog's E-mail field is gone and the greeting shows.
        assertTrue("not logged in with the new password", app.runUntil(() -> field("E-mail") == null && app.text(greeting) != null, 30));

        // billing address: she has none, the form is empty; filled and saved, the overview greets her by name
        openPage(R.string.my_account_overview_change_billing_address);
        assertTrue("no billing form", app.runUntil(() -> input(R.string.form_address_firstname) != null, 30));
        app.runUntil(() -> false, 2);
        input(R.string.libcewe1_PanelAddressEdit_field_salutation).setText("MS");
        input(R.string.form_address_firstname).setText("Anna");
        input(R.string.form_address_lastname).setText("Example");
        input(R.string.libcewe1_PanelAddressEdit_field_street).setText("Gartenweg");
        input(R.string.libcewe1_PanelAddressEdit_field_house_no).setText("3");
        input(R.string.libcewe1_PanelAddressEdit_field_zip).setText("26122");
        input(R.string.libcewe1_PanelAddressEdit_field_city).setText("Oldenburg");
        app.screen("target/app-account-billing.png");
        app.tap(app.text(app.activity().getString(R.string.my_account_change_billing_address_save_text)));
        // After saving, the greeting carries the first and last name joined by a space, formatted
        // from the same string as before.
        String named = app.activity().getString(R.string.my_account_overview_greeting_text, "Anna Example");
        assertTrue("billing address not shown again", app.runUntil(() -> app.text(named) != null, 30));
        app.runUntil(() -> false, 1);
        app.screen("target/app-account-billing-saved.png");
        openPage(R.string.my_account_overview_change_billing_address);
        // Reopening the billing page and reading the street back shows that the address was kept.
        assertTrue("billing address not kept", app.runUntil(() -> input(R.string.libcewe1_PanelAddressEdit_field_street) != null
                && "Gartenweg".equals(input(R.string.libcewe1_PanelAddressEdit_field_street).getText()), 30));
        ((ViewMyAccount) app.find(ViewMyAccount.class::isInstance)).getHierarchyUpAction().run();
        app.runUntil(() -> false, 2);

        // e-mail: the current password checked, the new address becomes her login and shows on the page
        openPage(R.string.my_account_overview_change_email);
        assertTrue("no current e-mail", app.runUntil(() -> email("anna@example.org") != null, 20));
        ((TextInputWithHint) app.find(v -> v.getId() == R.id.ed_current_pw)).setText("anna-secret2");
        ((TextInputWithHint) app.find(v -> v.getId() == R.id.ed_email)).setText("anna.example@example.org");
        // The save needs the current password, which is the one changed above.
        app.tap(app.find(v -> v.getId() == R.id.btn_save));
        String mailChanged = app.activity().getString(R.string.my_account_change_email_success_text);
        assertTrue("e-mail not changed", app.runUntil(() -> app.text(mailChanged) != null, 20));
        // Reopening the page must show the new address as the current one.
        openPage(R.string.my_account_overview_change_email);
        assertTrue("new e-mail not shown", app.runUntil(() -> email("anna.example@example.org") != null, 20));
        app.screen("target/app-account-email.png");
        ((ViewMyAccount) app.find(ViewMyAccount.class::isInstance)).getHierarchyUpAction().run();
        app.runUntil(() -> false, 2);

        // payment data kept from an earlier order (users.txt): deleted, the page says there is none
        openPage(R.string.my_account_delete_payment_data_title);
        String paymentInfo = app.activity().getString(R.string.my_account_delete_payment_data_info_text);
        assertTrue("no payment data", app.runUntil(() -> app.text(paymentInfo) != null, 20));
        // The payment data come from an earlier order; the delete button removes them.
        app.tap(app.text(app.activity().getString(R.string.my_account_delete_payment_data_delete_button_title)));
        String noPaymentData = app.activity().getString(R.string.my_account_delete_payment_data_no_data_info_text);
        assertTrue("payment data not deleted", app.runUntil(() -> app.text(noPaymentData) != null, 20));
        ((ViewMyAccount) app.find(ViewMyAccount.class::isInstance)).getHierarchyUpAction().run();
        app.runUntil(() -> false, 2);
        openPage(R.string.my_account_delete_payment_data_title);
        // After going up and reopening the page, it still shows no data, so the deletion was kept.
        assertTrue("payment data back", app.runUntil(() -> app.text(noPaymentData) != null, 20));
        app.screen("target/app-account-payment-data.png");
        ((ViewMyAccount) app.find(ViewMyAccount.class::isInstance)).getHierarchyUpAction().run();
        app.runUntil(() -> false, 2);

        // home store: picked in the store finder
        openPage(R.string.my_account_overview_change_last_shop);
        String store = "Drugstore Example Nord";
        // The choice button here is named by the my-account store string rather than the
        // instant-prints one.
        pickStore(app, store, app.activity().getString(R.string.my_account_change_last_store_button_text), "target/app-account-store-finder.png");
        // sent to the order server, the page goes back to the overview as the other pages do
        assertTrue("not back at the overview", app.runUntil(() -> app.text(named) != null
                && app.text(app.activity().getString(R.string.my_account_overview_delete_account)) != null, 30));
        // the overview shows the store the order server keeps as her last store
        assertTrue("the home store is not shown again", app.runUntil(() -> app.text(store) != null, 20));
        app.screen("target/app-account-store.png");

        // delete account: confirmed, the order server deletes her; her login is refused afterwards
        openPage(R.string.my_account_overview_delete_account);
        String delete = app.activity().getString(R.string.my_account_delete_account_button_text);
        assertTrue("no delete button", app.runUntil(() -> app.text(delete) != null, 20));
        // The deletion asks for a confirmation before anything is sent.
        app.tap(app.text(delete));
        String yes = app.activity().getString(R.string.yes);
        assertTrue("no confirmation", app.runUntil(() -> DeveloperModeJobsTest.inDialog(yes) != null, 20));
        // The yes button is tapped inside the confirmation dialog through the shared helper.
        PrintsAndCartJobsTest.tapInDialog(app, DeveloperModeJobsTest.inDialog(yes));
        // deleted (a failure stays on the page with its message): the app goes back to the start (its success
        // snackbar, queued behind the e-mail's, did not always show under a loaded CI machine)
        assertTrue("not back at the start; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_MainStart.class), 60));
        app.screen("target/app-account-deleted.png");
        // The side menu is opened again from the start screen to try the deleted account's login.
        openAccount();
        field("E-mail").setText("anna.example@example.org");
        field("Password").setText("anna-secret2");
        inDialog(v -> v instanceof Button && "Log in".contentEquals(((Button) v).getText())).performClick();
        // The last e-mail and password must now be refused with the same message as before.
        assertTrue("deleted account logs in", app.runUntil(() -> inDialog(v -> v instanceof TextView && invalid.contentEquals(((TextView) v).getText())) != null, 20));
    }

    /** In the store finder: the store tapped in its list, then its choice button (named select). */
    static void pickStore(AppHarness app, String store, String select, String png) throws Exception {
        // The found flag is asserted only after the snapshot, so a missing store still leaves a
        // picture. The choice button is waited for until enabled before it is tapped.
        boolean stores = app.runUntil(() -> DeveloperModeJobsTest.inDialog(store) != null, 60);
        app.screen(png);
        assertTrue("no stores", stores);
        PrintsAndCartJobsTest.tapInDialog(app, DeveloperModeJobsTest.inDialog(store));
        assertTrue("no store choice", app.runUntil(() -> {
            TextView b = DeveloperModeJobsTest.inDialog(select);
            return b != null && b.isEnabled();
        }, 60));
        PrintsAndCartJobsTest.tapInDialog(app, DeveloperModeJobsTest.inDialog(select));
    }

    /** The e-mail page's current address, if it is the one given. */
    private TextView email(String address) {
        // Matched by id and exact text, so this returns null until the page shows that address,
        // which lets callers poll for it.
        return app.find(v -> v.getId() == R.id.ed_current_email && address.contentEquals(((TextView) v).getText()));
    }

    /**
     * Waits for the overview entry with this title, then taps it.
     */
    private void openPage(int title) throws Exception {
        String t = app.activity().getString(title);
        assertTrue("no entry " + t, app.runUntil(() -> app.text(t) != null, 20));
        app.tap(app.text(t));
    }

    /**
     * The newsletter checkbox is matched by its label; null until the page has loaded.
     */
    private CheckBox newsletter() {
        String t = app.activity().getString(R.string.my_account_change_newsletter_text);
        return app.find(v -> v instanceof CheckBox && t.contentEquals(((CheckBox) v).getText()));
    }

    /**
     * String.valueOf turns a null hint into the text "null", so views without a hint are compared
     * without throwing.
     */
    private TextInputWithHint input(int hint) {
        String h = app.activity().getString(hint);
        return app.find(v -> v instanceof TextInputWithHint && h.equals(String.valueOf(((TextInputWithHint) v).getHint())));
    }

    private void openAccount() throws Exception {
        // The drawer is opened in code without animation, so the account entry can show without a
        // swipe.
        DrawerLayout drawer = app.find(v -> v instanceof DrawerLayout);
        drawer.openDrawer(Gravity.START, false);
        String account = app.activity().getString(R.string.nav_account);
        assertTrue("no account entry", app.runUntil(() -> app.text(account) != null, 10));
        app.tap(app.text(account));
        assertTrue("no login form; showing " + app.uis(), app.runUntil(() -> field("E-mail") != null, 20));
    }

    static EditText field(String hint) {
        // Returns null when no shown dialog has a field with that hint, which callers use to poll
        // for the login form or its absence.
        TextInputLayout input = (TextInputLayout) inDialog(v -> v instanceof TextInputLayout && hint.equals(String.valueOf(((TextInputLayout) v).getHint())));
        return input == null ? null : input.getEditText();
    }

    /** The view in the shown dialogs, the latest first. */
    static View inDialog(Predicate<View> p) {
        // Walking from the end gives newer dialogs priority; dialogs in the list that are no
        // longer showing are skipped.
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
