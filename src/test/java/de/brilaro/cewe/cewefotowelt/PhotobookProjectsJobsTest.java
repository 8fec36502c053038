/*
 * Continues the photobook from PhotobookJobsTest's editor into my projects, where the project is
 * listed, cloned, exported and reopened. Actions are taken in the details dialog that the
 * project's tile opens; details waits for it, and option and inDialog find its rows through
 * Robolectric's latest dialog. The photos placed before leaving the editor must be the same after
 * reopening.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewExportProject;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;

import java.io.File;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A photobook made from the camera roll's photos (the path of PhotobookJobsTest): saved,
 * listed in my projects, cloned, exported and opened again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotobookProjectsJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** Taps the photobook's tile and waits for its details with their options. */
    private void details(String png) throws Exception {
        // Up to three taps, each followed by a wait for the dialog's Open option as the sign that
        // the details are shown.
        boolean shown = false;
        // tapped again as a user would: a tap while the list is refreshed (after the export) opens nothing
        for (int i = 0; i < 3 && !shown; i++) {
            // The title text's grandparent is taken as the tile that takes the tap.
            app.tap((View) app.text("Summer 2026").getParent().getParent());
            shown = app.runUntil(() -> inDialog(v -> v instanceof TextView && app.activity().getString(R.string.open).contentEquals(((TextView) v).getText())) != null, 10);
        }
        if (png != null) {
            app.screen(png);
        }
        assertTrue("no details with their options", shown);
    }

    /** The row of the details' option. */
    private View option(int text) {
        String t = app.activity().getString(text);
        // Returns the option text's parent, the row that takes the tap.
        return (View) inDialog(v -> v instanceof TextView && t.contentEquals(((TextView) v).getText())).getParent();
    }

    /** The first shown view of the shown dialog that matches. */
    private static View inDialog(java.util.function.Predicate<View> p) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Null while no dialog has been shown or the latest one is closed, so waits keep polling
        // instead of failing.
        return d == null || !d.isShowing() ? null : AppHarness.find(d.getWindow().getDecorView(), p);
    }

    /** The photobook is saved, listed in my projects, cloned and exported from its details, and opens again in its editor from its tile. */
    @Test
    public void photobookIsReopenedFromMyProjects() throws Exception {
        PhotobookJobsTest.toTheEditor(app);
        // Recorded before leaving the editor, so the set can be compared with the reopened
        // project's set.
        Set<String> photos = PhotobookJobsTest.placedPhotos(app);
        // the editor's side menu: my projects
        DrawerLayout drawer = app.find(v -> v instanceof DrawerLayout);
        drawer.openDrawer(Gravity.START, false);
        String projects = app.activity().getString(R.string.nav_open);
        // The drawer's last child is taken as its menu, and the projects entry is searched only
        // there.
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
        // the tile's details: clone
        details("target/pb-13-details.png");
        PrintsAndCartJobsTest.tapInDialog(app, option(R.string.pm_action_cloneproject));
        // The clone's expected title is built from the localized copy format with the original
        // title.
        String copy = app.activity().getString(R.string.pm_copy_of, "Summer 2026");
        assertTrue("no clone listed", app.runUntil(() -> app.text(copy) != null, 60));
        app.runUntil(() -> false, 2);
        app.screen("target/pb-13-cloned.png");
        // export: the dialog's folder with the project's name
        details(null);
        PrintsAndCartJobsTest.tapInDialog(app, option(R.string.pm_action_export));
        assertTrue("no export dialog", app.runUntil(() -> inDialog(v -> v instanceof ViewExportProject) != null, 10));
        app.runUntil(() -> false, 1);
        app.screen("target/pb-13-export.png");
        // The target path is read before Select is tapped, and the file is the project's title
        // plus the .cwx suffix.
        File exported = new File(((ViewExportProject) inDialog(v -> v instanceof ViewExportProject)).getCurrentPath(), "Summer 2026.cwx");
        String select = app.activity().getString(R.string.view_dirchooser_select);
        PrintsAndCartJobsTest.tapInDialog(app, inDialog(v -> v instanceof TextView && v.hasOnClickListeners() && select.contentEquals(((TextView) v).getText())));
        // File.length is 0 for a missing file, so this waits until the export is written and not
        // empty.
        assertTrue("not exported to " + exported, app.runUntil(() -> exported.length() > 0, 60));
        // open
        details(null);
        PrintsAndCartJobsTest.tapInDialog(app, option(R.string.open));
        boolean reopened = app.runUntil(() -> app.shows(UIS_EditorPhotobook.class), 120);
        app.runUntil(() -> false, 5);
        app.screen("target/pb-13-reopened.png");
        assertTrue("not reopened; showing " + app.uis(), reopened);
        // The reopened editor must hold the same set of image ids as before the save, clone and
        // export.
        assertEquals(photos, PhotobookJobsTest.placedPhotos(app));
    }
}
