package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_CountryChooser;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_PartnerChoose;
import de.brilaro.cewe.applib.core.ui.task.appsetup.ViewPartnerChooseByList;
import de.brilaro.cewe.applib.core.ui.views.ViewIconShoppingCart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import std.services.ServiceContainer;
import std.services.ServiceDSL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start of the app (README): the order-server stand-in on a loopback port, the app's settings
 * pointed at it, then the manifest's launcher activity under Robolectric until its first screen
 * shows; the screen goes to target/app-start.png and its texts to stdout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** First run: modules, wait screen, then the partner choice with the order server's partners. */
    @Test
    public void startsToTheFirstScreen() throws Exception {
        firstRun();
        boolean reached = app.runUntil(() -> partners() != null || app.shows(UIS_CountryChooser.class)
                || app.shows(UIS_MainStart.class), AppHarness.START_SECONDS);
        app.screen("target/app-start.png");
        assertTrue("first screen not reached; showing " + app.uis(), reached);
    }

    /** The start screen's cart icon showing one count is redrawn when given another. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.AppStartTest.cart")
    public void theCartIconRedrawsANewCount() {
        ViewIconShoppingCart cart = new ViewIconShoppingCart(RuntimeEnvironment.getApplication());
        cart.setNumberOfItems(1);
        org.robolectric.Shadows.shadowOf(cart).clearWasInvalidated();
        cart.setNumberOfItems(2);
        assertTrue("the new count is not drawn", org.robolectric.Shadows.shadowOf(cart).wasInvalidated());
    }

    /** A module the app's container cannot take in comes back failed, with the cause, as one that fails to start. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.AppStartTest.module")
    public void aModuleThatCannotBeDeclaredComesBackFailed() throws Exception {
        ServiceContainer.DeclaredModule module = ((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getServiceContainer()
                .declare(new ServiceDSL.Module() {
                    ServiceDSL.export exported = () -> "no type to export it as";
                });
        app.runUntil(() -> module.getStatus() == ServiceContainer.ServiceStatus.Failed, 10);
        assertEquals(ServiceContainer.ServiceStatus.Failed, module.getStatus());
        assertEquals(1, module.getErrors().size());
    }

    /**
     * Set-up as a user does it (country, partner, confirm), then the start screen and the side menu.
     * It runs in a Robolectric sandbox of its own (a class loader of its own, as a process of its own
     * on a device): the app's static set-up runs once per process.
     */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.AppStartTest.sandbox2")
    public void setUpLeadsToTheStartScreenAndItsSideMenu() throws Exception {
        firstRun();
        assertTrue("no partner list; showing " + app.uis(), app.runUntil(() -> partners() != null, AppHarness.START_SECONDS));
        app.runUntil(() -> false, 2); // the list settles (its tiles are sized once laid out)
        // the country row above the partners opens the country choice
        TextView countryRow = app.text("Germany", "Deutschland");
        assertNotNull("no country row", countryRow);
        app.tap((View) countryRow.getParent());
        assertTrue("no country choice; showing " + app.uis(),
                app.runUntil(() -> app.shows(UIS_CountryChooser.class) && app.text("Deutschland", "Germany") != null, 30));
        app.screen("target/app-start-country.png");
        View germany = app.text("Deutschland", "Germany");
        app.tap(germany);
        if (!app.runUntil(() -> app.shows(UIS_PartnerChoose.class), 5)) {
            app.tap(germany); // a list with a Next button: the second tap on the selected row chooses it
        }
        assertTrue("no partner list after the country; showing " + app.uis(), app.runUntil(() -> partners() != null, 60));
        // the partners are logos: the first tile chooses the first partner
        app.tap(((ViewGroup) partners().getChildAt(partners().getChildCount() - 1)).getChildAt(0));
        assertTrue("no confirmation", app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10));
        Dialog confirm = ShadowDialog.getLatestDialog();
        app.screen("target/app-start-confirm.png");
        View yes = AppHarness.find(confirm.getWindow().getDecorView(), v -> v instanceof TextView && v.hasOnClickListeners()
                && app.activity().getString(R.string.yes).contentEquals(((TextView) v).getText()));
        assertNotNull("no yes button", yes);
        yes.performClick();
        assertTrue("no start screen after the set-up; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_MainStart.class), AppHarness.START_SECONDS));
        app.runUntil(() -> false, 3);
        app.screen("target/app-start-main.png");

        // side menu: open it and choose the price list
        DrawerLayout drawer = app.find(v -> v instanceof DrawerLayout);
        assertNotNull("no side menu", drawer);
        drawer.openDrawer(Gravity.START, false); // no slide: the drawer shows at once
        String prices = app.activity().getString(R.string.nav_prices);
        assertTrue("no price list entry", app.runUntil(() -> app.text(prices) != null, 10));
        app.screen("target/app-start-menu.png");
        app.tap(app.text(prices));
        assertTrue("no price list; showing " + app.uis(), app.runUntil(() -> app.uis() != null
                && app.uis().getClass().getName().contains("PriceList") && !app.shows(UIS_MainStart.class), 60));
        app.runUntil(() -> false, 3);
        app.screen("target/app-start-prices.png");
    }

    private void firstRun() throws Exception {
        assertNull("modules started before the activity", ((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getCEWEModuleManager());
        app.start(false);
        app.launch();
    }

    /** The partner list once the order server's partners are in it. */
    private ViewPartnerChooseByList partners() {
        ViewPartnerChooseByList list = app.shows(UIS_PartnerChoose.class) ? app.find(v -> v instanceof ViewPartnerChooseByList) : null;
        return list != null && list.getFirstElement() != null ? list : null;
    }
}
