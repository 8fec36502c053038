package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import de.brilaro.cewe.applib.core.ui.task.UIS_CustomerService;
import de.brilaro.cewe.applib.core.ui.task.UIS_WebInfo;
import de.brilaro.cewe.applib.core.ui.task.appsettings.UIS_AppSettings;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoActivity;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoQueryActivity;
import de.brilaro.cewe.applib.core.ui.views.ViewSideMenuModern;
import de.brilaro.cewe.applib.core.utils.push.PushNotificationManager;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.xtci.model.XTCIDates;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Order status, price list, info pages and app settings from the side menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp") // a tall phone: the whole side menu shows
public class InfoAndPricesJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * One app start for the four jobs, each from the start screen's side menu and back (the
     * project's native graphics library loads in one Robolectric sandbox per JVM only).
     */
    @Test
    public void sideMenuJobs() throws Exception {
        File work = app.folder("xtci");
        keptOrder(work);
        app.start(work, true);
        app.launchToTheStartScreen();
        priceList();
        home();
        info();
        home();
        appSettings();
        home();
        orderStatus();
    }

    /** Push permission refused in the permission dialog (its cancel): the refusal is handled once. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.InfoAndPricesJobsTest.push")
    public void aRefusedPushPermissionIsHandledOnce() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(a.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        java.util.concurrent.atomic.AtomicInteger denied = new java.util.concurrent.atomic.AtomicInteger();
        PushNotificationManager.verifyPermission(a, () -> { }, denied::incrementAndGet);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 20; i++) { // the background's turn
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(1, denied.get());
    }

    /** The price list -> a category -> its articles with the order server's prices (prices.txt). */
    private void priceList() throws Exception {
        choose(R.string.nav_prices);
        assertTrue("no price list; showing " + app.uis(), app.runUntil(() -> app.uis().getClass().getName().contains("PriceList")
                && app.text(app.activity().getString(R.string.calendars)) != null, 60));
        app.tap(app.text(app.activity().getString(R.string.calendars)));
        // wall calendar A4 19.95, advent calendar 14.99
        assertTrue("no calendar prices", app.runUntil(() -> app.text("from 19.95 €") != null && app.text("from 14.99 €") != null, 30));
        app.screen("target/jobs-prices.png");
        // greeting cards -> their detail table: the cards' prices and the shipping of greeting cards (transfers.txt)
        back();
        String cards = app.activity().getString(R.string.pl_product_greetingcards);
        assertTrue("no greeting cards category", app.runUntil(() -> app.text(cards) != null, 30));
        app.tap(app.text(cards));
        assertTrue("no greeting card prices", app.runUntil(() -> app.text("2.99 €") != null && app.text("Shipping greeting cards") != null
                && app.text("1.50 €") != null, 30));
        app.screen("target/jobs-prices-cards.png");
    }

    /** Info pages: terms from the order server, the libraries' licences; customer service. */
    private void info() throws Exception {
        choose(R.string.nav_info);
        assertTrue("no info; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_WebInfo.class) && app.text("Terms and conditions") != null, 60));
        app.tap(app.text("Terms and conditions"));
        assertTrue("no terms", app.runUntil(() -> app.text("Terms and conditions of the photo service stand-in") != null, 30));
        app.screen("target/jobs-info-terms.png");
        back();
        app.tap(app.text("About the software"));
        assertTrue("no licences", app.runUntil(() -> app.text("Gson") != null && app.text("Photo Products, version") != null, 30));
        app.screen("target/jobs-info-about.png");
        app.tap(app.text(app.activity().getString(R.string.tabs_about_software_licenses))); // the heading opened like a library's row
        app.runUntil(() -> false, 2);
        assertNotNull("no licences after opening their heading", app.text("Gson"));
        home();
        choose(R.string.customer_service);
        assertTrue("no customer service; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_CustomerService.class), 60));
        app.runUntil(() -> false, 5);
        app.screen("target/jobs-customer-service.png");
    }

    /** App settings: order push off; the order server keeps it (the screen reads it back when opened again). */
    private void appSettings() throws Exception {
        choose(R.string.app_settings_uis_title);
        assertTrue("no settings; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_AppSettings.class) && pushSwitch() != null, 60));
        app.screen("target/jobs-settings.png");
        assertTrue("order push not on at first", pushSwitch().isChecked());
        app.tap(pushSwitch());
        app.runUntil(() -> false, 3);
        home();
        choose(R.string.app_settings_uis_title);
        assertTrue("no settings again; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_AppSettings.class) && pushSwitch() != null, 60));
        app.runUntil(() -> false, 2);
        assertFalse("order push still on", pushSwitch().isChecked());
    }

    private Switch pushSwitch() {
        return app.find(v -> v instanceof Switch);
    }

    /** Order status: type the order number of an order placed before, see the order server's status. */
    private void orderStatus() throws Exception {
        choose(R.string.nav_order_status);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no order status activity started", next);
        Activity query = Robolectric.buildActivity(OrderInfoQueryActivity.class, next).setup().get();
        assertTrue("no order number field", app.runUntil(() -> AppHarness.find(query.getWindow().getDecorView(), v -> v instanceof EditText) != null, 10));
        EditText field = AppHarness.find(query.getWindow().getDecorView(), v -> v instanceof EditText);
        for (char c : "004711100001".toCharArray()) {
            field.getText().append(c); // typed: the field puts in the dash
        }
        assertEquals("004711-100001", field.getText().toString());
        Button select = AppHarness.find(query.getWindow().getDecorView(), v -> v instanceof Button);
        assertTrue("select not enabled", select.isEnabled());
        select.performClick();
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no order info activity started", next);
        Activity info = Robolectric.buildActivity(OrderInfoActivity.class, next).setup().get();
        View root = info.getWindow().getDecorView();
        assertTrue("no order status shown", app.runUntil(() -> AppHarness.find(root, v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals("Order received")) != null, 30));
        assertNotNull("no order number", AppHarness.find(root, v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals("Order number: 004711-100001")));
        assertNotNull("no position", AppHarness.find(root, v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals("Wall calendar A4")));

        // an order number the order server doesn't know: an empty order list, the screen says the status is unknown, no dialog
        field.setText("");
        for (char c : "004711999999".toCharArray()) {
            field.getText().append(c);
        }
        app.runUntil(() -> false, 2); // the select button takes a new tap half a second after the last
        select.performClick();
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no order info activity started for the unknown order", next);
        Activity unknown = Robolectric.buildActivity(OrderInfoActivity.class, next).setup().get();
        View unknownRoot = unknown.getWindow().getDecorView();
        String statusUnknown = unknown.getString(R.string.order_status_unknown);
        assertTrue("no status-unknown header", app.runUntil(() -> AppHarness.find(unknownRoot, v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals(statusUnknown)) != null, 30));
        app.runUntil(() -> false, 2);
        assertTrue("a dialog shows", ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        InstantPrintsJobsTest.draw(unknown, "target/jobs-order-status-unknown.png");
    }

    /** An order placed in an earlier run, as the order server stand-in keeps it in its work folder. */
    private static void keptOrder(File work) throws Exception {
        File folder = new File(work, "orders/4711-100001");
        folder.mkdirs();
        Properties p = new Properties();
        p.setProperty("order_id", "4711-100001");
        p.setProperty("customer_id", "4711");
        p.setProperty("lab_order_id", "100001");
        p.setProperty("status", "SUBMITTED");
        p.setProperty("timestamp", XTCIDates.format(new Date()));
        p.setProperty("positions", "7001|1|Wall calendar A4\n");
        try (FileOutputStream out = new FileOutputStream(new File(folder, "order.properties"))) {
            p.store(out, null);
        }
    }

    private void back() throws Exception {
        app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.runUntil(() -> false, 1);
    }

    /** Back to the start screen as a user does it: the back key. */
    private void home() throws Exception {
        for (int i = 0; i < 5 && !app.shows(UIS_MainStart.class); i++) {
            back();
            app.runUntil(() -> app.shows(UIS_MainStart.class), 10);
        }
        assertTrue("not back on the start screen; showing " + app.uis(), app.shows(UIS_MainStart.class));
    }

    /** Opens the side menu and taps its entry. */
    private void choose(int entry) throws Exception {
        DrawerLayout drawer = app.find(v -> v instanceof DrawerLayout);
        drawer.openDrawer(Gravity.START, false);
        String text = app.activity().getString(entry);
        Predicate<View> item = v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text);
        assertTrue("no side menu entry " + text, app.runUntil(() -> app.find(v -> v instanceof ViewSideMenuModern
                && AppHarness.find(v, item) != null) != null, 20));
        app.tap(AppHarness.find(app.find(v -> v instanceof ViewSideMenuModern), item));
    }
}
