/*
 * Creates three poster projects on a background thread, opens my projects and taps the first one's
 * entry, which shows a ViewProjectDetails in a dialog. It then sets two more projects on that same
 * view right after each other. It waits until the last one's title shows, so a load started for
 * the earlier one must not end up on screen. project looks a title up in the workspace index, and
 * shownIn searches the details' text views.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewProjectDetails;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.ds.DSQuery;

/** My projects' details (a class of its own: a JVM of its own, as the app starts once in each). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectDetailsJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** The details of one project are shown; another is selected while a third still loads: the other's are shown. */
    @Test
    public void detailsShowTheProjectSelectedLast() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        CWWorkspace ws = AbsApplicationCewe.getWorkspace(app.activity());
        // The projects are created off the main thread while runUntil keeps the app running; all
        // three get up to 60.
        java.util.concurrent.FutureTask<Boolean> create = new java.util.concurrent.FutureTask<>(() -> {
            for (String title : new String[]{"Summer", "Winter", "Autumn"}) {
                ws.create(CWProjectPoster.class, title, DTProjectStatus.ProjectStatus.Normal).get();
            }
            return true;
        });
        new Thread(create).start();
        assertTrue("projects not created", app.runUntil(create::isDone, 60));
        ProjectsAndLinksJobsTest.openProjects(app);
        assertTrue("project not listed", app.runUntil(() -> app.text("Summer") != null, 30));
        // The title's grandparent is the list entry the tap goes to.
        app.tap((View) app.text("Summer").getParent().getParent());
        assertTrue("no dialog", app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10));
        // The details view is searched in the dialog's decor view, not in the activity's.
        ViewProjectDetails details = AppHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ViewProjectDetails);
        assertTrue("no details of the first", app.runUntil(() -> shownIn(details, "Summer"), 30));
        // The two calls are made back to back, with no run of the looper between them.
        details.setProject(project(ws, "Winter"));
        details.setProject(project(ws, "Autumn")); // while the second still loads
        assertTrue("details of the last not shown", app.runUntil(() -> shownIn(details, "Autumn"), 30));
    }

    /**
     * True when any TextView below details has exactly the given text.
     */
    private static boolean shownIn(View details, String text) {
        return AppHarness.find(details, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null;
    }

    /** The project of the title in the workspace's index, as my projects lists it. */
    private static DTO project(CWWorkspace ws, String title) {
        // All columns, no filter and no sorting, so every project in the index is listed. The
        // first one whose display name equals the title is returned, and a missing name reads as
        // "".
        for (DTO dto : DS.list(ws.getIndex().get(), DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none())).get()) {
            if (title.equals(dto.get(DTDisplayName.class, ""))) {
                return dto;
            }
        }
        // When no entry has the title, the test fails with an assertion error instead of going on
        // with null.
        throw new AssertionError("no project " + title);
    }
}
