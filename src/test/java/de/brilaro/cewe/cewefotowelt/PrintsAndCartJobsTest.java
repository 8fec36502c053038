package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.ViewTile_PhotoFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Photo prints for home delivery (A9): from the start screen's photos tile to the photo selection
 * with the photos of the device's camera roll (the shopping cart, A17, is not reached yet).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintsAndCartJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void photoPrintsStartWithTheCameraRollsPhotos() throws Exception {
        DevicePhotos.cameraRoll(3);
        app.start(true);
        app.launchToTheStartScreen();
        String photos = app.activity().getString(R.string.startscreen_tile_fotos);
        View tile = app.find(v -> v instanceof AbsViewSelStateTile && AppHarness.find(v, t -> t instanceof android.widget.TextView
                && photos.equalsIgnoreCase(((android.widget.TextView) t).getText().toString())) != null);
        app.screen("target/prints-1-start.png");
        assertNotNull("no photos tile", tile);
        View content = ((AbsViewSelStateTile<?>) tile).getContent();
        // scrolled into view as a user does
        content.requestRectangleOnScreen(new android.graphics.Rect(0, 0, content.getWidth(), content.getHeight()), true);
        app.runUntil(() -> false, 1);
        app.tap(content);
        assertTrue("no photo formats", app.runUntil(() -> app.find(ViewTile_PhotoFormat.class::isInstance) != null, 30));
        app.runUntil(() -> false, 2);
        app.screen("target/prints-2-formats.png");
        app.tap(((AbsViewSelStateTile<?>) app.find(ViewTile_PhotoFormat.class::isInstance)).getContent());
        assertTrue("no photo selection; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Photoselection.class), 60));
        app.runUntil(() -> false, 5);
        app.screen("target/prints-3-selection.png");
        String cameraRoll = app.activity().getString(de.brilaro.android.sourcemanager.R.string.filepicker_adaptersources_cameraroll);
        app.tap((View) app.text(cameraRoll).getParent());
        assertTrue("no photos in the camera roll", app.runUntil(() -> app.find(ViewImage2.class::isInstance) != null, 30));
        app.runUntil(() -> false, 3);
        app.screen("target/prints-4-cameraroll.png");
        // stops here: a tap on a photo does not select it yet (README, State), so no settings, print list or cart
    }
}
