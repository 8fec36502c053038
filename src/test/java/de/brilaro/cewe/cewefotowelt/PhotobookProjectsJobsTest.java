package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;

import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A13 on a photobook made from the camera roll's photos (the path of PhotobookJobsTest): saved,
 * listed in my projects and opened again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotobookProjectsJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** A13: the photobook is saved, listed in my projects and opens again in its editor by a tap on its tile. */
    @Test
    public void photobookIsReopenedFromMyProjects() throws Exception {
        PhotobookJobsTest.toTheEditor(app);
        Set<String> photos = PhotobookJobsTest.placedPhotos(app);
        // the editor's side menu: my projects
        DrawerLayout drawer = app.find(v -> v instanceof DrawerLayout);
        drawer.openDrawer(Gravity.START, false);
        String projects = app.activity().getString(R.string.nav_open);
        View menu = drawer.getChildAt(drawer.getChildCount() - 1);
        java.util.function.Predicate<View> entry = v -> v instanceof TextView && projects.contentEquals(((TextView) v).getText());
        assertTrue("no projects entry", app.runUntil(() -> AppHarness.find(menu, entry) != null, 10));
        app.runUntil(() -> false, 2);
        // the editor sets its side menu's items anew while it works (a tap whose press and lift
        // meet different item views is no click): tapped again as a user would
        for (int i = 0; i < 3 && !app.shows(UIS_Workspace.class); i++) {
            app.tap(AppHarness.find(menu, entry));
            app.runUntil(() -> app.shows(UIS_Workspace.class), 20);
        }
        assertTrue("no projects screen; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Workspace.class), 60));
        assertTrue("project not listed", app.runUntil(() -> app.text("Summer 2026") != null, 30));
        app.runUntil(() -> false, 2);
        app.screen("target/pb-13-projects.png");
        app.tap((View) app.text("Summer 2026").getParent().getParent());
        // the tile's details: open
        String open = app.activity().getString(R.string.open);
        java.util.function.Supplier<View> openOption = () -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing() ? null : AppHarness.find(d.getWindow().getDecorView(),
                    v -> v instanceof TextView && open.contentEquals(((TextView) v).getText()));
        };
        boolean details = app.runUntil(() -> openOption.get() != null, 30);
        app.screen("target/pb-13-details.png");
        assertTrue("no details with open", details);
        PrintsAndCartJobsTest.tapInDialog(app, (View) openOption.get().getParent());
        boolean reopened = app.runUntil(() -> app.shows(UIS_EditorPhotobook.class), 120);
        app.runUntil(() -> false, 5);
        app.screen("target/pb-13-reopened.png");
        assertTrue("not reopened; showing " + app.uis(), reopened);
        assertEquals(photos, PhotobookJobsTest.placedPhotos(app));
    }
}
