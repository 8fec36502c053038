package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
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
        for (int i = 0; i < 3; i++) {
            app.tap(app.find(v -> v instanceof ViewImage2 && !v.isSelected()));
            app.runUntil(() -> false, 1);
        }
        String selected = app.activity().getString(de.brilaro.cewe.applib.print.R.string.photos_selected, 3);
        assertTrue("photos not selected", app.runUntil(() -> app.text(selected) != null, 20));
        app.screen("target/prints-5-selected.png");
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.core.R.id.next_button));
        assertTrue("no settings for all prints; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_SettingsForAllPrints.class), 60));
        app.runUntil(() -> false, 5);
        app.screen("target/prints-6-settings.png");
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.print.R.id.view_bottom_bar_positive_btn));
        assertTrue("no print list; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_XTCIPrintList.class), 60));
        app.runUntil(() -> false, 5);
        app.screen("target/prints-7-list.png");
    }
}
