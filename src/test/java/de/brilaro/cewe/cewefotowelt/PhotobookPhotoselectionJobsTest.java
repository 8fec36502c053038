/*
 * Drives the app from the start screen's photobook tile through the format, paper and cover pages
 * to the photo selection, and selects the camera roll's four photos there. It then removes the
 * selection view from its parent and adds it back at the same index. The final check reads the
 * wizard's InfoAssistent straight from the view's data by reflection, so it checks the selection
 * the next step gets and not only what the screen shows. A helper collects the laid-out photo
 * thumbnails.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib_book.AutogeneratorPhotoselection.UIS_AutogeneratorPhotoselection;
import de.brilaro.cewe.applib_book.AutogeneratorPhotoselection.ViewAutogeneratorPhotoselection;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTile_ProductPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewTile_BookCover;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewTile_BookFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewTile_BookPaper;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The photobook's photo selection (a class of its own: a JVM of its own, as the app starts once in each). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotobookPhotoselectionJobsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own harness.
     */
    @Rule
    public AppHarness app = new AppHarness();

    /** 4 photos selected, the photo selection detached and attached again: it still has the 4 photos. */
    @Test
    public void theSelectionStaysWhenTheViewIsAttachedAgain() throws Exception {
        // The photo count waited for further down has to match this number.
        DevicePhotos.cameraRoll(4);
        app.start(true);
        app.launchToTheStartScreen();
        View tile = app.find(v -> v instanceof ViewTile_ProductPhotobook);
        // Scrolls the whole tile into view before the tap; immediate is true, so the scroll is not
        // animated.
        tile.requestRectangleOnScreen(new android.graphics.Rect(0, 0, tile.getWidth(), tile.getHeight()), true);
        // The condition never holds, so runUntil waits out its whole span of 2 and lets work
        // posted in that time run before the tap.
        app.runUntil(() -> false, 2);
        app.tap(tile);
        // The photobook wizard's three pages in order; each page's tile must appear before it is
        // tapped.
        for (Class<?> step : new Class<?>[]{ViewTile_BookFormat.class, ViewTile_BookPaper.class, ViewTile_BookCover.class}) {
            // step is a new variable on each pass, so the lambda can capture it; it waits up to 30
            // for the tile to be found.
            assertTrue("no " + step.getSimpleName(), app.runUntil(() -> app.find(step::isInstance) != null, 30));
            app.runUntil(() -> false, 2);
            // The tap goes to the tile's content view, not to the tile itself.
            app.tap(((AbsViewSelStateTile<?>) app.find(step::isInstance)).getContent());
        }
        assertTrue("no photo selection", app.runUntil(() -> app.shows(UIS_AutogeneratorPhotoselection.class), 30));
        String cameraRoll = app.activity().getString(de.brilaro.android.sourcemanager.R.string.filepicker_adaptersources_cameraroll);
        assertTrue("no camera roll", app.runUntil(() -> app.text(cameraRoll) != null, 30));
        app.tap(app.text(cameraRoll));
        // Waits until as many thumbnails as camera-roll photos are laid out; otherwise the loop
        // below would tap fewer than four.
        assertTrue("no photos", app.runUntil(() -> photos().size() == 4, 30));
        app.runUntil(() -> false, 2);
        for (View photo : photos()) {
            app.tap(photo);
        }
        // The expected counter text is formatted from the app's own string with 4, so the check
        // holds in any locale.
        String selected = app.activity().getString(de.brilaro.cewe.applib.book.R.string.photos_selected, 4);
        assertTrue("not 4 photos selected", app.runUntil(() -> app.text(selected) != null, 10));

        // the view taken out and put back (detached and attached again): its load restarts
        ViewAutogeneratorPhotoselection view = app.find(v -> v instanceof ViewAutogeneratorPhotoselection);
        ViewGroup parent = (ViewGroup) view.getParent();
        // The index puts the view back in its old place among its siblings.
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        parent.addView(view, index);
        // Gives the restarted load its full span of 5 before the selection is read.
        app.runUntil(() -> false, 5);
        // the selection the wizard goes on with (the screen's data, which it reads when Next is pressed)
        java.lang.reflect.Field assistent = ViewAutogeneratorPhotoselection.Data.class.getDeclaredField("infoAssistent");
        assistent.setAccessible(true);
        assertEquals("the 4 photos are no longer selected", 4, ((InfoAssistent) assistent.get(view.getData())).getSelectedPhotos().size());
    }

    /**
     * Collects the ViewImage2 thumbnails that have a width, that is, ones already laid out, and
     * leaves out any that sit inside an ExpandedImageView.
     */
    private List<View> photos() {
        List<View> l = new ArrayList<>();
        // The predicate returns false for every view, so nothing counts as found; find only serves
        // to walk the tree while each matching view is added to the list.
        app.find(v -> {
            if (v instanceof ViewImage2 && v.getWidth() > 0 && !PhotobookJobsTest.isIn(v, de.brilaro.android.filepicker.ExpandedImageView.class)) {
                l.add(v);
            }
            return false;
        });
        return l;
    }
}
