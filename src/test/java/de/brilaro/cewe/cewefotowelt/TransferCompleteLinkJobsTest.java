/*
 * Checks the transfer-complete deep link. The app is started, then launched with a VIEW intent
 * whose URI is built from the app's scheme and host strings. The test expects the photo selection
 * to show, and after a back key the start screen behind it.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The transfer-complete link, in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferCompleteLinkJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * The link the kiosk transfer's success page sends ("back to the beginning") starts the app
     * on the instant prints' photo selection, with the start screen behind it.
     */
    @Test
    public void transferCompleteLinkOpensThePhotoSelection() throws Exception {
        app.start(true);
        // The scheme and host are read from the app's resources, so the URI follows the app's
        // configured values.
        String scheme = RuntimeEnvironment.getApplication().getString(R.string.app_uri_scheme);
        String host = RuntimeEnvironment.getApplication().getString(R.string.app_uri_host_transfer_complete);
        // The query parameters choose where the app lands: the photo selection, and not the last
        // screen.
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://" + host + "?go_to_photoselection=true&go_to_last_uis=false")));
        assertTrue("no photo selection; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Photoselection.class), AppHarness.START_SECONDS));
        // Running the looper a few more seconds lets the screen settle before the screenshot.
        app.runUntil(() -> false, 3);
        app.screen("target/link-transfer-complete.png");
        // The back press is sent as a DOWN and UP pair, the way a hardware key arrives.
        app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // the back key
        app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Only a start screen stacked behind the photo selection can show after back.
        assertTrue("no start screen behind it; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_MainStart.class), 30));
        app.runUntil(() -> false, 3);
        app.screen("target/link-transfer-complete-back.png");
    }
}
