/*
 * Checks the store finder reached from the development screen. Location permission and a fixed GPS
 * fix are set up before the app starts in development mode. The test then waits for a known store
 * name in the dialog and compares the search field's position with the dialog toolbar.
 * userInOldenburg is static and package-visible, so it can serve other tests' setup as well.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * One Robolectric app per test method, rendered with native graphics for the screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreFinderJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** From the development screen: the store finder lists the order server's stores near the user. */
    @Test
    public void theStoreFinderListsTheOrderServersStores() throws Exception {
        // The location is set up before the app starts, so it is already known when the finder
        // opens.
        userInOldenburg();
        DeveloperModeJobsTest.startInDevelopmentMode(app);
        // The development screen's entry is found by its visible label.
        app.tap(app.text("Loc Finder"));
        // The result is kept and asserted only after the screenshot, so a failing run still leaves
        // the picture behind.
        boolean stores = app.runUntil(() -> DeveloperModeJobsTest.inDialog("Drugstore Example Mitte") != null, 30);
        app.screen("target/app-store-finder.png");
        assertTrue("no stores", stores);
        // the search field by place shows below the dialog's toolbar
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View search = AppHarness.find(dialog, v -> v instanceof AutoCompleteTextView);
        View bar = AppHarness.find(dialog, v -> v instanceof Toolbar);
        assertNotNull("no search field", search);
        int[] searchAt = new int[2];
        int[] barAt = new int[2];
        search.getLocationInWindow(searchAt);
        bar.getLocationInWindow(barAt);
        // The field's top must be at or below the toolbar's bottom edge in window coordinates; a
        // toolbar at y 0 with height 56 needs the field at y 56 or more.
        assertTrue("search field under the toolbar", searchAt[1] >= barAt[1] + bar.getHeight());
    }

    /** The user let the app use the location before, and is in Oldenburg (near the stand-in's stores). */
    static void userInOldenburg() {
        // The shadow grants the permission directly, so no permission prompt appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.14);
        here.setLongitude(8.21);
        here.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the shadow LocationManager; its time is set to now so
        // the fix is current.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }
}
