package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmChoosePayment;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.ViewTile_PhotoFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Instant prints at a store (A10): from the start screen's instant-print page through the store
 * finder (its connectivity probe answered by ProbeNetwork), the photo selection, the settings and
 * the print list with the store's formats to the payment choice, the order's files made for the
 * store (the transfer choice, the kiosk transfer and the pickup code are not reached yet: see the
 * README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstantPrintsJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void instantPrintsGoFromTheStoreFinderToThePaymentChoice() throws Exception {
        toTheDfmPrintList(app, "store");
        app.tap(app.find(v -> (v.getId() == de.brilaro.cewe.applib.core.R.id.next_button_icon
                || v.getId() == de.brilaro.cewe.applib.core.R.id.next_button) && v.isClickable()));
        // the camera roll's photos are small for 10x15: the project check says so, the user goes on
        PrintsAndCartJobsTest.ignoreLowResolution(app);
        // the order's files are made and the order is kept for the store: the payment choice follows
        assertTrue("no payment choice; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_DfmChoosePayment.class), 120));
        app.runUntil(() -> false, 3);
        app.screen("target/instant-store-6-payment.png");
        List<DfmOrder> orders = DfmOrderManager.getDfmOrderList(app.activity()).getEntriesCopy();
        assertEquals("one order kept", 1, orders.size());
        String orderTxt = new String(java.nio.file.Files.readAllBytes(
                DfmOrderManager.getLocalFile(app.activity(), orders.get(0), "order.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue("not the order's access code: " + orderTxt, orderTxt.contains("ACCESSCODE=" + orders.get(0).getAccessCode()));
        assertEquals("files of 3 prints", 3, orderTxt.split("\nFILE=", -1).length - 1);
    }

    /** From the app's start to the DFM print list with 3 photos of the camera roll for the user's store. */
    static void toTheDfmPrintList(AppHarness app, String name) throws Exception {
        // the user let the app use the location before, and is in Oldenburg
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.14);
        here.setLongitude(8.21);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        DevicePhotos.cameraRoll(3);
        app.start(true);
        app.launchToTheStartScreen();
        String photos = app.activity().getString(R.string.startscreen_tile_fotos);
        View tile = app.find(v -> v instanceof AbsViewSelStateTile && AppHarness.find(v, t -> t instanceof TextView
                && photos.equalsIgnoreCase(((TextView) t).getText().toString())) != null);
        app.tap(((AbsViewSelStateTile<?>) tile).getContent());
        assertTrue("no photo formats", app.runUntil(() -> app.find(ViewTile_PhotoFormat.class::isInstance) != null, 30));
        app.runUntil(() -> false, 2);
        String instant = app.activity().getString(R.string.st_subtop_fotos_immediately);
        View instantTile = app.find(v -> v instanceof ViewTile_PhotoFormat && AppHarness.find(v, t -> t instanceof TextView
                && instant.equals(((TextView) t).getText().toString())) != null);
        assertNotNull("no instant-prints tile", instantTile);
        app.tap(((AbsViewSelStateTile<?>) instantTile).getContent());
        String search = app.activity().getString(de.brilaro.cewe.applib.print.R.string.st_tile_photos_instant_btn_search);
        assertTrue("no store search", app.runUntil(() -> app.text(search) != null, 30));
        app.screen("target/instant-" + name + "-1-teaser.png");
        // a tap that lands while the page still settles does nothing: the user taps again
        for (int i = 0; i < 3 && !app.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), i == 0 ? 0 : 15); i++) {
            app.runUntil(() -> false, 2);
            app.tap(app.text(search));
        }
        String store = "Drugstore Example Mitte";
        boolean stores = app.runUntil(() -> DeveloperModeJobsTest.inDialog(store) != null, 60);
        app.screen("target/instant-" + name + "-2-stores.png");
        assertTrue("no stores", stores);
        PrintsAndCartJobsTest.tapInDialog(app, DeveloperModeJobsTest.inDialog(store));
        String select = app.activity().getString(de.brilaro.cewe.applib.print.R.string.st_tile_photos_instant_btn_select);
        assertTrue("no store choice", app.runUntil(() -> {
            TextView b = DeveloperModeJobsTest.inDialog(select);
            return b != null && b.isEnabled();
        }, 60));
        app.screen("target/instant-" + name + "-3-store.png");
        PrintsAndCartJobsTest.tapInDialog(app, DeveloperModeJobsTest.inDialog(select));
        assertTrue("no photo selection; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Photoselection.class), 60));
        app.runUntil(() -> false, 5);
        String cameraRoll = app.activity().getString(de.brilaro.android.sourcemanager.R.string.filepicker_adaptersources_cameraroll);
        app.tap((View) app.text(cameraRoll).getParent());
        assertTrue("no photos in the camera roll", app.runUntil(() -> app.find(ViewImage2.class::isInstance) != null, 30));
        app.runUntil(() -> false, 3);
        for (int i = 0; i < 3; i++) {
            app.tap(app.find(v -> v instanceof ViewImage2 && !v.isSelected()));
            app.runUntil(() -> false, 1);
        }
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.core.R.id.next_button));
        assertTrue("no settings for all prints; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_SettingsForAllPrints.class), 60));
        app.runUntil(() -> false, 5);
        app.screen("target/instant-" + name + "-4-settings.png");
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.print.R.id.view_bottom_bar_positive_btn));
        assertTrue("no print list; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_DFMPrintList.class), 60));
        app.runUntil(() -> false, 5);
        app.screen("target/instant-" + name + "-5-list.png");
    }
}
