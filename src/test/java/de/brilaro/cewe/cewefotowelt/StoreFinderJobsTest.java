package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreFinderJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** A22 from the development screen: the store finder lists the order server's stores near the user. */
    @Test
    public void theStoreFinderListsTheOrderServersStores() throws Exception {
        // the user let the app use the location before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // and is in Oldenburg
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.14);
        here.setLongitude(8.21);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        DeveloperModeJobsTest.startInDevelopmentMode(app);
        app.tap(app.text("Loc Finder"));
        boolean stores = app.runUntil(() -> DeveloperModeJobsTest.inDialog("Drugstore Example Mitte") != null, 30);
        app.screen("target/app-store-finder.png");
        assertTrue("no stores", stores);
    }
}
